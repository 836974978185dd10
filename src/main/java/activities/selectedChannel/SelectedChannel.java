/*
 * Shows one channel's posts with paging, read marking, pinning and a leave, delete or unsubscribe
 * action. onCreate reads the channel id and privilege from the intent, loads the channel row and
 * adds the load-more footer, then builds the action bar, queries posts in retrieveData and builds
 * the adapter in setupList; onStart repeats the query and rebuild and restores the scroll position
 * saved on an item click. retrieveData replaces the shared cursor field, so setupList must follow
 * it. LoadMoreItems raises current_page, which widens the query limit. The type field decides the
 * menu entries, which network task runs on leaving, and, through PostsAdapter, whether creator
 * names show.
 */
package activities.selectedChannel;

import activities.chInfo.ChInfo;
import activities.newPost.NewPost;
import activities.viewPost.ViewPost;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.FileSystem;
import common.MyMethods;

import database.DBUtils;
import database.DBmodel;
import database.DataProvider;
import database.MyCo;

import java.lang.reflect.Field;

import me.almetia.R;

import network.managed.ModifyChannel;
import network.subscribed.EditSubscription;

/**
 * Shows the selected channel's posts
 * specifies the type; admin or not
 */ 

public class SelectedChannel extends ListActivity {

	/**
	 * Channel id from the intent; every query and update here filters on it.
	 */
	private String cid;
	private String myID;
	/**
	 * Posts cursor the adapter reads; retrieveData replaces it and onDestroy closes the last one.
	 */
	private Cursor cursor;
	/**
	 * Loaded once in onCreate with cName, icon and pinned_status; the action bar and menu read it.
	 */
	private ContentValues channelInfo;
	private ListView mList;
	private PostsAdapter adapter;
	private RelativeLayout loadMoreButton;
	
	/**
	 * -1 for subscriber
	 *  0 for member
	 *  1 for creator
	 */
	int type;

	/**
	 * Scroll position saved in onListItemClick and restored in onStart; both start at 0.
	 */
	int index = 0;
	int top = 0;

