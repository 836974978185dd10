/*
 * Sends login details in the background behind a progress dialog, and on a "yes" reply registers
 * an account on the device, stores the user's row locally and moves to the home screen. The
 * server's uid serves both as the account's auth token and as the uid of the userinfo row.
 * loggedIn is set only in the success branch, after finishLogin has run, so onPostExecute opens
 * HomeScreen only once the account exists.
 */
package network.siginin;

import activities.HomeScreen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import common.MyMethods;

import database.DataProvider;

import network.NetworkSetup;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AsyncTask<ContentValues, Void, String> {

	ContentValues[] request;
	private boolean loggedIn;
	private Context context;
	private ProgressDialog progress;
	String serverURL = "login/";

	public Login(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(context);
		progress.setMessage("Setting up account...");
		progress.show();
	}

	protected String doInBackground(ContentValues... args) {
		// Kept for the handler, which reads the email and name from it.
		request =  args;
		
		NetworkSetup net = new NetworkSetup(context);
		String loginResponse = null;
		try {
			// Exceptions are dropped. A null result is then reported by markPending.
			loginResponse = net.login(request[0], serverURL);
		} catch (Exception e) {
		}
		return loginResponse;
	}

	@Override
	protected void onPostExecute(String loginResponse) {
		if (loginResponse == null)
			markPending();
		else {
			MyMethods.log("updateReceived", loginResponse);
			try {
				loginResponseHandler(loginResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// HomeScreen is started and this activity finished once the account is registered;
		// otherwise the user stays here to try again. The context must be an Activity.
		progress.dismiss();
		if (!loggedIn)
			return;
		
		Intent intent = new Intent(context, HomeScreen.class);
		intent.putExtra("flags", "new");
		context.startActivity(intent);
		((Activity) context).finish();
		
	}

	private void markPending() {
		MyMethods.toast(context, "Bad network connection!!!");
	}

	private void loginResponseHandler(String jsonString) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonString);
		// get compares the raw value, so only the string "yes" counts as success; anything else
		// shows the "error" text.
		if (!jsonObj.get("response").equals("yes"))
			MyMethods.toast(context, jsonObj.getString("error"));
		else {
			JSONObject json = jsonObj.getJSONObject("data");
			
			Bundle data = new Bundle();
			// The email becomes the account name.
			data.putString(AccountManager.KEY_ACCOUNT_NAME, request[0].getAsString("email"));
			data.putString(AccountManager.KEY_ACCOUNT_TYPE, "almetia.in");
			// A missing data object or uid throws JSONException before finishLogin, so no account
			// is added and loggedIn stays false.
			data.putString(AccountManager.KEY_AUTHTOKEN, json.getString("uid")); // userID

			Intent res = new Intent();
			res.putExtras(data);
			// finishLogin runs before loggedIn is set and before the local row is inserted.
			finishLogin(res);
			loggedIn = true;

			ContentValues cv = new ContentValues();
			cv.put("name", request[0].getAsString("name"));
			// The same uid that serves as the auth token keys the local userinfo row.
			cv.put("uid", json.getString("uid"));
			cv.put("email", request[0].getAsString("email"));

			Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "userinfo");
			context.getContentResolver().insert(uri, cv);
			MyMethods.toast(context, jsonObj.getString("info"));
		}
	}

	// Registers the account with the AccountManager and sets up periodic sync
	private void finishLogin(Intent intent) {

		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		// Rebuilds the account from the extras that loginResponseHandler packed into the intent.
		final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		String authtokenType = "Full access";
		
		// The account is marked syncable for the provider authority before it is added.
		ContentResolver.setIsSyncable(account, "in.almetia.android.datasync.provider", 1);

		final AccountManager accountManager = AccountManager.get(context);
		// No password or user data is stored with the account; only the auth token set next is
		// kept.
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setAuthToken(account, authtokenType, authtoken);

		// Periodic sync is added with empty extras, then automatic sync is turned on for the same
		// authority.
		ContentResolver.addPeriodicSync(account, "in.almetia.android.datasync.provider", Bundle.EMPTY, 1220L);
		ContentResolver.setSyncAutomatically(account, "in.almetia.android.datasync.provider", true);

	}

}
