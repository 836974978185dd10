package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;
import activities.settings.SettingsActivity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.widget.SwipeRefreshLayout;

import database.DataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.almetia.R;

import network.background.SyncAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class SyncTest extends AppTest {

	/**
	 * The authority the account's periodic sync is registered under, and the one passed to
	 * onPerformSync.
	 */
	private static final String AUTHORITY = "in.almetia.android.datasync.provider";

	@Test
	public void pullToRefreshStoresPostsStopsSpinnerRequeriesAndNotifiesByLevel() throws Exception {
		String mute = HomeTest.channel(this, "b@gmail.com", "Mute");
		String loud = HomeTest.channel(this, "b@gmail.com", "Loud");
		// Levels 3 and 0 are the two ends of the 0 to 3 range the server accepts; the test expects
		// no notification for the first and one for the second.
		subscribe(mute, "3");
		subscribe(loud, "0");
		HomeScreen home = HomeTest.home(this);
		HomeTest.open(home, 8);
		HomeTest.nextSecond(this);
		post(mute, "Hush 1");
		post(mute, "Hush 2");
		pull(home);
		assertEquals(2, count("posts", "cid=" + mute));
		// Two new posts on the level-3 channel raise nothing.
		assertEquals(0, notes().size());

		post(loud, "News 1");
		post(loud, "News 2");
		pull(home);
		assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipe_container)).isRefreshing());
		assertEquals(4, HomeTest.rows(home));
		// Two posts on the level-0 channel raise a single notification, not one per post; the four
		// rows are all posts from both channels in the section opened earlier.
		assertEquals(1, notes().size());

		// The user leaves before the sync ends, then comes back.
		post(loud, "News 3");
		startPull(home);
		homeController.pause().saveInstanceState(new Bundle()).stop();
		settle();
		homeController.restart().resume();
		// The spinner must be off after resume even though the activity was stopped, with its
		// state saved, while the refresh begun above finished.
		assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipe_container)).isRefreshing());
	}

	@Test
	public void backgroundSyncFetchesNewPostsAndNotifies() throws Exception {
		String cid = HomeTest.channel(this, "b@gmail.com", "News");
		subscribe(cid, "0");
		HomeTest.home(this);
		HomeTest.nextSecond(this);
		post(cid, "Flash");
		// A periodic sync must already be registered for the signed-in account under this
		// authority.
		assertFalse(ContentResolver.getPeriodicSyncs(account(), AUTHORITY).isEmpty());
		sync();
		// A post fetched in the background is stored unread.
		assertEquals(1, count("posts", "title='Flash' AND is_read=0"));
		assertEquals(1, notes().size());
	}

	@Test
	public void settingsTrimOldPostsPickStartListAndFetchFullImages() throws Exception {
		String cid = HomeTest.channel(this, "b@gmail.com", "Photos");
		// Level 3 keeps notifications out of this test.
		subscribe(cid, "3");
		for (int i = 0; i < 3; i++)
			post(cid, "Old " + i);
		HomeTest.nextSecond(this);
		// The post carries a file part named img, which the server stores as the post's full
		// picture.
		upload("addPost", "b@gmail.com", "img", "cid", cid, "title", "Sunset");
		HomeScreen home = HomeTest.home(this);
		File originals = new File(home.getFilesDir(), "Images/Originals");
		// Without auto-download the sign-in sync fetched no full picture.
		assertEquals(0, originals.list().length);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("posts_per_channel")).setText("2");
		((ListPreference) settings.findPreference("navIndex")).setValue("8");
		((CheckBoxPreference) settings.findPreference("media_auto_download")).setChecked(true);
		sync();
		// With one channel, a limit of 2 per channel leaves 2 of the 4 posts, and the newest,
		// Sunset, is among them.
		assertEquals(2, count("posts", null));
		assertEquals(1, count("posts", "title='Sunset'"));
		// With auto-download on, the sync now fetched Sunset's full picture.
		assertEquals(1, originals.list().length);

		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// Idling 400 ms lets the start section chosen by navIndex load before the title and rows
		// are read.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals("All Posts", home.getTitle().toString());
		assertEquals(2, HomeTest.rows(home));
	}

	private void subscribe(String cid, String level) throws Exception {
		// Logging in again does no harm: an existing email keeps its uid and an unchanged name
		// alters nothing, so this may run once per channel.
		call("login", "a@gmail.com", "name", "A");
		call("editSubscription", "a@gmail.com", "action", "subscribe", "cid", cid, "notifyStatus", level);
	}

	private void post(String cid, String title) throws Exception {
		// The server needs a title or a body, so the title alone is enough.
		call("addPost", "b@gmail.com", "cid", cid, "title", title, "body", "", "event", "");
	}

	private Account account() {
		// Index 0 throws ArrayIndexOutOfBoundsException when no account exists, so this is called
		// only after sign-in.
		return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("almetia.in")[0];
	}

	/** A sync as the system's sync manager starts it for the account Login registered. */
	private void sync() throws Exception {
		// Runs with empty extras, no provider client and a fresh SyncResult that is not read
		// afterwards.
		new SyncAdapter(RuntimeEnvironment.getApplication()).onPerformSync(account(), Bundle.EMPTY, AUTHORITY, null,
				new SyncResult());
		settle();
	}

	private List<String> notes() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return texts;
	}

	private int count(String table, String where) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(DataProvider.CONTENT_URI, table), null, where, null, null);
		return c.getCount();
	}
}
