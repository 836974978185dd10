/*
 * Stand-in for the YouTube player API's thumbnail loader, which no package registry serves.
 * It holds only the members that ViewPost names.
 */
package com.google.android.youtube.player;

/**
 * Declares only the listener and setVideo, unlike the library's loader, which also has release.
 */
public interface YouTubeThumbnailLoader {

	enum ErrorReason {
		NETWORK_ERROR
	}

	interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

		void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
	}

	void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

	void setVideo(String videoId);
}
