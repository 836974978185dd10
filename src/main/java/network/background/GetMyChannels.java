package network.background;

import activities.HomeScreen;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import common.MyMethods;
import common.Notifier;
import common.TimeMethods;

import database.DataProvider;
import database.MyCo;

import java.util.ArrayList;
import java.util.HashMap;

import network.NetworkSetup;
import network.managed.GetChannelInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NetworkOperator : Synchronize your channels list with that of server. If a channel is missing delete it, else add it passing the
 * subscribed info.
 * Request : ContentValues (empty)
 * Response : JSONArray of channels along with subscribed info.
 * 
 * */
public class GetMyChannels extends AsyncTask<ContentValues, Void, String>{
	
	Context context;
	ContentResolver contentResolver;
	/**
	 * request[0] is the server request, empty when started by SyncOperator. request[1] carries
	 * liveStatus.
	 */
	ContentValues[] request;
	private String serverURL = "getMyChannels/";
	private Uri uri;
	
	
	/**
	 * Initializes content resolver and required URI. 
	 */
	public GetMyChannels(Context c){
		context = c;
		contentResolver=c.getContentResolver();
		uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
	}
	
	
	/**
	 * Makes a network call and returns the raw response. Network call is done in background.
	 */
	@Override
	protected String doInBackground(ContentValues... params) {
		
		request = params;
		NetworkSetup setup = new NetworkSetup(context);
		String result = null;
		try {
	    	 result = setup.sendReceive(request[0],serverURL); // network call
	     } catch (Exception e) { } 
	    return result;
	}
	
	/**
	 * Handles an response. If it is null marks channels to pending. If it is not null adds new channels. After adding or if it remains
	 * unchanged requests for channel info. 
	 * 
	 * @see    GetMyChannels#markPending(ContentValues[])
	 * @see    GetMyChannels#responseHandler(String)
	 * @see	   GetMyChannels#updateChannelsInfo()
	 */
	@Override
	protected void onPostExecute(String response){
		
		if(response==null){
			markPending(request);
		}
		else{
		     try {
		    	MyMethods.log("updateReceived", response);
					responseHandler(response);
			    } catch (JSONException e) {	e.printStackTrace(); }
		}
		// Runs whether the response was null, an error or applied, so stored channels are always
		// checked for updates.
		updateChannelsInfo();	
	}
	
	
	/**
	 * Takes the home screen action that matches the liveStatus of the request.
	 * @param req request sent by AsyncTask. Extract call information and take a respective action.
	 */
	public void markPending(ContentValues[] req){
		// Without a flags element there is no liveStatus to act on.
		if(req.length<=1)
			return;
		if(req[1].containsKey("liveStatus")){
			int choice = req[1].getAsInteger("liveStatus");
			// liveStatus 0 re-initialises the home screen and 1 stops its refresh; other values do
			// nothing. Both cases require context to be a HomeScreen.
			switch(choice){
			case MyCo.SIGN_IN: 
				HomeScreen homeScreen = (HomeScreen)context;
				homeScreen.init();
				break;
			case MyCo.REFRESHED: 
				homeScreen = (HomeScreen)context;
				homeScreen.stopRefresh();
				break;
			}
		}
	}
	
	/**
	 * Response handler checks the server response and starts updating the list of channels obtained from
	 * server.
	 * @param response
	 * @throws JSONException 
	 */
	private void responseHandler(String response) throws JSONException{
		
		JSONObject respObject = new JSONObject(response);
		if(!respObject.get("response").equals("yes")) // something went wrong.
		{
			MyMethods.toast(context, respObject.getString("error"));
			return;
		}
		JSONArray array = respObject.getJSONArray("data");
		String[] projection = new String[]{"cid","priv"}; // to extract channels id
		Cursor cursor = contentResolver.query(uri, projection, null, null, null); //using provider to invoke sqlite.
		updateMyChannelsList(array,cursor);
		cursor.close();
	}
	
	/**
	 * Channel List maintenance done here. Simple algo, skip all duplicates, update if required and insert if new one. 
	 * @param array Array of channels obtained from server. Server has the right list of channels
	 * @param cursor Cursor object carrying the subscribed channel details. Just id and priv is got.
	 * @throws JSONException
	 */
	private void updateMyChannelsList(JSONArray array,Cursor cursor) throws JSONException{
		
		// The server list is built first so that the DB pass below can spot and delete missing
		// channels in the same loop.
		HashMap<String,Integer> serverList = new HashMap<String, Integer>();
		HashMap<String,Integer> clientList = new HashMap<String, Integer>();
		
		ArrayList<String> addedChannels = new ArrayList<String>();
		ArrayList<String> deletedChannels = new ArrayList<String>();
		
		// fetch id and its priv from server
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			serverList.put(item.getString("cid"), item.getInt("priv"));
		}
		
		// fetch id and its priv from  DB
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			String cid = cursor.getString(0);
			int priv=cursor.getInt(1);
			clientList.put(cid,priv);
			
