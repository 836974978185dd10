/*
 * Asks the server for a channel's post ids, compares them with the pids already stored for that
 * channel, and passes only the missing ones to GetPostDetails. request[0] carries the cid and
 * request[1] the flags. The flags travel as the last element of the batch, so GetPostDetails can
 * record progress when it finishes. When nothing new is found, or the reply is null, markPending
 * forwards the request to GetMyChannels only if liveStatus is present.
 */
package network.subscribed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import common.MyMethods;

import database.DataProvider;

import java.util.ArrayList;
import java.util.HashSet;

import network.NetworkSetup;
import network.background.GetMyChannels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChannelUpdates extends AsyncTask<ContentValues, Void, String> {

	ContentValues[] request;
	Context context;
	ContentResolver mContentResolver;
	private String serverURL = "getChannelUpdates/";
	private Uri uri;

	public GetChannelUpdates(Context context) {
		mContentResolver = context.getContentResolver();
		this.context = context;
		// The posts table, which handler queries for the pids already stored.
		uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
	}

	@Override
	protected void onPreExecute() {}

	protected String doInBackground(ContentValues... args) {
		request = args;
		NetworkSetup network = new NetworkSetup(context);
		String response = null;
		try {
			response = network.sendReceive(request[0], serverURL);
		} catch (Exception e) {}
		return response;
	}

	protected void onPostExecute(String response) {
		if (response == null)
			markPending();
		else {
			MyMethods.log("updateReceived", response);
			try { handler(response); } catch (JSONException e) { e.printStackTrace(); }
		}
	}

	// Downloads the posts the server lists that are not stored locally yet
	private void handler(String response) throws JSONException {
		JSONObject respObject = new JSONObject(response);
		// A reply other than "yes" ends here without calling markPending.
		if (respObject.getString("response").equals("yes")) {
			JSONArray jArray = respObject.getJSONArray("data");
			String projection[] = { "pid" };
			String selection = "cid=" + request[0].getAsString("cid");
			String sortOrder = "pid";
			Cursor cursor = mContentResolver.query(uri, projection, selection, null, sortOrder);
			// The set filters the server's list: stored {1, 2} and server [1, 2, 3] leave pids as
			// [3].
			HashSet<Long> storedPids = new HashSet<Long>();
			for (int i = 0; i < cursor.getCount(); ++i) {
				cursor.moveToPosition(i);
				// Column 0 is the only projected column, pid.
				storedPids.add(cursor.getLong(0));
			}
			cursor.close();
			ArrayList<Long> pids = new ArrayList<Long>();
			for (int i = 0; i < jArray.length(); ++i) {
				Long pid = jArray.getLong(i);
				if (!storedPids.contains(pid))
					pids.add(pid);
			}
			if (pids.size() > 0)
				download(pids);
			else
				markPending();
		}
	}

	private void download(ArrayList<Long> pids) throws JSONException {
		final int size = pids.size();

		// One extra slot holds the flags; two new pids give an array of three, with the flags at
		// index 2.
		ContentValues[] cvArray = new ContentValues[size + 1];

		for (int i = 0; i < size; ++i) {
			ContentValues values = new ContentValues();
			values.put("cid", request[0].getAsString("cid"));
			values.put("pid", pids.get(i));

			cvArray[i] = values;
		}
		
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String projection[] = { "notifyStatus"};
		String selection = "cid=" + request[0].getAsString("cid");

		Cursor cursor = mContentResolver.query(uri, projection, selection, null, null);
		// The channel's notification level is read from the first row and handed to
		// GetPostDetails.
		cursor.moveToFirst();
		int notifStatus = cursor.getInt(0);
		cursor.close();
		
		ContentValues flags = new ContentValues();
		// With liveStatus, every flag passes through; otherwise only channelPostUpLast, which
		// GetPostDetails writes back after the batch.
		if(request[1].containsKey("liveStatus")) 
			flags.putAll(request[1]);
		else flags.put("channelPostUpLast", request[1].getAsLong("channelPostUpLast"));

		cvArray[size] = flags;
		GetPostDetails getPostDetails = new GetPostDetails(context, notifStatus);
		// Runs as a separate task; this one does not wait for it.
		getPostDetails.execute(cvArray);
	}

	private void markPending() {
		// Also reached when there are no new posts. It hands off when liveStatus is present.
		if(request.length != 0 && request[1].containsKey("liveStatus")) {
			GetMyChannels gmc = new GetMyChannels(context);
			gmc.markPending(request);
		}
	}
}
