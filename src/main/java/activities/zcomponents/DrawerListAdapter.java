/*
 * Builds navigation drawer rows from a list of DrawerItem objects, choosing one of three builders
 * by each item's type. Profile rows look up the user's name, email and icon through the content
 * provider. Separator rows are a one-pixel line with margins taken from the item. Every other type
 * becomes a titled row with an optional icon and an optional button that opens NewChannel. A new
 * row view is inflated on every getView call and convertView is not reused.
 */
package activities.zcomponents;

import activities.HomeScreen;
import activities.newChannel.NewChannel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.FileSystem;
import common.image.CircleImageView;

import database.DataProvider;

import java.util.ArrayList;

import me.almetia.R;

public class DrawerListAdapter extends ArrayAdapter<DrawerItem>
{
	private ArrayList<DrawerItem> items;	
	private LayoutInflater inflater;
	private Context context;
	

	
	public DrawerListAdapter(Context context, ArrayList<DrawerItem> items) 
	{
		super(context, 0, items);
		this.context = context;
		this.items  = items;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) 
    {
		DrawerItem item = items.get(pos); 
		View view;
		// PROFILE and SEPARATOR have their own builders; CHANNEL, POST, HEADING and any other
		// value go to setupSection.
		switch (item.type)
		{
			case DrawerItem.PROFILE:
			{
				view = setupProfile (item);
				break;
			}
	        case DrawerItem.SEPARATOR :
	        {
	            view = setupSeparator (item);
				break;
	        }
			default :
			{
				view = setupSection (item);
				break;
			}
		}
		return view;
	}
	
	private View setupSeparator(DrawerItem item)
	{
		View view = inflater.inflate(R.layout.section_item, null);
        
        View separation = view.findViewById(R.id.separation);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // For separators, iconRes and btnRes are read as the top and bottom margins in pixels;
        // with both 0 the line has no vertical margin.
        params.setMargins(0, item.iconRes, 0, item.btnRes);
        
        separation.setLayoutParams(params);

		return view;
	}
    
    private View setupSection (DrawerItem item)
    {
        View view = inflater.inflate(R.layout.drawer_item, null);
        
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(item.title);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // 0 means no icon, which hides the ImageView rather than leaving an empty slot.
        if (item.iconRes != 0)
        	icon.setImageResource(item.iconRes);
        else
        	icon.setVisibility(View.GONE);
        
        Button btn = (Button) view.findViewById(R.id.btn);
   
        // btnRes only decides whether the button is shown; its value is not applied as a drawable,
        // and every shown button opens NewChannel.
        if (item.btnRes != 0)
        {
	        btn.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					// The cast requires the adapter to have been created with a HomeScreen as its
					// context.
					HomeScreen homeScreen = (HomeScreen) context;
					homeScreen.openActivity(NewChannel.class);					
				}
			});
        }
        else
        {
        	btn.setVisibility(View.GONE);
        }
        
        // Headings reuse the section layout with default typeface, 14 size text, dark gray colour
        // and a white background.
        if (item.type == DrawerItem.HEADING)
        {
        	textView.setTypeface(Typeface.DEFAULT);
        	textView.setTextSize(14);
        	view.setBackgroundColor(Color.WHITE);
        	textView.setTextColor(context.getResources().getColor(R.color.dark_gray));
        }
         
		return view;
    }

	private View setupProfile (DrawerItem item)
    {
    	// For profile rows the title field carries the user id used as the uid selection argument.
    	String myID = item.title;
    	
    	View view = inflater.inflate(R.layout.profile_item, null);

    	Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");
    		
    	String[] projection = { "name", "email", "icon" };
    	String selection = "uid=?";
    		
    	Cursor cursor = context.getContentResolver().query(uri, projection, selection, new String[] { myID }, null);
    	// Columns are read by projection index: 0 name, 1 email, 2 icon.
    	cursor.moveToFirst();

        TextView textView = (TextView) view.findViewById(R.id.account);
        textView.setText(cursor.getString(0));
        
        textView = (TextView) view.findViewById(R.id.email);
        textView.setText(cursor.getString(1));

    	CircleImageView imageView = (CircleImageView) view.findViewById(R.id.dp);
    	String icon = cursor.getString(2);

    	//gettting bmp from system
    	FileSystem fileSystem = new FileSystem(context);
    	Bitmap bmp = fileSystem.getImage(icon, FileSystem.ICON_DIR);
    	// With no stored image, the layout's own drawable is kept.
    	if (bmp != null)
    	{
    		imageView.setImageBitmap(bmp);
    	}

    	imageView.setBorderColor(Color.GRAY);
    	imageView.setBorderWidth(2);
    	cursor.close();
    	return view;
    }
}
