package network.background;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import common.FileSystem;

import database.DataProvider;

import java.io.File;

/**
 * Takes care of synchronization of data between client and server at once. It also performs maintenances work to avoid memory occupation
 * by sqlite. It makes network calls exhibiting synchronization, downloading, maintenance process.
 * 
 * @see GetMyChannels
 * @see ImageDownloader
 * */
public class SyncOperator{

	private Context context;
	
	/**
	 * No operation. Only initialize the Context value.
	 * @param context
	 */
	public SyncOperator(Context context){
		this.context = context;
	}
	
	/**
	 * Performs maintenance work, removes empty image files, then requests channel list synchronization and icon download.
	 * Full resolution images are downloaded too if auto download of media is enabled. If some image is present,
	 * it is skipped. Check the total number of post of channel are meeting the required number, else remove some of the posts 
	 * comparatively.
	 * 
	 * @see SyncOperator#updateChannelsList(int)
	 * @see SyncOperator#downloadFullResoImages()
	 * @see SyncOperator#downloadIcons()
	 * @see SyncOperator#maintainDB()
	 */
	public void refresh(int liveStatus) {
		// Order matters. Zero-length files must be removed before the downloads start, because
		// checkImage only tests existence and would treat an empty file as present.
		maintainDB();
		cleanFolders();
		updateChannelsList(liveStatus);
		// execute returns at once, so these tasks may run alongside the channel sync rather than
		// after it.
		downloadIcons();
		boolean media = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("media_auto_download",false);
		if(media)
			downloadFullResoImages();
	}
	
	/**
	 * Check for channels list changes.
	 * @see GetMyChannels
	 */
	private void updateChannelsList(int liveStatus) {
		
		ContentValues param = new ContentValues();			//indicate to change status on homescreen.
		// liveStatus is forwarded as is. 0 is the initial load and 1 is a refresh whose indicator
		// is stopped at the end.
		param.put("liveStatus", liveStatus);
		
		GetMyChannels getMyChannels = new GetMyChannels(context);
		getMyChannels.execute(new ContentValues() , param);
	}
	
	/**
	 * make call to download all full resolution images.
	 * @see ImageDownloader
	 */
	private void downloadFullResoImages() {
		
		ContentValues values = new ContentValues();	//for passing parameters to the subclass	
		values.put("type", FileSystem.ORIG_DIR);
		ImageDownloader downloader = new ImageDownloader(context,ImageDownloader.BULK_DOWNLOAD);
		downloader.execute(values);
	}

	/**
	 * Always download icons for all images posted on channel.
	 * @see ImageDownloader
	 */
	private void downloadIcons() {
		
		ContentValues values = new ContentValues();	//for passing parameters to the subclass	
		values.put("type", FileSystem.ICON_DIR);
		ImageDownloader downloader = new ImageDownloader(context,ImageDownloader.BULK_DOWNLOAD);
		downloader.execute(values);
	}

	/**
	 * Perform maintenance work here. count all the posts received for the channel. If it exceeds the threshold set in
	 * preferences (150 by default), delete the oldest posts so that only the threshold number remains.
	 */
	private void maintainDB() {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string. A non-numeric value makes parseInt throw.
		int thresh = Integer.parseInt(pref.getString("posts_per_channel", "150"));
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
		String[] projection = {"cid"};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		
		for(int i=0;i<cursor.getCount();i++){
			// get total number of post entry
			cursor.moveToPosition(i);
			String cid = cursor.getString(0);
			
			/*
			 * if more than threshold entries, clean up the oldest ones.
			 * */
			int count = getPostCount(cid);
			
			// E.g. thresh 150 and count 170 remove the 20 oldest posts.
			if(count>thresh){
				removeExtraPosts(cid,count-thresh);
			}
		}
		cursor.close();
	}
	
	private int getPostCount(String cid){
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
		// count(*) yields a single row holding the number of posts for cid.
		String[] projection = {"count(*)"};
		String where="cid=?";
		Cursor cursor = context.getContentResolver().query(uri, projection, where, new String[]{cid}, null);
		
		cursor.moveToPosition(0);
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	private void removeExtraPosts(String cid,int count){
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
		// ORDER BY timestamp is ascending, so the oldest posts are picked first. cid is bound as
		// an argument, and count is an int joined into the text.
		String where="pid IN ( SELECT pid FROM posts WHERE cid=? ORDER BY timestamp LIMIT "+count+")";
		context.getContentResolver().delete(uri, where, new String[]{cid});
	}
	
	/**
	 * Deletes 0 size files from the icon and full image folders.
	 */
	private void cleanFolders() {
		
		File imgDir = new File(context.getFilesDir(),FileSystem.IMG_DIR);
		File iconDir = new File(imgDir,FileSystem.ICON_DIR);
		File origDir = new File(imgDir,FileSystem.ORIG_DIR);
		
		// listFiles returns null when the folder does not exist.
		File[] icons = iconDir.listFiles();
		if(icons!=null)
		for(int i=0;i<icons.length;i++)
			if(icons[i].length()==0){
				icons[i].delete();
			}
		File[] origs = origDir.listFiles();
		if(origs!=null)
		for(int i=0;i<origs.length;i++)
			if(origs[i].length()==0){
				origs[i].delete();
			}
	}
}
