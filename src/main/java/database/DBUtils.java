/*
 * Reads single fields from the content provider's userinfo and channels tables, and creates the
 * image folders in the app's files directory. Each lookup builds a URI from
 * DataProvider.CONTENT_URI plus a table name, queries one column with a where clause keyed by id,
 * and returns the first row's value or a fallback when nothing matches.
 */
package database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import common.FileSystem;

import java.io.File;

/**
 * The utility methods.
 *
 */
public class DBUtils {

    /** returns the name for the given user id.*/
    public static String getName(Context context, String uid) {
        // An empty string is the result both for a null or empty uid, which skips the query
        // entirely, and for a uid with no stored row.
        String name = "";
        if (uid == null || uid.length() == 0)
            return name;

        Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, DBmodel.t_user_info);
        String[] projection = new String[] { DBmodel.c_name };

        // The id is appended unquoted, so uid 42 gives the clause uid=42, which is compared
        // against the integer key column.
        String where = DBmodel.c_user_id + "=" + uid;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, where, null, null);
        // The result of moveToFirst is ignored here; the row count check below decides whether
        // column 0 may be read.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    /** returns the joining date for the channelID, 0 when the channel is not stored */
    public static long getJoinDate(Context context, String cid) {
        Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, DBmodel.t_channels);
        String where = DBmodel.c_cid + "=" + cid;

        String[] projection =  new String[] { DBmodel.c_join_date };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, where, null, null);
        // Stays 0 when moveToFirst finds no row, so an unknown channel reads as a zero join date.
        long ret = 0;
        if (cursor.moveToFirst())
            ret = cursor.getLong(0);
        cursor.close();
        return ret;
    }

    /** returns the email for the given user id, "" when the user is not stored */
    public static String getEmail(Context context, String id) {
        Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, DBmodel.t_user_info);
        String[] projection = new String[] { DBmodel.c_email };
        String where = DBmodel.c_user_id + "=" + id;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, where, null, null);
        String ret = "";
        if (cursor.moveToFirst())
            ret = cursor.getString(0);
        cursor.close();
        return ret;
    }

    /**
     * Creates the directories required by the app to save the local data.
     */
    public static void createFileStorage(Context context) {
        File pict_dir;

        // mkdir makes only one level, so the image folder must exist before its icon and original
        // subfolders can be made under it.
        File app_main_dir = context.getFilesDir();
        pict_dir = new File(app_main_dir, FileSystem.IMG_DIR);
        if (!pict_dir.exists()) {
            pict_dir.mkdir();
        }

        File icon_dir = new File(pict_dir, FileSystem.ICON_DIR);
        if (!icon_dir.exists()) {
            icon_dir.mkdir();
        }

        File original_dir = new File(pict_dir, FileSystem.ORIG_DIR);
        if (!original_dir.exists()) {
            original_dir.mkdir();
        }
    }

}
