/*
 * Drives the new post screen as a channel admin. newPost creates a channel on the test server,
 * signs in, and opens the screen from the channel's add_post menu item, keeping cid for later
 * server calls. Tests fill title and body, turn the event part on or off with dtp, set date, time
 * and venue through dialogs, and attach a picture through the Gallery provider. They then post
 * with done and check the server's copy, the local posts table and the saved image file. Each
 * helper ends with settle, so queued work completes before the next step.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.newPost.NewPost;
import activities.selectedChannel.SelectedChannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import database.DataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.io.FileOutputStream;
import java.util.TimeZone;
import java.util.function.Supplier;

import me.almetia.R;

import network.NetworkSetup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewPostTest extends AppTest {

	private static final String ASHA = "asha@gmail.com";
	/**
	 * Set by newPost and read by the tests for later server calls.
	 */
	private String cid;

	@Test
	public void adminPostsTitleBodyEventAndImage() throws Exception {
		// Fixes the default zone to Kolkata so the event time converts to a known UTC value; the
		// finally block restores the previous zone for other tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			NewPost post = newPost();
			// A blank try first; the complete event below then posts at one tap.
			post.findViewById(R.id.dtp).performClick();
			done(post);
			text(post, R.id.TF_title, "Opening night");
			text(post, R.id.TF_body, "Bring boards");
			post.findViewById(R.id.linearLayoutdate).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
			// updateDate takes a zero-based month, so 2 is the third month, stored below as 03.
			date.updateDate(2030, 2, 7);
			click(date);
			post.findViewById(R.id.linearLayoutTime).performClick();
			TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
			// 09:05 local in Kolkata, 5h30 ahead of UTC, is 03:35 UTC, the time the stored event
			// shows.
			time.updateTime(9, 5);
			click(time);
			venue(post, "Hall 2");

			// Gallery.picked is static, so the provider instance Robolectric builds and the stream
			// supplier below both reach the same file.
			Gallery.picked = new File(post.getCacheDir(), "pick.jpg");
			Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			FileOutputStream out = new FileOutputStream(Gallery.picked);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// The media store answers the path query; the bytes come as a stream, since a file
			// descriptor from a test provider needs java.io opened to Robolectric on this JDK.
			Robolectric.setupContentProvider(Gallery.class, "media");
			// The same uri serves both the provider's path query and the stream supplier.
			final Uri picked = Uri.parse("content://media/external/images/media/7");
			// A supplier opens a fresh stream on every request, so the picture can be read more
			// than once and still arrive whole.
			shadowOf(post.getContentResolver()).registerInputStreamSupplier(picked, new Supplier<InputStream>() {
				public InputStream get() {
					try {
						return new FileInputStream(Gallery.picked);
					} catch (FileNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
			});
			// The image option is selected before the image view is tapped; the pick then arrives
			// wrapped in a chooser.
			post.findViewById(R.id.radioButtonImage).performClick();
			post.findViewById(R.id.postImage).performClick();
			Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
			// EXTRA_INTENT holds the intent the chooser wraps, which must be the ACTION_PICK.
			assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
			shadowOf(post).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(picked));

			// With a complete event, one done posts straight away; unlike channel creation, no
			// confirmation dialog is involved.
			done(post);
			assertTrue(post.isFinishing());
			// The first post in the new channel is expected as pid 1.
			JSONObject sent = call("getPost", ASHA, "cid", cid, "pid", "1").getJSONObject("data");
			assertEquals("Opening night", sent.getString("title"));
			assertEquals("Bring boards", sent.getString("body"));
			// The event is stored as the UTC stamp and the venue joined by a tilde.
			assertEquals("2030-03-07 03:35:00~Hall 2", sent.getString("event"));
			Bitmap got = BitmapFactory.decodeStream(new URL(NetworkSetup.imgAddress + "/media/" + sent.getString("img")).openStream());
			// The upload keeps the pick's 40 by 30 size, so no crop is applied to post images.
			assertEquals(40, got.getWidth());
			assertEquals(30, got.getHeight());
			// A non-empty icon shows the server also received an icon for the post.
			assertTrue(sent.getString("icon").length() > 0);
			Cursor row = post.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts"),
					new String[] { "title", "event", "img" }, "pid=1 AND cid=" + cid, null, null);
			assertTrue(row.moveToFirst());
			assertEquals("Opening night", row.getString(0));
			assertEquals("2030-03-07 03:35:00~Hall 2", row.getString(1));
			// The full image is saved under Images/Originals with the name the row gives.
			assertTrue(new File(post.getFilesDir(), "Images/Originals/" + row.getString(2)).isFile());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void blankPostIncompleteEventAndServerRefusalAreHandled() throws Exception {
		NewPost post = newPost();
		done(post);
		// With both title and body empty the post is refused.
		assertEquals("Both title and body can't be blank", ShadowToast.getTextOfLatestToast());
		text(post, R.id.TF_title, "Fair");
		// dtp turns the event on, but only a venue is set; the missing date and time bring the
		// event message, and getChannelUpdates confirms nothing reached the server.
		post.findViewById(R.id.dtp).performClick();
		venue(post, "Hall 2");
		done(post);
		assertEquals("All fields of an event are compulsary", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
		assertEquals(0, call("getChannelUpdates", ASHA, "cid", cid, "n", "50").getJSONArray("data").length());

		// A second dtp click turns the event off, so the next post goes without event fields.
		post.findViewById(R.id.dtp).performClick();
		text(post, R.id.TF_title, "");
		text(post, R.id.TF_body, "Bring your own boards and clocks");
		done(post);
		// With a blank title, the stored title is a leading part of the body: here the first 21
		// characters.
		assertEquals("Bring your own boards",
				call("getPost", ASHA, "cid", cid, "pid", "1").getJSONObject("data").getString("title"));

		// A server refusal shows as a toast and stores nothing.
		call("modifyChannel", ASHA, "action", "delete", "cid", cid);
		// A fresh screen for the now deleted channel, built straight from an intent carrying cid.
		post = Robolectric.buildActivity(NewPost.class, new Intent().putExtra("cid", cid)).setup().get();
		text(post, R.id.TF_title, "Late");
		done(post);
		assertEquals("unknown channel " + cid, ShadowToast.getTextOfLatestToast());
		// Only the earlier post is stored locally; the refused one added nothing.
		assertEquals(1, post.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts"),
				null, null, null, null).getCount());
	}

	/** Signs in as the creator of a channel and opens its new post screen from the channel's menu. */
	private NewPost newPost() throws Exception {
		// login registers the user on the server before the channel is created; signIn then sets
		// up the app side.
		call("login", ASHA, "name", "Asha");
		cid = call("modifyChannel", ASHA, "action", "add", "cName", "Chess Club", "handle", "chess")
				.getJSONObject("data").getString("cid");
		signIn("Asha", ASHA);
		// Passes cid and priv 1 as the channel list would for the channel's creator.
		Intent open = new Intent().putExtra("cid", cid).putExtra("priv", 1);
		SelectedChannel channel = Robolectric.buildActivity(SelectedChannel.class, open).setup().get();
		shadowOf(channel).clickMenuItem(R.id.add_post);
		// The activity the menu item started supplies the intent the new post screen is built
		// from.
		return Robolectric.buildActivity(NewPost.class, shadowOf(channel).getNextStartedActivity()).setup().get();
	}

	private void text(NewPost post, int id, String text) {
		((EditText) post.findViewById(id)).setText(text);
	}

	/**
	 * Opens the venue dialog, whose view is the EditText itself, types into it and confirms.
	 */
	private void venue(NewPost post, String venue) throws Exception {
		post.findViewById(R.id.linearLayoutVenue).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(venue);
		click(dialog);
	}

	/**
	 * Confirms a dialog and settles, so its listener's effects are visible to the next step.
	 */
	private void click(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Unlike NewChannelTest's done, there is no dialog to confirm here.
	 */
	private void done(NewPost post) throws Exception {
		shadowOf(post).clickMenuItem(R.id.done);
		settle();
	}

	/** The system's media store, answering for the picked picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * Must be set before the screen queries the provider, since query reads its path.
		 */
		static File picked;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri and selection and always answers one row whose DATA column is the picked
		 * file's path, so the screen can turn the content uri into a file path.
		 */
		public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked.getPath() });
			return cursor;
		}

		public String getType(Uri uri) {
			// Every uri is reported as JPEG.
			return "image/jpeg";
		}

		/**
		 * Writes are not used by these tests; they change nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
