/*
 * Reads the video id and API key from the starting Intent's extras, opens the YouTube standalone
 * player with them, and closes itself.
 */
package brirerix.blender;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

public class ActivityVideoYouTube extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String video_id = getIntent().getExtras().getString("video_id");
		String api_key = getIntent().getExtras().getString("api_key");
		startActivity(YouTubeStandalonePlayer.createVideoIntent(this, api_key, video_id));
		// Finishing at once keeps this screen off the back stack, so Back from the player skips
		// it.
		finish();
	}
}
