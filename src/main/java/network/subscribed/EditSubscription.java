/*
 * Sends a subscription change to the server and applies the matching local change according to the
 * request's action. request[0] holds the server fields (action, cid, notifyStatus), and request[1]
 * holds channel details used when subscribing. For "subscribe" the icon is downloaded first; on
 * success a channels row is inserted and GetChannelUpdateTimes is started for the channel.
 * "unsubscribe" closes the activity, and "raw" stores a new notification level and shows it on the
 * ChInfo screen.
 */
package network.subscribed;

import activities.chInfo.ChInfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;

import database.DBmodel;
import database.DataProvider;

import me.almetia.R;

import network.NetworkSetup;
import network.background.GetChannelUpdateTimes;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSubscription extends AsyncTask<ContentValues, Void, String> {

	ContentValues[] request;
	private Context context;
	private String serverURL = "editSubscription/";
	private ProgressDialog progress;

	/**
	 * Must be set by the caller before a subscribe runs, since the success path relabels and
	 * disables it.
	 */
	public Button button;

	public EditSubscription(Context context) { this.context = context; }

	@Override
	protected void onPreExecute() {
		// The dialog needs an Activity, so the context must be one.
		Activity activity = (Activity) context;
		progress = new ProgressDialog(activity);
		progress.setMessage("Please wait...");
		progress.show();
	}

	protected String doInBackground(ContentValues... args) {
		request =  args;
		NetworkSetup network = new NetworkSetup(context);
		String editSubscriptionResponse = null;
		try {
			if(request[0].getAsString("action").equals("subscribe")) {
				// The icon is fetched before the request is sent; if the download throws, the
				// request is skipped and the result stays null.
				network.download(request[1].getAsString("icon"), FileSystem.ICON_DIR);
			}
			editSubscriptionResponse = network.sendReceive(request[0], serverURL);
		} catch (Exception e) {}
		return editSubscriptionResponse;
	}

	protected void onPostExecute(String editSubscriptionResponse) {
		if (editSubscriptionResponse == null)
			markPending();
		else {
			MyMethods.log("updateReceived", editSubscriptionResponse);
			try { responseHandler(editSubscriptionResponse); } catch (JSONException e) { e.printStackTrace(); }
		}
		progress.dismiss();
	}

	private void responseHandler(String response) throws JSONException {
		JSONObject respObject = new JSONObject(response);
		if (!respObject.get("response").equals("yes"))
			MyMethods.toast(context, respObject.getString("error"));
		else {
			String action = request[0].getAsString("action");
			if (action.equals("subscribe"))
				insertNewlySubscribedChannel(respObject);
			else if (action.equals("unsubscribe"))
				unsubscribeChannel();
			else if (action.equals("raw")) {
				updateNotifStatus();
			}
			// The server's info text is shown for every action, including ones matched by no
			// branch.
			MyMethods.toast(context, respObject.getString("info"));
		}
	}

	private void unsubscribeChannel() throws JSONException {
		Activity activity = (Activity) context;
		activity.finish();
	}

	private void insertNewlySubscribedChannel(JSONObject respObject) throws JSONException {
		button.setText("Subscribed");
		button.setEnabled(false);

		JSONObject json = respObject.getJSONObject("data");
		String cid = request[0].getAsString("cid");
		ContentValues values = new ContentValues();

		values.put("cid", cid);
		values.put("priv", DBmodel.SUBSCRIBED);
		// Both update stamps start at 0, the same values passed as flags to GetChannelUpdateTimes
		// below.
		values.put("channelUpLast", 0);
		values.put("channelPostUpLast", 0);
		values.put("cName", request[1].getAsString("cName"));
		values.put("icon", request[1].getAsString("icon"));
		values.put("notifyStatus", request[0].getAsString("notifyStatus"));
		values.put("joinDate", TimeMethods.timeStamp2unix(json.getString("joinDate")));

		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		context.getContentResolver().insert(uri, values);

		GetChannelUpdateTimes gcut = new GetChannelUpdateTimes(context);
		// Builds a new ContentValues from the lastUp template and adds the cid, so the shared
		// static template is not changed.
		ContentValues timesRequest = new ContentValues(GetChannelUpdateTimes.lastUp);
		timesRequest.put("cid", cid);
		ContentValues flags = new ContentValues();
		flags.put("channelUpLast", 0);
		flags.put("channelPostUpLast", 0);
		flags.put("priv", DBmodel.SUBSCRIBED);
		// The task receives the request first and the flags second.
		gcut.execute(timesRequest, flags);


	}
	
	private void updateNotifStatus() {
		String cid = request[0].getAsString("cid");
		// notifyStatus indexes notif_levels, so it must lie within that array's range; a value of
		// 2 shows levels[2].
		int notif = request[0].getAsInteger("notifyStatus");
		ContentValues cv = new ContentValues();
		cv.put("notifyStatus", notif);
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		// The cid is joined unquoted into the where clause.
		String where = "cid=" + cid;
		context.getContentResolver().update(uri, cv, where, null);

		Activity activity = (Activity) context;
		// Looks up the notification row in the current activity, which must be a ChInfo for the
		// cast below.
		RelativeLayout notification = (RelativeLayout) activity.findViewById(R.id.notif);
		TextView notifStatus = (TextView) notification.findViewById(R.id.value);
		String levels[] = ((ChInfo) activity).notif_levels;
		String level = levels[notif];
		notifStatus.setText(level);
	}

	private void markPending() {
		MyMethods.toast(context, "Bad network connection!!!");
	}
}
