/*
 * Exercises the channel screen. Opening a post marks it read, and the options menu marks all read,
 * pins, and unsubscribes, leaves or deletes depending on the user's role. The title opens channel
 * info, and a recycled list row shows the right picture. Channels and posts are prepared on the
 * test server through call and the app side through signIn. open starts the screen with the priv
 * held in the local channels row, and results are checked through count and server queries.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.chInfo.ChInfo;
import activities.selectedChannel.SelectedChannel;
import activities.viewPost.ViewPost;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import database.DataProvider;

import me.almetia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SelectedChannelTest extends AppTest {

	private static final String RAVI = "ravi@gmail.com", ASHA = "asha@gmail.com";

	@Test
	public void followerOpensPostMarksAllReadPinsAndOpensInfo() throws Exception {
		call("login", RAVI, "name", "Ravi");
		String cid = channel(RAVI, "Chess Club");
		call("addPost", RAVI, "cid", cid, "title", "Opening night");
		call("addPost", RAVI, "cid", cid, "title", "Rules");
		call("login", ASHA, "name", "Asha");
		call("editSubscription", ASHA, "action", "subscribe", "cid", cid, "notifyStatus", "0");
		signIn("Asha", ASHA);
		// Posts of the second the user joined in come stored read; these stand for later ones.
		ContentValues unread = new ContentValues();
		unread.put("is_read", 0);
		// The update must touch exactly two rows, the two posts synced at sign-in.
		assertEquals(2, RuntimeEnvironment.getApplication().getContentResolver().update(uri("posts"), unread, null, null));

		SelectedChannel channel = open(cid);
		ListView list = channel.getListView();
		assertEquals(2, list.getCount());
		// Clicking the first row starts ViewPost and marks only that post read.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent view = shadowOf(channel).getNextStartedActivity();
		assertEquals(ViewPost.class.getName(), view.getComponent().getClassName());
		assertEquals(1, count("posts", "is_read=1 AND pid=" + view.getStringExtra("pid")));
		assertEquals(1, count("posts", "is_read=0"));

		Menu menu = menu(channel);
		// Keeps the cursor the list shows, read from the private field, so the requery can be seen
		// to close it.
		Cursor shown = ReflectionHelpers.getField(channel, "cursor");
		channel.onOptionsItemSelected(menu.findItem(R.id.mark_all_read));
		assertEquals(0, count("posts", "is_read=0"));
		// The requery closed the cursor it replaced.
		assertTrue(shown.isClosed());
		// After mark all read, no row's time text is blue, the colour these checks take to mean
		// unread.
		for (int i = 0; i < 2; i++)
			assertTrue(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.time)).getCurrentTextColor() != Color.BLUE);
		// Pinning sets pinned_status in the local row and renames the menu item.
		channel.onOptionsItemSelected(menu.findItem(R.id.pin));
		assertEquals(1, count("channels", "pinned_status=1"));
		assertEquals("UnPin Channel", menu.findItem(R.id.pin).getTitle());

		// The title in the action bar's custom view opens ChInfo with this cid.
		channel.getActionBar().getCustomView().findViewById(R.id.MS_title).performClick();
		Intent info = shadowOf(channel).getNextStartedActivity();
		assertEquals(ChInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(cid, info.getStringExtra("cid"));
	}

	@Test
	public void unsubscribeLeaveAndDeleteReachServerAndDropTheRow() throws Exception {
		call("login", RAVI, "name", "Ravi");
		call("login", ASHA, "name", "Asha");
		String first = channel(RAVI, "Welcome");
		call("editSubscription", ASHA, "action", "subscribe", "cid", first, "notifyStatus", "0");
		// The user follows one channel, is made admin of another through adminAction add, and
		// creates a third.
		String followed = channel(RAVI, "Chess Club"), managed = channel(RAVI, "Book Club"), own = channel(ASHA, "Film Club");
		call("editSubscription", ASHA, "action", "subscribe", "cid", followed, "notifyStatus", "0");
		call("modifyChannel", RAVI, "action", "edit", "cid", managed, "adminAction", "add", "admin", ASHA);
		signIn("Asha", ASHA);

		// Channel 1 can't be left.
		assertNull(menu(open(first)).findItem(R.id.leaveDeleteUnsub));
		String[] cids = { followed, managed, own };
		for (int i = 0; i < cids.length; i++) {
			SelectedChannel channel = open(cids[i]);
			// One menu item unsubscribes, leaves or deletes depending on the role; each choice is
			// confirmed in a dialog and must drop the local row and finish the screen.
			channel.onOptionsItemSelected(menu(channel).findItem(R.id.leaveDeleteUnsub));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			assertEquals(0, count("channels", "cid=" + cids[i]));
			assertTrue(channel.isFinishing());
		}
		// Only the first channel remains among the user's channels on the server.
		assertEquals(1, call("getMyChannels", ASHA).getJSONArray("data").length());
		// The followed and managed channels stay; the own one is gone.
		assertEquals(2, call("search", RAVI, "cName", "club", "offset", "0").getJSONArray("data").length());
	}

	@Test
	public void aReusedRowShowsThePictureOfItsPost() throws Exception {
		call("login", RAVI, "name", "Ravi");
		String cid = channel(RAVI, "Photo Club");
		call("addPost", RAVI, "cid", cid, "title", "Plain");
		upload("addPost", RAVI, "icon", "cid", cid, "title", "Sunset");
		call("login", ASHA, "name", "Asha");
		call("editSubscription", ASHA, "action", "subscribe", "cid", cid, "notifyStatus", "0");
		signIn("Asha", ASHA);

		ListView list = open(cid).getListView();
		// The adapter's order isn't fixed by the test, so the plain post's index is found from its
		// title first.
		int plain = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().equals("Plain") ? 0 : 1;
		View row = list.getAdapter().getView(plain, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
		// The plain row's view, with its image GONE, is passed back as convertView for the picture
		// post; it must show the image again.
		row = list.getAdapter().getView(1 - plain, row, list);
		assertEquals("Sunset", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
	}

	private String channel(String email, String name) throws Exception {
		// The handle is the name without spaces.
		return call("modifyChannel", email, "action", "add", "cName", name, "handle", name.replace(" ", ""))
				.getJSONObject("data").getString("cid");
	}

	/** Opens the channel as HomeScreen does: its cid and the user's priv in it. */
	private SelectedChannel open(String cid) throws Exception {
		// Reads the user's priv from the local row, so the channel must already be stored locally.
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri("channels"),
				new String[] { "priv" }, "cid=" + cid, null, null);
		row.moveToFirst();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectedChannel.class)
				.putExtra("cid", cid).putExtra("priv", row.getInt(0));
		SelectedChannel channel = Robolectric.buildActivity(SelectedChannel.class, intent).setup().get();
		settle();
		return channel;
	}

	/** The options menu as Android builds it for the action bar. */
	private Menu menu(SelectedChannel channel) {
		Menu menu = new RoboMenu(channel);
		channel.onCreateOptionsMenu(menu);
		return menu;
	}

	private int count(String table, String where) {
		// Counts rows matching the where clause through the content provider.
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri(table), null, where, null, null)
				.getCount();
	}

	private Uri uri(String table) {
		return Uri.withAppendedPath(DataProvider.CONTENT_URI, table);
	}
}
