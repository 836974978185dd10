/*
 * Fetches one user's profile by the uid in request[0] and stores name, email, icon and img in
 * userinfo, updating an existing row or inserting a new one. An optional request[1] holding
 * channelUpLast and cid makes the task write that value to the channel row once the response has
 * been handled, whatever the outcome. GetChannelInfo and GetAdminList use this to record a
 * channel's update time only after the user fetch ends.
 */
package network.managed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import common.MyMethods;

import database.DataProvider;

import network.NetworkSetup;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfo extends AsyncTask<ContentValues,Void,String> {
	
	ContentValues[] request;
	private Context context;
	private String serverURL="getUserInfo/";
	
	
	public GetUserInfo(Context c) {
		context=c;
	}
	
	@Override
	protected void onPreExecute(){
	}
	
	/**
	 * params[0]=uid | params[1]=(optional) channelUpLast, cid : channel to update afterwards
	 */
	@Override
	protected String doInBackground(ContentValues... params) {
		request=params;
		NetworkSetup setup=new NetworkSetup(context);
		String response=null;
		try{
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
				handler(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs even when the response was null or rejected, and only when exactly two entries were
		// passed.
		if((request.length==2)&&(request[1].containsKey("channelUpLast"))){
			ContentValues values=new ContentValues();
			values.put("channelUpLast", request[1].getAsLong("channelUpLast"));
			String where="cid="+request[1].getAsString("cid");
			Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
			context.getContentResolver().update(uri, values, where, null);
			
		}
		
	}

	private void handler(String response) throws JSONException {
		JSONObject obj=new JSONObject(response);
		String res=obj.getString("response");
		if(res.equals("yes")){
			obj=obj.getJSONObject("data");
			ContentValues values=new ContentValues();
			values.put("name", obj.getString("name"));
			values.put("email", obj.getString("email"));
			// The raw icon is stored first and replaced below only when it starts with "./", e.g.
			// "./u.png" becomes "u.png".
			values.put("icon", obj.getString("icon"));
			String icon=obj.getString("icon");
			if((icon!=null)&&(icon.length()>0)){
				if(icon.startsWith("./")){
					values.put("icon", icon.substring(2));
				}
			}
			String img=obj.getString("img");
			// img is stored only when it carries the "./" prefix; a value such as "u.png" is not
			// put into values.
			if((img!=null)&&(img.length()>0)){
				if(img.startsWith("./")){
					values.put("img", img.substring(2));
				}
			}
			
			Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");
			String uid=request[0].getAsString("uid");
			String where="uid=?";
			// Update by uid first; a zero row count means the user is new, so the uid is added and
			// the row inserted.
			if(context.getContentResolver().update(uri, values, where, new String[]{uid})==0){
				values.put("uid", uid);
				context.getContentResolver().insert(uri, values);
			}
		}else{
			MyMethods.toast(context, obj.getString("error"));
		}
	}
	
	
	/**
	 * Empty, so a failed fetch leaves userinfo unchanged.
	 */
	private void markPending() {
		
		
	}

}
