/*
 * Fetches a channel's admin list from the server and reconciles the local channeladmins table with
 * it. Rows the server no longer lists are deleted, admins not yet stored locally are inserted with
 * the server's priv, and then a GetUserInfo task is started for every listed admin so their
 * userinfo rows are refreshed. request[0] is sent and must hold cid; an optional request[1]
 * supplies channelUpLast, which rides on the last GetUserInfo task, and missingInfo, which re-runs
 * ChInfo.init once a response has arrived.
 */
package network.managed;

import activities.chInfo.ChInfo;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdminList extends AsyncTask<ContentValues,Void,String> {

	ContentValues[] request;
	private String serverURL="getAdminList/";
	private Context context;
	
	

	public GetAdminList(Context c) {
		context=c;
	}
	
	@Override
	protected void onPreExecute(){
		
	}
	@Override
	protected String doInBackground(ContentValues... params) {
		// Stored so onPostExecute and handler can read cid and the optional flags.
		request=params;
		NetworkSetup setup=new NetworkSetup(context);
		String response=null;
		try{
			// Any exception is swallowed and yields null, which onPostExecute treats as no
			// response.
			response=setup.sendReceive(request[0],serverURL);
		}catch(Exception excp){
			
		}
		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		
		if(response==null){
			// markPending is empty here, so a failed fetch leaves the local admin rows as they
			// were.
			markPending();
		}else{
			try {
				handler(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Runs after handling, even if the response was rejected; without a response init would
		// only start the same fetch again. missingInfo requires the context to be a ChInfo.
		if((response!=null)&&(request.length>1)&&(request[1].containsKey("missingInfo"))){
			ChInfo chInfo=(ChInfo)context;
			chInfo.init();
		}
		
	}

	private void handler(String response) throws JSONException {
		JSONObject respObject=new JSONObject(response);
		String res=respObject.get("response").toString();
		if(res.equals("yes")){
			String cid=request[0].getAsString("cid");
			// The data value is read with getString and parsed again as a JSONArray of objects,
			// each carrying uid and priv.
			JSONArray adminList=new JSONArray(respObject.getString("data"));
			// Server uids go into a set so the local pass can test membership quickly.
			HashSet<String> serverList=new HashSet<String>();
			for (int i = 0; i < adminList.length(); i++) {
				serverList.add(adminList.getJSONObject(i).getString("uid"));
			}
			
			Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins");
			String where="cid="+cid;
			String[] cols={"uid","priv"};
			
			Cursor cursor=context.getContentResolver().query(uri, cols, where, null, null);
			ArrayList<String> added=new ArrayList<String>();
			ArrayList<String> deleted=new ArrayList<String>();
			HashSet<String> clientList=new HashSet<String>();
			// First pass: every local admin of this channel missing from the server set is
			// deleted, and all local uids are recorded in clientList for the next pass.
			for (int i = 0; i <cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				String uid=cursor.getString(0);
				clientList.add(uid);
				if(!serverList.contains(uid)){
					deleted.add(deleteAdmin(uid, cid));
				}
			}
			cursor.close();
			
			// Second pass: only uids absent from clientList reach addAdmin, so admins already
			// stored locally are not rewritten here.
			for (int i = 0; i < adminList.length(); i++) {
				JSONObject admin=adminList.getJSONObject(i);
				String uid=admin.getString("uid");
				int type=admin.getInt("priv");
				if(!clientList.contains(uid)){
					added.add(addAdmin(uid, cid, type));
				}
			}
			// Every server admin gets its own GetUserInfo task; with admins [a, b, c] and a second
			// request entry, only c's task (i = 2) carries the flags.
			for (int i = 0; i < adminList.length(); i++) {
				JSONObject admin=adminList.getJSONObject(i);
				ContentValues tosend=new ContentValues();
				tosend.put("uid",admin.getString("uid"));
				GetUserInfo getUserInfo=new GetUserInfo(context);
				// the last request carries the channel update flags, if any were given
				if(i!=adminList.length()-1 || request.length<2){
					getUserInfo.execute(tosend);	
				}else{
					ContentValues flags=new ContentValues();
					flags.put("channelUpLast", request[1].getAsLong("channelUpLast"));
					flags.put("cid", request[0].getAsLong("cid"));
					getUserInfo.execute(tosend,flags);	
				}
				
			}
		}else{
			MyMethods.toast(context, respObject.getString("error"));
		}
		
	}
	
	 

	/**
	 * Updates priv first and inserts a full row only when no row matched, so calling it twice for
	 * one uid and cid leaves one row; it returns the uid it was given.
	 */
	private String addAdmin(String uid, String cid, int adminType) {
		Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins");
		ContentValues values=new ContentValues();
		values.put("priv", adminType);
		String where="uid=? AND cid=?";
		String[] whereArgs={uid, cid};
		int updatedRows=context.getContentResolver().update(uri, values, where, whereArgs);
		if(!(updatedRows>0)){
			values.put("cid", cid);
			values.put("uid", uid);
			context.getContentResolver().insert(uri, values);
		}
		return uid;
	}
	
	/**
	 * Deletes the admin row and, only when exactly one row was removed, looks up that user's name.
	 */
	private String deleteAdmin(String uid, String cid) {
		Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins");
		String where="cid=? AND uid=?";
		int deletedRows=context.getContentResolver().delete(uri, where, new String[]{cid, uid});
		if(deletedRows==1){
			uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");
			where="uid=?";
			String[] cols={"name"};
			String name="";
			Cursor cursor=context.getContentResolver().query(uri, cols, where, new String[]{uid}, null);
			// The name stays empty when userinfo has zero rows or more than one row for the uid.
			if(cursor.getCount()==1){
				cursor.moveToFirst();
				name=cursor.getString(0);
			}
			cursor.close();
			return name;
			
		}
		return "";
	}

	private void markPending() {
	}

}
