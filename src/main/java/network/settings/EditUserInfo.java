/*
 * Sends the user's edited profile fields to the server behind a progress dialog, and on a "yes"
 * reply writes the same fields into the local userinfo row and closes the activity. When the edit
 * includes an icon, the server returns new image names: the files are renamed on disk and the new
 * names replace the old ones in the values stored.
 */
package network.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import common.FileSystem;
import common.MyMethods;
import common.image.ImageMethods;

import database.DataProvider;

import network.NetworkSetup;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfo extends AsyncTask<ContentValues, Void, String> {
	private ContentValues[] request;
	private Context context;
	private ProgressDialog progress;
	private String serverURL = "editUser/";
	

	
	public EditUserInfo(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(context);
		progress.setMessage("Updating...");
		progress.show();
	}

	protected String doInBackground(ContentValues... args) {
		request =  args;
		NetworkSetup net = new NetworkSetup(context);
		String editInfoResponse = null;
		try {
			// A copy is sent, so the values passed to sendReceive are not request[0] itself, which
			// is later used for the local update.
			editInfoResponse = net.sendReceive(new ContentValues(request[0]), serverURL);
		} catch (Exception e) {
		}
		return editInfoResponse;
	}

	@Override
	protected void onPostExecute(String editInfoResponse) {
		if (editInfoResponse == null)
			markPending();
		else {
			try {
				editInfoResponseHandler(editInfoResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Dismissed on every path, including network failures and JSON errors.
		progress.dismiss();
	}

	private void markPending() {
		MyMethods.toast(context, "Bad network connection!!!");
	}
	
	private void editInfoResponseHandler(String editInfoResponse) throws JSONException {
		JSONObject jsonObject = new JSONObject(editInfoResponse);
		if (!jsonObject.get("response").equals("yes"))
			MyMethods.toast(context, jsonObject.getString("error"));
		else {
			JSONObject json = jsonObject.getJSONObject("data");
			
			Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");

			// Limits the update to the row of the current user.
			String selection = "uid=" + MyMethods.getMyID(context);
			
			if(request[0].containsKey("icon"))
				request[0].putAll(imageHandler(json));
				
			if (context.getContentResolver().update(uri, request[0], selection, null) > 0)
				MyMethods.toast(context, jsonObject.getString("info"));
			
			Activity activity = (Activity) context;
			// Finishes after any "yes" reply, even when no row changed; the context must be an
			// Activity.
			activity.finish();
		}
		
	}
	
	private ContentValues imageHandler(JSONObject json) throws JSONException {
		String icon = ImageMethods.fixName(json.getString("icon"));
		String img = ImageMethods.fixName(json.getString("img"));
		
		//Add new names to database
		ContentValues cv = new ContentValues();
		cv.put("icon", icon);
		cv.put("img", img);
		
		FileSystem fs = new FileSystem(context);
		// Each file is renamed from the name sent to the name the server returned; icons and
		// original images sit in separate directories.
		fs.rename(request[0].getAsString("icon"), icon, FileSystem.ICON_DIR);
		fs.rename(request[0].getAsString("img"), img, FileSystem.ORIG_DIR);
		
		return cv;
	}
	
}
