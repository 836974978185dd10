/*
 * Sends add, edit and delete requests for a channel to the modifyChannel endpoint under a progress
 * dialog and applies the result locally. The action in request[0] chooses the handler: add inserts
 * the channel row from request[1] and the admin row from request[2] using the server's cid, edit
 * may register a newly added admin and store new image names, and delete finishes the activity.
 * Afterwards the flags in request[1] either close the activity or refresh ChInfo. imageHandler
 * renames the locally saved image files to the names the server returns, so the stored row and the
 * files agree.
 */
package network.managed;

import activities.chInfo.ChInfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;
import common.image.ImageMethods;

import database.DBmodel;
import database.DataProvider;

import network.NetworkSetup;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyChannel extends AsyncTask<ContentValues,Void,String>{
	
	private ContentValues[] request;
	private String serverURL="modifyChannel/";
	
	private Context context;
	
	/**
	 * Shared by the add and edit handlers for writing channel rows.
	 */
	private Uri channelUri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
	
	private ProgressDialog progress ;
	
	public ModifyChannel(Context c) {
		context=c;
	}
	
	@Override
	protected void onPreExecute(){
		// Built from the context, which must be able to host a dialog.
		progress= new ProgressDialog(context);
 		progress.setMessage("Processing...");
 		progress.show();
	}
	
	/**
	 * Add, edit or delete a channel on the server and store the result locally
	 * @param params 0: request details | 1: channel info and flags | 2: admin info (add)
	 */
	@Override
	protected String doInBackground(ContentValues... params) {
		request=params;
		NetworkSetup setup=new NetworkSetup(context);
		
		String response=null;
		try{
			// Any exception is swallowed and yields null, reported by markPending as a bad
			// connection.
			response=setup.sendReceive(request[0],serverURL);
		}catch(Exception e){
			
		}
		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		if(response==null){
			markPending();
		}else{
			try {
				// An action other than add, edit or delete leaves the response unused.
				if(request[0].getAsString("action").equals("add")){
					addResponseHandler(response);
				}else if(request[0].getAsString("action").equals("edit")){
					editResponseHandler(response);
				}else if(request[0].getAsString("action").equals("delete")){
					delResponseHandler(response);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		progress.dismiss();
		// Flags are applied after any outcome, including a failed request, and the casts require
		// an Activity for "close" and a ChInfo for "refresh".
		if(request.length>1){
			if(request[1].containsKey("flags")){
				if(request[1].getAsString("flags").equals("close")){
					Activity a=(Activity)context;
					a.finish();
				}else if(request[1].getAsString("flags").equals("refresh")){
					ChInfo chInfo=(ChInfo) context;
					chInfo.setInfo();
				}
			}
		}
		
	}

	private void markPending() {
		MyMethods.toast(context, "Bad network connection!!!");
	}

	private void addResponseHandler(String response) throws JSONException {
		JSONObject obj=new JSONObject(response);
		String res=obj.get("response").toString();
		if(res.equals("yes")){
			
			JSONObject data =obj.getJSONObject("data");
			long time=TimeMethods.timeStamp2unix(data.getString("createdOn"));
			// request[1] is completed with the server's converted createdOn, the new cid and the
			// renamed image names before insertion.
			request[1].put("createdOn", time);
			request[1].put("cid", data.getString("cid"));
			request[1].putAll(imageHandler(data));
			context.getContentResolver().insert(channelUri, request[1]);
			
			// The admin row in request[2] needs the same cid so it links to the newly created
			// channel.
			request[2].put("cid", data.getString("cid"));
			Uri adminUri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins");
			context.getContentResolver().insert(adminUri, request[2]);
			
			
			MyMethods.toast(context, obj.getString("info"));
			Activity a=(Activity)context;
			a.finish();
		}else{
			MyMethods.toast(context, obj.getString("error"));
		}
		
	}

	private void editResponseHandler(String response) throws JSONException {
		JSONObject obj=new JSONObject(response);
		if(obj.get("response").equals("yes")){
			// When an admin was added, the server returns the uid of the user whose email was sent
			// in request[0]'s admin entry.
			if(request[0].containsKey("adminAction")&&request[0].getAsString("adminAction").equals("add")){
				String uid=obj.getJSONObject("data").getString("uid");
				adminOperation(uid);
			}
			// An icon entry in request[0] means images were sent, so the server's names replace
			// the stored ones.
			if(request[0].containsKey("icon")){
				JSONObject data =obj.getJSONObject("data");
				ContentValues values=imageHandler(data);
				String where="cid="+request[0].getAsString("cid");
				context.getContentResolver().update(channelUri, values, where, null);
			}
			
			MyMethods.toast(context, obj.getString("info"));

		}else{
			MyMethods.toast(context, obj.getString("error"));
		}
		
	}
	
	private void adminOperation(String uid){
		String email=request[0].getAsString("admin");
		Uri userUri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");
		
		String where="uid=?";
		ContentValues user=new ContentValues();
		user.put("email", email);
		
		// Upsert by uid: an existing userinfo row gets the email, otherwise a new row with uid and
		// email is inserted.
		if(context.getContentResolver().update(userUri, user, where, new String[]{uid})==0){
			user.put("uid",uid );
			context.getContentResolver().insert(userUri, user);
		}
		
		Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins");
		ContentValues values=new ContentValues();
		values.put("uid", uid);
		values.put("cid", request[0].getAsLong("cid"));
		// Admins added this way always get the SECONDARY privilege.
		values.put("priv", DBmodel.SECONDARY);

		context.getContentResolver().insert(uri, values);
		
		GetUserInfo info=new GetUserInfo(context);
		// values carries the uid, so GetUserInfo fetches the full profile; cid and priv are sent
		// along with it.
		info.execute(values);
		
	}

	private void delResponseHandler(String response) throws JSONException {
		JSONObject obj=new JSONObject(response);
		if(obj.get("response").equals("yes")){
			MyMethods.toast(context, obj.getString("info"));
			
			Activity a=(Activity) context;
			a.finish();
		}else{
			MyMethods.toast(context, obj.getString("error"));
		}
	}

	private ContentValues imageHandler(JSONObject data ) throws JSONException{
		String iconString=ImageMethods.fixName(data.getString("icon"));
		String imgString=ImageMethods.fixName(data.getString("img"));
		ContentValues values=new ContentValues();
		values.put("icon", iconString);
		values.put("img", imgString);
		FileSystem fileSystem=new FileSystem(context); 
		// The local files named in request[0] are renamed to the server's names, the icon in
		// ICON_DIR and the full image in ORIG_DIR.
		fileSystem.rename(request[0].getAsString("icon"), iconString, FileSystem.ICON_DIR);
		fileSystem.rename(request[0].getAsString("img"), imgString, FileSystem.ORIG_DIR);
		return values;
		
	}

}
