// Stand-in for the YouTube player, which can't be had here: an Intent that views the video and carries the key.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeStandalonePlayer {

	public static final String EXTRA_DEVELOPER_KEY = "developer_key";
	public static final String EXTRA_VIDEO_ID = "video_id";

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
		// The real player's intent opens the YouTube app's own player; this one is a plain view
		// intent that any handler may take.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId))
				.putExtra(EXTRA_DEVELOPER_KEY, developerKey)
				.putExtra(EXTRA_VIDEO_ID, videoId);
	}
}
