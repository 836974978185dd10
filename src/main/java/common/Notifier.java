/*
 * Posts notifications that open HomeScreen when tapped. Instant and smart notices report the
 * unread-post count, with and without sound. A separate notice is posted per channel when the
 * user's admin status there changes. The constructor makes sure the notification channel exists,
 * and every notice is built through builder on that channel.
 */
package common;

import activities.HomeScreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import database.DataProvider;

import me.almetia.R;

/**
 * Tells the user of unread posts and of changes to the channels they manage.
 */
public class Notifier {

	private static final String CHANNEL = "almetia";
	/**
	 * Instant and smart notices share this id, so each replaces the last unread notice instead of
	 * stacking.
	 */
	private static final int UNREAD_ID = 1;

	private Context context;
	private NotificationManager manager;

	public Notifier(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created only when it is not registered yet.
		if (manager.getNotificationChannel(CHANNEL) == null)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Posts",
					NotificationManager.IMPORTANCE_DEFAULT));
	}

	private Notification.Builder builder(String text) {
		Intent intent = new Intent(context, HomeScreen.class);
		// Every notice uses request code 0 and the same intent, so they all share one
		// PendingIntent that opens HomeScreen.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.logo)
				.setContentTitle(context.getString(R.string.app_name)).setContentText(text)
				.setContentIntent(pending).setAutoCancel(true);
	}

	private String unread() {
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI, "posts");
		// Counts posts with is_read=0. A count(*) query always returns one row, so moveToFirst has
		// a row to read. A count of 1 gives "1 unread post", and 0 gives "0 unread posts".
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "count(*)" }, "is_read=0", null, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count + (count == 1 ? " unread post" : " unread posts");
	}

	/** Unread posts, with sound. */
	public void instantNotify() {
		manager.notify(UNREAD_ID, builder(unread()).setDefaults(Notification.DEFAULT_ALL).build());
	}

	/** Unread posts, without sound or vibration. */
	public void smartNotify() {
		manager.notify(UNREAD_ID, builder(unread()).setSilent(true).build());
	}

	public void channelsAlterNotify(String channelName, String phrase) {
		String text = "You " + phrase + " an admin of " + channelName;
		// The id comes from the channel name's hashCode, so a later change for the same channel
		// replaces its earlier notice. Phrase "became" gives "You became an admin of" followed by
		// the channel name.
		manager.notify(channelName.hashCode(), builder(text).build());
	}
}
