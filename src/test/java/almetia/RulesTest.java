/*
 * Checks helpers apart from any screen flow: time stamp conversion in TimeMethods, the keyed SHA1
 * in MyMethods, and DBUtils lookups for absent rows. It also checks that FileSystem.clean prunes
 * image files no row names, and that CropImage centres, keeps the aspect and reports failure. Each
 * test stands alone and restores any global it changes.
 */
package almetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;
import common.image.simplecropimage.CropImage;

import database.DBUtils;
import database.DataProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

public class RulesTest extends AppTest {

	@Test
	public void utcStampsAndLocalConversions() {
		// Stamps are parsed and formatted as UTC, independent of the default zone.
		assertEquals(1425719100000L, TimeMethods.timeStamp2unix("2015-03-07 09:05:00"));
		assertEquals("2015-03-07 09:05:00", TimeMethods.unix2timeStamp(1425719100000L));
		// Converting a value to a stamp and back returns it unchanged.
		assertEquals(1425686399000L, TimeMethods.timeStamp2unix(TimeMethods.unix2timeStamp(1425686399000L)));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			// Kolkata is 5h30 ahead: 09:05 UTC shows as 14:35 local.
			assertEquals("2015-03-07 14:35:00", TimeMethods.UTC2local("2015-03-07 09:05:00"));
			// local2UTC accepts unpadded hour and minute; 9:05 local minus 5h30 gives 03:35.
			assertEquals("2015-03-07 03:35:00", TimeMethods.local2UTC("2015-03-07 9:5:00"));
			// Crossing midnight: 02:00 local minus 5h30 falls to 20:30 on the previous day.
			assertEquals("2015-03-06 20:30:00", TimeMethods.local2UTC("2015-03-07 2:0:00"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void sha1IsHmacInLowerCaseHex() throws Exception {
		// SHA1 takes the message first and the key second, and answers the digest as lowercase
		// hex.
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", MyMethods.SHA1("what do ya want for nothing?", "Jefe"));
	}

	@Test
	public void joinDateAndEmailOfRowsNotStoredAreNone() {
		// With no stored row, the join date is 0 and the email an empty string rather than an
		// error.
		assertEquals(0, DBUtils.getJoinDate(RuntimeEnvironment.getApplication(), "7"));
		assertEquals("", DBUtils.getEmail(RuntimeEnvironment.getApplication(), "7"));
	}

	@Test
	public void cleanKeepsOnlyPicturesThatRowsName() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Rows in three tables name four picture files; x.jpg and y.jpg are named by none.
		insert(resolver, "channels", "cid", "1", "priv", "1", "icon", "a.jpg", "img", "b.jpg");
		insert(resolver, "posts", "pid", "1", "cid", "1", "icon", "c.jpg");
		insert(resolver, "userinfo", "uid", "1", "img", "d.jpg");
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), FileSystem.IMG_DIR);
		String[] names = { "Icons/a.jpg", "Originals/b.jpg", "Icons/c.jpg", "Originals/d.jpg", "Icons/x.jpg", "Originals/y.jpg" };
		for (int i = 0; i < names.length; i++) {
			// The parent directory is made first, since createNewFile needs it.
			new File(dir, names[i]).getParentFile().mkdirs();
			new File(dir, names[i]).createNewFile();
		}
		new FileSystem(RuntimeEnvironment.getApplication()).clean();
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], i < 4, new File(dir, names[i]).exists());
	}

	@Test
	public void cropTakesTheCentreAtTheAspectAndRefusesAnUnreadableFile() throws Exception {
		File file = File.createTempFile("pic", ".png");
		// 384 by 128 in three 128 px wide bands of red, green and blue.
		BufferedImage image = new BufferedImage(384, 128, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 384; x++)
			for (int y = 0; y < 128; y++)
				image.setRGB(x, y, x < 128 ? 0xff0000 : x < 256 ? 0x00ff00 : 0x0000ff);
		ImageIO.write(image, "png", file);
		// Aspect 1:1 cuts a square of the shorter side, 128, from the centre, which is the green
		// band; the crop overwrites the same file and returns its path as image-path.
		ShadowActivity crop = crop(file, 1, 1);
		assertEquals(Activity.RESULT_OK, crop.getResultCode());
		assertEquals(file.getPath(), crop.getResultIntent().getStringExtra("image-path"));
		BufferedImage out = ImageIO.read(file);
		assertEquals(128, out.getWidth());
		assertEquals(128, out.getHeight());
		int[] corners = { out.getRGB(0, 0), out.getRGB(127, 127) };
		for (int i = 0; i < 2; i++)
			assertTrue(Integer.toHexString(corners[i]), (corners[i] >> 8 & 0xff) > 200 && (corners[i] >> 16 & 0xff) < 60
					&& (corners[i] & 0xff) < 60);

		// A 1024 by 2048 picture cropped at 2:1 comes out 512 by 256.
		ImageIO.write(new BufferedImage(1024, 2048, BufferedImage.TYPE_INT_RGB), "png", file);
		assertEquals(Activity.RESULT_OK, crop(file, 2, 1).getResultCode());
		out = ImageIO.read(file);
		assertEquals(512, out.getWidth());
		assertEquals(256, out.getHeight());

		// as on a device, a file that is no picture decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File bad = File.createTempFile("bad", ".jpg");
		// An empty file decodes to null, so the crop cancels.
		assertEquals(Activity.RESULT_CANCELED, crop(bad, 1, 1).getResultCode());
	}

	private ShadowActivity crop(File file, int x, int y) {
		// Passes the path, scale and aspect; create alone runs the whole crop and sets the result
		// the shadow reports.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class).putExtra("image-path", file.getPath())
				.putExtra("scale", true).putExtra("aspectX", x).putExtra("aspectY", y);
		return Shadows.shadowOf(Robolectric.buildActivity(CropImage.class, intent).create().get());
	}

	/**
	 * Takes names and values in alternating pairs, all as strings, and inserts them as one row.
	 */
	private void insert(ContentResolver resolver, String table, String... kv) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			values.put(kv[i], kv[i + 1]);
		resolver.insert(Uri.withAppendedPath(DataProvider.CONTENT_URI, table), values);
	}
}
