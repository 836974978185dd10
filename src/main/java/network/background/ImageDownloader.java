package network.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import common.FileSystem;
import common.MyMethods;
import common.Notifier;
import common.image.ZoomableImageActivity;

import database.DataProvider;

import java.io.File;

import network.NetworkSetup;

/**
 * Network Operator : download an image unless it is already present on disk.
 * 
 * Request : Based on the downloadType. 
 * 			 SINGLE_DOWNLOAD_LIVE - ContentValues with img and type is passed.
 * 			 SINGLE_DOWNLOAD_BGRND - ContentValues with icon, type and optionally notifyStatus, event, toNotify is passed. 
 * 			 BULK_DOWNLOAD  - ContentValues with type is passed.
 * Response : Based on the downloadType.
 * 		 	  SINGLE_DOWNLOAD_LIVE - downloaded views are refreshed in the zoom activity.
 * 			  SINGLE_DOWNLOAD_BGRND - Notifier is invoked based on notifyStatus and event status.
 * 			  BULK_DOWNLOAD - no action.
 * 
 * It also performs the following tasks. Download based on downloadType. SINGLE_DOWNLOAD_LIVE downloads on a particular image.
 * SINGLE_DOWNLOAD_BGRND downloads the image in background.
 * BULK_DOWNLOAD downloads all the images or icons of the given type associated with channels, posts and user info.
 * It will not download an image if already exists on disk.
 * If the image does not exist, then attempts a download from the server.  
 * 
 * @see NetworkSetup#download(String, String) does all my file operation and makes server call
 * 
 * */
public class ImageDownloader extends AsyncTask<ContentValues, Void, String>{

	private Context context;
	private File iconDir,origDir;
	private int downloadType;
	/**
	 * request[0] holds type plus img or icon. request[1] is optional and holds the notification
	 * flags for SINGLE_DOWNLOAD_BGRND.
	 */
	ContentValues[] request;
	
	/** constant for download Type sent by Constructor **/
	public static final int BULK_DOWNLOAD = 1;
	public static final int SINGLE_DOWNLOAD_LIVE = 2;
	public static final int SINGLE_DOWNLOAD_BGRND = 3;
	
	/**
	 * Initializes icon and orig folder File. Initializes download type to perform
	 * @param c
	 * @param type
	 * @see #BULK_DOWNLOAD
	 * @see #SINGLE_DOWNLOAD_LIVE
	 */
	public ImageDownloader(Context c,int type){
		context = c;
		// checkImage looks for files in these two folders.
		File img_dir = new File(context.getFilesDir(),"Images");
		iconDir = new File(img_dir,FileSystem.ICON_DIR);
		origDir = new File(img_dir,FileSystem.ORIG_DIR);
		downloadType = type;
	}
	
	/**
	 * Do actual task of download based on flag set in constructor. Makes network call to download required image.
	 * This method runs in background.
	 * @return a string given reason for operation. Makes decision based on certain condition set 
	 * @see ImageDownloader#downloadHelper(String, String)
	 * 
	 */
	@Override
	protected String doInBackground(ContentValues... params) {
	
		request = params;
		NetworkSetup setup = new NetworkSetup(context);
		String result; // to give UI some indication
		// type doubles as the folder name, ICON_DIR or ORIG_DIR.
		String type = request[0].getAsString("type");
		switch(downloadType){
		case BULK_DOWNLOAD :
			// All three tables are scanned in turn. The result is "ok" whatever the single
			// downloads returned.
			downloadHelper(type,"channels");
			downloadHelper(type,"posts");
			downloadHelper(type, "userinfo");
			result="ok";
			break;
		case SINGLE_DOWNLOAD_LIVE : String img = request[0].getAsString("img");
									if(checkImage(img,type)) result="file present on disk";
									else{
										try {
											if(setup.download(img,type)) result="ok";
											else result="Could not download image";
										} catch (Exception e) {result="Some network error";}
									}
									break;
		case SINGLE_DOWNLOAD_BGRND : String icon = request[0].getAsString("icon");
									 if(checkImage(icon,type)) result="file present on disk";
									 else if(setup.download(icon, type)) result="ok";
									 else result="Could not download image";
						             break;
		default : result="Some error";
		}
		return result;
	}
	
	/**
	 * @param response
	 * @see #SINGLE_DOWNLOAD_BGRND
	 */
	protected void onPostExecute(String response){
		if(downloadType==BULK_DOWNLOAD) return;
		if(downloadType==SINGLE_DOWNLOAD_BGRND){
			// With no flags element there is nothing to decide a notification from.
			if(request.length==1) return;
			int notifLevel = request[1].getAsInteger("notifyStatus");
			String event = request[1].getAsString("event");
			boolean toNotify = request[1].getAsBoolean("toNotify");
			
			if(toNotify){
				Notifier notifier = new Notifier(context);
				synchronized (notifier) {
					// notifyStatus 0 always notifies instantly, 2 only when event is non-empty, 1
					// uses smartNotify, and other values do nothing.
					if(notifLevel==0){
						notifier.instantNotify();
					}
					else if(notifLevel==2){
						if(event!=null && event.length()>0){
							notifier.instantNotify();
						}
					}
					else if(notifLevel==1){
						notifier.smartNotify();
					}
				}
			}
			return;
		}
		// Only SINGLE_DOWNLOAD_LIVE reaches this point, and context must be a
		// ZoomableImageActivity. The view is refreshed even on failure, and only a non-"ok" reason
		// is shown.
		ZoomableImageActivity zoomImage = ((ZoomableImageActivity)context);
		zoomImage.setImage(false);
		if(!response.equals("ok")) MyMethods.toast(context, response);
	}
	
	
	/**
	 * Returns a cursor object for given type of image. Then loop through all those images and see it is already on disk
	 * if not download it.
	 *  
	 * 
	 * @param type   ORIG_DIR or ICON_DIR
	 * @param table   channels, posts or userinfo
	 */
	private void downloadHelper(String type,String table) {
		
		String[] projection = new String[1];
		// ICON_DIR reads the icon column; any other type reads img.
		if(type.equals(FileSystem.ICON_DIR))
			projection[0] = "icon";
		else
			projection[0] = "img";
		
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, table);
		Cursor cursor = context.getContentResolver().query(uri,projection , null,null, null);
		NetworkSetup setup = new NetworkSetup(context);
		
		for(int i=0;i<cursor.getCount();i++){	
			cursor.moveToPosition(i);
			String img = cursor.getString(0);		
			// Rows with no image name have nothing to fetch.
			if(img==null || img.length()==0)
				continue;
			
			if(!checkImage(img,type))
				setup.download(img, type); // this does the downloads
		}
		cursor.close();
	}

	private boolean checkImage(String img,String dir) {
		boolean exists=false;
		
		// An unknown dir counts as absent, so a download is always attempted.
		if(dir.equals(FileSystem.ICON_DIR)){
			File file = new File(iconDir, img);
			exists = file.exists();
		}
		else if(dir.equals(FileSystem.ORIG_DIR)){
			File file = new File(origDir, img);
			exists = file.exists();
		}
		return exists;
	}
}
