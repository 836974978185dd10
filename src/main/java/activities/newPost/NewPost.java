/*
 * Builds a post from title, body, event and image sections, each shown or hidden by a radio
 * button, and hands it to AddPost under the cid from the launching intent. The toggle methods only
 * flip visibility and checked state, and getDetails later reads only the sections whose button is
 * checked. The date, time and venue pickers fill TextViews, and the time listener also keeps a
 * 24-hour string in event_timing that getDetails joins with the shown date. On done, createPost
 * validates, saves the picked image and a 300-pixel-wide icon, then passes two ContentValues to
 * AddPost.
 */
package activities.newPost;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;

import database.DBmodel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import me.almetia.R;

import network.managed.AddPost;

public class NewPost extends Activity {

	/**
	 * The date, time and venue rows, always shown or hidden together by toggleDTV.
	 */
	private LinearLayout dlay,tlay,vlay;
	private TextView date,time,venue;
	/**
	 * Hold the current date and time only to seed the pickers, not the chosen values.
	 */
	private int mYear,mMonth,mDay,mHour,mMinute;
	private static final int SELECT_PICTURE = 1;
	private String selectedImagePath;
	private ImageView imageView;
	/**
	 * Icon width in pixels; the height is scaled from the image to keep its aspect ratio.
	 */
	private int iconWidth=300;
	/**
	 * Used both to format the date text and to split it back in getDetails, so the two must stay
	 * in step.
	 */
	private String dateSeparator="-";
	/**
	 * Joins the UTC event time and the venue in the event string.
	 */
	private String eventSepartor="~";
	/**
	 * Set by the time picker as unpadded 24-hour text such as 9:5:00, and stays null until a time
	 * is picked.
	 */
	private String event_timing=null;
	
