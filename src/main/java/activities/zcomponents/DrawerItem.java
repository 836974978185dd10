/*
 * Plain data holder for one navigation drawer row: type selects how DrawerListAdapter builds the
 * row, and title, iconRes and btnRes carry its content.
 */
package activities.zcomponents;

public class DrawerItem 
{
	//type variables
	public int type;
	
	//content data
	public String title;
	public int iconRes = 0;
	public int btnRes = 0;

	
	//types
	public static final int PROFILE = 0;
	public static final int CHANNEL = 1;
	public static final int POST = 2;
	public static final int SEPARATOR = 4;
	public static final int HEADING = 5;

	/**
	 * Codes from here down form a separate set from the row types above; some values coincide,
	 * e.g. ALL_CHANNELS and POST are both 2.
	 */
	public static final int ALL_CHANNELS = 2;

	public static final int ALL_POSTS = 8;
	


	public static final int SETTINGS = 3;
	public static final int MANAGED_CHANNELS = 4;
	public static final int IMP_CHANNELS = 5;
	public static final int SUBSCRIBED_CHANNELS = 3;



	public static final int SUBSCRIBED_POSTS = 9;
	
	public static final int STAR_POSTS = 11;
	public static final int EVENTS = 12;
	public static final int MANAGED_POSTS = 10;
	
	
	public DrawerItem ()
	{
		
	}

	public DrawerItem (int type)
	{
		this.type = type;
	}
	
	public DrawerItem (String title)
	{
		this.title = title;
	}

	public DrawerItem (String title , int type)
	{
		this.title = title;
		this.type = type;
	}

}
