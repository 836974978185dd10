/*
 * Checks how a refresh reconciles the local channels and channeladmins tables with the server
 * after memberships and admin rights change there. Each test signs Asha in once, changes the
 * server through call as Ravi, then runs pull and compares columns read in rowid order or as sets.
 * Ravi creates every channel, since on the server only a creator may remove other admins.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;

import database.DataProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.almetia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SyncRulesTest extends AppTest {

	@Test
	public void refreshAddsDeletesAndRePrivilegesChannels() throws Exception {
		uid("ravi@gmail.com", "Ravi");
		// Handles equal the names, and the server refuses a handle already taken in any letter
		// case, so the names here must differ.
		String kept = channel("Alpha"), managed = channel("Beta"), promoted = channel("Gamma");
		call("login", "asha@gmail.com", "name", "Asha");
		call("editSubscription", "asha@gmail.com", "action", "subscribe", "cid", kept, "notifyStatus", "0");
		call("editSubscription", "asha@gmail.com", "action", "subscribe", "cid", promoted, "notifyStatus", "0");
		// Becoming admin of Beta makes Asha a member with privilege 0, so sign-in stores three
		// channels: Alpha as follower, Beta as admin, Gamma as follower.
		admin(managed, "add", "asha@gmail.com");
		HomeScreen home = signIn("Asha", "asha@gmail.com");
		assertEquals("[-1, 0, -1]", "" + values("channels", "priv", null));

		String added = channel("Delta");
		call("editSubscription", "asha@gmail.com", "action", "subscribe", "cid", added, "notifyStatus", "0");
		// Removing an admin drops the membership entirely rather than leaving a follower, so Beta
		// must vanish from the device, not merely lose its admin mark.
		admin(managed, "delete", "asha@gmail.com");
		// Adding an admin who already follows raises that membership to privilege 0 in place.
		admin(promoted, "add", "asha@gmail.com");
		pull(home);

		// Rows are read in rowid order: Beta's row is gone and Delta's comes after the channels
		// that stayed.
		assertEquals("[" + kept + ", " + promoted + ", " + added + "]", "" + values("channels", "cid", null));
		assertEquals("[-1, 0, -1]", "" + values("channels", "priv", null));
		assertEquals("[Delta]", "" + values("channels", "cName", "cid=" + added));
		List<String> texts = new ArrayList<String>();
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications())
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		// The list of texts is the failure message, so a missing notice shows what was raised
		// instead.
		assertTrue(texts.toString(), texts.contains("You are no longer an admin of Beta")
				&& texts.contains("You have been made an admin of Gamma"));
	}

	@Test
	public void refreshOfAManagedChannelReconcilesItsAdmins() throws Exception {
		String ravi = uid("ravi@gmail.com", "Ravi"), asha = uid("asha@gmail.com", "Asha"),
				kiran = uid("kiran@gmail.com", "Kiran"), meena = uid("meena@gmail.com", "Meena");
		String cid = channel("Beta");
		admin(cid, "add", "asha@gmail.com");
		admin(cid, "add", "kiran@gmail.com");
		HomeScreen home = signIn("Asha", "asha@gmail.com");
		// The creator counts as an admin too, so Ravi is listed beside the two added admins; sets
		// ignore row order.
		assertEquals(set(ravi, asha, kiran), new HashSet<String>(values("channeladmins", "uid", "cid=" + cid)));

		admin(cid, "delete", "kiran@gmail.com");
		admin(cid, "add", "meena@gmail.com");
		pull(home);

		assertEquals(set(ravi, asha, meena), new HashSet<String>(values("channeladmins", "uid", "cid=" + cid)));
		// Meena was unknown to the device, so the refresh must store her admin privilege and also
		// fetch her user row with her name.
		assertEquals("[0]", "" + values("channeladmins", "priv", "uid=" + meena));
		assertEquals("[Meena]", "" + values("userinfo", "name", "uid=" + meena));
	}

	@Test
	public void pullWithNoChannelsStopsTheSpinner() throws Exception {
		HomeScreen home = signIn("Asha", "asha@gmail.com");
		pull(home);
		// With nothing followed the sync has no channel to fetch, yet the spinner must still stop.
		assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipe_container)).isRefreshing());
	}

	private String uid(String email, String name) throws Exception {
		// Registers the user, or finds the one already registered, and returns the server uid.
		return call("login", email, "name", name).getJSONObject("data").getString("uid");
	}

	private String channel(String name) throws Exception {
		return call("modifyChannel", "ravi@gmail.com", "action", "add", "cName", name, "handle", name, "tagline", "",
				"desc", "", "contactInfo", "", "chpwd", "").getJSONObject("data").getString("cid");
	}

	/**
	 * Ravi, as creator, adds or deletes an admin by email; the helper fails the test unless the
	 * server answers yes, so a refused change cannot pass unnoticed.
	 */
	private void admin(String cid, String action, String email) throws Exception {
		assertEquals("yes", call("modifyChannel", "ravi@gmail.com", "action", "edit", "cid", cid, "adminAction", action,
				"admin", email).getString("response"));
	}

	private List<String> values(String table, String column, String where) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(DataProvider.CONTENT_URI, table), new String[] { column }, where, null, "rowid");
		List<String> list = new ArrayList<String>();
		while (cursor.moveToNext())
			list.add(cursor.getString(0));
		cursor.close();
		return list;
	}

	private HashSet<String> set(String... items) {
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < items.length; i++)
			set.add(items[i]);
		return set;
	}
}
