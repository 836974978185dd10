/*
 * Stand-in for the YouTube player API's initialization result, which no package registry serves.
 * It holds only the members that ViewPost names: the service is never there.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

/**
 * Holds only SERVICE_MISSING, unlike the library's enum, which also has SUCCESS.
 */
public enum YouTubeInitializationResult {
	SERVICE_MISSING;

	public boolean isUserRecoverableError() {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return null;
	}
}
