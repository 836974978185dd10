/*
 * Walks a post from the list into ViewPost and checks what the screen does to the provider's posts
 * table and to the alarm manager: starring, paging with next and prev, marking read, and an event
 * reminder that opens AlarmActivity. The first test pins the default time zone and restores it in
 * finally, so the change cannot leak into other tests.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;
import activities.viewPost.AlarmActivity;
import activities.viewPost.ViewPost;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import common.TimeMethods;

import database.DataProvider;

import java.time.Duration;
import java.util.TimeZone;

import me.almetia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class ViewPostTest extends AppTest {
	/**
	 * Every posts query and update in this class goes through this provider URI.
	 */
	private static final Uri POSTS = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");

	@Test
	public void postListOpensPostWhichStarsMovesMarksReadAndSetsEventReminder() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			call("login", "ravi@gmail.com", "name", "Ravi");
			// No tagline or description is sent; the server reads missing fields as empty strings.
			String cid = call("modifyChannel", "ravi@gmail.com", "action", "add", "cName", "Chess Club", "handle", "chess")
					.getJSONObject("data").getString("cid");
			call("addPost", "ravi@gmail.com", "cid", cid, "title", "Plain", "body", "b");
			// An event holds its time and its venue joined by '~'; the reminder and AlarmActivity
			// read both parts back.
			call("addPost", "ravi@gmail.com", "cid", cid, "title", "Gala", "event", "2099-05-01 10:30:00~Town Hall");
			call("login", "asha@gmail.com", "name", "Asha");
			call("editSubscription", "asha@gmail.com", "action", "subscribe", "cid", cid, "notifyStatus", "0");
			HomeScreen home = signIn("Asha", "asha@gmail.com");
			// posts from before Asha joined come in read; make them new ones
			ContentValues unread = new ContentValues();
			unread.put("is_read", 0);
			// A null selection updates every row.
			resolver().update(POSTS, unread, null, null);
			((ListView) home.findViewById(R.id.drawer)).performItemClick(null, 8, 8);
			// Drawer item 8 is the section the post is opened from, and the started Intent must
			// carry it as "section"; idling one second lets the list load before its first row is
			// clicked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			((ListView) home.findViewById(R.id.mainList)).performItemClick(null, 0, 0);
			Intent open = shadowOf(home).getNextStartedActivity();
			assertEquals(8, open.getIntExtra("section", -1));
			ViewPost vp = Robolectric.buildActivity(ViewPost.class, open).setup().get();
			assertEquals("Chess Club", vp.getTitle().toString());
			// Opening the first post marks it, and only it, read.
			assertEquals(1, count("is_read=1"));

			RoboMenu menu = new RoboMenu(vp);
			vp.onCreateOptionsMenu(menu);
			vp.onOptionsItemSelected(menu.findItem(R.id.star));
			assertEquals(1, count("is_marked=1"));
			// The starred post is the one already read, so starring acts on the opened page.
			assertEquals(1, count("is_marked=1 AND is_read=1"));
			shadowOf(vp).clickMenuItem(R.id.next);
			shadowOf(Looper.getMainLooper()).idle();
			ViewPager pager = (ViewPager) vp.findViewById(R.id.pager);
			assertEquals(1, pager.getCurrentItem());
			// Paging to the next post marks it read too, making 2.
			assertEquals(2, count("is_read=1"));
			shadowOf(vp).clickMenuItem(R.id.prev);
			assertEquals(0, pager.getCurrentItem());

			View page = pager.getChildAt(0);
			// The pager's child order is not tied to page index, so the Gala page is found by its
			// title.
			if (!((TextView) page.findViewById(R.id.title)).getText().toString().equals("Gala"))
				page = pager.getChildAt(1);
			page.findViewById(R.id.reminderSwitch).performClick();
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// 1 hour 30 minutes before the event: 1 × 60 + 30 = 90 minutes, so the trigger must be
			// 90 × 60000 ms before the event time.
			picker.updateTime(1, 30);
			picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
			ShadowAlarmManager alarms = shadowOf((AlarmManager) vp.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			long event = TimeMethods.timeStamp2unix("2099-05-01 10:30:00");
			// Both sides are in milliseconds, so timeStamp2unix must give the event time in ms.
			assertEquals(event - 90 * 60000L, alarm.triggerAtTime);
			Intent ring = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
			Cursor gala = query("title='Gala'");
			gala.moveToFirst();
			// The alarm carries the Gala row's pid as a string extra; column 0 is pid, the only
			// column queried.
			assertEquals(gala.getString(0), ring.getStringExtra("pid"));

			page.findViewById(R.id.reminderSwitch).performClick();
			// Flipping the switch again cancels the alarm, leaving none scheduled.
			assertTrue(alarms.getScheduledAlarms().isEmpty());

			AlarmActivity shown = Robolectric.buildActivity(AlarmActivity.class, ring).setup().get();
			assertEquals("Gala", ((TextView) shown.findViewById(R.id.title)).getText().toString());
			// The venue is the text after '~'; the view may put a label before it, hence endsWith.
			assertTrue(((TextView) shown.findViewById(R.id.venue)).getText().toString().endsWith("Town Hall"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void unstarringInTheStarredListDropsItsPageAndAnAlarmOfADeletedPostCloses() throws Exception {
		call("login", "ravi@gmail.com", "name", "Ravi");
		String cid = call("modifyChannel", "ravi@gmail.com", "action", "add", "cName", "Chess Club", "handle", "chess")
				.getJSONObject("data").getString("cid");
		call("addPost", "ravi@gmail.com", "cid", cid, "title", "One");
		call("addPost", "ravi@gmail.com", "cid", cid, "title", "Two");
		// Ravi created the channel, so he is its member and gets his own posts on sign-in; both
		// are then starred.
		signIn("Ravi", "ravi@gmail.com");
		ContentValues star = new ContentValues();
		star.put("is_marked", 1);
		resolver().update(POSTS, star, null, null);

		// Section 11 opens ViewPost over the starred posts, with no pid given.
		Intent starred = new Intent(RuntimeEnvironment.getApplication(), ViewPost.class).putExtra("section", 11);
		ViewPost vp = Robolectric.buildActivity(ViewPost.class, starred).setup().get();
		RoboMenu menu = new RoboMenu(vp);
		vp.onCreateOptionsMenu(menu);
		vp.onOptionsItemSelected(menu.findItem(R.id.star));
		assertEquals(1, count("is_marked=1"));
		shadowOf(vp).clickMenuItem(R.id.next);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) vp.findViewById(R.id.pager);
		// Unstarring inside the starred list removes that page, leaving one.
		assertEquals(1, pager.getAdapter().getCount());
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		Cursor left = resolver().query(POSTS, new String[] { "title" }, "is_marked=1", null, null);
		left.moveToFirst();
		// The page now shown must be the post that is still starred.
		assertEquals(left.getString(0), ((TextView) page.getView().findViewById(R.id.title)).getText().toString());

		resolver().delete(POSTS, null, null);
		Intent ring = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class).putExtra("pid", "1");
		// An alarm for a pid with no row closes at once; every post was deleted just before.
		assertTrue(Robolectric.buildActivity(AlarmActivity.class, ring).setup().get().isFinishing());
	}

	private Cursor query(String where) {
		// Only pid is projected, so count just counts matching rows.
		return resolver().query(POSTS, new String[] { "pid" }, where, null, null);
	}

	private ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private int count(String where) {
		return query(where).getCount();
	}
}
