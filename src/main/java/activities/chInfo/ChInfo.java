/*
 * Shows one channel's stored details and lets the user edit them. `init` hides the content and
 * calls `setInfo`, which reads the channel row through the content provider and fills the screen.
 * If that throws a NullPointerException, network tasks are started to fetch the channel instead,
 * and the loading panel stays up. Channel types above `DBmodel.SUBSCRIBED` also get the admin
 * list, the password row and editable fields. Edits are written to the local `channels` row and
 * then sent with `ModifyChannel`. Notification level changes go only through `EditSubscription`,
 * and `onRestart` rebuilds everything by calling `init` again.
 */
package activities.chInfo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;
import common.image.ZoomableImageActivity;

import database.DBmodel;
import database.DataProvider;

import java.util.ArrayList;

import me.almetia.R;

import network.managed.GetAdminList;
import network.managed.GetChannelInfo;
import network.managed.ModifyChannel;
import network.subscribed.EditSubscription;

public class ChInfo extends Activity implements View.OnClickListener{
	private String cid, myID, title, imgString;
	private int channel_type, myAdminLevel;
	private ScrollView scrollView;
	private RelativeLayout loading;
	private LinearLayout adminList;
	/**
	 * Class-wide flag set, filled once by the static block below. It is passed as the second
	 * argument to the admin add and delete requests. Every instance shares this same object.
	 */
	public static ContentValues refresh = new ContentValues();
	/**
	 * Indexed directly by the stored `notifyStatus` integer, so the order must match the stored
	 * values. A status outside 0 to 3 throws ArrayIndexOutOfBoundsException inside `setInfo`.
	 */
	public String notif_levels[] = {
			"Instant",
			"Smart",
			"Event Only",
			"Mute"
	};

	static{
		refresh.put("flags", "refresh");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ch_info);
		//actionbar initilization
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(getResources().getDrawable(R.drawable.logo));

		myID = MyMethods.getMyID(this);
		Intent intent = getIntent();
		cid = intent.getStringExtra("cid");
		// Defaults to 0 when the extra is absent. `init` checks for equality with `SUBSCRIBED` to
		// pick the fetch path, while `setInfo` and `setData` treat any value greater than
		// `SUBSCRIBED` as a managed channel.
		channel_type = intent.getIntExtra("priv", 0);

