/*
 * Reads a picture file, cuts the largest centred rectangle of the requested aspect ratio out of
 * it, and overwrites the same file with a JPEG of that cut. With "scale" set, the picture is first
 * decoded at a power-of-two reduced size. cropPicked handles gallery results: it copies the picked
 * content into a temp file and starts this activity for a result, asking for a square crop with
 * scaling on. onCreate then does all the work at once and finishes without drawing anything. The
 * caller gets back the same path it passed in.
 */
package common.image.simplecropimage;

import activities.newChannel.NewChannel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import common.MyMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the picture at extra "image-path" to aspectX:aspectY around its centre and writes it back
 * to the same path. With "scale" a large picture is first sampled down to about MAX_SIDE pixels.
 * Shows nothing: the result is RESULT_OK with "image-path", or RESULT_CANCELED.
 */
public class CropImage extends Activity {

	/**
	 * Down-sampling threshold: the sample size keeps doubling while the longer side divided by the
	 * next doubled size is still at least this many pixels.
	 */
	private static final int MAX_SIDE = 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra("image-path");
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight and returns no pixels. The flag is
		// then cleared so that the second decode returns a real bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Worked example: a 4000x3000 picture gives 4000/2=2000, which is at least 1024, so the
		// size becomes 2. Then 4000/4=1000 is below 1024, so the loop stops with 2 and the decode
		// is about 2000x1500. A 1500-pixel side gives 750 on the first test and stays at 1.
		if (intent.getBooleanExtra("scale", false))
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE)
				options.inSampleSize *= 2;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		// A null bitmap means the path could not be decoded. The activity then cancels without
		// writing anything.
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int width = source.getWidth(), height = source.getHeight();
		// Starts from the full width and derives the height. If that height is taller than the
		// picture, the height is fitted instead. For example, 2000x1500 at 1:1 gives cropHeight
		// 2000, which is more than 1500, so the crop becomes 1500x1500. Integer division rounds
		// down, so the crop never exceeds the bitmap.
		int cropWidth = width, cropHeight = width * aspectY / aspectX;
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = height * aspectX / aspectY;
		}
		// Half the spare width and height centres the cut: 2000x1500 cropped to 1500x1500 starts
		// at (250, 0). An odd remainder goes to the right or bottom edge.
		Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight);
		try {
			// Writes over the source file as a JPEG at quality 90. Any exception while opening,
			// compressing or closing the file reports RESULT_CANCELED instead of the path.
			FileOutputStream out = new FileOutputStream(path);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		// Reached on both outcomes, so the caller always gets a result for its request.
		finish();
	}

	/** Copies the picture the gallery picked into temp and crops it there to a square. */
	public static void cropPicked(Activity activity, Intent picked, File temp, int requestCode) {
		// If opening the picked URI, copying it or starting the activity throws, only a toast is
		// shown and no crop activity starts for requestCode.
		try {
			InputStream in = activity.getContentResolver().openInputStream(picked.getData());
			FileOutputStream out = new FileOutputStream(temp);
			NewChannel.copyStream(in, out);
			out.close();
			in.close();
			// Asks for a square crop with down-sampling. The result returns to the calling
			// activity under requestCode with the temp file's path.
			Intent intent = new Intent(activity, CropImage.class);
			intent.putExtra("image-path", temp.getPath());
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			MyMethods.toast(activity, "Could not read the picture");
		}
	}
}
