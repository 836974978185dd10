/*
 * Binds a cursor of channel rows to list items, showing each channel's icon, name, title, time,
 * unread count and a pin toggle. The constructor copies every row's pinned_status into an
 * in-memory list. getView reads both the cursor and that list, so a pin tapped on screen stays
 * shown after its view is recycled. Tapping the pin flips its drawable and tag, updates that list
 * entry and writes pinned_status back to the channels table through the content provider. Each
 * bound row also queries the posts table for its live unread count.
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

public class ChannelListAdapter extends BaseAdapter 
{

    private Activity activity;
    private Cursor cursor;
    /**
     * Static, so all instances share it and each constructor call overwrites it.
     */
    private static LayoutInflater inflater=null;
    public Resources resources;
    /**
     * One entry per cursor row, in cursor order, true when that channel is pinned; getView and the
     * pin listener index it by list position.
     */
    private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();

    
    public ChannelListAdapter(Activity activity,  Cursor cursor, Resources resources) 
    {
        this.activity = activity;
        this.cursor = cursor;
        this.resources = resources;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        //initilaise variables
        for(int i=0; i<cursor.getCount(); i++) 
        {
        	// Walks every row once, leaving the cursor on the last row; getView repositions it
        	// before every read.
        	cursor.moveToPosition(i);
        	if (cursor.getInt(cursor.getColumnIndex("pinned_status")) == 1)
        		itemChecked.add(true);
        	else
        		itemChecked.add(false);
        }
    }

    public int getCount() { return cursor.getCount();}
    public Object getItem(int pos) {return pos;}
    public long getItemId(int pos) {return pos;}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;
        ViewHolder holder;

        // Recycled views carry their ViewHolder as tag, so the findViewById lookups run only when
        // a new row view is inflated.
        if (convertView != null)
        {
			holder = (ViewHolder) vi.getTag();
        }
        else
        {
			vi = inflater.inflate(R.layout.channel_list_item, null);
            holder = new ViewHolder();

            holder.title = (TextView) vi.findViewById(R.id.Title);
            holder.description = (TextView) vi.findViewById(R.id.Description);
            holder.image = (ImageView) vi.findViewById(R.id.icon);
            holder.count = (TextView) vi.findViewById(R.id.count);
            holder.time = (TextView) vi.findViewById(R.id.Time);
            holder.pin = (ImageView) vi.findViewById(R.id.pin);

            vi.setTag(holder);
        }
        
        
        if (cursor.getCount() <= 0)
        {
        	holder.title.setText("No Data"); 
        }
        else
        {
        	// The cursor is shared, so it is moved before every read and all column reads below
        	// belong to this position.
        	cursor.moveToPosition(position);
        	
        	String cid = cursor.getString(cursor.getColumnIndex("cid"));
        	
        	//setting icon
        	int chType = cursor.getInt(cursor.getColumnIndex("priv"));
        	
        	String icon = cursor.getString(cursor.getColumnIndex("icon"));
        	Bitmap bmp = null;
        	// A null or empty icon name skips file access and falls through to the placeholder
        	// drawable, as does a null decode result.
        	if (icon != null && icon.length() > 0)
        	{
        		FileSystem fSystem = new FileSystem(activity);
            	bmp = fSystem.getSampledBmp(icon, FileSystem.ICON_DIR, 60, 60);
        	}
        	
        	if (bmp != null)
            	holder.image.setImageBitmap(bmp);
        	else
        		holder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.dummy_channel));

        	// Border colour depends only on priv: 0 or more, e.g. 0, gives rgb(209, 39, 44), while
        	// -1 or less gives rgb(74, 187, 62).
        	if (chType > -1)
            	((CircleImageView) holder.image).setBorderColor(Color.rgb(209, 39, 44));
            else
            	((CircleImageView) holder.image).setBorderColor(Color.rgb(74, 187, 62));
            
            //handle pin
            
            holder.pin.setTag(cid);
            // The listener is set again on every bind, so the captured position matches the row
            // now shown. cid comes from the view's plain tag and the current state from the tag
            // keyed by R.id.pin.
            holder.pin.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) 
				{
					ImageView view  = (ImageView) v;
					String cid = (String) v.getTag();
					int state ;
					// State 0 means unpinned, so a click on an unpinned channel sets the tag to 1
					// and writes pinned_status 1; otherwise both go to 0.
					if((Integer)view.getTag(R.id.pin) == 0)
					{
						view.setImageDrawable(resources.getDrawable(R.drawable.ic_pin_filled));
						view.setTag(R.id.pin, 1);
	    				state = 1;
	    				itemChecked.set(position, true);
	    			}
	    			else
	    			{
	    				view.setTag(R.id.pin, 0);
	    				state = 0;
	    				view.setImageDrawable(resources.getDrawable(R.drawable.ic_pin));
	    				itemChecked.set(position, false);
	    			}
					ContentValues values = new ContentValues();
        			values.put("pinned_status", state);
        			Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "channels");
        			String where = "cid=?";

        			int updatedRows = activity.getContentResolver().update(uri, values, where, new String[] { cid });

        			// The drawable, tag and itemChecked are already flipped when the update runs;
        			// a zero row count only shows a toast.
        			if (updatedRows < 1)
        			{
        				MyMethods.toast(activity, "Error");
        			}
				}
			});
            // Drawable and R.id.pin tag come from itemChecked, not the cursor, because the cursor
            // still holds the pinned_status read at load time.
            if (itemChecked.get(position))
            {
            	holder.pin.setImageDrawable(resources.getDrawable(R.drawable.ic_pin_filled));	
            	holder.pin.setTag(R.id.pin, 1);
            }
    		else
    		{
    			holder.pin.setImageDrawable(resources.getDrawable(R.drawable.ic_pin));
    			holder.pin.setTag(R.id.pin, 0);
    		}
            
            
            //setting time
            long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // A zero timestamp is shown as fixed text instead of being formatted.
            if (time != 0)
            	holder.time.setText(TimeMethods.presentionTime(time));
            else
            	holder.time.setText("Long ago");
            
            String name = cursor.getString(cursor.getColumnIndex("cName"));
            holder.title.setText(name);
            
            holder.description.setText(cursor.getString(cursor.getColumnIndex("title")));
            
            // The cursor value is replaced by the live count below when that count is positive,
            // and hidden otherwise.
            holder.count.setText(cursor.getString(cursor.getColumnIndex("totalUnreadPosts")));
            
            Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
    		
    		String[] projection = {"count(*)"};
    		
    		String where = "cid=? AND is_read=0";
    		// count(*) returns a single row, so moveToFirst and column 0 give this channel's
    		// number of unread posts.
    		Cursor countCursor = activity.getContentResolver().query(uri, projection, where, new String[] { cid }, null);
    		
    		countCursor.moveToFirst();
    		
    		int count = countCursor.getInt(0);
    		
    		countCursor.close();
            
            // Example: 3 unread posts shows 3 with a blue description, while 0 hides the badge.
            // Both branches set colour and visibility so a recycled view drops the previous row's
            // style.
            if(count > 0)
            {
            	holder.count.setText(count+"");
            	holder.count.setVisibility(View.VISIBLE);
            	holder.description.setTextColor(Color.BLUE);

            }
            else
            {
            	holder.count.setVisibility(View.GONE);
            	holder.description.setTextColor(resources.getColor(R.color.dark_gray));
            }
            
            
        }
        return vi;
    }

    private static class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView count;
        public TextView time;
        public ImageView image;
        public ImageView pin;
    }
}
