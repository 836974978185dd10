/*
 * Stores and reads JPEG pictures in an Icons and an Originals directory under files/Images.
 * savePicture writes a new original and icon under a stub name, and rename later swaps each file
 * to the server's name. getImage and getSampledBmp decode them back. clean deletes every file that
 * no channels, posts or userinfo row names in its icon or img column. Files are found by bare
 * name, so a name identifies one picture within its directory.
 */
package common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import database.DataProvider;
import database.MyCo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

/**
 * The app's pictures: icons and full images under getFilesDir()/Images.
 */
public class FileSystem {

	public static final String IMG_DIR = "Images";
	public static final String ICON_DIR = "Icons";
	public static final String ORIG_DIR = "Originals";

	private Context context;
	/**
	 * The root of ICON_DIR and ORIG_DIR. saveBmp2File creates it on first use.
	 */
	private File imgDir;

	public FileSystem(Context context) {
		this.context = context;
		imgDir = new File(context.getFilesDir(), IMG_DIR);
	}

	private File file(String name, String dir) {
		return new File(new File(imgDir, dir), name);
	}

	/** Saves bmp as a JPEG named name in dir (ICON_DIR or ORIG_DIR). */
	public boolean saveBmp2File(Bitmap bmp, String name, String dir) {
		File file = file(name, dir);
		// mkdirs does nothing when the directory exists, and it is needed on the first save.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality is 90. compress's own result is returned, so a failed encode reports false
			// even when the stream closes normally.
			boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return saved;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Saves a new picture as NewChannel saves one: the full image and a 150 px icon, under a name
	 * of the user's id and the time. Returns that name; the files are name.jpg and name_icon.jpg.
	 */
	public String savePicture(Bitmap bmp) {
		// A string plus a long concatenates without padding. Id "42" at a time ending in 5678
		// gives "425678", but a time ending in 0042 gives "4242".
		String stubID = MyMethods.getMyID(context) + System.currentTimeMillis() % 10000;
		// Failures only show a toast, and the stub is returned either way.
		if (!saveBmp2File(bmp, stubID + ".jpg", ORIG_DIR))
			MyMethods.toast(context, "Could not save image");
		// The icon is squashed to a square ICON_SIZE by ICON_SIZE whatever the aspect ratio,
		// without filtering.
		Bitmap icon = Bitmap.createScaledBitmap(bmp, MyCo.ICON_SIZE, MyCo.ICON_SIZE, false);
		if (!saveBmp2File(icon, stubID + "_icon.jpg", ICON_DIR))
			MyMethods.toast(context, "Could not save icon");
		return stubID;
	}

	/** The picture name in dir, or null when there is none. */
	public Bitmap getImage(String name, String dir) {
		// Missing names and missing files give null without any decode being attempted.
		if (name == null || name.length() == 0 || !file(name, dir).isFile())
			return null;
		return BitmapFactory.decodeFile(file(name, dir).getPath());
	}

	/** The picture down-sampled to about reqWidth x reqHeight; a 0 bound is left out. */
	public Bitmap getSampledBmp(String name, String dir, int reqWidth, int reqHeight) {
		File file = file(name, dir);
		if (!file.isFile())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight; no pixels are decoded.
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		// The sample doubles while halving once more still meets every non-zero bound. A 4000x3000
		// image with reqWidth 1000 and reqHeight 0 goes to 2, then 4 (4000/4 = 1000), then stops
		// at 4000/8 = 500, decoding at 1000x750. With both bounds 0 the loop is skipped and the
		// sample stays 1.
		while ((reqWidth > 0 || reqHeight > 0)
				&& (reqWidth == 0 || options.outWidth / (sample * 2) >= reqWidth)
				&& (reqHeight == 0 || options.outHeight / (sample * 2) >= reqHeight))
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bmp, int radiusPx) {
		// A rounded rectangle is drawn as a mask, then the bitmap with SRC_IN, so only pixels
		// inside the mask survive. ARGB_8888 keeps the cut corners transparent.
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		return output;
	}

	/** Gives a local picture the name the server chose for it. */
	public boolean rename(String oldName, String newName, String dir) {
		// Returns false when File.renameTo fails, for example when the old file is not there.
		return file(oldName, dir).renameTo(file(newName, dir));
	}

	/** Deletes the pictures that no channel, post or user row names any more. */
	public void clean() {
		// Holds the union of icon and img names from all three tables; any file whose name is in
		// this set is kept.
		HashSet<String> names = new HashSet<String>();
		String[] tables = { "channels", "posts", "userinfo" };
		for (int i = 0; i < tables.length; i++) {
			Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, tables[i]);
			Cursor cursor = context.getContentResolver().query(uri, new String[] { "icon", "img" }, null, null, null);
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
				names.add(cursor.getString(1));
			}
			cursor.close();
		}
		String[] dirs = { ICON_DIR, ORIG_DIR };
		for (int i = 0; i < dirs.length; i++) {
			// listFiles gives null when the directory does not exist yet, and that directory is
			// skipped.
			File[] files = new File(imgDir, dirs[i]).listFiles();
			if (files == null)
				continue;
			for (int j = 0; j < files.length; j++)
				if (!names.contains(files[j].getName()))
					files[j].delete();
		}
	}
}
