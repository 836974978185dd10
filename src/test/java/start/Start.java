/*
 * Launches the app as a user would, against a BackendServer on a free local port, and follows
 * every activity each screen starts until one starts nothing. It then prints the visible texts of
 * that last window and saves a picture of it. The app's NetworkSetup addresses are static, so they
 * are pointed at the server before any activity is built.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import network.NetworkSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.BackendServer;

/**
 * The start: Robolectric as the phone, the backend stand-in on 127.0.0.1, and the launcher
 * activity started from its launcher Intent. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through port().
		BackendServer server = BackendServer.start(0, Files.createTempDirectory("media").toFile());
		NetworkSetup.domain = "http://127.0.0.1:" + server.port() + "/app/";
		NetworkSetup.imgAddress = "http://127.0.0.1:" + server.port();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("me.almetia");
		// setup() creates, starts and resumes the activity; the one-second idle lets work posted
		// to the main looper run, such as a redirect to another screen.
		Activity activity = Robolectric.buildActivity(HomeScreen.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Android opens whatever the launcher activity starts.
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null) {
			// Each started Intent names its class, which is built with that same Intent, so its
			// extras reach the next screen.
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			next = shadowOf(activity).getNextStartedActivity();
		}

		View window = activity.getWindow().getDecorView();
		System.out.println("Opened: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		printTexts(window);
		// NATIVE graphics mode makes this draw produce real pixels; the decor view already has its
		// laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window picture: " + png.getAbsolutePath());
		server.stop();
	}

	private static void printTexts(View view) {
		// An invisible or gone view hides its whole subtree, so the recursion stops there.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text prints the hint in brackets instead, and "[null]" when there is no hint.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
