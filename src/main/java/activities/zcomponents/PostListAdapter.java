/*
 * Binds a cursor of post rows to list items showing the channel icon, channel name, post title,
 * time, an event marker, read state and a star toggle. The constructor copies each row's is_marked
 * flag into a list so star taps survive view recycling. The star listener writes is_marked back to
 * the posts table. Decoded icons go into an LruCache keyed by icon file name, so rows that share
 * an icon decode it once until it is evicted.
 */
package activities.zcomponents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import common.FileSystem;
import common.MyMethods;
import common.TimeMethods;
import common.image.CircleImageView;

import database.DataProvider;

import java.util.ArrayList;

import me.almetia.R;

public class PostListAdapter extends BaseAdapter 
{
    private Activity activity;
    private Cursor cursor;
    private static LayoutInflater inflater=null;
    public Resources resources;
    /**
     * One flag per cursor row, in cursor order; getView and the star listener index it by list
     * position.
     */
    private ArrayList<Boolean> itemStarred = new ArrayList<Boolean>();
    private LruCache<String, Bitmap> cache;

    public PostListAdapter(Activity activity, Cursor cursor, Resources resources) {
        this.activity = activity;
        this.cursor = cursor;
        this.resources = resources;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        //initilaise variables
        for(int i=0; i<cursor.getCount(); i++) {
        	cursor.moveToPosition(i);
        	if (cursor.getInt(cursor.getColumnIndex("is_marked")) == 1)
            	itemStarred.add(true);
            else
            	itemStarred.add(false);
        }
        
        // The budget is an eighth of the heap limit in kilobytes; e.g. a 256 MB limit is 262144
        // KB, giving a 32768 KB cache.
        long maxMemory = Runtime.getRuntime().maxMemory();
    	int maxKb = (int)(maxMemory / 1024);
    	int cacheSize = maxKb / 8; //allowing 1/8 of the available memory
    	
    	cache = new LruCache<String, Bitmap>(cacheSize)
    	{			
			// Entries are weighed in whole kilobytes to match the budget unit; e.g. a 60 by 60
			// bitmap at 4 bytes per pixel is 14400 bytes, counted as 14.
			@Override
			protected int sizeOf(String key, Bitmap value) 
			{
				//return the size of each bitmap in kilobytes
				return value.getByteCount() / 1024;
			}
		};
    }

    public int getCount() {
        return cursor.getCount();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView != null)
        {
        	holder = (ViewHolder) vi.getTag();
        }
        else
        {
        	vi = inflater.inflate(R.layout.all_posts_list_item, null);
            holder = new ViewHolder();

            holder.title = (TextView) vi.findViewById(R.id.Title);
            holder.description = (TextView) vi.findViewById(R.id.Description);
            holder.image = (ImageView) vi.findViewById(R.id.icon);
            holder.time = (TextView) vi.findViewById(R.id.Time);
            holder.event = (ImageView) vi.findViewById(R.id.event);
            holder.star = (ImageView) vi.findViewById(R.id.star);
            vi.setTag(holder);
        }
        
