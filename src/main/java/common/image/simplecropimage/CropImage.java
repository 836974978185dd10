package common.image.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;

/**
 * Crops the picture at extra "image-path" to aspectX:aspectY around its centre and writes it back
 * to the same path. With "scale" a large picture is first sampled down to about MAX_SIDE pixels.
 * Shows nothing: the result is RESULT_OK with "image-path", or RESULT_CANCELED.
 */
public class CropImage extends Activity {

	private static final int MAX_SIDE = 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra("image-path");
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		if (intent.getBooleanExtra("scale", false))
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE)
				options.inSampleSize *= 2;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int width = source.getWidth(), height = source.getHeight();
		int cropWidth = width, cropHeight = width * aspectY / aspectX;
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = height * aspectX / aspectY;
		}
		Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight);
		try {
			FileOutputStream out = new FileOutputStream(path);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
