/*
 * Stand-in for the YouTube player API's thumbnail view, which no package registry serves.
 * It holds only the members that ViewPost names; nothing in the app initializes it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.ImageView;

/**
 * Lacks the library's initialize method, so no listener here is ever handed a loader.
 */
public class YouTubeThumbnailView extends ImageView {

	public YouTubeThumbnailView(Context context) {
		super(context);
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
	}
}
