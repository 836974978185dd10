/*
 * Drives the ChInfo channel-detail screen against the server. One test opens the screen as the
 * channel's creator with priv 1 and edits each row by clicking it and answering its dialog. After
 * each edit it checks that the local channels table, the server and the screen agree, then makes
 * the server unreachable and checks the error toast. The other test blanks a detail column locally
 * and opens the screen while offline. It then checks that coming back to the screen, with the
 * server reachable again, loads the details.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.chInfo.ChInfo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import database.DataProvider;

import me.almetia.R;

import network.NetworkSetup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChInfoTest extends AppTest {

	@Test
	public void adminEditsTaglineSetsNotifyLevelAddsAndRemovesAdmin() throws Exception {
		// The other user must already exist on the server so it can be added as an admin later.
		// The channel's creator starts as its only admin.
		call("login", "ravi@gmail.com", "name", "Ravi");
		call("login", "asha@gmail.com", "name", "Asha");
		String cid = call("modifyChannel", "asha@gmail.com", "action", "add", "cName", "Chess Club", "handle", "chess")
				.getJSONObject("data").getString("cid");
		signIn("Asha", "asha@gmail.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChInfo.class);
		intent.putExtra("cid", cid);
		intent.putExtra("priv", 1);
		ChInfo info = Robolectric.buildActivity(ChInfo.class, intent).setup().get();
		settle();

		info.findViewById(R.id.tagline).performClick();
		answer("Checkmate weekly");
		settle();
		assertEquals("Checkmate weekly", value("channels", "tagline", "cid=" + cid));
		assertEquals("Checkmate weekly", call("getChannelInfo", "asha@gmail.com", "cid", cid, "lst", "[\"tagline\"]")
				.getJSONObject("data").getString("tagline"));

		info.findViewById(R.id.notif).performClick();
		// Item 2 of the notify dialog must set notifyStatus 2 locally and on the server, and the
		// row must show that level's label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settle();
		assertEquals("2", value("channels", "notifyStatus", "cid=" + cid));
		assertEquals(2, call("getMyChannels", "asha@gmail.com").getJSONArray("data").getJSONObject(0).getInt("notifyStatus"));
		assertEquals("Event Only", ((TextView) info.findViewById(R.id.notif).findViewById(R.id.value)).getText().toString());

		info.findViewById(R.id.newAdmin).performClick();
		// A rejected address and an address with no account each end in a toast, and the admin
		// count stays at 1.
		answer("ravi@yahoo.com");
		settle();
		assertEquals("Invalid Email Id !!!", ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.newAdmin).performClick();
		answer("nobody@gmail.com");
		settle();
		assertEquals("no registered user has the email nobody@gmail.com", ShadowToast.getTextOfLatestToast());
		assertEquals(1, admins(cid));
		info.findViewById(R.id.newAdmin).performClick();
		answer("ravi@gmail.com");
		settle();
		assertEquals(2, admins(cid));
		// Logging in again returns that user's uid, which is needed to find the new local
		// channeladmins row; its priv must be 0.
		String ravi = call("login", "ravi@gmail.com").getJSONObject("data").getString("uid");
		assertEquals("0", value("channeladmins", "priv", "cid=" + cid + " AND uid=" + ravi));
		LinearLayout list = (LinearLayout) info.findViewById(R.id.adminList);
		assertEquals(2, list.getChildCount());

		// Row 1 is the added admin, below the creator's row.
		View row = list.getChildAt(1);
		assertEquals("ravi@gmail.com", ((TextView) row.findViewById(R.id.adminMob)).getText().toString());
		row.findViewById(R.id.delAdmin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, admins(cid));
		// Removing the admin also deletes its local row, so value finds no match and returns null.
		assertNull(value("channeladmins", "priv", "cid=" + cid + " AND uid=" + ravi));

		// With the server out of reach an edit says so.
		NetworkSetup.domain = "http://127.0.0.1:1/app/";
		info.findViewById(R.id.tagline).performClick();
		answer("Offline");
		settle();
		assertEquals("Bad network connection!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void returningWhileDetailsAreStillMissingFetchesThemAgain() throws Exception {
		call("login", "ravi@gmail.com", "name", "Ravi");
		String cid = call("modifyChannel", "ravi@gmail.com", "action", "add", "cName", "Chess Club", "handle", "chess")
				.getJSONObject("data").getString("cid");
		call("login", "asha@gmail.com", "name", "Asha");
		call("editSubscription", "asha@gmail.com", "action", "subscribe", "cid", cid, "notifyStatus", "0");
		signIn("Asha", "asha@gmail.com");
		ContentValues missing = new ContentValues();
		// Nulling createdOn on every local channels row makes the details count as missing. With
		// the domain unreachable, the first fetch fails and the ChInfo panel stays hidden.
		missing.putNull("createdOn");
		RuntimeEnvironment.getApplication().getContentResolver().update(
				Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels"), missing, null, null);
		String live = NetworkSetup.domain;
		NetworkSetup.domain = "http://127.0.0.1:1/app/";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChInfo.class);
		intent.putExtra("cid", cid);
		// priv -1 is passed while this user is only a subscriber of the channel.
		intent.putExtra("priv", -1);
		ActivityController<ChInfo> screen = Robolectric.buildActivity(ChInfo.class, intent).setup();
		settle();
		assertEquals(View.GONE, screen.get().findViewById(R.id.ChInfo).getVisibility());

		NetworkSetup.domain = live;
		// Leaving and returning through the full lifecycle makes the screen fetch again. The fetch
		// now succeeds, so the panel shows along with its creation date.
		screen.pause().stop().restart().start().resume();
		settle();
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.ChInfo).getVisibility());
		assertTrue(((TextView) screen.get().findViewById(R.id.createdAt)).getText().toString().startsWith("Created On"));
	}

	private void answer(String text) {
		// Fills the EditText shown as the latest dialog's view and presses its positive button;
		// used for every text-entry row.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private int admins(String cid) throws Exception {
		// Counts the admins the server lists, asking as the channel's creator.
		return call("getAdminList", "asha@gmail.com", "cid", cid).getJSONArray("data").length();
	}

	private String value(String table, String column, String where) {
		// Returns the first matching row's column as text, or null when no row matches.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.withAppendedPath(DataProvider.CONTENT_URI, table), new String[] { column }, where, null, null);
		return c.moveToFirst() ? c.getString(0) : null;
	}
}
