/*
 * Checks two screens that change pictures. Tapping the channel info icon opens
 * ZoomableImageActivity, which downloads the full image on demand and lets an admin replace the
 * channel picture. The edit profile screen, reached from the home drawer, changes the user's name
 * and picture. Both reuse NewChannelTest.pickPicture for the gallery and crop, then compare the
 * server's fields with local rows read through row.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;
import activities.chInfo.ChInfo;
import activities.settings.EditProfile;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import common.MyMethods;
import common.image.ZoomableImageActivity;

import database.DataProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import me.almetia.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;

public class ProfileImageTest extends AppTest {

	@Test
	public void imageScreenDownloadsFullImageAndAdminChangesChannelPicture() throws Exception {
		// as on a phone, a missing file decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		call("login", "asha@gmail.com", "name", "Asha");
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("email", "asha@gmail.com");
		fields.put("action", "add");
		fields.put("cName", "Chess Club");
		fields.put("handle", "chess");
		// Created through server.handle with file parts, so the channel starts with a 20 px square
		// icon and a 90 px square full image.
		HashMap<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("icon", jpeg(20));
		files.put("img", jpeg(90));
		String cid = new JSONObject(server.handle("modifyChannel", fields, files)).getJSONObject("data").getString("cid");
		signIn("Asha", "asha@gmail.com");
		JSONObject old = channel(cid);
		File full = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Images/Originals/" + old.getString("img"));
		// The full image is not stored locally yet, so the zoom screen must fetch it.
		assertFalse(full.exists());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChInfo.class);
		intent.putExtra("cid", cid);
		intent.putExtra("priv", 1);
		ChInfo info = Robolectric.buildActivity(ChInfo.class, intent).setup().get();
		settle();
		info.findViewById(R.id.channelIcon).performClick();
		// The icon click starts the zoom screen; it is built from that intent and settled so its
		// download finishes.
		ZoomableImageActivity zoom = Robolectric.buildActivity(ZoomableImageActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		settle();
		assertTrue(full.isFile());
		ImageView view = (ImageView) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
		// A width of 90 proves the full image is shown, not the 20 px icon.
		assertEquals(90, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		// A RoboMenu stands in for the action bar, so the admin's menu item can be found and
		// chosen directly.
		RoboMenu menu = new RoboMenu(zoom);
		zoom.onCreateOptionsMenu(menu);
		assertEquals("Change picture", menu.getItem(0).getTitle().toString());
		zoom.onOptionsItemSelected(menu.getItem(0));
		NewChannelTest.pickPicture(zoom);
		settle();
		JSONObject now = channel(cid);
		// Both stored names must change, and the local row and icon file must follow the server's
		// new values.
		assertFalse(now.getString("icon").equals(old.getString("icon")));
		assertFalse(now.getString("img").equals(old.getString("img")));
		Cursor row = row("channels", "cid=" + cid);
		assertEquals(now.getString("icon"), row.getString(0));
		assertEquals(now.getString("img"), row.getString(1));
		assertTrue(new File(zoom.getFilesDir(), "Images/Icons/" + row.getString(0)).isFile());
	}

	@Test
	public void drawerProfileRowEditsNameAndPictureLocallyAndOnServer() throws Exception {
		HomeScreen home = signIn("Asha", "asha@gmail.com");
		((ListView) home.findViewById(R.id.drawer)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		EditProfile edit = Robolectric.buildActivity(EditProfile.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.name)).setText("Zo\u00eb Rao");
		edit.findViewById(R.id.picture).performClick();
		NewChannelTest.pickPicture(edit);
		edit.findViewById(R.id.save).performClick();
		settle();
		// save must finish the screen once the upload is done.
		assertTrue(edit.isFinishing());

		String uid = MyMethods.getMyID(edit);
		JSONObject user = call("getUserInfo", "asha@gmail.com", "uid", uid).getJSONObject("data");
		assertEquals("Zo\u00eb Rao", user.getString("name"));
		assertTrue(user.getString("icon").length() > 0);
		// For userinfo, row returns icon, img and name in that order.
		Cursor row = row("userinfo", "uid=" + uid);
		assertEquals(user.getString("icon"), row.getString(0));
		assertEquals(user.getString("img"), row.getString(1));
		assertEquals("Zo\u00eb Rao", row.getString(2));
	}

	private JSONObject channel(String cid) throws Exception {
		// Asks the server for only the channel's icon and img names.
		return call("getChannelInfo", "asha@gmail.com", "cid", cid, "lst", "[\"icon\",\"img\"]").getJSONObject("data");
	}

	/**
	 * Reads icon, img and a name column, cName for channels and name for userinfo, asserts a row
	 * exists, and returns the cursor on it, still open.
	 */
	private Cursor row(String table, String where) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI, table),
				new String[] { "icon", "img", table.equals("userinfo") ? "name" : "cName" }, where, null, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	private static byte[] jpeg(int side) {
		// Encodes a blank square bitmap of the given side as JPEG at quality 90.
		Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
