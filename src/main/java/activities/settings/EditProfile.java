/*
 * Edits the signed-in user's profile. onCreate fills the fields from the userinfo row whose uid is
 * getMyID, showing the original picture or, failing that, the icon. A new picture goes from a
 * gallery pick, through CropImage into tempFile, and is decoded into picked. save checks the name
 * and passes name, phone and, only when a picture was picked, its two new file names to
 * EditUserInfo.
 */
package activities.settings;

import activities.newChannel.NewChannel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.FileSystem;
import common.MyMethods;
import common.image.simplecropimage.CropImage;

import database.DataProvider;

import java.io.File;

import me.almetia.R;

import network.settings.EditUserInfo;

/**
 * Shows the signed-in user's row and saves the edited name, phone and picture through
 * EditUserInfo. The email is only shown: requests are signed with it.
 */
public class EditProfile extends Activity {

	/**
	 * These codes tell the gallery result from the crop result in onActivityResult.
	 */
	private static final int REQUEST_CODE_GALLERY = 1, REQUEST_CODE_CROP_IMAGE = 3;
	/**
	 * Uses the same file name as NewChannel. The crop writes here and the crop result is read back
	 * from here.
	 */
	private File tempFile;
	/**
	 * Null until a crop succeeds. While null, save sends no picture names and the stored ones are
	 * kept.
	 */
	private Bitmap picked;
	private EditText name, phone;
	private ImageView picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		picture = (ImageView) findViewById(R.id.picture);
		tempFile = new File(getFilesDir(), NewChannel.TEMP_PHOTO_FILE_NAME);

		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");
		Cursor cursor = getContentResolver().query(uri, new String[] { "name", "email", "phone", "img", "icon" },
				"uid=?", new String[] { MyMethods.getMyID(this) }, null);
		// With no matching row the fields stay blank.
		if (cursor.moveToFirst()) {
			name.setText(cursor.getString(0));
			((TextView) findViewById(R.id.email)).setText(cursor.getString(1));
			phone.setText(cursor.getString(2));
			FileSystem fileSystem = new FileSystem(this);
			// The full image is preferred, and the icon is used only when the original is not on
			// disk.
			Bitmap bmp = fileSystem.getImage(cursor.getString(3), FileSystem.ORIG_DIR);
			if (bmp == null)
				bmp = fileSystem.getImage(cursor.getString(4), FileSystem.ICON_DIR);
			if (bmp != null)
				picture.setImageBitmap(bmp);
		}
		cursor.close();
	}

	public void pickPicture(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	public void save(View view) {
		String newName = name.getText().toString().trim();
		if (newName.length() == 0) {
			MyMethods.toast(this, "Name can't be blank");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", newName);
		// The phone may be empty; only the name is required.
		values.put("phone", phone.getText().toString().trim());
		if (picked != null) {
			// Saved like NewChannel saves a channel picture; EditUserInfo renames the files to
			// the server's names.
			String stubID = new FileSystem(this).savePicture(picked);
			// For user id "42" and a stub ending in time 5678, the stub is "425678", so the names
			// are 425678_icon.jpg and 425678.jpg.
			values.put("icon", stubID + "_icon.jpg");
			values.put("img", stubID + ".jpg");
		}
		new EditUserInfo(this).execute(values);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or crop leaves the shown picture and picked unchanged.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CODE_GALLERY) {
			CropImage.cropPicked(this, data, tempFile, REQUEST_CODE_CROP_IMAGE);
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
			picked = BitmapFactory.decodeFile(tempFile.getPath());
			picture.setImageBitmap(picked);
		}
	}
}
