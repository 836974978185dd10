/*
 * Exposes the SQLite database built by DBmodel through a ContentProvider. The last path segment of
 * each URI names the table, so query, insert, update and delete pass the selection and values
 * straight to that table. The database is opened on first use and kept in one field shared by
 * every call. getDatabase also lets screens run raw SQL on that same connection.
 */
package database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The local copy of the server's data: each table of DBmodel at CONTENT_URI/<table name>.
 */
public class DataProvider extends ContentProvider {

	public static final String AUTHORITY = "in.almetia.android.datasync.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private DBmodel model;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		model = new DBmodel(getContext());
		return true;
	}

	/** The database itself, for the raw joins of the screens. */
	public synchronized SQLiteDatabase getDatabase() {
		// Being synchronized, together with the null check, opens the database only once even when
		// provider calls arrive on several threads. Foreign keys are switched on for this one
		// connection, so they hold for every later call.
		if (db == null) {
			db = model.getWritableDatabase();
			// DBmodel's tables delete a channel's posts, events and admins with it
			db.setForeignKeyConstraintsEnabled(true);
		}
		return db;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the last segment counts: CONTENT_URI/channels queries the channels table. No
		// grouping or having clause is applied.
		return getDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = getDatabase().insert(uri.getLastPathSegment(), null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null here. Otherwise the new
		// row id is appended to the table URI, for example .../posts/42.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return getDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
