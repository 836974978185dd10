package network.subscribed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import common.FileSystem;
import common.MyMethods;
import common.Notifier;
import common.TimeMethods;

import database.DBUtils;
import database.DBmodel;
import database.DataProvider;
import database.MyCo;

import network.NetworkSetup;
import network.background.GetMyChannels;
import network.background.ImageDownloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches each listed post, stores it, and then records progress on the channel row.
 */
public class GetPostDetails extends AsyncTask<ContentValues, Void, String> {

	ContentValues[] request;
	Context context;
	ContentResolver mContentResolver;
	private String serverURL = "getPost/";
	private Uri uri;
	private int notifLevel;
	/** Set when a post could not be fetched or stored, so the channel's progress is held back. */
	private boolean failed;

	public GetPostDetails(Context context, int notif) {
		uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
		mContentResolver = context.getContentResolver();
		this.context = context;
		notifLevel = notif;
	}

	@Override
	protected void onPreExecute() {}

	// The last element of args holds flags, all others are post requests
	protected String doInBackground(ContentValues... args) {
		request = args;
		NetworkSetup network = new NetworkSetup(context);
		// Stops before the last element, which holds flags. Posts are fetched one by one, and a
		// failure is logged and marked without stopping the loop.
		for(int i = 0 ; i < args.length - 1 ; i++) {
			
			
			try {
				String response = network.sendReceive(request[i], serverURL);
				storePost(response);
			} catch (Exception e) { e.printStackTrace(); failed = true; }
			
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		ContentValues cv = new ContentValues();
		// With 3 posts plus flags, length is 4: index 2 is the last post and index 3 the flags.
		// This needs at least one post.
		cv.put("pid", request[request.length - 2].getAsString("pid"));
		// After a failed post the stamp stays, so the next sync lists the channel's posts again
		// and fetches the ones still missing.
		if (!failed)
			cv.put("channelPostUpLast", request[request.length - 1].getAsLong("channelPostUpLast").longValue());
		String where = "cid=" + request[0].getAsString("cid");
		
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");

		// Exactly one channel row is expected to match the cid.
		if(mContentResolver.update(uri, cv, where, null) != 1)
			MyMethods.toast(context, "Could not update database");

		// Hands the batch's flags on once: liveStatus 0 initialises home, 1 stops its refresh.
		new GetMyChannels(context).markPending(new ContentValues[] { request[0], request[request.length - 1] });
	}
	
	private void storePost(String getPostResponse) throws JSONException {
		if (getPostResponse == null)
			markPending();
		else {
			JSONObject respObject = new JSONObject(getPostResponse);
			if (respObject.getString("response").equals("yes")) {
				JSONObject jsonObject = new JSONObject(respObject.getString("data"));
				ContentValues values = new ContentValues();

				long timestamp = TimeMethods.timeStamp2unix(jsonObject.getString("timestamp"));
				values.put("timestamp", timestamp);
				values.put("pid", jsonObject.getString("pid"));
				values.put("cid", request[0].getAsString("cid"));
				values.put("title", jsonObject.getString("title"));
				values.put("body", jsonObject.getString("body"));
				values.put("event", jsonObject.getString("event"));
				values.put("creator_id", jsonObject.getString("creator_id"));
				values.put("img", jsonObject.getString("img"));
				values.put("icon", jsonObject.getString("icon"));

				// New posts start unread.
				values.put("is_read", DBmodel.UNREAD);



				long joinDate  = DBUtils.getJoinDate(context, request[0].getAsString("cid"));
				boolean notify = true;
				// Posts from before joining the channel are stored as read and not notified
				if(timestamp <= joinDate) {
					notify = false;
					values.put("is_read", DBmodel.READ);
				}


				String icon = jsonObject.getString("icon");
				// Stored names drop a leading "./", so "./a.png" becomes "a.png". The downloader
				// below gets the name re-read from the response, so "./" is kept there.
				if (icon != null && icon.length() > 0 && icon.startsWith("./"))
					values.put("icon", icon.substring(2));
				String img = jsonObject.getString("img");
				if (img != null && img.length() > 0 && img.startsWith("./"))
					values.put("img", img.substring(2));

				mContentResolver.insert(uri, values);

				icon = jsonObject.getString("icon");
				// When there is an icon, notifying is left to ImageDownloader, which gets toNotify
				// and the level. Otherwise notification happens here.
				if (icon != null && icon.length() > 0) {
					ContentValues cv = new ContentValues();
					cv.put("type", FileSystem.ICON_DIR);
					cv.put("icon", icon);

					ContentValues notifyFlags = new ContentValues();
					notifyFlags.put("toNotify", notify);
					notifyFlags.put("notifyStatus", notifLevel);
					notifyFlags.put("event", jsonObject.getString("event"));
					ImageDownloader downloader = new ImageDownloader(context, ImageDownloader.SINGLE_DOWNLOAD_BGRND);
					downloader.execute(cv, notifyFlags);
				} else if(notify) {
					Notifier notifier = new Notifier(context);
					synchronized (notifier) {
						// Level 0 always notifies instantly. Level 2 notifies instantly only for
						// posts with an event. Level 1 uses smartNotify. Any other level gives no
						// notification.
						if(notifLevel == 0)
							notifier.instantNotify();
						else if (notifLevel == 2) {
							if (jsonObject.getString("event").length() > 0)
								notifier.instantNotify();
						} else if(notifLevel == 1)
							notifier.smartNotify();
					}
				}

			}
		}
	}

	private void markPending() {
		failed = true;
		// GetMyChannels reads the flags at index 1; here they are the last element. Reached for
		// each failed post, so it hands off only a non-zero liveStatus; onPostExecute inits home.
		ContentValues flags = request[request.length - 1];
		if (flags.containsKey("liveStatus") && flags.getAsInteger("liveStatus") != MyCo.SIGN_IN) {
			GetMyChannels gmc = new GetMyChannels(context);
			gmc.markPending(new ContentValues[] { request[0], flags });
		}
	}

}
