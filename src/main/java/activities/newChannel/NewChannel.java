/*
 * Collects a new channel's details, picture and access mode from the user, stores the picture
 * locally and sends the channel to the backend. A picture is picked from the gallery and copied
 * into a temp file in app storage. A crop activity is then pointed at that file, and the cropped
 * result is shown in mImageView. On confirmation, createMyChannel checks the name and handle. It
 * saves the picture and a scaled icon under one stub id. It then passes ModifyChannel three
 * ContentValues: the backend request, the local channel row and the admin row.
 */
package activities.newChannel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import common.FileSystem;
import common.MyMethods;
import common.image.simplecropimage.CropImage;

import database.DBmodel;
import database.DataProvider;
import database.MyCo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.almetia.R;

import network.managed.ModifyChannel;

public class NewChannel extends Activity {

	protected static TextView textView;
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * Shared between the gallery copy, the crop request and the decode of the crop result, so all
	 * three read or write the same file.
	 */
	private File mFileTemp;
	protected Button get_image;

	protected Button read_image, save_image;
	public static final String TAG = "MainActivity";
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

	private ImageView mImageView;
	protected RadioButton open;
	protected RadioButton closed;
	protected EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_channel);

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setIcon(getResources().getDrawable(R.drawable.logo));

		mImageView = (ImageView) findViewById(R.id.displayPic);
		password = (EditText)findViewById(R.id.pswd);
		open = (RadioButton)findViewById(R.id.open);
		closed = (RadioButton)findViewById(R.id.close);
		// A channel starts as open; createMyChannel reads closed.isChecked() to decide whether a
		// password is sent.
		open.setChecked(true);
		closed.setChecked(false);

		mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		displayDB();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_channel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.done:
			// The confirmation dialog appears only when MyMethods.isConnected returns true;
			// otherwise choosing done does nothing here.
			if (MyMethods.isConnected(this))
				new AlertDialog.Builder(this)
						.setMessage(
								"Channel name and handle, once chosen, can't be changed later. Are you sure you want to continue ?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											createMyChannel();
										} catch (IOException e) {
											// An IOException from creating the channel is only
											// printed; the user gets no message.
											e.printStackTrace();
										}
									}
								}).setNegativeButton("No", null).show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Keeps the two radio buttons exclusive by hand and hides the password field, which is shown
	 * only for a closed channel.
	 */
	public void setOpen(View view){
		closed.setChecked(false);
		open.setChecked(true);
		password.setVisibility(View.GONE);
	}
	
	public void setClosed(View view){
		closed.setChecked(true);
		open.setChecked(false);
		password.setVisibility(View.VISIBLE);
	}
	public void setPic(View v) {
		openGallery();
	}

	private void createMyChannel() throws IOException {
		EditText nameField = (EditText) findViewById(R.id.TF_name);
		String name = nameField.getText().toString();
		// The name is checked before the handle; each blank field shows a toast and stops, so
		// nothing is saved or sent.
		if (name.length() == 0)
			MyMethods.toast(getApplicationContext(),
					"Channel Name can't be blank");
		else {
			EditText taglineField = (EditText) findViewById(R.id.TF_tagline);
			String tagline = taglineField.getText().toString();

			EditText descField = (EditText) findViewById(R.id.TF_description);
			String desc = descField.getText().toString();

			EditText contactInfoField = (EditText) findViewById(R.id.contactInfo);
			String contactInfo = contactInfoField.getText().toString();

			EditText handleField = (EditText) findViewById(R.id.handle);
			String handle = handleField.getText().toString();
			if (handle.length() == 0)
				MyMethods.toast(this, "Channel handle can't be blank");
			else {

				EditText pswdField = (EditText) findViewById(R.id.pswd);
				// An open channel has no password, whatever the hidden field holds.
				String pswd = closed.isChecked() ? pswdField.getText().toString() : "";

				String uid = MyMethods.getMyID(this);
				String now = Long.toString(System.currentTimeMillis() % 10000);
				// The stub id is the user id followed by the last four digits of the clock in
				// milliseconds, unpadded: uid "42" at 1234567 ms gives "424567", and at 1230042 ms
				// gives "4242".
				String stubID = uid + now;
				// Uses whatever drawable mImageView holds, which must be a BitmapDrawable; the
				// full picture and an ICON_SIZE square copy are saved under the same stub id.
				Bitmap bmp = ((BitmapDrawable) mImageView.getDrawable())
						.getBitmap();

				Bitmap iconbmp = Bitmap.createScaledBitmap(bmp, MyCo.ICON_SIZE, MyCo.ICON_SIZE,
						false);
				FileSystem fileSystem = new FileSystem(this);
				if (!fileSystem.saveBmp2File(bmp, stubID + ".jpg",
						FileSystem.ORIG_DIR)) {
					// A failed save only shows a toast; the channel is still sent with the file
					// names below.
					MyMethods.toast(this, "Could not save image");
				}
				if (!fileSystem.saveBmp2File(iconbmp, stubID + "_icon.jpg",
						FileSystem.ICON_DIR)) {
					MyMethods.toast(this, "Could not save icon");
				}

				ContentValues cvals = new ContentValues();
				cvals.put("cName", name);
				cvals.put("handle", handle);
				cvals.put("tagline", tagline);
				cvals.put("desc", desc);
				cvals.put("contactInfo", contactInfo);
				cvals.put("icon", stubID + "_icon.jpg");
				cvals.put("img", stubID + ".jpg");
				cvals.put("chpwd", pswd);

				// sending all fields to backend
				ContentValues backendVals = new ContentValues(cvals);
				// The copy is taken before the local-only fields are added, so the backend gets
				// the form fields plus action and rid, where rid equals the local cid.
				backendVals.put("action", "add");
				backendVals.put("rid", stubID);
				cvals.put("cid", stubID);
				cvals.put("total_posts", 0);
				cvals.put("followers", 0);
				cvals.put("notifyStatus", 0);
				// These fields go only to the local row, which marks the creator as its owner with
				// a PRIMANAGED privilege.
				cvals.put("pinned_status", DBmodel.UNPINNED);
				cvals.put("creator_id", uid);
				cvals.put("priv", DBmodel.PRIMANAGED);

				ContentValues adminVals = new ContentValues();
				adminVals.put("priv", DBmodel.PRIMARY);
				adminVals.put("uid", uid);

				ModifyChannel myModifyChannel = new ModifyChannel(this);
				// ModifyChannel receives the three value sets in this order: backend request,
				// local channel row, admin row.
				myModifyChannel.execute(new ContentValues[] { backendVals,
						cvals, adminVals });
			}
		}

	}

	private void openGallery() {
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * The crop activity is given the temp file's path and a 1:1 aspect ratio.
	 */
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	private void displayDB() {
		int flag = 1; // 1 : don't show DB, 0 : show
		if (flag == 1)
			return;
		TextView tvDB = (TextView) findViewById(R.id.db);
		tvDB.setVisibility(View.VISIBLE);
		String ansString = "";
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"channels");
		ansString += db2String(uri) + "\n\n";
		uri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"channeladmins");
		ansString += db2String(uri) + "\n\n";

		uri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"userinfo");
		ansString += db2String(uri) + "\n\n";
		tvDB.setText(ansString);
	}

	private String db2String(Uri uri) {
		String[] projection = { "*" };
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		String db = "";
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			for (int j = 0; j < cursor.getColumnCount(); j++)
				db += "{" + cursor.getColumnName(j) + ":"
						+ cursor.getString(j) + "},";
			db = db + "\n";
		}
		return db;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK returns before super.onActivityResult is reached.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			try {
				// Copying the picked image into mFileTemp gives the crop activity a file path to
				// work on; any failure is logged and cropping does not start.
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						mFileTemp);
				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();

				startCropImage();

			} catch (Exception e) {
				Log.e(TAG, "Error while creating temp file", e);
			}

			break;
		case REQUEST_CODE_TAKE_PICTURE:
			startCropImage();
			break;
		case REQUEST_CODE_CROP_IMAGE:
			// A missing image-path extra is taken as a failed crop; otherwise the picture is
			// decoded from mFileTemp, the file the crop was pointed at.
			String path = data.getStringExtra("image-path");
			if (path == null) {

				return;
			}

			Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
			mImageView.setImageBitmap(bitmap);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller must close both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = input.read(buffer)) != -1) {
			output.write(buffer, 0, len);
		}
	}
}
