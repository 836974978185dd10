/*
 * Shows pictures fetched by url, using a pool of three download threads and an LruCache that holds
 * at most an eighth of the heap. DisplayImage records the url each view wants, serves cache hits
 * at once, and otherwise shows a placeholder and queues at most one download per url. Each result
 * is posted to the main looper, cached, and set on every view whose latest url still matches.
 * Calls must come from the UI thread, because views and pending are not synchronized.
 */
package activities.channelStore.zcomponents.lazyloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.almetia.R;

/**
 * Shows pictures from urls in ImageViews. Each url is downloaded once off the UI thread and kept
 * in a memory cache. The maps are only touched on the UI thread.
 */
public class ImageLoader {

	private LruCache<String, Bitmap> cache;
	/** The url each view wants now. */
	private Map<ImageView, String> views = new WeakHashMap<ImageView, String>();
	/**
	 * Urls with a download in flight. A second request for one of them queues nothing and is
	 * served when the first download lands. The url is removed even after a failed download, so a
	 * later call retries.
	 */
	private HashSet<String> pending = new HashSet<String>();
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// The budget is in bytes, and sizeOf also returns bytes, so the units match. A 256 MB
		// maxMemory gives a 32 MB cache.
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void DisplayImage(final String url, ImageView imageView) {
		// Recorded first, so a recycled view that now wants another url is skipped when an older
		// download arrives.
		views.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.dummy_channel);
		if (!pending.add(url))
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap downloaded = download(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						pending.remove(url);
						if (downloaded == null)
							return;
						cache.put(url, downloaded);
						// The keys are weak, so views nobody else references drop out of this
						// loop.
						for (Map.Entry<ImageView, String> entry : views.entrySet())
							if (url.equals(entry.getValue()))
								entry.getKey().setImageBitmap(downloaded);
					}
				});
			}
		});
	}

	/**
	 * Returns null on any failure, and the caller then keeps the placeholder.
	 */
	private Bitmap download(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
