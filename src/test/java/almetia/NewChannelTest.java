/*
 * Drives the channel creation screen through Robolectric against the test server reached through
 * AppTest's call, signIn and settle helpers. Each test fills the form's text fields, switches
 * between closed and open, and confirms with done. It then checks what the server recorded and
 * what the local content provider stored. pickPicture answers the gallery and crop requests the
 * screen starts, and other tests reuse it.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.newChannel.NewChannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import common.MyMethods;
import common.image.simplecropimage.CropImage;

import database.DataProvider;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import me.almetia.R;

import network.NetworkSetup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewChannelTest extends AppTest {

	@Test
	public void closedChannelWithCroppedPictureIsCreatedAndBlankNameOrHandleRefused() throws Exception {
		// Signs in before the screen is built, so the new channel and its admin row belong to this
		// user.
		signIn("Asha", "asha@gmail.com");
		NewChannel nc = Robolectric.buildActivity(NewChannel.class).setup().get();
		// The first done has every field empty: the name is checked before the handle, so the name
		// message shows, and the handle message only appears once a name is typed.
		done(nc);
		assertEquals("Channel Name can't be blank", ShadowToast.getTextOfLatestToast());
		type(nc, R.id.TF_name, "Chess Club");
		done(nc);
		assertEquals("Channel handle can't be blank", ShadowToast.getTextOfLatestToast());
		type(nc, R.id.handle, "chess");
		type(nc, R.id.TF_tagline, "Moves");
		// Choosing closed must reveal the password field before it can be filled.
		nc.findViewById(R.id.close).performClick();
		assertEquals(View.VISIBLE, nc.findViewById(R.id.pswd).getVisibility());
		type(nc, R.id.pswd, "secret");
		nc.findViewById(R.id.displayPic).performClick();
		// pickPicture supplies an 80 by 60 picture; the 60 by 60 upload asserted below shows the
		// crop kept a square of the shorter side.
		pickPicture(nc);
		done(nc);
		// Lets the upload and its replies finish before isFinishing and the server queries are
		// checked.
		settle();
		assertTrue(nc.isFinishing());

		JSONArray all = call("search", "asha@gmail.com", "cName", "", "offset", "0").getJSONArray("data");
		// Exactly one channel means the two refused tries created nothing on the server.
		assertEquals(1, all.length());
		String cid = all.getJSONObject(0).getString("cid");
		// lst names, as a JSON array inside a string, the only fields getChannelInfo is asked to
		// return.
		JSONObject info = call("getChannelInfo", "asha@gmail.com", "cid", cid, "lst", "[\"icon\",\"img\",\"chpwd\",\"tagline\"]")
				.getJSONObject("data");
		assertEquals("secret", info.getString("chpwd"));
		assertEquals("Moves", info.getString("tagline"));
		// Fetches the stored full image from the image server under /media/ and decodes it to
		// check its size.
		Bitmap sent = BitmapFactory.decodeStream(new URL(NetworkSetup.imgAddress + "/media/" + info.getString("img")).openStream());
		assertEquals(60, sent.getWidth());
		assertEquals(60, sent.getHeight());
		// The local row must keep the typed name, the icon file name the server gave, and priv 1;
		// cid is spliced into the where clause without quotes.
		Cursor row = nc.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels"),
				new String[] { "cName", "icon", "priv" }, "cid=" + cid, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("Chess Club", row.getString(0));
		assertEquals(info.getString("icon"), row.getString(1));
		assertEquals(1, row.getInt(2));
		// The icon must also be saved under Images/Icons in the app's files directory, named as in
		// the row.
		assertTrue(new File(nc.getFilesDir(), "Images/Icons/" + row.getString(1)).isFile());
		// The creator must be stored as an admin of the channel with priv 1.
		Cursor admin = nc.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins"),
				new String[] { "priv" }, "cid=" + cid + " AND uid=" + MyMethods.getMyID(nc), null, null);
		assertTrue(admin.moveToFirst());
		assertEquals(1, admin.getInt(0));
	}

	@Test
	public void takenHandleShowsServerErrorAndStoresNothingAndOpenChannelHasNoPassword() throws Exception {
		// Another user takes the handle chess first; the signed-in user then tries Chess, and the
		// server's refusal shows the handles collide regardless of case.
		call("login", "ravi@gmail.com", "name", "Ravi");
		call("modifyChannel", "ravi@gmail.com", "action", "add", "cName", "Chess Club", "handle", "chess");
		signIn("Asha", "asha@gmail.com");
		NewChannel nc = Robolectric.buildActivity(NewChannel.class).setup().get();
		type(nc, R.id.TF_name, "Chess Two");
		type(nc, R.id.handle, "Chess");
		// Closed with a password, then open: the final check expects an empty chpwd, so switching
		// back to open drops the password.
		nc.findViewById(R.id.close).performClick();
		type(nc, R.id.pswd, "secret");
		nc.findViewById(R.id.open).performClick();
		done(nc);
		settle();
		assertEquals("the handle Chess is already taken", ShadowToast.getTextOfLatestToast());
		// After the refusal the screen stays open and no channel row is stored, so the form can be
		// tried again.
		assertFalse(nc.isFinishing());
		assertEquals(0, nc.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels"),
				null, "cName='Chess Two'", null, null).getCount());

		// Only the handle changes; the retry reuses the name and open choice still in the form.
		type(nc, R.id.handle, "chess2");
		done(nc);
		settle();
		// The channel created by the retry must have an empty password on the server.
		assertEquals("", call("search", "ravi@gmail.com", "cName", "Chess Two", "offset", "0").getJSONArray("data").getJSONObject(0).getString("chpwd"));
	}

	/** Answers the gallery the activity opened with a new picture, then runs the crop it starts. */
	static void pickPicture(Activity activity) throws Exception {
		// The activity must already have started a pick; its intent is both checked and used as
		// the key receiveResult matches to that request.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Fills an 80 by 60 bitmap with one colour and encodes it as JPEG at quality 90, so the
		// picked uri serves real image data.
		Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The uri is only a key: the shadow content resolver hands out the registered bytes when
		// the activity opens it.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Handling the pick result starts a crop for result; the crop activity is built from that
		// intent and sets its result during create, as asserted.
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
		// Passes the crop's own result intent back, so the activity reads whatever the crop wrote.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());
	}

	/**
	 * Every done expects a confirmation dialog, even with blank fields, so the field checks and
	 * their toasts come after its positive button; idling the main looper runs the queued work
	 * before assertions.
	 */
	private void done(NewChannel nc) {
		shadowOf(nc).clickMenuItem(R.id.done);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
