/*
 * Ties a placeholder bitmap to the LazyBmpLoader that is decoding the real icon, so
 * LazyBmpLoader.getLazyBmpLoader can tell whether a view still waits for that task.
 */
package common.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A placeholder that remembers which LazyBmpLoader is loading the picture of its view.
 */
public class AsyncDrawable extends BitmapDrawable {

	/**
	 * Held weakly so the drawable does not keep a finished task alive; get then returns null.
	 */
	private WeakReference<LazyBmpLoader> loader;

	public AsyncDrawable(Resources res, Bitmap bitmap, LazyBmpLoader loader) {
		super(res, bitmap);
		this.loader = new WeakReference<LazyBmpLoader>(loader);
	}

	public LazyBmpLoader getLazyBmpLoader() {
		return loader.get();
	}
}