			// delete c present in client but not server
			if (!serverList.containsKey(cid)) {
				String del = delChannel(cid);
				if(del!=null)
					deletedChannels.add(del);
			}
		}
		
		// Insert or update only those that are new or whose priv changed.
		for(int i=0;i<array.length();i++){
			JSONObject item = array.getJSONObject(i);
			String cid = item.getString("cid");
			int priv = item.getInt("priv");
			
			// New channels are inserted. When priv is equal nothing is written, so a change to
			// notifyStatus or joinDate alone is not applied.
			if (!clientList.containsKey(cid)) { // present on server but not on client
				String newChannel = addChannel(item);
				if(newChannel!=null)
					addedChannels.add(newChannel);
			} else if(clientList.get(cid)<priv){
				String newChannel = addChannel(item);
				if(newChannel!=null)
					addedChannels.add(newChannel);	
			} else if(clientList.get(cid)>priv){
				String newChannel = addChannel(item);
				if(newChannel!=null)
					addedChannels.add(newChannel);
				
				// now delete all member in channeladmins   -  may be a rare case. 
				Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channeladmins"); 
				String where = "cid=?";
				context.getContentResolver().delete(uri, where,new String[]{newChannel});
			}
		}
		if(addedChannels.size()==0 && deletedChannels.size()==0) return; // no need to invoke notifier
		
		// liveStatus 0 marks the initial load. It suppresses both the deletion notices and the
		// info fetch for added channels.
		if(request[1].getAsInteger("liveStatus")==MyCo.SIGN_IN) return; // no notifications for initial refresh
		
		for(int i=0;i<deletedChannels.size();i++){
			Notifier notifier = new Notifier(context); // one notification for each deleted channel
			notifier.channelsAlterNotify(deletedChannels.get(i),"are no longer"); // this is called to notify user
		}
		
		for(int i=0;i<addedChannels.size();i++){
			// The flags carry "newChannel" and no channelUpLast, so the stored info timestamp is
			// left unchanged.
			GetChannelInfo info = new GetChannelInfo(context); // invoke channel info for newly added channel without updating time stamp
			ContentValues values = new ContentValues(GetChannelInfo.lst);
			values.put("cid", addedChannels.get(i));
			ContentValues flags = new ContentValues();
			flags.put("newChannel", addedChannels.get(i));
			info.execute(values,flags);
		}
	}
	
	/**
	 * delete channel present in client but not in server. 
	 * @param cid
	 * @return name of the deleted channel
	 */
	private String delChannel(String cid) {
		String[] cols = {"cName"};
		String where="cid=?";
		String[] whereArgs = {cid};
		Cursor cursor = contentResolver.query(uri, cols, where, whereArgs, null);
		cursor.moveToFirst(); // name is got here before deletion. Else no way.
		String cName = cursor.getString(0);
		cursor.close();
		contentResolver.delete(uri,where, whereArgs);
		return cName;
	}

	/**
	 * add/update to channel list. 
	 * @param channel
	 * @return
	 * @throws JSONException
	 */
	private String addChannel(JSONObject channel) throws JSONException {
		
		String cid = channel.getString("cid");
		int priv = channel.getInt("priv");
		String notif = channel.getString("notifyStatus");
		
		long time = TimeMethods.timeStamp2unix(channel.getString("joinDate"));
		
		ContentValues values = new ContentValues();
		values.put("priv", priv);
		values.put("notifyStatus", notif);
		values.put("joinDate", time);
		
		String where = "cid=?";
		
		// Update first. Any affected count other than 1 falls through to an insert that adds cid.
		int updatedRows = contentResolver.update(uri, values, where, new String[]{cid});
		if(updatedRows!=1){ // not found so insert 
			values.put("cid", cid);
			contentResolver.insert(uri, values);
		}
		return cid;
	}
	
	/**
	 * Exhibit another request, though fundamental is to get the timestamp of last change at both server and client, so that it can decide
	 * whether to download posts and related info.
	 */
	private void updateChannelsInfo() {
		
		String[] cols = {"cid","channelUpLast","channelPostUpLast","priv"};
		Cursor cursor = contentResolver.query(uri, cols, null, null, null);
		// With no stored channels no GetChannelUpdateTimes task is started to carry liveStatus
		// onward, so the home screen is initialised or its refresh stopped directly.
		if(cursor.getCount()==0)
			markPending(request);
		
		for(int i=0;i<cursor.getCount();i++){
			cursor.moveToPosition(i);
			GetChannelUpdateTimes times = new GetChannelUpdateTimes(context);
			
			ContentValues myValues = new ContentValues();
			myValues.put("cid",cursor.getString(0));
			myValues.putAll(GetChannelUpdateTimes.lastUp);
			
			ContentValues flags = new ContentValues();
			flags.put("channelUpLast", cursor.getLong(1));
			flags.put("channelPostUpLast", cursor.getLong(2));
			flags.put("priv", cursor.getInt(3));
			
			// Only the last channel's task gets liveStatus, so only one chain reports back to the
			// home screen. With 3 channels, only the third carries it.
			if(i==cursor.getCount()-1) flags.putAll(request[1]); // liveStatus only for last channel.
			times.execute(myValues,flags);
		}
		cursor.close();
	}

	
}
