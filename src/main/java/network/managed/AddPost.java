/*
 * Uploads a new post to the server's addPost endpoint in the background while a progress dialog is
 * shown, and on success stores the post locally. execute takes two ContentValues: request[0] is
 * sent to the server and must hold the channel's cid, and request[1] is the local posts row, which
 * is completed with the server's pid and timestamp before insertion. The channel row is then
 * pointed at the new pid. The hosting Activity is finished whatever the outcome.
 */
package network.managed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import common.MyMethods;
import common.TimeMethods;

import database.DataProvider;

import network.NetworkSetup;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPost extends AsyncTask<ContentValues,Void,String>{
	
	/**
	 * Kept from doInBackground so responseHandler, which runs later on the UI thread, can read
	 * request[1] and the cid in request[0].
	 */
	ContentValues[] request;
	private String serverURL="addPost/";
	
	private Context context;
	private ProgressDialog progress;
	
	public AddPost(Context c) {
		context=c;
	}
	
	@Override
	protected void onPreExecute(){
		// The context must be an Activity, or this cast throws before the dialog is created.
		Activity a=(Activity) context;
    	progress=new ProgressDialog(a);
  		progress.setMessage("Uploading the post...");
  		progress.show();
	}
	
	@Override
	protected String doInBackground(ContentValues... params) {
		request=params;
		NetworkSetup setup=new NetworkSetup(context);
		String response=null;
		try{
			// Any exception is swallowed and leaves response null, which onPostExecute reports as
			// a bad connection.
			response=setup.sendReceive(request[0],serverURL);
		}catch(Exception excp){
			
		}
		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		if(response==null){
			markPending();
		}else{
			try {
				responseHandler(response);
			} catch (JSONException e) {
				e.printStackTrace();
				// Unparseable JSON is reported the same way as no response at all.
				markPending();
			}
		}
		Activity a=(Activity) context;
		a.finish();
		progress.dismiss();

	}
	

	private void markPending() {
		MyMethods.toast(context, "Bad network connection!!!");
	}

	private void responseHandler(String response) throws JSONException {
		JSONObject respObject=new JSONObject(response);
		String respString=respObject.get("response").toString();
		// Only the exact string "yes" counts as success; anything else shows the server's error
		// field.
		if(respString.equals("yes")){
			JSONObject data=respObject.getJSONObject("data");
			ContentValues values=request[1];
			String pid=data.getString("pid");
			// The server-assigned pid and converted timestamp are added so the local row matches
			// the server's copy.
			values.put("pid", pid);
			values.put("timestamp", TimeMethods.timeStamp2unix(data.getString("timestamp")));
			
			Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI,"posts");
			context.getContentResolver().insert(uri, values);
			
			ContentValues channelValues=new ContentValues();
			channelValues.put("pid", pid);
			uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
			// The channel row for this cid gets the new pid stored in its pid column.
			String where="cid="+request[0].getAsString("cid");
			context.getContentResolver().update(uri, channelValues, where, null);
			
			MyMethods.toast(context, respObject.getString("info"));
		}else{
			MyMethods.toast(context, respObject.getString("error"));
		}

	}

}
