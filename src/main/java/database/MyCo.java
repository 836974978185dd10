/*
 * Holds constants shared across the app: keys and values for intent extras and request fields, and
 * small integer codes.
 */
package database;

public class MyCo {

	/**
	 * A compile-time constant false, so code guarded by it can be dropped by the compiler.
	 */
	public static final boolean dev = false; 
	/**
	 * SIGN_IN, REFRESHED and AUTOMATIC take the distinct values 0, 1 and 2.
	 */
	public static final int SIGN_IN = 0;
	public static final int REFRESHED = 1 ;
	
	public static final int CHUNK = 50 ;
	public static final int AUTOMATIC = 2 ; 
	public static final int ICON_SIZE = 150;

	
	// constants related to intents and communications
	public static final String YES = "yes";
	public static final String MISSING_INFO = "missingInfo" ;
	public static final String ADMIN = "admin" ;
	public static final String ADMIN_ACTION = "adminAction" ;
	public static final String EDIT = "edit" ;
	public static final String ADD = "add" ;
	public static final String DELETE = "delete" ;
	public static final String CLOSE = "close" ;
	public static final String INFO = "info" ;
	public static final String OFFSET = "offset" ;
	 public static final String ACTION = "action" ;
     public static final String FLAGS = "flags" ;
     public static final String REFRESH = "refresh";
      public static final String LOAD_MORE = "loadMore";
	
	
	 public static final String LIVE_STATUS = "liveStatus" ;
	 public static final String TICK_STATUS = "tickStatus" ;
	 
	 public static final String ERROR = "error" ; 
	 public static final String DATA = "data";
	 public static final String RESPONSE = "response";
	 /**
	  * The request field under which NetworkSetup sends the generated password; communicate masks
	  * the value under this key in its log.
	  */
	 public static final String PSWD = "pwd" ;
	 public static final String LEAVE = "leave" ;
	 public static final String UNSUBSCRIBE = "unsubscribe" ;

	 public static final String VIDEO_CODE = "videoCode" ;
	 public static final String NEW_CHANNEL = "newChannel";
	 public static final String LOADING = "loading" ;
	 

}
