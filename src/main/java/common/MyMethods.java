/*
 * Holds stateless helpers used across the app. They cover logging and toasts, the current user's
 * id from AccountManager, an HMAC-SHA1 hex signature, a network check, cursor rows and JSON arrays
 * turned into ContentValues lists, the notification-level dialog and hiding the keyboard. Each
 * call works only on the Context, cursor or array it is given. cursor2cvlist and
 * notificationSelector are instance methods, so they need an instance.
 */
package common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens and the network operators.
 */
public class MyMethods {

	public static void log(String tag, String msg) {
		// A null message is logged as the text "null".
		Log.d(tag, msg == null ? "null" : msg);
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** The user id, kept as the auth token of the one account that Login registers. */
	public static String getMyID(Context context) {
		AccountManager manager = AccountManager.get(context);
		// Gives null when no account of this type exists, for example before sign-in.
		// peekAuthToken also gives null when no token is cached for that account.
		Account[] accounts = manager.getAccountsByType("almetia.in");
		if (accounts.length == 0)
			return null;
		return manager.peekAuthToken(accounts[0], "Full access");
	}

	/** HMAC-SHA1 of text under key, as lower-case hex. */
	public static String SHA1(String text, String key)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// The result is always 20 bytes, so the hex string is always 40 characters.
		byte[] bytes = mac.doFinal(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
			hex.append(String.format("%02x", bytes[i] & 0xff));
		return hex.toString();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, and that counts as
		// offline.
		return info != null && info.isConnected();
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	/** Every row of the cursor as ContentValues; null columns stay null. */
	public ArrayList<ContentValues> cursor2cvlist(Cursor cursor) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		// Walks by position, so an empty cursor gives an empty list and the cursor is left on its
		// last row.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			list.add(values);
		}
		return list;
	}

	public static ArrayList<ContentValues> jsonlist2cvlist(JSONArray array) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					// Every value is stored as a string, so the JSON number 5 becomes "5".
					values.put(key, object.getString(key));
				}
				list.add(values);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** A dialog of the four notification levels; the choice goes to listener as its position. */
	public void notificationSelector(Context context, DialogInterface.OnClickListener listener) {
		// The listener receives the position in this order, so 0 means Instant and 3 means Mute.
		String[] levels = { "Instant", "Smart", "Event Only", "Mute" };
		new AlertDialog.Builder(context).setTitle("Notify me").setItems(levels, listener).show();
	}

	public static void collapseKeypad(Activity activity) {
		// With no focused view there is no window token, so nothing is hidden.
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
