/*
 * Shows posts one per page in a swipeable pager, drawing every row from one static cursor that the
 * activity builds from the intent's section, sort flag and channel id. For section 0 that cursor
 * comes from the posts content URI filtered by channel, while other sections run a join of
 * channels and posts directly on the provider's database. Each page fragment moves the shared
 * cursor to its own position and reads the row at once, so every reader repositions before
 * reading. Selecting a page rebuilds the options menu, which marks that post read, records its
 * pid, sets the star toggle and shows the channel's name and icon. Starring writes the row,
 * requeries and rebuilds the pages, and event posts offer a reminder switch that stores an events
 * row and sets or cancels an alarm.
 */
package activities.viewPost;

import activities.zcomponents.DrawerItem;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;
import common.alarm.Reminder;
import common.image.ZoomableImageActivity;

import database.DBmodel;
import database.DataProvider;

import java.lang.reflect.Field;

import me.almetia.R;

/**
 * The position and pid fields track the page on screen and are rewritten as the user pages;
 * starHandler acts on whatever pid setRead stored last.
 */
public class ViewPost extends FragmentActivity {
	PagerAdapter pagerAdapter;
	private int section;
	private boolean sort;
	private String cid;
	private int position;
	/**
	 * Static so the static PostFragment class can read it; the activity and all its pages share
	 * this one cursor, which requery closes and replaces.
	 */
	private static Cursor cursor;
	private static Uri postsUri;
	private String pid;
	ViewPager viewPager;
	/**
	 * Reused for every mark-read update and only ever holds the is_read column.
	 */
	public static ContentValues read = new ContentValues();
	private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int p) {
			// Position is stored before the menu is invalidated because onCreateOptionsMenu reads
			// the row at this position.
			position = p;
			invalidateOptionsMenu();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_post);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		section = intent.getIntExtra("section", 0);
		sort = intent.getBooleanExtra("sort", false);
		// cid is read only for section 0, the only branch of requery that uses it.
		if(section==0)
			cid = intent.getStringExtra("cid");
		int pos = intent.getIntExtra("pos", 0);
		postsUri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
		// Must run before the adapter is attached, since getCount reads the cursor.
		requery();
		pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The listener is attached before setCurrentItem, and position is also assigned explicitly
		// below, so it holds pos whether or not the jump fires onPageSelected.
		viewPager.setOnPageChangeListener(listener);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(pos);
		viewPager.performClick();
		position = pos;
		// Marks the opening post read and stores its pid before any menu exists.
		setRead(position);
		try {
		    Field mScroller;
		    // Replaces ViewPager's private scroller with FixedSpeedScroller through reflection; if
		    // the lookup or assignment throws, the empty catch blocks leave the default scroller
		    // in place.
		    mScroller = ViewPager.class.getDeclaredField("mScroller");
		    mScroller.setAccessible(true);
		    FixedSpeedScroller scroller = new 
		        FixedSpeedScroller(viewPager.getContext());
		    mScroller.set(viewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_post, menu);
		// Runs again on each page change through invalidateOptionsMenu, so the star, the read
		// mark, the title and the action bar icon all follow the current row.
		cursor.moveToPosition(position);
		int marked = cursor.getInt(cursor.getColumnIndex("is_marked"));
		MenuItem item = menu.findItem(R.id.star);
		BitmapDrawable drawable;
		if (marked == DBmodel.STARRED) {
			item.setTitle("Unmark star");
			item.setIcon(R.drawable.btn_star_big_on);
		} else {
			item.setTitle("Mark Star");
			item.setIcon(R.drawable.btn_star_big_off);
		}
		// Also sets the activity's pid to this page's post, the value starHandler later writes to.
		setRead(position);
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String[] projection = { "cName",
				"icon" };
		// The cid is joined into the clause unquoted; the first channel row gives column 0 as
		// cName and column 1 as icon, following the projection order.
		String where = "cid" + "="
				+ cursor.getString(cursor.getColumnIndex("cid"));
		Cursor channelCursor = getContentResolver().query(uri, projection, where,
				null, null);
		channelCursor.moveToFirst();
		setTitle(channelCursor.getString(0));
		FileSystem fSystem = new FileSystem(this);
		Bitmap bmp = fSystem.getImage(channelCursor.getString(1), FileSystem.ICON_DIR);
		// Falls back to the dummy_channel drawable when no icon file is found.
		if (bmp != null)
			drawable = new BitmapDrawable(getResources(), bmp);
		else
			drawable = (BitmapDrawable) getResources().getDrawable(
					R.drawable.dummy_channel);
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(drawable);
		channelCursor.close();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.star:
			starHandler(item);
			return true;
		case R.id.prev:
			// ViewPager clamps the index, so Prev on the first page or Next on the last leaves the
			// page unchanged.
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			return true;
		case R.id.next:
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-setting the adapter makes the pager rebuild its pages from the cursor before
		// returning to the stored position.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(position);
		viewPager.performClick();
	}

	/**
	 * Takes a View, so it can be wired as a click handler; it opens the zoom screen with the
	 * image, icon and title of the row at the current position.
	 */
	public void zoomImage(View view) {
		cursor.moveToPosition(position);
		String img = cursor.getString(cursor.getColumnIndex("img"));
		String icon = cursor.getString(cursor.getColumnIndex("icon"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		Intent intent = new Intent(this, ZoomableImageActivity.class);
		intent.putExtra("img", img);
		intent.putExtra("title", title);
		intent.putExtra("icon", icon);
		startActivity(intent);
	}

	private void starHandler(MenuItem item) {
		ContentValues values = new ContentValues();
		// Matches both "Unmark star" set by the menu and "Unmark Star" set below, so the toggle
		// works whichever wrote the title.
		if (item.getTitle().toString().startsWith("Unmark")) {
			values.put("is_marked", DBmodel.UNSTARRED);
			item.setIcon(R.drawable.btn_star_big_off);
			item.setTitle("Mark Star"); // TOGGLE
		} else {
			values.put("is_marked", DBmodel.STARRED);
			item.setIcon(R.drawable.btn_star_big_on);
			item.setTitle("Unmark Star");
		}
		cursor.moveToPosition(position);
		// pid comes from the last setRead call, not from the cursor row moved to above.
		String where = "pid" + "=" + pid;
		getContentResolver().update(postsUri, values, where, null);
		// Reload so the cursor's is_marked matches the database when the menu is rebuilt. The
		// pager is told, as the starred section loses the row of an unstarred post.
		requery();
		pagerAdapter.notifyDataSetChanged();
	}

	private void requery() {
		String[] projection = { 
				"pid",
				"title", 
				"body",
				"event", 
				"img", 
				"icon",
				"cid", 
				"timestamp",
				"is_marked" 
		};
		// The pages move onto the new cursor, so the one it replaces is closed.
		if (cursor != null)
			cursor.close();
		// Channel view: only that channel's posts, ordered by timestamp.
		if (section == 0) {
			String selection = "cid" + "=" + cid;
			String sortBy = "timestamp";
			// Channel "2" lists oldest first; every other channel lists newest first.
			if (cid.equals("2"))
				sortBy += " ASC";
			else
				sortBy += " DESC ";
			cursor = getContentResolver().query(postsUri, projection,
					selection, null, sortBy);
		} else {
			// Other sections use raw SQL joining channels to posts, filtered and ordered as the
			// home list is, so a list position is the same post in both. Sections 12, 10, 11 and 9
			// add a filter, and section 8 clears it to show every post.
			String where = " where ";
			switch (section) {
			case DrawerItem.EVENTS:
				where += "cName IS NOT NULL AND LENGTH(event)>0";
				break;
			case DrawerItem.MANAGED_POSTS:
				where += "cName IS NOT NULL AND priv>-1";
				break;
			case DrawerItem.STAR_POSTS:
				where += "cName IS NOT NULL AND is_marked=1";
				break;
			case DrawerItem.SUBSCRIBED_POSTS:
				where += "cName IS NOT NULL AND priv=-1";
				break;
			case DrawerItem.ALL_POSTS:
				where = "";
				break;
			}
			// With sort set, posts are grouped by channel name; otherwise newest first across
			// channels.
			String ORDERBY = sort ? " ORDER BY cName" : " ORDER BY posts.timestamp DESC";
			// Even with the empty filter the inner join keeps only posts whose cid matches a
			// channel row.
			String query = "select posts.pid, posts.icon, title, posts.img, is_marked, posts.cid, event, body, posts.timestamp, is_read from channels INNER JOIN posts on channels.cid = posts.cid"
					+ where + ORDERBY;
			// getLocalContentProvider returns the provider object only when it runs in this
			// process, and the cast to DataProvider relies on that.
			ContentProviderClient client = getContentResolver().acquireContentProviderClient("in.almetia.android.datasync.provider");
			DataProvider provider = (DataProvider)client.getLocalContentProvider();
			SQLiteDatabase db = provider.getDatabase();
			client.release();
			// Unlike the section 0 cursor, this one also carries is_read; pages read only columns
			// both cursors share.
			cursor = db.rawQuery(query,null);
		}
	}

	public class PagerAdapter extends FragmentStatePagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets only its index; the fragment reads its data from the shared cursor
			// when its view is built.
			Fragment fragment = new PostFragment();
			Bundle args = new Bundle();
			args.putInt(PostFragment.ARG_OBJECT, position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Reads whichever cursor is current, so after requery the count follows the new rows.
			return cursor.getCount();
		}

		/** Every page is rebuilt when the rows change, so each page shows the row at its position. */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Every scroll it starts lasts mDuration, whatever duration ViewPager asks for, so swipes and
	 * Prev/Next take the same time.
	 */
	public class FixedSpeedScroller extends Scroller {

	    /**
	     * Milliseconds, as Scroller durations are.
	     */
	    private int mDuration = 1000;

	    public FixedSpeedScroller(Context context) {
	        super(context);
	    }

	    public FixedSpeedScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }

	    public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
	        super(context, interpolator, flywheel);
	    }


	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	}
	
	/**
	 * Static, so it reaches the activity only through the static cursor and getActivity().
	 */
	public static class PostFragment extends Fragment implements
					YouTubeThumbnailView.OnInitializedListener {
		private YouTubeThumbnailLoader thumbnailLoader;
		private String videoCode;
		public static final String ARG_OBJECT = "object";
		/**
		 * Stays 0 for posts without an event; set from the event string in onViewCreated.
		 */
		private long event_timing = 0;
		Switch reminderSwitch;
		/**
		 * This page's post, separate from the activity's pid, which follows the menu instead.
		 */
		String pid;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void setMenuVisibility(final boolean visible) {
			super.setMenuVisibility(visible);
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_view_post,
					container, false);
			return rootView;
		}

		@Override
		public void onViewCreated(View rootView, Bundle savedInstanceState) {
			super.onViewCreated(rootView, savedInstanceState);
			Bundle args = getArguments();
			int p = args.getInt(PostFragment.ARG_OBJECT);
			// Moves the shared cursor to this page's row; everything below, including the
			// LoadImage constructor, reads that row before any other page can move it.
			cursor.moveToPosition(p);
			pid = cursor.getString(cursor.getColumnIndex("pid"));
			TextView titleTextView = (TextView) rootView
					.findViewById(R.id.title);
			titleTextView.setText(cursor.getString(cursor
					.getColumnIndex("title")));
			String timestamp = TimeMethods.unix2timeStamp(cursor.getLong(cursor
					.getColumnIndex("timestamp")));
			TextView timestampTextView = (TextView) rootView
					.findViewById(R.id.timestamp);
			String postTime = TimeMethods.UTC2local(timestamp);
			// Drops the last three characters of the local time string.
			postTime = postTime.substring(0, postTime.length() - 3);
			timestampTextView.setText(postTime);
			TextView bodyTextView = (TextView) rootView.findViewById(R.id.body);
			String bodytext = cursor.getString(cursor
					.getColumnIndex("body"));
			if (bodytext != null && bodytext.length() > 0) {
				bodyTextView.setText(bodytext);
			} else
				bodyTextView.setVisibility(View.GONE);
			String event = cursor.getString(cursor
					.getColumnIndex("event"));
			if (event == null || event.length() == 0) {
				LinearLayout linearLayout = (LinearLayout) rootView
						.findViewById(R.id.eventBox);
				linearLayout.setVisibility(View.GONE);
			} else {
				// The event field holds a timestamp and a venue joined by "~", e.g. "T~Hall" gives
				// strings[0] "T" and strings[1] "Hall".
				String[] strings = event.split("~");
				TextView venueTextView = (TextView) rootView
						.findViewById(R.id.venue);
				venueTextView.setText(venueTextView.getText() + "\t"
						+ strings[1]);
				TextView timeTextView = (TextView) rootView
						.findViewById(R.id.time);
				String localTime = TimeMethods.UTC2local(strings[0]);
				// Kept for the reminder switch, which compares it with the current time and stores
				// it with any alarm.
				event_timing = TimeMethods.timeStamp2unix(strings[0]);
				// The local time splits on the space into a date part and a clock part.
				strings = localTime.split(" ");
				// For a clock part "14:30:00", trimming gives "14:30" and parse(1) gives "2:30
				// PM".
				String time = strings[1].substring(0, strings[1].length() - 3);
				time = parse(1,time);
				timeTextView.setText(timeTextView.getText() + "\t" + time);
				TextView dateTextView = (TextView) rootView
						.findViewById(R.id.date);
				strings = strings[0].split("-");
				// Reorders the year-month-day parts into day-month-year.
				String date = strings[2] + "-" + strings[1] + "-" + strings[0];
				dateTextView.setText(dateTextView.getText() + "\t" + date);
				// Only event posts wire the reminder switch; others hide the whole event box.
				setSwitchListener(rootView);
			}
			RelativeLayout imgLayout = (RelativeLayout) rootView
					.findViewById(R.id.imageLayout);
			String icon = cursor.getString(cursor
					.getColumnIndex("icon"));
			if (icon != null && icon.length() > 0) {
				ImageView pic = (ImageView) imgLayout
						.findViewById(R.id.postImage);
				// Shows a placeholder until the background load finishes.
				pic.setImageDrawable(getResources().getDrawable(
						R.drawable.dummy_img));
				// Built now, while the cursor is still at this page's row.
				LoadImage loadImage = new LoadImage(imgLayout, cursor, this.getActivity());
				loadImage.execute();
			} else {
				imgLayout.setVisibility(View.GONE);
			}
			ScrollView v = (ScrollView) rootView.findViewById(R.id.postView);
			v.smoothScrollTo(0, 0);

		}
		
		private void setSwitchListener(View rootView){
			reminderSwitch = (Switch) rootView.findViewById(R.id.reminderSwitch); // make sure to keep an instance variable
			final TextView reminderTextView = (TextView)rootView.findViewById(R.id.reminderTime);
			long current_time = System.currentTimeMillis();
			// Past events get a dimmed, disabled switch and no listener.
			if(event_timing<current_time){
				reminderSwitch.setAlpha(0.3f);
				reminderSwitch.setActivated(false);
				reminderSwitch.setEnabled(false);
			}
			else{
			//cursor of event
			Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "events");
			String[] cols = {"pid","event_time","time_before_alarm"
					};
			String whereClause = "pid" + "=" + pid;
			// An events row for this pid means a reminder is already set.
			Cursor eventCursor = getActivity().getContentResolver().query(contentUri, cols, whereClause, null, null);
			eventCursor.moveToFirst();
			if(eventCursor.getCount()<=0){
				reminderSwitch.setChecked(false);
				reminderTextView.setVisibility(View.GONE);
			}
			else{
				reminderSwitch.setChecked(true);
				reminderTextView.setVisibility(View.VISIBLE);
				// The stored "h:m" interval is turned into readable text by parse(2).
				String remTime= parse(2,eventCursor.getString(eventCursor.getColumnIndex("time_before_alarm")));
				reminderTextView.setText(remTime);
			}
			eventCursor.close();
			// Attached after setChecked, so restoring the saved state neither prompts nor deletes.
			reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
					// A new Reminder keyed by this page's pid is made on each toggle.
					Reminder reminder = new Reminder(getActivity(),pid);
					if (reminderSwitch.isChecked()) {
						reminderPrompt(reminder,reminderTextView);
					} else {
						deleteAlarm(reminder,reminderTextView);
					}
				}
			});
		}
		}
		final void reminderPrompt(final Reminder reminder,final TextView remTextView){
			TimePickerDialog timePickerDialog = new TimePickerDialog
					(getActivity(),new TimePickerDialog.OnTimeSetListener() {
						// Lets only the first onTimeSet call from this dialog store a row and set
						// an alarm.
						boolean fired = false;
						@Override
						public void onTimeSet(TimePicker view, int hrs, int mins) {
							// hrs and mins hold the interval before the event
							if(!fired){
								fired = true;
								storeAlarm(hrs,mins,reminder,remTextView);
								remTextView.setVisibility(View.VISIBLE);
							}
						}
					}
					, 0,0,true);
			timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					remTextView.setVisibility(View.GONE);
					// Unchecking here fires the switch listener again, which takes the delete
					// path.
					reminderSwitch.setChecked(false);
				}
			});
			// With no outside-touch or back dismissal, the dialog only closes through Set or
			// Cancel, keeping the switch and the stored reminder in step.
			timePickerDialog.setCanceledOnTouchOutside(false);
			timePickerDialog.setCancelable(false);
			timePickerDialog.setTitle("Time interval before the event");
			timePickerDialog.show();
		}
		final void storeAlarm(int hrs,int mins,Reminder reminder,TextView remTextView){
			Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "events");
			// Stored unpadded: 1 hour and 5 minutes give "1:5", which parse(2) reads back as "1
			// hrs 5 minutes before the event".
			String time_bfr_alarm = hrs+":"+mins;
			ContentValues cValues = new ContentValues();
			cValues.put("pid", pid);
			cValues.put("event_time", event_timing);
			cValues.put("time_before_alarm", time_bfr_alarm);
			getActivity().getContentResolver().insert(contentUri,cValues);
			//set alarm
			reminder.setAlarm(event_timing, hrs , mins);
			MyMethods.toast(getActivity(), "Alarm Set Successfully");
			// Builds the same text parse(2) would give for the stored interval.
			if(hrs>0)
				remTextView.setText(hrs+" hrs "+mins+" minutes before the event");
			else
				remTextView.setText(mins+" minutes before the event");
		}
		final void deleteAlarm(Reminder reminder,TextView reminderTextView){
			Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "events");
			String whereClauseString = "pid" + "=" + pid;
			// Removing the events row makes setSwitchListener show the switch unchecked next time
			// the page is built.
			getActivity().getContentResolver().delete(contentUri, whereClauseString, null);
			reminder.cancelAlarm();
			reminderTextView.setVisibility(View.GONE);
		}
		// type 1: 12-hour clock time, type 2: reminder interval text
		private String parse(int type , String s){
			// Expects "h:m". Type 1: "14:30" gives "2:30 PM", "12:10" gives "12:10 PM", "00:45"
			// gives "12:45 AM", "09:15" stays "09:15 AM". Type 2: "0:45" gives "45 minutes before
			// the event". Any other type returns "".
			String hm[] = s.split(":");
			int h = Integer.parseInt(hm[0]);
			int m = Integer.parseInt(hm[1]);
			String ret = "";
			if(type==2){
				if(h>0)
					ret+= h+" hrs ";
				ret+= m+" minutes before the event";
			}
			else if(type==1){
				if(h>12)
					ret+= (h-12)+":"+hm[1]+" PM";
				else if(h==12)
					ret+=s+" PM";
				else if(h==0)
					ret+="12:"+hm[1]+" AM";
				else
					ret+=s+" AM";
			}
			return ret;
		}

		@Override
		public void onInitializationFailure(
				YouTubeThumbnailView view,
				YouTubeInitializationResult result) {
			if (result.isUserRecoverableError()) {
				result.getErrorDialog(getActivity(), 1).show();
			} else {
				MyMethods.toast(getActivity(), "Error initializing!!!");
			}
		}

		@Override
		public void onInitializationSuccess(YouTubeThumbnailView view,
				YouTubeThumbnailLoader loader) {
			thumbnailLoader = loader;
			thumbnailLoader
					.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
						@Override
						public void onThumbnailError(YouTubeThumbnailView thumbnailView,
								YouTubeThumbnailLoader.ErrorReason reason) {

						}

						@Override
						public void onThumbnailLoaded(YouTubeThumbnailView thumbnailView,
								String videoId) {
						}
					});
			thumbnailLoader.setVideo(videoCode);
		}
		
		/**
		 * Loads the post picture off the UI thread with a progress bar shown meanwhile.
		 */
		private class LoadImage extends AsyncTask<Void, Void, Bitmap>{

			private RelativeLayout layout;
			private ImageView pic;
			private String imgAddr, iconAddr;
			private ProgressBar progressBar;
			private Activity activity;

			public LoadImage(RelativeLayout layout, Cursor cursor, Activity activity) {
				this.layout = layout;
				progressBar = (ProgressBar) layout.findViewById(R.id.progress);
				pic = (ImageView) layout.findViewById(R.id.postImage);
				// Read here, on the UI thread, where the shared cursor still stands at this page's
				// row; the background work touches no cursor.
				imgAddr = cursor.getString(cursor.getColumnIndex("img"));
				iconAddr = cursor.getString(cursor.getColumnIndex("icon"));
				this.activity = activity;
			}
			@Override
			protected void onPreExecute() {
				layout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp = null;
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// The screen width is passed as the target size for sampling the stored image.
				int screenWidth = displaymetrics.widthPixels;
				FileSystem fileSystem = new FileSystem(activity);
				if(imgAddr!=null&&imgAddr.length()>0){
					bmp = fileSystem.getSampledBmp(imgAddr,FileSystem.ORIG_DIR, screenWidth,0);
				}
				// Falls back to the icon file when the post has no img or it did not decode.
				if(bmp==null&&iconAddr!=null&&iconAddr.length()>0)
						bmp = fileSystem.getSampledBmp(iconAddr, FileSystem.ICON_DIR, screenWidth,0);
				return bmp;
			}
			@Override
			protected void onPostExecute(Bitmap bmp) {
				// Hides the picture when neither file gave a bitmap; the progress bar is hidden
				// either way.
				if(bmp!=null)
					pic.setImageBitmap(bmp);
				else
					pic.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Moves the cursor, stores the post's pid in the activity field that starHandler uses, and
	 * writes is_read for that pid, joined into the clause unquoted.
	 */
	private void setRead(int position){
		cursor.moveToPosition(position);
		pid = cursor.getString(cursor.getColumnIndex("pid"));
		String where = "pid" + "=" + pid;
		read.put("is_read", DBmodel.READ);
		getContentResolver().update(postsUri,read,where,null);
	}

}
