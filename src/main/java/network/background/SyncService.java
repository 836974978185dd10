/*
 * Creates one SyncAdapter when the service starts and returns its binder on every bind, which is
 * how the sync framework reaches onPerformSync.
 */
package network.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the SyncAdapter to the system's sync manager.
 */
public class SyncService extends Service {

	private SyncAdapter adapter;

	@Override
	public void onCreate() {
		adapter = new SyncAdapter(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return adapter.getSyncAdapterBinder();
	}
}
