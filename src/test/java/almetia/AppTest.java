/*
 * Base class for the Robolectric tests. Before each test it starts a BackendServer on a free port
 * with a fresh temp media directory, points NetworkSetup at it, and routes every AsyncTask through
 * a counting thread pool. settle() alternates between idling the main looper and checking that
 * counter, so a test can act on the UI, settle, and then assert on the screen, the content
 * provider or the server. call and upload reach the server's handle method directly to set up or
 * check server state without the UI, while signIn and pull drive the real screens.
 */
package almetia;

import static org.robolectric.Shadows.shadowOf;

import activities.HomeScreen;
import activities.signIn.SignIn;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import me.almetia.R;

import network.NetworkSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stub.BackendServer;

/**
 * The app against the backend stand-in on 127.0.0.1, with its AsyncTasks on real threads that
 * settle() waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BackendServer server;
	/** The controller of the HomeScreen that signIn opened, to move it through its lifecycle. */
	protected ActivityController<HomeScreen> homeController;
	/**
	 * Counts tasks handed to the pool that have not yet finished; settle treats zero as idle.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	@Before
	public void startServer() throws Exception {
		File media = Files.createTempDirectory("media").toFile();
		// Port 0 lets the server pick any free port, which is read back through port() for both
		// addresses below.
		server = BackendServer.start(0, media);
		NetworkSetup.domain = "http://127.0.0.1:" + server.port() + "/app/";
		NetworkSetup.imgAddress = "http://127.0.0.1:" + server.port();
		// Each task is counted before it is queued and uncounted in finally, so a task that throws
		// still counts as done.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(final Runnable task) {
				running.incrementAndGet();
				pool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							task.run();
						} finally {
							running.decrementAndGet();
						}
					}
				});
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
		// Interrupts tasks that are still running so they do not carry over into the next test.
		pool.shutdownNow();
	}

	/** Runs the main looper and the background tasks until nothing is left to do. */
	protected void settle() throws InterruptedException {
		// Needs three passes in a row with nothing running, because a finished task often posts
		// work to the looper that starts new tasks. Each pass idles 100 ms of looper time. The cap
		// of 3000 passes stops a task that never ends from hanging the test; settle then just
		// returns.
		int quiet = 0;
		for (int i = 0; quiet < 3 && i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (running.get() == 0) {
				quiet++;
			} else {
				quiet = 0;
				Thread.sleep(10);
			}
		}
	}

	/** Signs in through the SignIn screen and opens the HomeScreen that Login starts. */
	protected HomeScreen signIn(String name, String email) throws Exception {
		SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
		((EditText) signIn.findViewById(R.id.name)).setText(name);
		((EditText) signIn.findViewById(R.id.email)).setText(email);
		signIn.findViewById(R.id.sign_in).performClick();
		settle();
		// Robolectric does not launch the HomeScreen that Login starts, so the test takes that
		// intent and builds the activity itself.
		Intent next = shadowOf(signIn).getNextStartedActivity();
		homeController = Robolectric.buildActivity(HomeScreen.class, next).setup();
		settle();
		return homeController.get();
	}

	/** What a pull does: the layout shows its spinner and calls HomeScreen's refresh listener. */
	protected void pull(HomeScreen home) throws Exception {
		startPull(home);
		settle();
	}

	/** A pull whose sync is left running. */
	protected void startPull(HomeScreen home) throws Exception {
		// setRefreshing only shows the spinner and never calls the listener. That is why the
		// listener is read from the private field mListener and called directly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // init shows the list after 400 ms
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe_container);
		swipe.setRefreshing(true);
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
	}

	/** Calls the server as the user with that email: fields as name, value pairs. */
	protected JSONObject call(String endpoint, String email, String... fields) throws Exception {
		return upload(endpoint, email, null, fields);
	}

	/** As call, with a picture sent as the file part "icon" or "img", unless that is null. */
	protected JSONObject upload(String endpoint, String email, String file, String... fields) throws Exception {
		// Fields are read as alternating pairs, so ("cid", "7", "title", "x") gives cid=7 and
		// title=x. An odd count throws. A field named email replaces the email argument.
		Map<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		for (int i = 0; i < fields.length; i += 2)
			map.put(fields[i], fields[i + 1]);
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// file is the part name, such as "icon". The content is always the same fixed bytes.
		if (file != null)
			files.put(file, "picture".getBytes());
		// The server's answer text is parsed as one JSON object.
		JSONObject answer = new JSONObject(server.handle(endpoint, map, files));
		return answer;
	}
}
