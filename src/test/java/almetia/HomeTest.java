/*
 * Drives HomeScreen's drawer, menu and lists against the server. Each test sets up users, channels
 * and posts through direct server calls, signs in through home(), and switches drawer sections by
 * position with open(). The assertions read the main list through rows() and text(). The static
 * helpers take an AppTest so other test classes can use them too.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;
import activities.newChannel.NewChannel;
import activities.settings.EditProfile;
import activities.settings.SettingsActivity;
import activities.viewPost.ViewPost;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import database.DataProvider;

import java.util.concurrent.TimeUnit;

import me.almetia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class HomeTest extends AppTest {

	@Test
	public void drawerListsFilterPinStarLoadMoreAndOpenScreens() throws Exception {
		// Each owner logs in inside channel(). The signed-in user also subscribes to the other
		// owner's channel, so the home list shows two channels: one owned and one subscribed.
		String art = channel(this, "a@gmail.com", "Art");
		String chess = channel(this, "b@gmail.com", "Chess");
		call("editSubscription", "a@gmail.com", "action", "subscribe", "cid", chess, "notifyStatus", "0");
		// 30 posts in each channel, 60 in all.
		for (int i = 0; i < 30; i++) {
			call("addPost", "a@gmail.com", "cid", art, "title", "Art " + i, "body", "", "event", "");
			call("addPost", "b@gmail.com", "cid", chess, "title", "Chess " + i, "body", "", "event", "");
		}
		HomeScreen home = home(this);
		assertEquals(2, rows(home));
		// Drawer position 3 lists only subscribed channels and position 4 only the user's own.
		// After the pin tap on the Art row, position 5 lists that pinned channel.
		open(home, 3);
		assertEquals("Subscribed Channels", home.getTitle().toString());
		assertEquals(1, rows(home));
		assertEquals("Chess", text(home, 0, R.id.Title));
		open(home, 4);
		assertEquals(1, rows(home));
		assertEquals("Art", text(home, 0, R.id.Title));
		list(home).getChildAt(0).findViewById(R.id.pin).performClick();
		open(home, 5);
		assertEquals(1, rows(home));
		assertEquals("Art", text(home, 0, R.id.Title));

		// Position 10 lists 30 posts and position 8 the first 50 of the 60. Clicking the last row
		// loads the other 10. Position 11 then holds only the starred post, matched by its
		// description.
		open(home, 10);
		assertEquals(30, rows(home));
		open(home, 8);
		assertEquals(50, rows(home));
		ListView list = list(home);
		list.getChildAt(0).findViewById(R.id.star).performClick();
		String starred = text(home, 0, R.id.Description);
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		settle();
		assertEquals(60, rows(home));
		open(home, 11);
		assertEquals(1, rows(home));
		assertEquals(starred, text(home, 0, R.id.Description));

		// Positions 0 and 14 start EditProfile and Settings. The button in drawer row 1 starts
		// NewChannel once its work has settled.
		open(home, 0);
		assertEquals(EditProfile.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		open(home, 14);
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		((ListView) home.findViewById(R.id.drawer)).getChildAt(1).findViewById(R.id.btn).performClick();
		settle();
		assertEquals(NewChannel.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuMarksAllReadAndSortsByName() throws Exception {
		String zeta = channel(this, "b@gmail.com", "Zeta");
		String alpha = channel(this, "b@gmail.com", "Alpha");
		call("login", "a@gmail.com", "name", "A");
		call("editSubscription", "a@gmail.com", "action", "subscribe", "cid", zeta, "notifyStatus", "0");
		call("editSubscription", "a@gmail.com", "action", "subscribe", "cid", alpha, "notifyStatus", "0");
		call("addPost", "b@gmail.com", "cid", alpha, "title", "Early", "body", "", "event", "");
		// Waiting a second after Alpha's post puts Zeta's post strictly after the join. Zeta
		// therefore shows an unread count of 1 and, being the newest, heads the list.
		nextSecond(this);
		call("addPost", "b@gmail.com", "cid", zeta, "title", "Unread", "body", "", "event", "");
		HomeScreen home = home(this);
		assertEquals("Zeta", text(home, 0, R.id.Title));
		assertEquals("1", text(home, 0, R.id.count));

		// Mark all read must hide the count. Sort must then order the channels by name, putting
		// Alpha before Zeta.
		shadowOf(home).clickMenuItem(R.id.mark_all_read);
		settle();
		assertEquals(View.GONE, list(home).getChildAt(0).findViewById(R.id.count).getVisibility());
		shadowOf(home).clickMenuItem(R.id.sort);
		settle();
		assertEquals("Alpha", text(home, 0, R.id.Title));
		assertEquals("Zeta", text(home, 1, R.id.Title));

		// A tap in a sorted post list opens the post on that row.
		open(home, 8);
		// After sorting the post list, tapping row 0 must open the post that row shows, so the tap
		// follows the sorted order rather than the old one.
		shadowOf(home).clickMenuItem(R.id.sort);
		settle();
		list(home).performItemClick(null, 0, 0);
		ViewPost post = Robolectric.buildActivity(ViewPost.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) post.findViewById(R.id.pager);
		// instantiateItem builds the fragment on show so its title view can be read.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		assertEquals(text(home, 0, R.id.Description), ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void reusedRowsShowTheirOwnReadStateAndPicture() throws Exception {
		call("login", "b@gmail.com", "name", "B");
		// Pics gets a picture through the "icon" part; Plain has none. nextSecond makes both posts
		// newer than the join, so both start unread, and the local update then marks "Seen" as
		// read.
		String pics = upload("modifyChannel", "b@gmail.com", "icon", "action", "add", "cName", "Pics", "handle", "pics")
				.getJSONObject("data").getString("cid");
		String plain = channel(this, "b@gmail.com", "Plain");
		call("login", "a@gmail.com", "name", "A");
		call("editSubscription", "a@gmail.com", "action", "subscribe", "cid", pics, "notifyStatus", "0");
		call("editSubscription", "a@gmail.com", "action", "subscribe", "cid", plain, "notifyStatus", "0");
		nextSecond(this);
		call("addPost", "b@gmail.com", "cid", pics, "title", "New", "body", "", "event", "");
		call("addPost", "b@gmail.com", "cid", plain, "title", "Seen", "body", "", "event", "");
		HomeScreen home = home(this);
		ContentValues read = new ContentValues();
		read.put("is_read", 1);
		home.getContentResolver().update(Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts"), read, "title='Seen'", null);

		// rows 0 and 1 of the channel list, then of the post list: the unread one is drawn first
		// and its view is reused for the read one
		for (int section = 2; section <= 8; section += 6) {
			open(home, section);
			ListView list = list(home);
			// Finds which row holds the unread post, whatever order the list uses.
			int fresh = text(home, 0, R.id.Description).equals("New") ? 0 : 1;
			View row = list.getAdapter().getView(fresh, null, list);
			assertEquals(Color.BLUE, ((TextView) row.findViewById(R.id.Description)).getCurrentTextColor());
			int picture = shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
			assertNotEquals(R.drawable.dummy_channel, picture);
			row = list.getAdapter().getView(1 - fresh, row, list);
			assertEquals("Seen", ((TextView) row.findViewById(R.id.Description)).getText().toString());
			assertNotEquals(Color.BLUE, ((TextView) row.findViewById(R.id.Description)).getCurrentTextColor());
			assertEquals(R.drawable.dummy_channel,
					shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void homeWithTwoAccountsTakesMenuRestartAndBack() throws Exception {
		// Two accounts are added directly and the screen is built without an intent. Mark all read
		// and a full restart must not throw, and back must finish the screen.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		accounts.addAccountExplicitly(new Account("a@gmail.com", "almetia.in"), null, null);
		accounts.addAccountExplicitly(new Account("b@gmail.com", "almetia.in"), null, null);
		ActivityController<HomeScreen> screen = Robolectric.buildActivity(HomeScreen.class).setup();
		shadowOf(screen.get()).clickMenuItem(R.id.mark_all_read);
		screen.pause().stop().restart().start().resume();
		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
	}

	/** A new channel of the user with that email. */
	static String channel(AppTest test, String email, String name) throws Exception {
		// Logs in with the email's first character as the name, then creates the channel and
		// returns its cid.
		test.call("login", email, "name", email.substring(0, 1));
		return test.call("modifyChannel", email, "action", "add", "cName", name, "handle", name, "tagline", "",
				"desc", "", "contactInfo", "", "chpwd", "", "rid", name).getJSONObject("data").getString("cid");
	}

	/** Waits for the clock's next second: only a post later than the join counts as unread. */
	static void nextSecond(AppTest test) throws Exception {
		// Keeps calling settle while waiting, so the looper and background tasks go on running.
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second)
			test.settle();
	}

	/** Signs in as a@gmail.com and waits out the 400 ms delay of the list swap. */
	static HomeScreen home(AppTest test) throws Exception {
		HomeScreen home = test.signIn("A", "a@gmail.com");
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		return home;
	}

	/** Picks a drawer row, as home() waits. */
	static void open(HomeScreen home, int position) {
		ListView drawer = (ListView) home.findViewById(R.id.drawer);
		// Passes the child view, and uses the position both as position and as id, then idles 400
		// ms of looper time as home() does.
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	static ListView list(HomeScreen home) {
		return (ListView) home.findViewById(R.id.mainList);
	}

	static int rows(HomeScreen home) {
		// Leaves the footer row, such as the load-more row, out of the count.
		return list(home).getCount() - list(home).getFooterViewsCount();
	}

	static String text(HomeScreen home, int row, int id) {
		// getChildAt counts from the first row on screen, so row indexes match list positions only
		// while the list is scrolled to the top.
		return ((TextView) list(home).getChildAt(row).findViewById(id)).getText().toString();
	}
}
