/*
 * Runs when the system sync manager triggers a sync, but does no work on the sync thread itself.
 * It posts an AUTOMATIC refresh to the main thread and returns at once, so onPerformSync ends
 * before the refresh has even started.
 */
package network.background;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import database.MyCo;

/**
 * The periodic sync that Login registers: an automatic refresh of the local copy.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context) {
		// The second argument turns on auto-initialize for the adapter.
		super(context, true);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// The operators are AsyncTasks that start further tasks, so they begin on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new SyncOperator(getContext()).refresh(MyCo.AUTOMATIC);
			}
		});
	}
}
