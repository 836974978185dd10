/*
 * Binds channel search results to list rows and lets the user subscribe to a channel from its row.
 * getView fills each recycled row from one ContentValues entry, loads the icon through
 * ImageLoader, and asks the local content provider whether the channel is already stored, which
 * decides if the subscribe button is enabled. A button click hands subscribeListener to
 * MyMethods.notificationSelector. That listener subscribes straight away for a channel with no
 * chpwd, or first asks for a password and checks its hash with verify. subscribeChannel then
 * starts an EditSubscription task.
 */
package activities.channelStore.zcomponents;

import activities.channelStore.zcomponents.lazyloading.ImageLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.MyMethods;

import database.DataProvider;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import me.almetia.R;

import network.NetworkSetup;
import network.subscribed.EditSubscription;

public class SearchChannelListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Holds the caller's list itself, not a copy; each row must carry cName, handle, followers,
	 * chpwd, tickStatus, icon and cid.
	 */
	private ArrayList<ContentValues> data;
	private LayoutInflater inflater;
	private String baseURL;

	private ImageLoader imageLoader;

	public SearchChannelListAdapter(Activity activity,
			ArrayList<ContentValues> rows) {
		this.activity = activity;
		data = rows;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(this.activity.getApplicationContext());
		// Icon names from the rows are appended to this prefix, so icon "a.jpg" loads from
		// imgAddress + "/media/a.jpg".
		baseURL = NetworkSetup.imgAddress + "/media/";
	}

	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the row; callers that need the data must index the list.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View view = convertView;
		// With an empty list the adapter returns no view at all instead of inflating a row.
		if (data.size() == 0)
			return null;
		final ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so lookups by id happen only
		// when a row is first inflated.
		if (convertView != null)
			holder = (ViewHolder) view.getTag();
		else {
			view = inflater.inflate(R.layout.search_channel_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.followers = (TextView) view.findViewById(R.id.fols);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.subscribe = (Button) view.findViewById(R.id.sub);
			holder.handle = (TextView) view.findViewById(R.id.handle);
			holder.status = (ImageView) view.findViewById(R.id.status);
			view.setTag(holder);
		}

		final ContentValues row = data.get(pos);
		final String chName = row.getAsString("cName");
		holder.title.setText(chName);
		holder.handle.setText(row.getAsString("handle"));
		// getAsInteger is unboxed here, so a row without followers throws; negative counts are
		// shown as zero, e.g. -3 gives "0 followers".
		int followers = row.getAsInteger("followers");
		if (followers < 0)
			followers = 0;
		holder.followers.setText(followers + " followers");

		String chpwd = row.getAsString("chpwd");
		int tick = row.getAsInteger("tickStatus");
		// A positive tickStatus wins over the lock, so a channel with both shows only the tick.
		if (tick > 0) {
			Drawable dr = activity.getResources().getDrawable(R.drawable.tick);
			holder.status.setImageDrawable(dr);
			holder.status.setVisibility(View.VISIBLE);
		} else {

			if (chpwd != null && chpwd.length() > 0) {
				Drawable dr = activity.getResources()
						.getDrawable(R.drawable.lock);
				holder.status.setImageDrawable(dr);
				holder.status.setVisibility(View.VISIBLE);
			} else
				holder.status.setVisibility(View.GONE);
		}

		final String icon = row.getAsString("icon");
		final String imgURL = baseURL + icon;

		imageLoader.DisplayImage(imgURL, holder.icon);

		final String cid = row.getAsString("cid");
		String[] cols = new String[] { "cName" };
		Uri contentUri = Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"channels");
		// The channel counts as subscribed when the local channels table holds exactly one row
		// with this cid; zero or several rows leave the button enabled.
		Cursor mycursor = activity.getContentResolver().query(contentUri, cols,
				"cid=?", new String[] { cid }, null);
		holder.subscribe.setTag(cid);

		if (mycursor.getCount() == 1) {
			holder.subscribe.setText("Subscribed");
			holder.subscribe.setEnabled(false);
		} else {
			holder.subscribe.setText("Subscribe Me");
			holder.subscribe.setEnabled(true);
		}
		mycursor.close();

		// The which argument this listener gets is passed on unchanged as the notifyStatus of the
		// subscription.
		final DialogInterface.OnClickListener subscribeListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// chpwd is read from the list again at click time, using the position captured
				// when the row was bound.
				final String chpwd = data.get(pos).getAsString("chpwd");
				if (chpwd == null || chpwd.length() == 0) {
					subscribeChannel(cid, chName, icon, which, holder.subscribe);
				} else {
					AlertDialog.Builder pswdAlert = new AlertDialog.Builder(activity);
					final EditText input = new EditText(activity);
					pswdAlert.setMessage(
							"This is a closed channel. Only those who know the password can subscribe to it.");
					pswdAlert.setTitle("Enter the access password");

					pswdAlert.setView(input);
					pswdAlert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int choice) {
							String enteredPswd = input.getText().toString();
							if(verify(enteredPswd, chpwd))
								subscribeChannel(cid, chName, icon, which, holder.subscribe);
							else
								MyMethods.toast(activity, "Wrong password !!!");
						}
					});
					pswdAlert.setNegativeButton("Cancel",
							null);
					pswdAlert.show();
				}
			}
		};
		
		// Because rows are recycled, every bind replaces the button's listener so a click always
		// acts on the channel now shown.
		View.OnClickListener notifSelecterListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyMethods m = new MyMethods();
				m.notificationSelector(activity, subscribeListener);
				
			}
		};
		
		holder.subscribe.setOnClickListener(notifSelecterListener);

		return view;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView followers, handle;
		public ImageView icon, status;

		public Button subscribe;
	}

	/**
	 * Hashes the typed password with MyMethods.SHA1 and compares it with the stored value; if
	 * hashing throws, hash stays null and the check fails.
	 */
	private boolean verify(String enteredPswd, String actualPswd){
		String hash = null;
		try {
		hash = MyMethods.SHA1(enteredPswd, "awesome");
		} catch (InvalidKeyException e) {
		e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
		}
		
		return actualPswd.equals(hash);
	}
	
	/**
	 * Sends two ContentValues to EditSubscription in a fixed order: the request (cid, action,
	 * notifyStatus) first, then the name and icon to store locally.
	 */
	private void subscribeChannel(String cid, String name, String icon, int notifyStatus, Button button){
		
		ContentValues value = new ContentValues();
		value.put("cid", cid);
		value.put("action", "subscribe");
		value.put("notifyStatus", notifyStatus);
		ContentValues store = new ContentValues();
		store.put("cName", name);
		store.put("icon", icon);
		EditSubscription editSubscription = new EditSubscription(
				activity);
		editSubscription.execute(new ContentValues[] {
				value, store });
		// The task gets the row's button so that it can act on it once the subscription finishes.
		editSubscription.button = button;
	}

}
