/*
 * Schedules and cancels a wake-up alarm for one post. Both methods build the same PendingIntent,
 * using the numeric pid as its request code. That way cancelAlarm matches the alarm setAlarm made,
 * and a new setAlarm for the same post replaces the old one.
 */
package common.alarm;

import activities.viewPost.AlarmActivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

/**
 * An alarm before an event post's time that opens AlarmActivity on that post.
 */
public class Reminder {

	private Context context;
	private String pid;

	public Reminder(Context context, String pid) {
		this.context = context;
		this.pid = pid;
	}

	private PendingIntent pendingIntent() {
		Intent intent = new Intent(context, AlarmActivity.class);
		intent.putExtra("pid", pid);
		// The activity is launched by the alarm from outside any activity task, which requires
		// NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The pid must parse as an int; a non-numeric pid throws NumberFormatException.
		return PendingIntent.getActivity(context, Integer.parseInt(pid), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Rings hrs:mins before eventTime. */
	public void setAlarm(long eventTime, int hrs, int mins) {
		// One hour 30 minutes is 90 minutes, or 5,400,000 ms before eventTime. The 60L keeps the
		// sum in long arithmetic.
		long time = eventTime - (hrs * 60L + mins) * DateUtils.MINUTE_IN_MILLIS;
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// set is an inexact alarm, so AlarmManager may deliver it somewhat after time.
		manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent());
	}

	public void cancelAlarm() {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent());
	}
}
