/*
 * Drives sign-in end to end on Robolectric: a first launch with no account redirects to SignIn, a
 * refused sign-in keeps the user there, and an accepted one leaves an account, the user's row, the
 * followed channels and their posts in the app's content provider. The second test seeds the
 * server through call before signIn, so the first sync already has a channel and a post to pull.
 * It then rebuilds HomeScreen from the same Intent to check that a second start stores only what
 * is new.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;
import activities.signIn.SignIn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import common.MyMethods;

import database.DataProvider;

import me.almetia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

	@Test
	public void startWithoutAccountOpensSignInAndSignInOpensHomeWithDrawer() throws Exception {
		// setup() runs the activity through create, start and resume, so HomeScreen's account
		// check has already run and its redirect is recorded by the time get() returns.
		HomeScreen first = Robolectric.buildActivity(HomeScreen.class).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());

		// A sign-in the server refuses keeps the user here, with its reason and no account.
		SignIn refused = Robolectric.buildActivity(SignIn.class).setup().get();
		((EditText) refused.findViewById(R.id.name)).setText("Asha");
		((EditText) refused.findViewById(R.id.email)).setText("asha");
		refused.findViewById(R.id.sign_in).performClick();
		settle();
		assertEquals("a valid email is needed", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(refused).getNextStartedActivity());
		assertFalse(refused.isFinishing());
		assertEquals(0, AccountManager.get(refused).getAccountsByType("almetia.in").length);

		HomeScreen home = signIn("Asha", "asha@gmail.com");
		assertNotNull(home.findViewById(R.id.drawer_layout));
		assertEquals(View.GONE, home.findViewById(R.id.loadingPanel).getVisibility());
	}

	@Test
	public void signInStoresAccountUserRowAndFirstSyncOfFollowedChannels() throws Exception {
		// The server only knows an email after a login, so each user logs in before acting; every
		// later call names its acting user by that email.
		call("login", "ravi@gmail.com", "name", "Ravi");
		// Ravi becomes the channel's creator; the returned cid is what the later queries filter
		// on.
		String cid = call("modifyChannel", "ravi@gmail.com", "action", "add", "cName", "Chess Club",
				"handle", "chess", "tagline", "Moves", "desc", "Weekly games", "contactInfo", "ravi",
				"chpwd", "", "rid", "1").getJSONObject("data").getString("cid");
		call("addPost", "ravi@gmail.com", "cid", cid, "title", "Opening night", "body", "Bring boards",
				"event", "", "rid", "2");
		// Asha follows at notification level 0 before she signs in on the device, so the channel
		// is already hers on the first sync.
		call("login", "asha@gmail.com", "name", "Asha");
		call("editSubscription", "asha@gmail.com", "action", "subscribe", "cid", cid, "notifyStatus", "0");

		HomeScreen home = signIn("Asha", "asha@gmail.com");

		AccountManager manager = AccountManager.get(home);
		Account[] accounts = manager.getAccountsByType("almetia.in");
		assertEquals(1, accounts.length);
		assertEquals("asha@gmail.com", accounts[0].name);
		// Logging in again with the same email and name returns the existing uid without creating
		// a user, which is how the test learns Asha's server id.
		String uid = call("login", "asha@gmail.com", "name", "Asha").getJSONObject("data").getString("uid");
		assertEquals(uid, MyMethods.getMyID(home));

		Cursor user = query("userinfo", "uid=" + uid);
		assertEquals(1, user.getCount());
		Cursor channel = query("channels", "cid=" + cid);
		channel.moveToFirst();
		assertEquals("Chess Club", channel.getString(channel.getColumnIndex("cName")));
		// -1 is a follower's privilege, the value getMyChannels reports for a plain subscription.
		assertEquals(-1, channel.getInt(channel.getColumnIndex("priv")));
		Cursor posts = query("posts", "cid=" + cid);
		posts.moveToFirst();
		assertEquals("Opening night", posts.getString(posts.getColumnIndex("title")));
		assertEquals(View.GONE, home.findViewById(R.id.loadingPanel).getVisibility());
		// Home was initialised once: its drawer holds the content, not a second drawer.
		assertFalse(((ViewGroup) home.findViewById(R.id.drawer_cont)).getChildAt(0) instanceof DrawerLayout);

		// A recreation builds home again from the sign-in Intent; only the channel's posts are new.
		call("addPost", "ravi@gmail.com", "cid", cid, "title", "Second night", "body", "", "event", "", "rid", "3");
		HomeScreen again = Robolectric.buildActivity(HomeScreen.class, home.getIntent()).setup().get();
		settle();
		assertNotNull(again.findViewById(R.id.drawer_layout));
		assertEquals(View.GONE, again.findViewById(R.id.loadingPanel).getVisibility());
		// Exactly one row shows the rebuilt home fetched the new post and did not store it twice.
		assertEquals(1, query("posts", "title='Second night'").getCount());
	}

	/**
	 * Returns every column of the provider table named by the path segment, filtered by a raw SQL
	 * where clause.
	 */
	private Cursor query(String table, String where) {
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(DataProvider.CONTENT_URI, table), null, where, null, null);
	}
}
