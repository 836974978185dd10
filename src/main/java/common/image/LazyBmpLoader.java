/*
 * The view must be showing an AsyncDrawable that holds this very task, or onPostExecute never sets
 * the icon. A view reused for another row therefore ignores a late result.
 */
package common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import common.FileSystem;

import java.lang.ref.WeakReference;

/**
 * Decodes an icon from ICON_DIR off the UI thread. Params are (icon, img), kept in images. The
 * icon is set only if the view's AsyncDrawable still points to this task.
 */
public class LazyBmpLoader extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Set only in doInBackground, so this is null until the task runs.
	 */
	public String[] images;
	private Context context;
	/**
	 * Held weakly so the view of a closed screen can be collected while the decode runs.
	 */
	private WeakReference<ImageView> view;

	public LazyBmpLoader(Context context, ImageView imageView) {
		this.context = context;
		view = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		images = params;
		// Only params[0], the icon name, is read from disk.
		return new FileSystem(context).getImage(params[0], FileSystem.ICON_DIR);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = view.get();
		if (bitmap != null && imageView != null && getLazyBmpLoader(imageView) == this)
			imageView.setImageBitmap(bitmap);
	}

	/** The task behind the view's AsyncDrawable, else null. */
	public static LazyBmpLoader getLazyBmpLoader(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof AsyncDrawable)
			return ((AsyncDrawable) drawable).getLazyBmpLoader();
		return null;
	}
}
