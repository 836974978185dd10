/*
 * Reads a name and an email, refuses either when blank after trimming, and hands both to the Login
 * task as ContentValues.
 */
package activities.signIn;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import common.MyMethods;

import me.almetia.R;

import network.siginin.Login;

/**
 * Asks for a name and an email and logs in with them. Login goes on to HomeScreen.
 */
public class SignIn extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
	}

	public void signIn(View view) {
		String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
		String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
		// Whitespace-only input counts as blank, and the email's format is not checked.
		if (name.length() == 0 || email.length() == 0) {
			MyMethods.toast(this, "Name and email can't be blank");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("email", email);
		new Login(this).execute(values);
	}
}
