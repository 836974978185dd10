package network.background;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import common.MyMethods;
import common.TimeMethods;

import database.DBmodel;
import database.MyCo;

import network.NetworkSetup;
import network.managed.GetAdminList;
import network.managed.GetChannelInfo;
import network.subscribed.GetChannelUpdates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network Operator : This Operator check for any updates available at the server and initiates downloading of those updates.
 * It matches local timestamp with that of timestamp received from server.
 * Request : cid (channel id)
 *           Request is sent to: getChannelInfo/
 * Response : JSONObject which contains timestamps of last update on channelinfo as well as post table. It determines whether to download
 *            updates or not
 * */
public class GetChannelUpdateTimes extends AsyncTask<ContentValues, Void, String> {
	
	/**
	 * request keeps both arrays passed to execute so onPostExecute and the helpers can read them
	 * later. request[0] is what goes to the server: cid plus the lastUp field list. request[1]
	 * holds the local flags: the stored channelUpLast and channelPostUpLast, priv, and optionally
	 * liveStatus.
	 */
	ContentValues[] request;
	private String serverURL = "getChannelInfo/";
	private Context context;
	
	// list of timestamps required to check updates.
	public static ContentValues lastUp = new ContentValues();
	static{
		// Names of the timestamps to ask for, sent under "lst" as a JSON array string, e.g.
		// ["channelUpLast","channelPostUpLast"]. Callers putAll this shared value into every
		// request.
		JSONArray times = new JSONArray();
		times.put("channelUpLast");
		times.put("channelPostUpLast");
		lastUp.put("lst",times.toString());
	}
	
	/**
	 * Constructor : Stores the context.
	 * */
	public GetChannelUpdateTimes(Context c){
		context = c;
	}
	
	/**
	 * No operation
	 * */
	protected void onPreExecute(){};

	/**
	 * Core of operation resides here. Makes network call and returns the response to onPostExecute. This method runs in background.
	 * 
	 * @param params  It contains static part of request say list of timestamp required, cid etc.
	 * @return response  It could be either null if network error or the raw server response.
	 * */ 
	protected String doInBackground(ContentValues... params) {
		request = params;
		
		NetworkSetup setup = new NetworkSetup(context);
		String result = null; // two choices. either some problem due to network, else the server response.
	    
		try {
	    	 result = setup.sendReceive(request[0],serverURL); // network call
	     } catch (Exception e) { } // on error result stays null
	         return result;
	}
	
	/**
	 * 
	 * @see GetChannelUpdateTimes#handler(String)
	 * */
	protected void onPostExecute(String response){
		// Null means sendReceive threw. markPending lets the home screen react according to
		// liveStatus.
		if(response==null){
			markPending();
			return;
		}
		MyMethods.log("updateReceived", response);
		try {
			handler(response); // handler call
		} catch (JSONException e) {	e.printStackTrace(); }
	}

	/**
	 * Convert string json object to java fashion. Check whether is a right response. Handles server error with
	 * the help of toasts. It extract required timestamps and compare it with the local timestamps. If they do not match, download makes 
	 * the required call for the download and some UI.
	 * @param response   raw response sent by onPostExecute()
	 * @throws JSONException
	 */
	private void handler(String response) throws JSONException {
		JSONObject respObject = new JSONObject(response);
		if(!respObject.getString("response").equals("yes")){ //server error
			MyMethods.toast(context, respObject.getString("error"));
			return;
		}
		JSONObject data = respObject.getJSONObject("data");
		long last_info_time=TimeMethods.timeStamp2unix(data.getString("channelUpLast"));		
		long last_post_time=TimeMethods.timeStamp2unix(data.getString("channelPostUpLast"));
		
		// Both checks run before the test below, so a channel whose two stamps both changed starts
		// both downloads.
		boolean info = downloadInfo(last_info_time);
		// With liveStatus 0 a started GetChannelInfo initialises home, so the posts go without it.
		if(info && request[1].containsKey("liveStatus") && request[1].getAsInteger("liveStatus")==MyCo.SIGN_IN)
			request[1].remove("liveStatus");
		boolean post = downloadPosts(last_post_time);
		
		// When nothing was downloaded the home screen acts on liveStatus here (0 initialises it,
		// 1 stops its refresh). Otherwise liveStatus travels on in the flags of the started tasks.
		if(!post  && !info)
			markPending();
		
	}

	/**
	 * Compares timestamps of channelinfo and perform the required task if not Matched.
	 * @param new_last_info_time
	 * @return  true if a download of channel info was requested.
	 * @throws JSONException
	 */
	private boolean downloadInfo(long new_last_info_time) throws JSONException {
		boolean updated = false;
		long old_last_info_time = request[1].getAsLong("channelUpLast");
		// Any difference triggers a download, not only a newer server time. Both sides are unix
		// values.
		if(new_last_info_time!=old_last_info_time){
			GetChannelInfo info = new GetChannelInfo(context);
			
			ContentValues values = new ContentValues();
			values.put("cid",request[0].getAsString("cid"));
			
			ContentValues flags = new ContentValues();
			// Flags, liveStatus included, are forwarded only if liveStatus is present.
			// GetMyChannels adds it to the last channel's request only.
			if(request[1].containsKey("liveStatus")) flags.putAll(request[1]);
			
			// priv -1 fetches the lst fields and passes the new info time with them. Any other
			// priv fetches manlist plus the admin list, and there the new info time goes with the
			// admin list flags instead.
			if(request[1].getAsInteger("priv")==DBmodel.SUBSCRIBED){
				values.putAll(GetChannelInfo.lst);
				flags.put("channelUpLast",new_last_info_time);
				info.execute(values,flags);
			}
			else{
				values.putAll(GetChannelInfo.manlist);
				info.execute(values,flags); // request for info update
				
				ContentValues adminValues = new ContentValues();
				ContentValues adminFlags = new ContentValues();
				adminValues.put("cid",request[0].getAsLong("cid"));
				adminFlags.put("channelUpLast",new_last_info_time);
				GetAdminList adminList = new GetAdminList(context);
				adminList.execute(adminValues,adminFlags); // request for admin list. Yes managed only
			}
			updated = true;
		}
		return updated;
	}

	/**
	 * Compares timestamps of posts tables. It performs required task if not matched
	 * @param new_last_post_time
	 * @return true if a download of posts was requested.
	 */
	private boolean downloadPosts(long new_last_post_time) {
		boolean updated = false;
		long old_last_post_time = request[1].getAsLong("channelPostUpLast");
		if(new_last_post_time!=old_last_post_time){ 
			ContentValues flags = new ContentValues();
			ContentValues values = new ContentValues();
			values.put("cid", request[0].getAsString("cid"));
			values.put("n", MyCo.CHUNK); // default.
			if(request[1].containsKey("liveStatus")) flags.putAll(request[1]);
			flags.put("channelPostUpLast",new_last_post_time);
			GetChannelUpdates getUpdates = new GetChannelUpdates(context);
			getUpdates.execute(values,flags);
			updated = true;
		}
		return updated;
	}

	/**
	 * No harm in request multiple call for critical update, but need to refresh the channel. But if liveStatus was 0, this operator
	 * has to chain the further call. 
	 */
	private void markPending() {
		// This GetMyChannels is never executed; it is used only for its markPending.
		GetMyChannels getMyChannels = new GetMyChannels(context);
		getMyChannels.markPending(request);
	}

	
}



/*
 
 * first check for last channel update time. then for posts.
 * liveStatus tells next call 
 */
