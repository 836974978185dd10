/*
 * Shows one picture full-screen. onCreate reads img, icon, cid, priv and title from the intent and
 * calls setImage(true). Touches feed a ScaleGestureDetector for zoom between 1x and 5x, and
 * one-finger drags pan the image. For a managed channel, the menu runs a gallery pick, then a crop
 * into tempFile, then changePicture. changePicture saves the files locally and sends their new
 * names with ModifyChannel.
 */
package common.image;

import activities.newChannel.NewChannel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import common.FileSystem;
import common.image.simplecropimage.CropImage;

import database.DBmodel;


import java.io.File;

import me.almetia.R;

import network.background.ImageDownloader;
import network.managed.ModifyChannel;

/**
 * Shows the full image of a channel or post, zoomed with two fingers and moved with one. For a
 * channel the user manages (priv > -1) the menu changes the channel's picture.
 */
public class ZoomableImageActivity extends Activity {

	/**
	 * CHANGE_PICTURE is a menu item id, separate from the request codes, so its equal value does
	 * not clash with REQUEST_CODE_GALLERY.
	 */
	private static final int REQUEST_CODE_GALLERY = 1, REQUEST_CODE_CROP_IMAGE = 3, CHANGE_PICTURE = 1;
	private ImageView imageView;
	private String img, icon, cid;
	private int priv;
	private File tempFile;
	private ScaleGestureDetector scaleDetector;
	private float scale = 1, lastX, lastY;
	private int lastCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		img = intent.getStringExtra("img");
		icon = intent.getStringExtra("icon");
		cid = intent.getStringExtra("cid");
		// Without a priv extra it defaults to SUBSCRIBED, which hides the change-picture item.
		priv = intent.getIntExtra("priv", DBmodel.SUBSCRIBED);
		setTitle(intent.getStringExtra("title"));
		tempFile = new File(getFilesDir(), NewChannel.TEMP_PHOTO_FILE_NAME);

		imageView = new ImageView(this);
		setContentView(imageView);
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is clamped to 1 to 5. Factor 1.2 at scale 4.5 gives 5.4, clamped to 5,
				// and 0.5 at 1.5 gives 0.75, clamped to 1.
				scale = Math.max(1, Math.min(scale * detector.getScaleFactor(), 5));
				imageView.setScaleX(scale);
				imageView.setScaleY(scale);
				return true;
			}
		});
		setImage(true);
	}

	/**
	 * Shows the full image, or the icon while the full image is not on disk; download then
	 * fetches the full image, and ImageDownloader calls back with setImage(false).
	 */
	public void setImage(boolean download) {
		FileSystem fileSystem = new FileSystem(this);
		Bitmap bmp = fileSystem.getImage(img, FileSystem.ORIG_DIR);
		if (bmp == null) {
			bmp = fileSystem.getImage(icon, FileSystem.ICON_DIR);
			// With no img name there is nothing to fetch, so only the icon or the dummy is shown.
			if (download && img != null && img.length() > 0) {
				ContentValues values = new ContentValues();
				values.put("img", img);
				// type is set to the ORIG_DIR constant, the directory getImage reads the full
				// image from above.
				values.put("type", FileSystem.ORIG_DIR);
				new ImageDownloader(this, ImageDownloader.SINGLE_DOWNLOAD_LIVE).execute(values);
			}
		}
		if (bmp != null)
			imageView.setImageBitmap(bmp);
		else
			imageView.setImageResource(R.drawable.dummy_img);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// One finger moves the image, only while it stays the only one down.
		if (event.getPointerCount() == 1 && lastCount == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Moves by the change since the previous event, so the translation builds up across
			// moves.
			imageView.setTranslationX(imageView.getTranslationX() + event.getX() - lastX);
			imageView.setTranslationY(imageView.getTranslationY() + event.getY() - lastY);
		}
		// Recorded after every event. The first one-finger move after a second finger lifts only
		// resets lastX and lastY, so the image does not jump.
		lastCount = event.getPointerCount();
		lastX = event.getX();
		lastY = event.getY();
		// Every touch is consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only a priv above SUBSCRIBED, meaning a managed channel, gets the item.
		if (priv > DBmodel.SUBSCRIBED)
			menu.add(Menu.NONE, CHANGE_PICTURE, Menu.NONE, "Change picture");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != CHANGE_PICTURE)
			return super.onOptionsItemSelected(item);
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or crop changes nothing.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CODE_GALLERY) {
			CropImage.cropPicked(this, data, tempFile, REQUEST_CODE_CROP_IMAGE);
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
			changePicture(BitmapFactory.decodeFile(tempFile.getPath()));
		}
	}

	/** Saves the picture as NewChannel does and sends it; ModifyChannel renames the files. */
	private void changePicture(Bitmap bmp) {
		String stubID = new FileSystem(this).savePicture(bmp);
		// The new picture is shown right away, before ModifyChannel runs.
		imageView.setImageBitmap(bmp);

		ContentValues values = new ContentValues();
		// The edit action with cid picks the channel whose icon and img names are replaced.
		values.put("action", "edit");
		values.put("cid", cid);
		values.put("icon", stubID + "_icon.jpg");
		values.put("img", stubID + ".jpg");
		new ModifyChannel(this).execute(values);
	}
}
