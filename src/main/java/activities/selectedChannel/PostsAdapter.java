/*
 * Binds a cursor of a channel's posts to list rows, keeping each row's star state in memory and
 * loading post icons off the UI thread. The constructor reads the row count and every row's
 * is_marked flag into itemStarred, indexed by cursor position. getView moves the shared cursor to
 * each position, fills a ViewHolder, wires the star toggle through handleStar and passes icon
 * loading to loadBitmap. loadBitmap checks an LRU cache and otherwise starts a LazyBmpLoader
 * behind an AsyncDrawable placeholder. The context must be a SelectedChannel, because its type
 * field is read here.
 */
package activities.selectedChannel;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import common.MyMethods;
import common.TimeMethods;
import common.image.AsyncDrawable;
import common.image.LazyBmpLoader;

import database.DBUtils;
import database.DBmodel;
import database.DataProvider;

import java.util.ArrayList;

import me.almetia.R;

public class PostsAdapter extends BaseAdapter {
	private Cursor cursor;
	private Context context;
	private static LayoutInflater inflater = null;
	/**
	 * One entry per cursor row, filled at construction; star clicks change it so a recycled row
	 * shows the toggled state without re-querying the cursor.
	 */
	private ArrayList<Boolean> itemStarred = new ArrayList<Boolean>();
	private Resources resources;
	/**
	 * Copy of the activity's type; getView compares it with DBmodel.SUBSCRIBED to decide whether
	 * creator names show.
	 */
	int cType;
	int rowCount;
	private LruCache<String, Bitmap> mMemoryCache;
	private Bitmap mPlaceHolderBitmap;
	/**
	 * Stays 0 with the three-argument constructor, which keeps creator names hidden.
	 */
	int adminCount;

	public PostsAdapter(Context c, Cursor cur, Resources res) {
		contructHelper(c, cur, res);
	}

	public PostsAdapter(Context c, Cursor cur, Resources res, int adminCount) {
		contructHelper(c, cur, res);
		this.adminCount = adminCount;
	}

	private void contructHelper(Context c, Cursor cur, Resources res) {
		rowCount = cur.getCount();
		context = c;
		cursor = cur;
		resources = res;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast throws ClassCastException if the context is not a SelectedChannel.
		cType = ((SelectedChannel) c).type;

		mPlaceHolderBitmap = BitmapFactory.decodeResource(res,
				R.drawable.dummy_img);

		// Leaves the cursor on the last row; getView calls moveToPosition before every read, so
		// this does not matter there.
		for (int index = 0; index < cur.getCount(); index++) {
			cur.moveToPosition(index);
			if (cur.getInt(cur.getColumnIndex("is_marked")) == DBmodel.STARRED) {
				itemStarred.add(true);
			} else {
				itemStarred.add(false);
			}
		}

		// Cache budget is counted in kilobytes: a quarter of the heap limit, e.g. a 64 MB limit
		// gives 65536 KB and a 16384 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 4;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Returns kilobytes so entry sizes use the same unit as cacheSize.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// The position itself is the item; SelectedChannel casts it back to Integer to move its
		// cursor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (convertView != null) {
			holder = (ViewHolder) v.getTag();
		} else {
			v = inflater.inflate(R.layout.post_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.body = (TextView) v.findViewById(R.id.body);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.star = (ImageView) v.findViewById(R.id.star);
			holder.creator = (TextView) v.findViewById(R.id.creator);
			holder.event = (ImageView) v.findViewById(R.id.event);
			v.setTag(holder);
		}

		// With an empty cursor only the title is set; the other views keep whatever they held.
		if (cursor.getCount() <= 0) {
			holder.title.setText("No Data");
		} else {
			cursor.moveToPosition(pos);
			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			holder.title.setText(title);

			String body = cursor.getString(cursor
					.getColumnIndex("body"));
			holder.body.setText(body);

			int star;
			// Star state comes from itemStarred rather than the cursor, so clicks made since the
			// query still show.
			if (itemStarred.get(pos)) {
				star = DBmodel.STARRED;
			} else {
				star = DBmodel.UNSTARRED;
			}

			String pid = cursor.getString(cursor
					.getColumnIndex("pid"));

			handleStar(holder.star, star, pid, pos);

			String event = cursor.getString(cursor
					.getColumnIndex("event"));

			if (event != null && event.length() > 0) {
				holder.event.setVisibility(View.VISIBLE);
				holder.event.setImageResource(android.R.drawable.ic_menu_my_calendar);
			} else {
				holder.event.setVisibility(View.GONE);
			}

			// Creator names appear only for types above SUBSCRIBED and when the channel has at
			// least two admins; adminCount 1 hides them.
			if (cType > DBmodel.SUBSCRIBED && adminCount > 1) {
				String creatorID = cursor.getString(cursor
						.getColumnIndex("creator_id"));
				String name = DBUtils.getName(context, creatorID);

				holder.creator.setText(" - " + name);
				holder.creator.setVisibility(View.VISIBLE);
			} else {
				holder.creator.setVisibility(View.GONE);
			}

			String imgAddr = cursor.getString(cursor
					.getColumnIndex("img"));

			String iconAddr = cursor.getString(cursor
					.getColumnIndex("icon"));

			// Only the icon address decides whether the image shows; the img address is passed
			// along to the loader.
			if (iconAddr != null && iconAddr.length() > 0) {
				holder.image.setVisibility(View.VISIBLE);
				loadBitmap(iconAddr, imgAddr, holder.image);
			} else {
				holder.image.setVisibility(View.GONE);
			}

			long time = cursor.getLong(cursor
					.getColumnIndex("timestamp"));

			holder.time.setText(TimeMethods.presentionTime(time));

			int read = cursor.getInt(cursor
					.getColumnIndex("is_read"));

			// Unread posts get a blue timestamp; every other is_read value gets dark gray.
			if (read == DBmodel.UNREAD) {
				holder.time.setTextColor(Color.BLUE);
			} else {
				holder.time.setTextColor(resources.getColor(R.color.dark_gray));
			}
		}
		return v;
	}