		scrollView = (ScrollView)findViewById(R.id.ChInfo);
		loading = (RelativeLayout) findViewById(R.id.loadingPanel);
		// Must run after both views are found, because `init` hides `scrollView` and `setInfo`
		// hides `loading`.
		init();
	}

	public void init(){
		try{
			// The content stays hidden unless `setInfo` reaches its last lines. On the fetch path
			// the loading panel remains visible.
			scrollView.setVisibility(View.GONE);
			setInfo();
		}catch(NullPointerException e){
			// Reached when a needed value is null, for example a null `createdOn` or
			// `notifyStatus` being unboxed. Subscribed channels get one info request carrying the
			// `missingInfo` flag. Other types get an info request with empty flags plus an admin
			// list request that carries the flag.
			ContentValues flags = new ContentValues();
			flags.put("missingInfo", true);
			GetChannelInfo info = new GetChannelInfo(this);

			ContentValues values = new ContentValues();
			values.put("cid", cid);
			if(channel_type == DBmodel.SUBSCRIBED){
				values.putAll(GetChannelInfo.lst);
				info.execute(values, flags);
			}else{
				values.putAll(GetChannelInfo.manlist);
				info.execute(values, new ContentValues());

				GetAdminList adminRequest = new GetAdminList(this);
				ContentValues adminValues = new ContentValues();
				adminValues.put("cid", cid);
				adminRequest.execute(adminValues, flags);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the screen from the database so edits made in other screens show on return. A
		// row still missing details is fetched again, as on create.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			value = true;
			break;
		default:
			value = super.onOptionsItemSelected(item);
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		// Opening the icon needs only local data, so it works offline. Every other click is
		// silently ignored when `isConnected` is false.
		if(v.getId() == R.id.channelIcon){
			iconListener(v);
		}else if(MyMethods.isConnected(this)){
			switch(v.getId()){
			case R.id.tagline:
				taglineListener(v);
				break;
			case R.id.desc:
				descListener(v);
				break;
			case R.id.contact:
				contactListener(v);
				break;
			case R.id.pswd:
				pswdListener(v);
				break;
			case R.id.notif:
				notifListener(v);
				break;
			case R.id.newAdmin:
				newAdminRequest();
				break;
			}
		}
	}

	public void setInfo(){
		Cursor cursor;
		String [] cols = new String []{
				"cName",
				"tagline",
				"chpwd",
				"handle",
				"desc",
				"creator_id",
				"contactInfo",
				"createdOn",
				"followers",
				"notifyStatus",
				"icon"
		};
		Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String whereClause = "cid=?";
		cursor = getContentResolver().query(contentUri, cols, whereClause, new String[]{cid}, null);
		MyMethods meth = new MyMethods();
		ArrayList<ContentValues> list = meth.cursor2cvlist(cursor);
		// Takes the first row for this cid. `cursor2cvlist` is expected to yield at least one row.
		ContentValues info = list.get(0);
		cursor.close();

		TextView name = (TextView)findViewById(R.id.channelName);
		TextView creator = (TextView)findViewById(R.id.creator);
		TextView handle = (TextView)findViewById(R.id.channelHandle);
		TextView createdAt = (TextView)findViewById(R.id.createdAt);

		RelativeLayout tagline = (RelativeLayout)findViewById(R.id.tagline);
		RelativeLayout desc = (RelativeLayout)findViewById(R.id.desc);
		RelativeLayout contact = (RelativeLayout)findViewById(R.id.contact);
		RelativeLayout notif = (RelativeLayout)findViewById(R.id.notif);
		RelativeLayout fol = (RelativeLayout)findViewById(R.id.fol);
		RelativeLayout pwd = (RelativeLayout)findViewById(R.id.pswd);
		RelativeLayout adminSection= (RelativeLayout)findViewById(R.id.adminsection);

		adminList = (LinearLayout)findViewById(R.id.adminList);

		ImageView icon = (ImageView)findViewById(R.id.channelIcon);

		title = info.getAsString("cName");
		name.setText(title);
		String creatorID = info.getAsString("creator_id");
		// `getUserDetail` returns an empty string unless exactly one `userinfo` row matches, so an
		// unknown creator shows a blank name.
		creator.setText("Creator \t \t" + getUserDetail(creatorID, "name"));
		long createdOn = info.getAsLong("createdOn");
		createdAt.setText("Created On \t" + TimeMethods.getDate(createdOn));
		handle.setText("Handle \t \t" + info.getAsString("handle"));

		setData(tagline, "Tagline", info.getAsString("tagline"));
		setData(desc, "Description", info.getAsString("desc"));
		setData(contact, "Contact Info", info.getAsString("contactInfo"));
		// `notifyStatus` is used as an array index. For example, a stored 2 shows "Event Only".
		setData(notif, "My Notification Level", notif_levels[info.getAsInteger("notifyStatus")]);
		setData(fol, "Total followers", info.getAsString("followers"));

		FileSystem fileSystem = new FileSystem(getApplicationContext());
		Bitmap bmp = null;
		imgString = info.getAsString("icon");
		// A null or empty icon name skips loading. If no bitmap results, the layout's default
		// image stays in place.
		if(imgString != null && imgString.length() > 0){
			bmp = fileSystem.getImage(imgString, FileSystem.ICON_DIR);
			if(bmp != null){
				bmp = fileSystem.getRoundedCornerBitmap(bmp, 5);
			}
		}
		if(bmp != null)
			icon.setImageBitmap(bmp);
		icon.setOnClickListener(this);
		

		// Only managed types fill the admin section and show the password. All others hide both
		// rows.
		if(channel_type > DBmodel.SUBSCRIBED){
			setAdminList();
			setData(pwd, "Password", info.getAsString("chpwd"));
		}else{
			adminSection.setVisibility(View.GONE);
			pwd.setVisibility(View.GONE);
		}
		scrollView.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}

	public void setAdminList(){
		Cursor cursor;
		// The LEFT OUTER JOIN keeps admins that have no `userinfo` row, with null name, email and
		// icon. `priv DESC` puts the highest privilege first.
		String rawQuery = "SELECT channeladmins.uid, name, email, icon, priv"
				+ " FROM channeladmins"
				+ " LEFT OUTER JOIN userinfo"
				+ " ON channeladmins.uid=userinfo.uid"
				+ " WHERE cid=?"
				+ " ORDER BY priv DESC";

		// The join bypasses the resolver and queries the provider's database directly. This relies
		// on the provider living in this process, since `getLocalContentProvider` returns null
		// otherwise. The client is released once the rows are copied.
		ContentProviderClient cpc = getContentResolver().acquireContentProviderClient("in.almetia.android.datasync.provider");
		DataProvider dataProvider = (DataProvider) cpc.getLocalContentProvider(); 
		SQLiteDatabase db = dataProvider.getDatabase();	        
		cursor = db.rawQuery(rawQuery, new String[]{cid});

		MyMethods meth = new MyMethods();
		ArrayList<ContentValues> admins = meth.cursor2cvlist(cursor);
		cursor.close();
		cpc.release();

		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins");
		String [] proj = new String[]{"priv"};
		String where = "cid=? AND uid=?";
		// Reads the current user's privilege for this channel. The user must have a
		// `channeladmins` row here, because the first row is read without checking.
		cursor = getContentResolver().query(uri, proj, where, new String[]{cid, myID}, null);
		cursor.getCount();
		cursor.moveToFirst();
		myAdminLevel = cursor.getInt(0);
		cursor.close();

		ImageButton newAdminBtn = (ImageButton)findViewById(R.id.newAdmin);
		// Only `PRIMARY` admins may add admins. Everyone else sees a disabled button faded to 0.4
		// alpha.
		if(myAdminLevel != DBmodel.PRIMARY){
			newAdminBtn.setEnabled(false);
			newAdminBtn.setAlpha((float) 0.4);
		}else{
			newAdminBtn.setEnabled(true);
			newAdminBtn.setOnClickListener(this);
		}

		// Cleared before rebuilding so that repeated `init` calls from `onRestart` do not append
		// duplicate rows.
		adminList.removeAllViews();
		// the highest-ranked admin comes first and cannot be removed
		View v = setAdminView(admins.get(0));
		v.findViewById(R.id.delAdmin).setVisibility(View.GONE);
		for(int i=1;i<admins.size();i++){
			setAdminView(admins.get(i));
		}
	}

	/**
	 * Fills a row's heading and value and decides whether it is editable. The notification row is
	 * always clickable and followers never are. Any other row is clickable only for managed types.
	 * For example, the tagline row on a subscribed channel hides its edit icon and ignores taps.
	 */
	private void setData(RelativeLayout parentLayout, String header, String data){
		TextView heading;
		heading = (TextView)parentLayout.findViewById(R.id.heading);
		heading.setText(header);

		TextView detailTextView = (TextView)parentLayout.findViewById(R.id.value);
		detailTextView.setText(data);

		ImageView imageView = (ImageView)parentLayout.findViewById(R.id.edit);
		if(parentLayout.getId() == R.id.notif){
			imageView.setVisibility(View.VISIBLE);
			parentLayout.setClickable(true);
			parentLayout.setOnClickListener(this);
		}else if(parentLayout.getId() == R.id.fol){
			imageView.setVisibility(View.GONE);
			parentLayout.setClickable(false);
		}else if(channel_type > DBmodel.SUBSCRIBED){
			imageView.setVisibility(View.VISIBLE);
			parentLayout.setClickable(true);
			parentLayout.setOnClickListener(this);
		}else{
			imageView.setVisibility(View.GONE);
			parentLayout.setClickable(false);
		}
	}

	/**
	 * Reads the name, icon and image fresh from the provider rather than from fields, then opens
	 * the zoom viewer with the cid and channel type. The first row is read without checking, so a
	 * channel row must exist.
	 */
	private void iconListener(View v){
		Cursor cursor;
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String []projection = {"cName", "icon", "img"};
		String selection = "cid=?";
		cursor = getContentResolver().query(uri, projection, selection, new String[]{cid}, null);
		cursor.moveToFirst();
		Intent intent = new Intent(this, ZoomableImageActivity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("title", cursor.getString(0));
		intent.putExtra("icon", cursor.getString(1));
		intent.putExtra("img", cursor.getString(2));
		intent.putExtra("priv", channel_type);
		startActivity(intent);
		cursor.close();
	}

	/**
	 * Shows an input dialog. On Ok it updates the visible text at once, then saves the new value
	 * locally and remotely through `updateDetails`. An empty entry is accepted and saved as an
	 * empty string.
	 */
	private void taglineListener(final View view){
		final RelativeLayout layout = (RelativeLayout)view;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		alert.setTitle("Enter the new tagline").setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String tagline = input.getText().toString();
				TextView tagTextView = (TextView)layout.findViewById(R.id.value);
				tagTextView.setText(tagline);
				ContentValues values = new ContentValues();
				values.put("tagline", tagline);
				updateDetails(values);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Same flow as the tagline dialog, writing the `desc` column.
	 */
	private void descListener(final View v){
		final RelativeLayout layout = (RelativeLayout)v;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		alert.setTitle("Enter the new description").setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String desc = input.getText().toString();
				TextView descTextView = (TextView)layout.findViewById(R.id.value);
				descTextView.setText(desc);
				ContentValues values = new ContentValues();
				values.put("desc", desc);
				updateDetails(values);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();


	}

	/**
	 * Same flow, writing the `contactInfo` column.
	 */
	private void contactListener(final View view){
		final RelativeLayout layout = (RelativeLayout)view;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		alert.setTitle("Enter new contact details").setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String contact = input.getText().toString();
				TextView contactTextView = (TextView)layout.findViewById(R.id.value);
				contactTextView.setText(contact);
				ContentValues cValues = new ContentValues();
				cValues.put("contactInfo", contact);
				updateDetails(cValues);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Same flow, writing `chpwd`. The new password is shown in plain text in the row.
	 */
	private void pswdListener(final View view){
		final RelativeLayout layout = (RelativeLayout)view;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		alert.setTitle("Enter new password").setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String pswd = input.getText().toString();
				TextView pswdTextView = (TextView)layout.findViewById(R.id.value);
				pswdTextView.setText(pswd);

				ContentValues cValues = new ContentValues();
				cValues.put("chpwd", pswd);
				updateDetails(cValues);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * `which`, the selected position, is stored as a string in `notifyStatus`. The displayed level
	 * is not changed here; it is only redrawn when `setInfo` runs again.
	 */
	private void notifListener(final View view){
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ContentValues cValues = new ContentValues();
				cValues.put("notifyStatus", which+"");
				updateSubscription(cValues);
			}
		};
		MyMethods methods  = new MyMethods();
		methods.notificationSelector(this, listener);
	}

	private void newAdminRequest() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// Pre-fills the only domain that `sendRequest` accepts.
		input.setText("@gmail.com");
		alert.setTitle("Enter the email id").setView(input)
		.setPositiveButton("Send Request", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String email = input.getText().toString();
				sendRequest(email);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void sendRequest(String email) {
		if(!email.endsWith("@gmail.com")){
			MyMethods.toast(this, "Invalid Email Id !!!");
		}else{
			ContentValues values = new ContentValues();
			values.put("cid", cid);
			values.put("action", "edit");
			values.put("adminAction", "add");
			values.put("admin", email);
			ModifyChannel mChannel = new ModifyChannel(this);
			mChannel.execute(values, refresh);
		}
	}

	/**
	 * The order matters here. The local update runs first, with only the edited column in the
	 * values. Then `action` and `cid` are added to the same object for the server request; adding
	 * them earlier would try to write those keys as `channels` columns. Returns true when at least
	 * one row changed, though callers ignore the result.
	 */
	private boolean updateDetails(ContentValues cValues){
		Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String where = "cid=?";
		int updated;
		updated = getContentResolver().update(contentUri, cValues, where, new String[]{cid});
		cValues.put("action", "edit");
		cValues.put("cid", cid);
		ModifyChannel mc = new ModifyChannel(this);
		mc.execute(cValues);
		return (updated > 0) ? true : false;
	}

	/**
	 * Nothing is written locally. The values go only to `EditSubscription` with action "raw".
	 */
	private void updateSubscription(ContentValues cValues){
		cValues.put("action", "raw");
		cValues.put("cid", cid);
		EditSubscription es = new EditSubscription(this);
		es.execute(cValues);
	}

	/**
	 * Inflates one admin row, appends it to `adminList` and returns it so the caller can adjust
	 * it. A `SECONDARY` viewer gets a disabled, faded delete button. Otherwise the admin's uid is
	 * stored as the button's tag and read back on click, behind a confirmation dialog.
	 */
	private View setAdminView(ContentValues adminInfo){
		View layout = getLayoutInflater().inflate(R.layout.admin_list_item_layout, null);
		TextView textView = (TextView)layout.findViewById(R.id.adminName);
		textView.setText(adminInfo.getAsString("name"));

		String email = adminInfo.getAsString("email");
		textView = (TextView)layout.findViewById(R.id.adminMob);
		textView.setText(email);
		ImageView imageView = (ImageView)layout.findViewById(R.id.displaypic);
		String adminIcon = adminInfo.getAsString("icon");
		FileSystem fileSystem = new FileSystem(getApplicationContext());
		Bitmap bmp = fileSystem.getImage(adminIcon, FileSystem.ICON_DIR);
		if(bmp != null)
			imageView.setImageBitmap(bmp);

		ImageButton del = (ImageButton)layout.findViewById(R.id.delAdmin);
		if(myAdminLevel == DBmodel.SECONDARY){
			del.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
			del.setEnabled(false);
			del.setAlpha((float)0.4);
			adminList.addView(layout);
		}else{
			final String adminID = adminInfo.getAsString("uid");
			del.setEnabled(true);
			del.setTag(adminID);
			del.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final String adminID = (String)v.getTag();
					 AlertDialog.Builder adb=new AlertDialog.Builder(ChInfo.this);	 
			    	 adb.setMessage("Are you sure you want to remove this admin?");
			    		adb.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
			    		 public void onClick(DialogInterface dialog, int which) {
			    			 deleteAdmin(adminID);
			    		  }
			    		});
			    		adb.setNegativeButton("No", null);
			    		adb.show();
				}
			});
			adminList.addView(layout);
		}
		return layout;
	}

	/**
	 * Does nothing when offline, and shows no message. The email is looked up before the local row
	 * is deleted, because the server request names the admin by email. The admin's view is not
	 * removed here.
	 */
	private void deleteAdmin(String adminID) {
		if(MyMethods.isConnected(this)){
			String adminEmail = getUserDetail(adminID, "email");
			Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins");
			String whereClause = "uid=? and cid=?";
			getContentResolver().delete(contentUri, whereClause, new String[]{adminID, cid});

			ContentValues cValues = new ContentValues();
			cValues.put("action", "edit");
			cValues.put("cid", cid);
			cValues.put("adminAction", "delete");
			cValues.put("admin", adminEmail);

			ModifyChannel myModifyChannel = new ModifyChannel(this);
			myModifyChannel.execute(cValues, refresh);
		}
	}
	
	/**
	 * `info` is used as the single projected column name. The method returns an empty string
	 * unless exactly one user matches, so zero or duplicate rows give "".
	 */
	private String getUserDetail(String id, String info){
		Cursor cursor;
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");
		String []projection = {info};
		String selection = "uid=?";
		cursor = getContentResolver().query(uri, projection, selection, new String[]{id}, null);
		String ret="";
		if(cursor.getCount()  == 1){
			cursor.moveToFirst();
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}
}
