/*
 * Drives the ChannelStore screen against the server for a user who owns no channels. The first
 * test fills the store with one full page plus one channel and loads the next page through the
 * list's last row. It then searches and subscribes with a notify level, checking the server, the
 * local channels table and the button afterwards. The second test subscribes to a
 * password-protected channel, first with a wrong and then with the right password.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;
import activities.channelStore.ChannelStore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import database.DataProvider;

import me.almetia.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

public class ChannelStoreTest extends AppTest {

	@Test
	public void storeListsLoadsMoreSearchesAndSubscribesWithLevel() throws Exception {
		call("login", "ravi@gmail.com", "name", "Ravi");
		// With one more channel than a page holds, the first load shows PAGE+1 rows: a full page
		// plus the trailing row. After loading more, the extra channel brings the count to PAGE+2.
		for (int i = 1; i <= BackendServer.PAGE + 1; i++)
			channel("Room " + i, "");
		HomeScreen home = signIn("Asha", "asha@gmail.com");
		shadowOf(home).clickMenuItem(R.id.store);
		ChannelStore store = Robolectric.buildActivity(ChannelStore.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		settle();
		ListView list = (ListView) store.findViewById(R.id.list);
		assertEquals(BackendServer.PAGE + 1, list.getCount());
		// The last row is the load-more row. Its view is built from the adapter and clicked as a
		// tap would.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		settle();
		assertEquals(BackendServer.PAGE + 2, list.getCount());

		search(store, "hall");
		assertEquals("No channels found", ShadowToast.getTextOfLatestToast());
		// The button returned belongs to Room 7, as the check on cid 7 below shows.
		Button sub = search(store, "room 7");
		assertEquals(2, list.getCount());
		String stamp = info("7");
		sub.performClick();
		// Item 3 of the level dialog must reach the server as notifyStatus 3. It must also leave a
		// local channels row holding that level and the channel's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		settle();
		JSONArray mine = call("getMyChannels", "asha@gmail.com").getJSONArray("data");
		assertEquals(7, mine.getJSONObject(0).getInt("cid"));
		assertEquals(3, mine.getJSONObject(0).getInt("notifyStatus"));
		Cursor row = store.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels"),
				new String[] { "cName", "notifyStatus" }, "cid=7", null, null);
		row.moveToFirst();
		assertEquals("Room 7", row.getString(0));
		assertEquals(3, row.getInt(1));
		assertEquals("Subscribed", sub.getText().toString());
		// followers is channel info, so its change moves the info stamp
		assertFalse(stamp.equals(info("7")));
	}

	@Test
	public void closedChannelRefusesWrongPasswordAndTakesRightOne() throws Exception {
		call("login", "ravi@gmail.com", "name", "Ravi");
		channel("Secret Cellar", "s3same");
		signIn("Asha", "asha@gmail.com");
		ChannelStore store = Robolectric.buildActivity(ChannelStore.class).setup().get();
		settle();
		Button sub = search(store, "cellar");

		// A wrong password gives a toast and leaves the user with no subscriptions. The right one
		// on the same button then subscribes.
		password(sub, "sesame");
		assertEquals("Wrong password !!!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, call("getMyChannels", "asha@gmail.com").getJSONArray("data").length());

		password(sub, "s3same");
		assertEquals(1, call("getMyChannels", "asha@gmail.com").getJSONArray("data").length());
		assertEquals("Subscribed", sub.getText().toString());
	}

	private String info(String cid) throws Exception {
		// channelUpLast serves as a stamp of when the channel's info last changed.
		return call("getChannelInfo", "ravi@gmail.com", "cid", cid, "lst", "[\"channelUpLast\"]").getJSONObject("data")
				.getString("channelUpLast");
	}

	private void channel(String name, String pwd) throws Exception {
		// The handle is the name with its spaces removed. An empty pwd makes a channel whose
		// subscribe button goes straight to the level dialog, with no password prompt.
		call("modifyChannel", "ravi@gmail.com", "action", "add", "cName", name, "handle", name.replace(" ", ""),
				"chpwd", pwd);
	}

	/** Searches as the keyboard's search key does; returns the first row's subscribe button. */
	private Button search(ChannelStore store, String text) throws Exception {
		EditText field = (EditText) store.findViewById(R.id.search);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		// After settle the list is laid out, so child 0 is the first row on screen.
		return (Button) ((ListView) store.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.sub);
	}

	private void password(Button sub, String pwd) throws Exception {
		// Taps subscribe, picks item 0 of the level dialog, then types into the password prompt
		// that follows and confirms.
		sub.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(pwd);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}
}