	/**
	 * Stores the state as an Integer under the R.id.star tag and the pid as the plain tag; the
	 * listener reads both from the view at click time, while pos is fixed when the row is bound.
	 */
	public void handleStar(ImageView view, int mark_stat, String pid,
			final int pos) {

		if (mark_stat == DBmodel.STARRED) {
			view.setImageDrawable(resources.getDrawable(R.drawable.star_on));
			view.setTag(R.id.star, DBmodel.STARRED);
		} else {

			view.setImageDrawable(resources.getDrawable(R.drawable.star_off));
			view.setTag(R.id.star, DBmodel.UNSTARRED);
		}

		view.setTag(pid);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView view = (ImageView) v;

				String pid = (String) v.getTag();

				int state;
				// Flips the stored state and updates the icon and itemStarred before the provider
				// is written.
				if ((Integer) view.getTag(R.id.star) == DBmodel.UNSTARRED) {
					view.setImageDrawable(resources
							.getDrawable(R.drawable.star_on));
					state = DBmodel.STARRED;
					itemStarred.set(pos, true);
				} else {
					state = DBmodel.UNSTARRED;
					view.setImageDrawable(resources
							.getDrawable(R.drawable.star_off));
					itemStarred.set(pos, false);
				}

				view.setTag(R.id.star, state);

				ContentValues values = new ContentValues();
				values.put("is_marked", state);

				Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
						"posts");

				String where = "pid=?";
				// Updates the row matching pid; fewer than one changed row only shows a toast, and
				// the local state stays flipped.
				int updated = context.getContentResolver().update(uri, values,
						where, new String[] { pid });

				if (updated < 1) {
					MyMethods.toast(context, "Error");
				}
			}
		});
	}

	private class ViewHolder {
		public TextView title;
		public TextView body;
		public TextView time;
		public ImageView image;
		public ImageView star;
		public TextView creator;
		public ImageView event;
	}

	/**
	 * Starts a load only when cancelPotentialWork allows it; the cache is looked up by the icon
	 * address alone.
	 */
	public void loadBitmap(String icon, String img, ImageView iView) {
		if (cancelPotentialWork(icon, img, iView)) {
			final Bitmap bitmap = mMemoryCache.get(icon);
			
			if (bitmap != null) {
				iView.setImageBitmap(bitmap);
			} else {
				final LazyBmpLoader task = new LazyBmpLoader(context, iView);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						context.getResources(), mPlaceHolderBitmap, task);
				
				iView.setImageDrawable(asyncDrawable);
				task.execute(icon, img);
			}
		}
	}
	
	/**
	 * Returns false when the view already has a loader for the same icon and img pair; a loader
	 * for a different pair is cancelled and true is returned, as it is when there is no loader.
	 */
	public static boolean cancelPotentialWork(String icon, String img,
			ImageView imageView) {
		
		boolean result = true;

		final LazyBmpLoader loader = LazyBmpLoader
				.getLazyBmpLoader(imageView);
		if (loader != null) {
			final String[] bitmapData = loader.images;
			if (bitmapData != null && bitmapData[0].equals(icon) && bitmapData[1].equals(img)) {
				result = false;
			} else {
				loader.cancel(true);
			}
		}

		return result;
	}

}
