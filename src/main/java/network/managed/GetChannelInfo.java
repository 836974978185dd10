/*
 * Downloads a channel's details and writes them into the local channels row whose cid is in
 * request[0]. After storing, it starts a background icon download and a GetUserInfo task for the
 * channel creator, forwarding channelUpLast so the channel timestamp is written only after that
 * fetch. An optional request[1] then picks a follow-up: liveStatus drives HomeScreen init or
 * stopRefresh (also on failure through markPending), newChannel raises a notification, and
 * missingInfo re-runs ChInfo.init.
 */
package network.managed;

import activities.HomeScreen;
import activities.chInfo.ChInfo;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import common.FileSystem;
import common.MyMethods;
import common.Notifier;
import common.TimeMethods;

import database.DataProvider;
import database.MyCo;

import java.util.Iterator;

import network.NetworkSetup;
import network.background.ImageDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChannelInfo extends AsyncTask<ContentValues,Void,String> {
	
	/**
	 * Ready-made request entries whose "lst" key holds a JSON array string of the field names to
	 * ask for.
	 */
	public static ContentValues lst=new ContentValues();
	public static ContentValues manlist;
	ContentValues[] request;
	private String serverURL="getChannelInfo/";
	
	private Context context;
	
	static{ 
		JSONArray fields=new JSONArray();
		fields.put("cName");
		fields.put("contactInfo");
		fields.put("tagline");
		fields.put("desc");
		fields.put("handle");
		fields.put("creator_id");
		fields.put("followers");
		fields.put("createdOn");
		fields.put("icon");
		fields.put("img");
		lst.put("lst", fields.toString());
		manlist=new ContentValues();
		// chpwd is appended only after lst was serialised, so lst names 10 fields while manlist
		// names those 10 plus chpwd.
		fields.put("chpwd");
		manlist.put("lst", fields.toString());
	}
	
	public GetChannelInfo(Context c) {
		context=c;
	}
	
	@Override
	protected void onPreExecute(){
		
	}
	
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
			MyMethods.log("updateReceived", response);
			try {
				handler(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	private void handler(String response) throws JSONException {
		JSONObject obj=new JSONObject(response);
		String res=obj.getString("response");
		if(res.equals("yes")){
			obj=obj.getJSONObject("data");
			storeInfo(obj);
			
		}else{
			MyMethods.toast(context, obj.getString("error"));
		}
		
	}

	private void storeInfo(JSONObject obj) throws JSONException {
		ContentValues values=new ContentValues();
		// Every key the server returns is copied as a string, so the update carries whatever
		// columns the data object contains.
		for (Iterator<?> iterator = obj.keys(); iterator.hasNext();) {
			String key = (String) iterator.next();
			values.put(key, obj.getString(key));
		}
		String icon=obj.getString("icon");
		if((icon!=null)&&(icon.length()>0)){
			// A leading "./" is stripped, so "./a.png" is stored as "a.png".
			if(icon.startsWith("./")){
				icon=icon.substring(2);
			}
			// Only the icon is downloaded, into ICON_DIR; for img just the name is stored.
			ImageDownloader downloader=new ImageDownloader(context, ImageDownloader.SINGLE_DOWNLOAD_BGRND);
			ContentValues imgValues=new ContentValues();
			imgValues.put("icon", icon);
			imgValues.put("type", FileSystem.ICON_DIR);
			downloader.execute(imgValues);
			values.put("icon", icon);
		}
		String img=obj.getString("img");
		if((img!=null)&&(img.length()>0)){
			if(img.startsWith("./")){
				img=img.substring(2);
				
			}
			values.put("img", img);
		}
		// Overwrites the raw createdOn string copied above with its unix-time form.
		values.put("createdOn",TimeMethods.timeStamp2unix(obj.getString("createdOn")));
		
		Uri uri=Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String where="cid="+request[0].getAsString("cid");
		context.getContentResolver().update(uri, values, where, null);
		
		ContentValues params=new ContentValues();
		params.put("uid", obj.getString("creator_id"));
		GetUserInfo info=new GetUserInfo(context);
		// Flags go to the creator fetch only when channelUpLast is present, so GetUserInfo writes
		// it to this channel after finishing.
		if(request.length<2 || !request[1].containsKey("channelUpLast")){
			info.execute(params);	
		}else{
			ContentValues flags=new ContentValues();
			flags.put("channelUpLast", request[1].getAsLong("channelUpLast"));
			flags.put("cid", request[0].getAsLong("cid"));
			info.execute(params,flags);	
		}
		
		
		
		// At most one follow-up runs, checked in the order liveStatus, newChannel, missingInfo;
		// the casts require the context to be the matching activity.
		if(request.length>1){
			if(request[1].containsKey("liveStatus")){
				if(request[1].getAsInteger("liveStatus")==MyCo.SIGN_IN){
					HomeScreen home=(HomeScreen) context;
					home.init();
					
				}else if(request[1].getAsInteger("liveStatus")==MyCo.REFRESHED){
					
					HomeScreen home=(HomeScreen) context;
					home.stopRefresh();
				}
			}else if(request[1].containsKey("newChannel")){
				Notifier notifier=new Notifier(context);
				notifier.channelsAlterNotify(obj.getString("cName"), "have been made");
			}else if(request[1].containsKey("missingInfo")){
				ChInfo chInfo=(ChInfo)context;
				chInfo.init();
			}
		}

	}

	private void markPending() {
		// Only liveStatus is acted on when the request fails, so HomeScreen still leaves its
		// loading or refresh state; the other flags do nothing here.
		if((request.length>1)&&(request[1].containsKey("liveStatus"))){
			switch (request[1].getAsInteger("liveStatus")) {
			case MyCo.SIGN_IN:
				HomeScreen homeScreen=(HomeScreen) context;
				homeScreen.init();
				break;
			case MyCo.REFRESHED:
				homeScreen=(HomeScreen) context;
				homeScreen.stopRefresh();
				break;
			}
		}
	}
}