        if (cursor.getCount() <= 0)
        {
        	holder.title.setText("No Data");
        }
        else
        {
        	// The cursor is shared, so it is repositioned before reading this row's columns.
        	cursor.moveToPosition(pos);
	        
	        	String icon = cursor.getString(cursor.getColumnIndex("icon"));
	        	
	        	if (icon != null && icon.length() > 0)
	        	{
		        	FileSystem fs = new FileSystem(activity);
		        	// A cache hit skips file decoding; on a miss the icon is decoded, sampled for
		        	// a 60 by 60 target.
		        	Bitmap bmp = getBitmapFromCache(icon);

		        	if(bmp == null)
		        	{
		            	bmp = fs.getSampledBmp(icon, FileSystem.ICON_DIR, 60, 60);
		        	}
		            if (bmp != null)
		            {
		            	holder.image.setImageBitmap(bmp);
		            	// Also runs on cache hits; storeInCache leaves keys already present
		            	// untouched.
		            	storeInCache(icon, bmp);
		            }
		            else
		            {
		            	holder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.dummy_channel));
		            }
        	}
        	else
        	{
        		holder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.dummy_channel));
        	}

            // Same border rule as channel rows: priv of 0 or more gives rgb(209, 39, 44), below 0
            // gives rgb(74, 187, 62).
            if (cursor.getInt(cursor.getColumnIndex("priv")) > -1)
            	((CircleImageView) holder.image).setBorderColor(Color.rgb(209, 39, 44));
            else
            	((CircleImageView) holder.image).setBorderColor(Color.rgb(74, 187, 62));
            
        	//setting time
        	long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
        	// Unlike the channel list, a zero timestamp is passed to the formatter as is.
        	holder.time.setText(TimeMethods.presentionTime(time));
            
            holder.title.setText(cursor.getString(cursor.getColumnIndex("cName")));
            
            holder.description.setText(cursor.getString(cursor.getColumnIndex("title")));
            
            //star
            int star;
            // Star state comes from itemStarred, not the cursor, because taps update only the list
            // while the cursor keeps the values read at load.
            if(itemStarred.get(pos))
    			star = 1;
    		else
    			star = 0;
	            
           	String pid = cursor.getString(cursor.getColumnIndex("pid"));

    		handleStar(holder.star ,star ,pid ,pos);            
            
            //handle event
            String event = cursor.getString(cursor.getColumnIndex("event"));
            
            // Any non-empty event string shows the marker; null or empty hides it, which also
            // resets recycled views.
            if (event != null && event.length() != 0)
            	holder.event.setVisibility(ViewGroup.VISIBLE);
        	else
        		holder.event.setVisibility(ViewGroup.GONE);

            int isRead = cursor.getInt(cursor.getColumnIndex("is_read"));

            // Unread posts, with is_read 0, get a blue description; any other value uses dark
            // gray.
            if (isRead == 0)
            	holder.description.setTextColor(Color.BLUE);
            else
            	holder.description.setTextColor(resources.getColor(R.color.dark_gray));
            
        }
        return vi;
    }
    
    
    /**
     * Sets the drawable and R.id.star tag from mark_stat, where 1 is starred and anything else
     * unstarred, and stores pid as the plain tag. It then installs a listener that toggles the
     * state, mirrors it into itemStarred at pos and writes is_marked for that pid.
     */
    private void handleStar(ImageView view, int mark_stat, String pid, final int pos) {

		if(mark_stat == 1)
		{
    		view.setImageDrawable(resources.getDrawable(R.drawable.star_on));	
    		view.setTag(R.id.star, 1);
    	}
    	else
    	{
    		view.setImageDrawable(resources.getDrawable(R.drawable.star_off));
    		view.setTag(R.id.star, 0);
    	}
		
		view.setTag(pid);
    	view.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				int state;
				ImageView view  = (ImageView) v;
				String pid = (String) v.getTag();
				
				if((Integer)view.getTag(R.id.star) == 0)
				{
    				view.setImageDrawable(resources.getDrawable(R.drawable.star_on));
    				state = 1;
    				itemStarred.set(pos, true);
    			}
    			else
    			{
    				state = 0;
    				view.setImageDrawable(resources.getDrawable(R.drawable.star_off));
    				itemStarred.set(pos,false);
    			}
				// The tag is written after the branch, so the next click reads the state just set.
				view.setTag(R.id.star, state);

				ContentValues values = new ContentValues();
    			values.put("is_marked", state);
    			Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
    			String where = "pid=?";

    			int updatedRows = activity.getContentResolver().update(uri, values, where, new String[] { pid });

    			// A zero update count only shows a toast; the drawable, tag and itemStarred keep
    			// the new state.
    			if (updatedRows < 1)
    			{
    				MyMethods.toast(activity, "Error");
    			}
			}
		});
	}
    
    
	
	private Bitmap getBitmapFromCache(String key)
   	{
   		return cache.get(key);
   	}
   	
   	private void storeInCache(String key, Bitmap bitmap)
   	{
   		// Only absent keys are stored, so a cached bitmap is not replaced; the get itself marks
   		// the entry as recently used.
   		if (getBitmapFromCache(key) == null)
   		{
   			cache.put(key, bitmap);
   		}
   	}

    
    
    private static class ViewHolder {
        public TextView title;
        public TextView time;
        public TextView description;
        public ImageView image;
        public ImageView star;
        public ImageView event;
        
    }
}
