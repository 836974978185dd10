/*
 * Shows one stored post, chosen by the "pid" intent extra, in the post view layout. The post's
 * title, body, event and icon are read from the app's content provider, and any empty part is
 * hidden. The event text holds a UTC time and a venue. The time is changed to local time, then
 * shown as 12-hour time and day-month-year date. The icon is loaded from the icon directory,
 * scaled to screen width, rounded and shown.
 */
package activities.viewPost;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import common.FileSystem;
import common.TimeMethods;

import database.DataProvider;

import me.almetia.R;

public class AlarmActivity extends Activity {
	/**
	 * Set in onCreate before setInfo runs. It is null when the intent has no "pid" extra.
	 */
	String pid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_view_post);

		// This must be assigned before setInfo, because the query uses it as its only selection
		// argument.
		pid = this.getIntent().getStringExtra("pid");
		setInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are inflated; returning true still lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setInfo() {
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
		String selection = "pid=?";
		String[] selectionArgs = {pid};
		String[] projection = {"title", "body", "event", "icon", "img"};
		// Filters the posts table by pid. At most the first row is used below.
		Cursor cursor = this.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		// Only the first matching row is read. A post deleted since its alarm was set has none,
		// and there is nothing to show.
		if (!cursor.moveToFirst()) {
			cursor.close();
			finish();
			return;
		}

		//Post Title
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(cursor.getString(cursor.getColumnIndex("title")));

		//Post Body
		TextView bodyTextView = (TextView) findViewById(R.id.body);
		String bodytext = cursor.getString(cursor.getColumnIndex("body"));
		if(bodytext != null && bodytext.length() > 0) bodyTextView.setText(bodytext);
		else bodyTextView.setVisibility(View.GONE);
		//Event
		String event = cursor.getString(cursor.getColumnIndex("event"));
		if(event != null && event.length() != 0){
			// The event text splits on "~" into the UTC time at index 0 and the venue at index 1.
			// Each value is appended after the label already in its TextView, separated by a tab.
			String[] strings=event.split("~");

			//Venue
			TextView venueTextView = (TextView) findViewById(R.id.venue);
			venueTextView.setText(venueTextView.getText() + "\t" + strings[1]);

			//Time
			TextView timeTextView = (TextView) findViewById(R.id.time);
			String localTime = TimeMethods.UTC2local(strings[0]);
			strings = localTime.split(" ");
			// Drops the last three characters of the time part, so a local "14:30:00" becomes
			// "14:30" before parse gives "2:30 PM".
			String time = strings[1].substring(0,strings[1].length()-3);
			time = parse(1, time);
			timeTextView.setText(timeTextView.getText() + "\t" + time);

			//Date
			TextView dateTextView = (TextView) findViewById(R.id.date);
			// The local date part is split on "-" and reversed, so year-month-day is shown as
			// day-month-year.
			strings = strings[0].split("-");
			String date = strings[2] + "-" + strings[1] + "-" + strings[0];
			dateTextView.setText(dateTextView.getText() + "\t" + date);

			//Show image
			String image = cursor.getString(cursor.getColumnIndex("icon"));
			ImageView postImageView = (ImageView) findViewById(R.id.postImage);
			postImageView.setClickable(false);
			// The cursor is closed here because icon is the last column read.
			cursor.close();
			if(image != null && image.length() != 0) {
				FileSystem fileSystem = new FileSystem(this);
				Bitmap bmp = fileSystem.getImage(image, FileSystem.ICON_DIR);
				int img_width = bmp.getWidth();
				int img_ht = bmp.getHeight();
				DisplayMetrics displaymetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int view_width = displaymetrics.widthPixels;
				// Keeps the aspect ratio. A 400x200 icon on a 1080-pixel-wide screen becomes 1080
				// by 1080*200/400 = 540. The multiply comes first so integer division does not
				// truncate the ratio.
				int view_height = view_width * img_ht / img_width;
				bmp = Bitmap.createScaledBitmap(bmp, view_width, view_height, true);
				bmp = fileSystem.getRoundedCornerBitmap(bmp, 10);
				postImageView.setImageBitmap(bmp);
			}
			else postImageView.setVisibility(View.GONE);

			//Hide reminder toggle
			Switch reminderSwitch = (Switch) findViewById(R.id.reminderSwitch);
			reminderSwitch.setVisibility(View.GONE);
		}
		else {
			cursor.close();
			// A post without an event hides the whole event box: venue, time, date and image.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.eventBox);
			linearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Type 1 turns "HH:mm" into 12-hour text. Type 2 builds a before-the-event reminder text from
	 * hours and minutes.
	 */
	private String parse(int type, String s){
		String[] hm = s.split(":");
		int h = Integer.parseInt(hm[0]), m = Integer.parseInt(hm[1]);
		String ret = "";
		if(type==2){
			if(h>0) ret = ret + h + " hrs";
			ret = ret + m + " minutes before the event";
		}else if(type == 1){
			// Converts 24-hour time to 12-hour: "14:30" gives "2:30 PM", "12:05" stays "12:05 PM",
			// "00:10" gives "12:10 AM", "09:15" gives "09:15 AM".
			if(h > 12) ret = ret + (h-12) + ":" + hm[1] + " PM";
			else	if(h == 12) ret = ret + s + " PM";
					else if(h == 0) ret = ret + "12:" + hm[1] + " AM";
					else ret = ret + s + " AM";
		}
		// This is an empty string for any type other than 1 or 2.
		return ret;
	}
}