	/**
	 * Pages requested so far; the query limit is this times MyCo.CHUNK.
	 */
	int current_page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_channel);

		mList = getListView();
		cid = getIntent().getStringExtra("cid");
		// A missing priv extra gives 0.
		type = getIntent().getIntExtra("priv", 0);
		
		Uri content = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String[] cols = {"cName", "icon", "pinned_status"};
		String whereClause = "cid=?";
		Cursor mCursor = getContentResolver().query(content, cols, whereClause, new String[] { cid }, null);
		MyMethods myMethods = new MyMethods();
		// Assumes at least one channel row matches cid.
		channelInfo = myMethods.cursor2cvlist(mCursor).get(0);
		mCursor.close();
		myID = MyMethods.getMyID(this);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreButton = (RelativeLayout) inflater.inflate(
		        R.layout.load_more,
		        null);

		// Adding Load More button to listview at bottom
		mList.addFooterView(loadMoreButton);
		
		// Each click starts a new LoadMoreItems; the context passed to it is not kept.
		loadMoreButton.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v) {
		    	new LoadMoreItems(getApplicationContext()).execute();
		    }
		});

		// The action bar needs channelInfo, and setupList reads the cursor retrieveData opens, so
		// these calls run in this order.
		setupActionBar();
		retrieveData();
		setupList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart always follows onCreate, so the adapter exists; the re-query below picks up read
		// and star changes made on other screens.
		adapter.notifyDataSetChanged();
		retrieveData();
		setupList();

		// Restores the row and pixel offset saved before opening a post.
		mList.setSelectionFromTop(index, top);

		// Sets the private ViewConfiguration field sHasPermanentMenuKey to false through
		// reflection so the action bar shows an overflow menu even where a hardware menu key
		// exists; any failure is ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor retrieveData opened last.
		cursor.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		/* To return to the same screen where is left off when navigating back */
		index = mList.getFirstVisiblePosition();
		View firstRow = mList.getChildAt(0);
		// Offset of the first visible row inside the padding, e.g. top -30 with padding 10 gives
		// -40.
		top = (firstRow == null) ? 0 : (firstRow.getTop() - mList.getPaddingTop());

		// The adapter's item is its position, so p equals the row's cursor position.
		int p = (Integer) l.getItemAtPosition(position);
		cursor.moveToPosition(p);
		String pid = cursor.getString(cursor.getColumnIndex("pid"));

		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"posts");
		
		ContentValues values = new ContentValues();
		values.put("is_read", DBmodel.READ);
		String where = "pid=?";
		// Marks the post read before opening it; the timestamp color changes when onStart
		// re-queries on return.
		getContentResolver().update(uri, values, where, new String[] { pid });

		Intent intent = new Intent(getApplicationContext(), ViewPost.class);
		intent.putExtra("pid", pid);
		intent.putExtra("pos", p);
		intent.putExtra("cid", cid);

		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.selected_channel, menu);
		
		MenuItem pin = menu.findItem(R.id.pin);
		
		// Unboxes the stored value, so a missing pinned_status would throw.
		int pin_status = channelInfo.getAsInteger("pinned_status");
		if (pin_status == DBmodel.PINNED) {
			pin.setTitle("UnPin Channel");
			pin.setIcon(R.drawable.ic_pin_filled);
		} else {
			pin.setTitle("Pin Channel");
			pin.setIcon(R.drawable.ic_pin);
		}
		
		MenuItem item = menu.findItem(R.id.leaveDeleteUnsub);
		// Subscribers lose the add-post entry; each type gets its own label for the leave entry.
		switch (type) {
		case DBmodel.SUBSCRIBED:
			menu.removeItem(R.id.add_post);
			item.setTitle(getResources().getString(R.string.menu_unsubscribe));
			break;
		case DBmodel.SECMANAGED:
			item.setTitle(getResources().getString(R.string.menu_leave));
			break;
		case DBmodel.PRIMANAGED:
			item.setTitle(getResources().getString(R.string.menu_delete));
			break;
		}
		// For channel id "1" the leave, delete or unsubscribe entry is removed whatever the type.
		if(cid.equals("1")){
			menu.removeItem(R.id.leaveDeleteUnsub);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case except home falls through to the superclass call, whose result is returned.
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return handled;
			
		case R.id.pin:
			changePinStatus(item);
			break;
			
		case R.id.mark_all_read:
			Uri content = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
			ContentValues values = new ContentValues();
			values.put("is_read", DBmodel.READ);
			// Only this channel's rows with is_read 0 are changed.
			String whereClause = "is_read=0 AND cid=?";
			
			getContentResolver().update(content, values, whereClause, new String[] { cid });
			
			//update totalUnreadPosts in channel list;
			content = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
			ContentValues channelValues = new ContentValues();
			// Resets the channel's unread total so the channel list shows no unread posts.
			channelValues.put("totalUnreadPosts", "0");
			whereClause = "cid=?";
			
			getContentResolver().update(content, channelValues, whereClause, new String[] { cid });
			
			// Requeries and rebuilds the list so the read state shows at once.
			retrieveData();
			setupList();
			
			break;
			
		case R.id.add_post:
			Intent intent = new Intent(this, NewPost.class);
			intent.putExtra("cid", cid);
			startActivity(intent);
			break;
		case R.id.leaveDeleteUnsub:
			confirm(item);
			break;
		default:
			break;
		}
		handled = super.onOptionsItemSelected(item);
		return handled;
	}
	

	/**
	 * Uses the stored channel icon with corners rounded by 5 when the file loads, otherwise the
	 * dummy_channel drawable; the title button opens the channel info screen.
	 */
	private void setupActionBar() {
		FileSystem fileSystem = new FileSystem(getApplicationContext());
		String imgString = channelInfo.getAsString("icon");
		BitmapDrawable icon = null;
		if (imgString != null && imgString.length() > 0) {
			Bitmap bmp = fileSystem.getImage(imgString, FileSystem.ICON_DIR);
			if (bmp != null) {
				bmp = fileSystem.getRoundedCornerBitmap(bmp, 5);
				icon = new BitmapDrawable(getResources(), bmp);
			}
		}

		if (icon == null) {
			icon = (BitmapDrawable) getResources().getDrawable(
					R.drawable.dummy_channel);
		}

		ActionBar actionBar = getActionBar();
		actionBar.setIcon(icon);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar);

		Button title = (Button) actionBar.getCustomView().findViewById(
				R.id.MS_title);
		title.setText(channelInfo.getAsString("cName"));

		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ChInfo.class);
				intent.putExtra("priv", type);
				intent.putExtra("cid", cid);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Deletes the local channel row first and contacts the server only when exactly one row was
	 * removed; type picks the request: unsubscribe for subscribers, an edit removing this user's
	 * admin email with a close flag for SECMANAGED, delete for PRIMANAGED. title only feeds the
	 * error toast.
	 */
	private void leaveDeleteUnsub(String title) {
		
		Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"channels");

		int del = getContentResolver().delete(contentUri,
				"cid=?", new String[] { cid });
		if (del != 1) {
			MyMethods.toast(this, "Could not " + title + ". Try Again");
		} else {
			ContentValues values = new ContentValues();
			values.put("cid", cid);
			
			switch (type) {
			case DBmodel.SUBSCRIBED:
				values.put("action",
						"unsubscribe");
				EditSubscription subscription = new EditSubscription(this);
				subscription.execute(values);
				break;

			case DBmodel.SECMANAGED:
				values.put("action",
						"edit");
				values.put("admin",
						DBUtils.getEmail(this, myID));
				values.put("adminAction",
						"delete");
				ContentValues flags = new ContentValues();
				flags.put("flags",
						"close");

				ModifyChannel mChannel = new ModifyChannel(this);
				mChannel.execute(values, flags);
				break;
			case DBmodel.PRIMANAGED:
				values.put("action",
						"delete");
				
				ModifyChannel modifyChannel = new ModifyChannel(this);
				modifyChannel.execute(values);
				break;
			}
			
			// Runs after a successful delete whatever the type.
			FileSystem fileSystem = new FileSystem(this);
			fileSystem.clean();
		}
	}

	
	/**
	 * Chooses the direction from the menu title text, so these strings must match those set in
	 * onCreateOptionsMenu.
	 */
	private void changePinStatus(MenuItem item) {
		ContentValues values = new ContentValues(); 
		ContentValues toSend = new ContentValues();
		toSend.put("cid", cid);
		
		Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"channels");
		
		if (item.getTitle().equals("UnPin Channel")) {
			values.put("pinned_status", "0");
			toSend.put("action",
					"unpin");
			item.setTitle("Pin Channel");
			item.setIcon(getResources().getDrawable(R.drawable.ic_pin));
		} else {
			values.put("pinned_status", "1");
			toSend.put("action",
					"pin");
			item.setTitle("UnPin Channel");
			item.setIcon(getResources().getDrawable(R.drawable.ic_pin_filled));
		}
		
		// Writes the new pinned_status to the local channel row only.
		getContentResolver().update(contentUri, values,
				"cid=?", new String[] { cid });
	}
	
	/**
	 * Does nothing when offline; otherwise the lowercased menu title goes into the question and is
	 * passed on when confirmed.
	 */
	private void confirm(MenuItem item) {
		
		if (MyMethods.isConnected(this)) {
			
			final String title = item.getTitle().toString();
			new AlertDialog.Builder(this)
					.setMessage(
							"Do you really want to "
									+ title.toLowerCase() + " this channel?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									leaveDeleteUnsub(title);
								}
							}).setNegativeButton(android.R.string.no, null)
					.show();
		}
	}

	/**
	 * Channel "2" gets every post; for others, current_page 2 gives "timestamp DESC LIMIT "
	 * followed by twice MyCo.CHUNK, the limit riding on the sort-order text.
	 */
	private void retrieveData() {
		
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"posts");
		String[] cols = { "pid", "title",
				"body", "event", "img",
				"is_marked", "icon",
				"is_read", "timestamp",
				"creator_id"};
		String where = "cid=?";
		String sortBy = "timestamp";
		// Channel "2" is shown in full, oldest first; others are paged 50 posts at a time
		if(cid.equals("2"))
			sortBy += " ASC";
		else
			sortBy += " DESC LIMIT "+ (current_page*MyCo.CHUNK);
		
		// The list is rebuilt on the new cursor right after, so the one it replaces is closed.
		if (cursor != null)
			cursor.close();
		cursor = getContentResolver().query(uri, cols, where, new String[] { cid }, sortBy);
	}

	/**
	 * Makes a new adapter on every call, so star state is read again from the new cursor.
	 */
	private void setupList() {
		
		// Fewer rows than the pages asked for means there is no further page, so the load-more
		// footer is removed.
		if(cursor.getCount() < current_page*MyCo.CHUNK){
			mList.removeFooterView(loadMoreButton);
		}
		
		// The subscriber adapter leaves adminCount at 0, so creator names stay hidden.
		if (type == DBmodel.SUBSCRIBED) {
			adapter = new PostsAdapter(this, cursor, getResources());
		} else {
			adapter = new PostsAdapter(this, cursor, getResources(),
					getAdminCount());
		}
		setListAdapter(adapter);
	}
	
	/**
	 * used to decide whether to show who the creator is or not
	 */
	private int getAdminCount() {
		// Counts the channeladmins rows for this channel.
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"channeladmins");
		String[] cols = { "uid"};
		String where = "cid=?";
		Cursor cursor = getContentResolver().query(uri, cols, where, new String[] { cid }, null);

		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Grows the page count by one, re-queries the posts and rebuilds the list, all on the UI
	 * thread.
	 */
	private class LoadMoreItems extends AsyncTask<Void, Void, String>{
		
		/**
		 * Views inside the footer, looked up in onPreExecute and reset in onPostExecute.
		 */
		private ProgressBar progressBar;
		private TextView textView;
		
		/**
		 * The context is not used.
		 */
		public LoadMoreItems(Context context){
			
		}
		
		/**
		 * Before starting background thread show the progress bar
		 * */
		@Override
		protected void onPreExecute() {
			// Swaps the footer label for a loading text and shows its progress bar.
			textView = (TextView) loadMoreButton.findViewById(R.id.text);
			textView.setText("Loading ...");
			progressBar = (ProgressBar) loadMoreButton.findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Loads the next page of posts and refreshes the list
		 * */
		@Override
		protected String doInBackground(Void... params) {
			
			// The page counter, the cursor and the list are read on the UI thread, so they are
			// changed there too.
			runOnUiThread(new Runnable() {
				public void run() {
					// A rebuild of the list is needed here; e.g. first visible row 10 gives
					// selection 11 at offset 0 afterward.
					current_page++;
					// retrieveData closes the cursor the list shows, so the list is always rebuilt.
					retrieveData();
					int currentPosition = mList.getFirstVisiblePosition();
					setupList();
					mList.setSelectionFromTop(currentPosition + 1, 0);
				}
			});
			
			// Nothing is loaded on the background thread; the result is always null.
			return null;
		}
		
		/**
		 * After completing background task hide the progress bar
		 */
		protected void onPostExecute(String response) {
			// Hides the progress bar and restores the footer label.
			progressBar.setVisibility(View.GONE);
			textView.setText("Load More Posts");
		}
	}
}