	/**
	 * Set by getDetails and read by createPost straight after, to explain why a post was refused.
	 */
	private String msg="";
	private boolean complete=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_update);
		date=(TextView)findViewById(R.id.CU_date);
		time=(TextView)findViewById(R.id.CU_time);
		venue=(TextView)findViewById(R.id.CU_venue);
		
		dlay=(LinearLayout)findViewById(R.id.linearLayoutdate);
		tlay=(LinearLayout)findViewById(R.id.linearLayoutTime);
		vlay=(LinearLayout)findViewById(R.id.linearLayoutVenue);
		
		imageView=(ImageView)findViewById(R.id.postImage);
		
		ActionBar actionBar=getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(getResources().getDrawable(R.drawable.logo));
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_update, menu);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
                case android.R.id.home:
                        finish();
                        val=true;
                        break;
                case R.id.done:
                	// A failed image write is reported, and the activity stays open.
                	try {
						createPost();
					}
					catch (IOException e) {
						e.printStackTrace();
						MyMethods.toast(this, "Could not save images");
					}
                    val=true;
                    break;
                default:
                    val=super.onOptionsItemSelected(item);
                    break;
        }
        return val;  
    }
	/**
	 * The field's visibility decides the new state and the radio button mirrors it; getDetails
	 * reads the button, so text typed in a hidden title is ignored.
	 */
	public void toggleTitle(View view){
		RadioButton b = (RadioButton) findViewById(R.id.radioButtonTitle);
		View titleView=findViewById(R.id.TF_title);
		if(titleView.getVisibility()==View.VISIBLE){
			b.setChecked(false);
			titleView.setVisibility(View.GONE);
		}
		else{
			b.setChecked(true);
			titleView.setVisibility(View.VISIBLE);
			titleView.requestFocus();
		}
		
	}
	public void toggleBody(View view){
		RadioButton b = (RadioButton) findViewById(R.id.radioButtonBody);
		final View bodyView=findViewById(R.id.TF_body);
		if(bodyView.getVisibility()==View.VISIBLE){
			b.setChecked(false);
			bodyView.setVisibility(View.GONE);
		}
		else{
			b.setChecked(true);
			bodyView.setVisibility(View.VISIBLE);
			bodyView.requestFocus();
		}
	}
	/**
	 * Only dlay's visibility is tested, and all three event rows follow it.
	 */
	public void toggleDTV(View view){
		RadioButton b = (RadioButton) findViewById(R.id.dtp);
		if(dlay.getVisibility()==View.VISIBLE) {
			b.setChecked(false);
			dlay.setVisibility(View.GONE);
			tlay.setVisibility(View.GONE); 
			vlay.setVisibility(View.GONE);
		}
		else {
			b.setChecked(true);
			dlay.setVisibility(View.VISIBLE); 
			tlay.setVisibility(View.VISIBLE); 
			vlay.setVisibility(View.VISIBLE);
		}
	}
	public void setDate(View view){
		// The picker opens on today's date.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dpd = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				// monthOfYear is zero-based, so dayOfMonth 5 and monthOfYear 2 give 05-03-
				// followed by the year.
				date.setText(standardize(dayOfMonth)+dateSeparator+
								standardize(monthOfYear+1)+dateSeparator+year);
			}
		}, mYear, mMonth, mDay);
		dpd.show();
	}
	public void setTime(View view){
		// Process to get user current time
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);


		// Launch Time Picker Dialog
		TimePickerDialog tpd = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				String AM_PM ;
				// Not padded, so 14 and 5 give 14:5:00 here while the label shows 02:05 PM.
				event_timing=hourOfDay+":"+minute+":00";
				// Hour 0 shows as 12 AM, 12 stays 12 PM, and 13 becomes 01 PM.
				if(hourOfDay<12) {
					AM_PM = "AM";   				
					if(hourOfDay==0) hourOfDay=12;
				} else {
					AM_PM = "PM";
					if(hourOfDay>12) hourOfDay-=12;
				}

				time.setText(standardize(hourOfDay)+":"+standardize(minute)+" "+AM_PM);

			}
		}, mHour, mMinute, false);
		tpd.show();
	}

	public void setVenue(View view){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final EditText input = new EditText(this);

		// Ok copies the text even when empty, which getDetails then rejects for an event.
		alert.setTitle("Enter the venue").setView(input)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				venue.setText(input.getText().toString());
			}
		}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.show();
	}

	public void toggleImage(View view){
		// Hides the keyboard before the image area changes.
		MyMethods.collapseKeypad(this);
		RadioButton b = (RadioButton) findViewById(R.id.radioButtonImage);
		if(imageView.getVisibility()==View.VISIBLE){
			imageView.setVisibility(View.GONE);
			b.setChecked(false);
		}
		else{
			b.setChecked(true);
			imageView.setVisibility(View.VISIBLE);
		}
	}
	public void chooseImage(View view) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		// The result comes back to onActivityResult tagged with SELECT_PICTURE.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),SELECT_PICTURE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// A cancelled pick leaves the earlier path and image as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();
				// The file path is kept for the size check in createPost, while the view loads
				// straight from the URI.
				selectedImagePath = getPath(selectedImageUri);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageURI(selectedImageUri);
			}
		}
	}

	/**
	 * Looks up the MediaStore DATA column for the URI and returns the first row's value;
	 * loadInBackground runs on the calling thread here.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		CursorLoader cursorLoader = new CursorLoader(this, uri, projection, null, null, null);
		Cursor cursor =cursorLoader.loadInBackground();
		int column_index =cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String retString = cursor.getString(column_index);
		cursor.close();
		return retString;
	}
	private void createPost() throws IOException {
		// When MyMethods.isConnected reports false, nothing is posted and no message is shown.
		if(!MyMethods.isConnected(this)) return;
		String[] postDetails=getDetails();
		// A blank title with a body present gets a title made from the body by createTitle.
		if(postDetails[0]==null || postDetails[0].length()==0){
			if(postDetails[1]==null || postDetails[1].length()==0){
				MyMethods.toast(this, "Both title and body can't be blank");
				return ;
			}
			postDetails[0]=createTitle(postDetails[1]);
		}
		// Nulls from unchecked sections become empty strings so the length test and the puts below
		// get text.
		if(postDetails[1]==null) postDetails[1]="";
		if(postDetails[2]==null) postDetails[2]="";
		if(postDetails[3]==null) postDetails[3]="";
		// getDetails sets complete to false when event fields are missing.
		if(!complete) {
			MyMethods.toast(this, msg);
			return;
		}
		String cid=getIntent().getStringExtra("cid");
		String uid=MyMethods.getMyID(this);
		// The whole clock in milliseconds, 13 digits wide, so no two posts of a user share a rid
		// and no other user's id can make the same one.
		String now=Long.toString(System.currentTimeMillis());
		final String rid=uid+now;

		ContentValues toStore=new ContentValues();
		// Runs only when the image section is checked and an image path was picked.
		if(postDetails[3].length()>0){
			// Takes the bitmap as shown in the view, writes it as JPEG to iconPath and reads that
			// file back to scale.
			Bitmap bmp = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
			String path=getFilesDir().getAbsolutePath()+"/Images/Icons/";
			String iconPath=path+rid+"_icon.jpg";
			OutputStream stream = new FileOutputStream(iconPath);
			
			bmp.compress(Bitmap.CompressFormat.JPEG, 15, stream); //JPEG quality 15
			stream.close();

			FileInputStream input=new FileInputStream(iconPath);
			Bitmap temp=BitmapFactory.decodeStream(input);
			input.close();
			// Multiplies before dividing in int, so a 1200 by 900 image gives 900*300/1200 = 225
			// pixels high.
			int ht=temp.getHeight()*iconWidth/temp.getWidth();
			Bitmap iconbmp=Bitmap.createScaledBitmap(temp, iconWidth, ht, false);		
			
			// The limit applies to the picked file on disk: 2*1024*1024 = 2097152 bytes.
			if(new File(selectedImagePath).length()>2*1024*1024){
				MyMethods.toast(getApplicationContext(),"File size can't be greater than 2MB");
				return;
			}
			
			FileSystem fileSystem=new FileSystem(this);
			// The full bitmap and the icon are saved under names built from rid, and both must
			// succeed before the post goes on.
			boolean b1=fileSystem.saveBmp2File(bmp, rid+".jpg", FileSystem.ORIG_DIR);
			boolean b2=fileSystem.saveBmp2File(iconbmp, rid+"_icon.jpg", FileSystem.ICON_DIR);
			if(!(b1&&b2)) {
				MyMethods.toast(this, "Could not save images");
				return;
			}
			toStore.put("img", rid+".jpg");
			toStore.put("icon", rid+"_icon.jpg");
		}
		toStore.put("cid", cid);
		toStore.put("title", postDetails[0]);
		toStore.put("body", postDetails[1]);
		toStore.put("event", postDetails[2]);
		
		// Copied before the local-only fields are added, so toSend holds cid, title, body, event,
		// any img and icon, plus rid, while toStore gets is_read and creator_id but no rid.
		ContentValues toSend=new ContentValues(toStore);
		toSend.put("rid", rid);	
		
		toStore.put("is_read", DBmodel.READ);
		toStore.put("creator_id", uid);
		AddPost addPost=new AddPost(this);
		// Both sets are passed to AddPost in this order, toSend first.
		addPost.execute(new ContentValues[]{toSend,toStore});
	}
	/**
	 * Index 0 is the title, 1 the body, 2 the event string and 3 the image path; an unchecked
	 * section leaves its slot null.
	 */
	private String[] getDetails(){
		String details[]=new String[4];
		// Each tap on done judges the fields as they are now.
		complete=true;
		RadioButton b = (RadioButton) findViewById(R.id.radioButtonTitle);

		if(b.isChecked()){
			EditText editText=(EditText)findViewById(R.id.TF_title);
			details[0]=editText.getText().toString();
		}
		b = (RadioButton) findViewById(R.id.radioButtonBody);
		if(b.isChecked()){
			EditText editText=(EditText)findViewById(R.id.TF_body);
			details[1]=editText.getText().toString();
		}
		b = (RadioButton)findViewById(R.id.dtp);
		if(b.isChecked()){
			// An event needs all three of date, time and venue; without them the method returns
			// early with complete false and the event slot left null.
			if(!(date.getText().length()>0 && time.getText().length()>0
					&& venue.getText().length()>0)){
				complete=false;
				msg="All fields of an event are compulsary";
				return details;
			}
			// Turns dd-mm-yyyy into yyyy-mm-dd and appends event_timing, so 05-03-Y with 14:5:00
			// becomes Y-03-05 14:5:00 before TimeMethods.local2UTC converts it.
			String []dmy=date.getText().toString().split(dateSeparator);
			String sql_timestamp=dmy[2]+"-"+dmy[1]+"-"+dmy[0]+" "+event_timing;
			String UTCtime=TimeMethods.local2UTC(sql_timestamp);
			details[2]=UTCtime+eventSepartor+venue.getText().toString();
		}
		b = (RadioButton)findViewById(R.id.radioButtonImage);
		if(b.isChecked()){
			details[3]=selectedImagePath;
		}
		return details;
	}
	/**
	 * Texts of 20 characters or fewer are kept whole; longer ones take the first four
	 * space-separated words, or the first 20 characters when there are fewer than four words, so
	 * "Meeting moved to room five today" becomes "Meeting moved to room".
	 */
	private String createTitle(String s){
		if(s.length()>20){
			String[] words=s.split(" ");
			if(words.length>=4)
				s=words[0]+" "+words[1]+" "+words[2]+" "+words[3];
			else s=s.substring(0,20);
		}
		return s;
	}

	/**
	 * Pads values below 10 to two digits, so 7 gives 07; the char '0' joined with a String gives
	 * text, not a sum.
	 */
	private String standardize(int num){
		if(num < 10){
			return '0'+Integer.toString(num);			
		}
		else{
			return Integer.toString(num);
		}
	}
}
