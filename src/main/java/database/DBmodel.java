/*
 * Defines the SQLite schema for channels, posts, events, channel admins and user info, and opens
 * or upgrades the database file. Table and column names are public constants, so provider URIs and
 * queries use the same strings the CREATE statements use. The Android helper calls onCreate on a
 * fresh file and onUpgrade when the stored version is lower than DATABASE_VERSION. Integer flag
 * constants give the values stored in status columns.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DBmodel extends SQLiteOpenHelper {
	// change the DATABASE_VERSION whenever the db is modified
	public static final String DATABASE_NAME = "almetia.db";
	/**
	 * onUpgrade runs for any rise in this value, and it always executes the same ALTER statement.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final int SECONDARY = 0, PRIMARY = 1;
	public static final int SUBSCRIBED = -1, SECMANAGED = 0, PRIMANAGED = 1;
	/**
	 * Flag columns hold 0 or 1. The star and pin columns default to 0, so a new row reads as
	 * UNSTARRED and UNPINNED without a value being set.
	 */
	public static final int UNREAD = 0, READ = 1;
	public static final int UNSTARRED = 0, STARRED = 1 ;
	public static final int UNPINNED = 0, PINNED = 1 ;

	// table names
	public static final String t_channels = "channels";
	public static final String t_posts = "posts";
        public static final String t_events = "events";
        public static final String t_channel_admins = "channeladmins";
        public static final String t_user_info = "userinfo";

        /**
         * cid, uid and pid are the shared key columns. The foreign keys in the CREATE statements
         * refer to cid and pid by literal text, so renaming these constants alone would not change
         * those references.
         */
        public static final String c_cid = "cid";
        /**
         * Names the same column as c_cid, so filters built with either constant match the same
         * rows.
         */
        public static final String c_parent_channel_id = "cid";
        public static final String c_user_id = "uid";
        public static final String c_pid = "pid";

	// column names used for filtering and querying
	public static final String c_event = "event";

        // column names related to channels
        public static final String c_priv = "priv";
        /**
         * Same string as c_priv, so both constants address one column.
         */
        public static final String c_admin_type = "priv";
        public static final String c_ch_name = "cName";
        public static final String c_tagline = "tagline";
        public static final String c_description = "desc";
        public static final String c_created_by = "creator_id";
        public static final String c_created_on = "createdOn";
        public static final String c_join_date = "joinDate";
        public static final String c_last_updated_info_at = "channelUpLast";
        public static final String c_last_updated_posts_at = "channelPostUpLast";
        public static final String c_contact_info = "contactInfo";
        /**
         * The channels table stores this value in a column called pid, the same name as the posts
         * primary key.
         */
        public static final String c_last_post_id = "pid";
        public static final String c_total_posts = "total_posts";
        public static final String c_followers = "followers";
        public static final String c_chpwd = "chpwd";
        public static final String c_notify_me = "notifyStatus";
        public static final String c_pin_status = "pinned_status";
        public static final String c_total_unread_posts = "totalUnreadPosts";
        public static final String c_other = "other";

        // column names related to users
        public static final String c_name = "name";
        public static final String c_email = "email";
        public static final String c_phone_number = "phone";

        // colum names related to posts and events
        public static final String c_body = "body";
        public static final String c_title = "title";
        public static final String c_channel_handle = "handle";
        public static final String c_timestamp = "timestamp";
        public static final String c_read = "is_read";
        public static final String c_star_status = "is_marked";
        public static final String c_expired = "is_expired";
        /**
         * Shares creator_id with c_created_by; posts and channels each have their own column of
         * that name.
         */
        public static final String c_posted_by = "creator_id";
        public static final String c_pending_operation = "pending_operation";
        public static final String c_icon = "icon";
        public static final String c_image = "img";
        public static final String c_event_time = "event_time";
        public static final String c_venue = "venue";
        public static final String c_time_before_alarm = "time_before_alarm";

        /* SQL queries for creating the tables */
    private static final String CREATE_TABLE_POSTS = "create table " +
        t_posts + " ( " +
        c_pid + " integer primary key , "+
        c_cid + " integer , " +
        c_title + " text , "+
        c_body + " text , "+
        c_event + " text, " +
        c_timestamp + " integer , "+
        c_read + " integer , "+
        c_star_status + " integer default 0 , "+
        c_expired + " integer , " +
        c_pending_operation + " text, " +
        c_posted_by + " integer , " +
        c_icon + " text, " +
        c_image + " text, " +
        "FOREIGN KEY(cid)" + " REFERENCES " +t_channels+ "(cid)" + " ON DELETE CASCADE )";


        /* events table */
    private static final String CREATE_TABLE_EVENTS = "create table " +
        t_events + " ( " +
        c_pid + " integer primary key, " +
        c_event_time + " integer , "+
        c_venue + " text, "+
        c_time_before_alarm + " text, "+
        "FOREIGN KEY(pid)" + " REFERENCES " +t_posts+ "(pid)" + " ON DELETE CASCADE )";

        /* channelAdmins table */
    private static final String CREATE_TABLE_CHANNEL_ADMINS= "create table " +
        t_channel_admins + " ( " +
        c_cid + " integer , " +
        c_user_id + " integer,"  +
        c_priv + " integer, " +
        "FOREIGN KEY(cid)" + " REFERENCES " +t_channels+ "(cid)" + " ON DELETE CASCADE )";

        /* userInfo table */
    private static final String CREATE_TABLE_USER_INFO = "create table " +
        t_user_info + " ( " +
        c_user_id + " integer primary key, " +
        c_name + " text , "+
        c_email + " text, " +
        c_phone_number + " text , "+
        c_image + " text, "+
        c_icon + " text)";

	/**
	 * priv is the only not null column, so every channel insert must supply it. The update stamps,
	 * last post id, expiry and pin state default to 0, and chpwd is part of the table from the
	 * start on a fresh file.
	 */
	private static final String CREATE_TABLE_CHANNELS = "create table " + t_channels + " ( "
			+ c_cid + " integer primary key , " + c_priv + " integer not null, "
			+ c_ch_name  + " text , " + c_channel_handle + " text, " +
                        c_tagline + " text, " +
                        c_description + " text, " +
                        c_created_by + " integer , " +
                        c_created_on + " integer , " +
                        c_join_date + " integer , "
			+ c_last_updated_info_at
			+ " integer default 0, " +c_last_updated_posts_at+ " integer default 0, "
                        + c_contact_info + " text, " +
                        c_last_post_id + " integer default 0, " +c_total_posts+ " integer , " +
                        c_followers+ " integer , " + c_chpwd + " text, " + c_pending_operation + " text, " +
                        c_expired + " integer default 0, " +
                        c_notify_me + " integer , " +
                        c_pin_status + " integer default 0, " +
                        c_total_unread_posts + " integer, " +
                        c_other + " text, " +
                        c_image + " text, " +
                        c_icon + " text) ";

        /**
         * Adds chpwd to an existing channels table during an upgrade. A file built by onCreate
         * already has this column, because CREATE_TABLE_CHANNELS includes chpwd.
         */
        private static final String PASSWORD_UPDATE = "ALTER TABLE " + t_channels + " " +
            "ADD COLUMN " + c_chpwd + " TEXT";

	/**
	 * Passing the version here lets the helper compare it with the file's stored version when the
	 * database is first opened through getReadableDatabase or getWritableDatabase.
	 */
	public DBmodel(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Channels come first. Posts reference channels by cid with cascade delete, events are
		// keyed one to one on post pid, and userinfo is keyed by uid. Channel admins have no
		// primary key, so the same uid can be listed twice for one channel. SQLite applies the
		// cascades only when foreign key enforcement is on for the connection.
		db.execSQL(CREATE_TABLE_CHANNELS);
		db.execSQL(CREATE_TABLE_POSTS);
                db.execSQL(CREATE_TABLE_EVENTS);
                db.execSQL(CREATE_TABLE_CHANNEL_ADMINS);
                db.execSQL(CREATE_TABLE_USER_INFO);
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) {
		// This check holds for every upgrade the helper reports, so the ALTER runs once per
		// upgrade, whatever the old version was.
		if ( newVersion > oldVersion ) {
			db.execSQL(PASSWORD_UPDATE);
		}
	}

        /**
         * Gives the same URI form that DBUtils builds inline: the provider base with the table
         * name as the last segment.
         */
        public Uri table2uri(String table) {
            return Uri.withAppendedPath(DataProvider.CONTENT_URI, table);
        }

}
