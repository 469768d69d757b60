/*
 * Robolectric tests of opening a stored list and playing its episodes. Each test adds a list
 * through App.add, opens it from main's list and follows the started intents. Stream episodes go
 * to ActivityVideoMP4, which plays a URL on SERVER; YouTube episodes go to ActivityVideoYouTube
 * with the key that the list screen fetches on a background thread. Because of that thread, a test
 * waits for it to end before relying on the key.
 */
package brirerix.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.net.ServerSocket;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends App {

	@Before
	public void leaveTheFirstSearch() {
		shadowOf(main.get()).getNextStartedActivity();
	}

	// Adds the first list that the query finds, then opens it from the main screen
	ActivityVideoName open(String query) throws Exception {
		add(query, 0);
		click((ListView) main.get().findViewById(R.id.list), 0);
		return next(main.get(), ActivityVideoName.class).get();
	}

	// Opens the stream list and taps its second episode
	ActivityVideoMP4 playSecondStreamEpisode() throws Exception {
		ActivityVideoName list = open("open movies");
		click((ListView) list.findViewById(R.id.list), 1);
		ActivityVideoMP4 player = next(list, ActivityVideoMP4.class).get();
		Intent intent = player.getIntent();
		// Position 1 is the second episode, sent as "002", zero-padded to three digits; c carries
		// the list id 101 and app the package name.
		assertEquals("002", intent.getStringExtra("episode"));
		assertEquals("101", intent.getStringExtra("c"));
		assertEquals("brirerix.blender", intent.getStringExtra("app"));
		return player;
	}

	@Test
	public void openListsTheNumberedEpisodesWithImages() throws Exception {
		ListView episodes = open("open movies").findViewById(R.id.list);
		assertEquals(3, episodes.getCount());
		View row = row(episodes, 0);
		// Rows are numbered from 001 with the same three-digit padding, and each row has an image
		// decoded from the stored text.
		assertEquals("001. Big Buck Bunny", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.img)).getDrawable());
		assertEquals("003. Tears of Steel", ((TextView) row(episodes, 2).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void streamEpisodePlaysTheEngineUrlThenFinishes() throws Exception {
		ActivityVideoMP4 player = playSecondStreamEpisode();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.VideoView));
		// The path is SERVER followed by /video/, the list id, the episode and .mp4, with the
		// package passed as app.
		assertEquals(SERVER + "/video/101/002.mp4?app=brirerix.blender", video.getVideoPath());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The listener is called with a null player, so the activity must hide the dialog and
		// start the video without using that argument.
		video.getOnPreparedListener().onPrepared(null);
		assertFalse(dialog.isShowing());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void playerErrorToastsAndFinishes() throws Exception {
		ActivityVideoMP4 player = playSecondStreamEpisode();
		// The error listener gets a null player and error codes 1 and 0; it must toast
		// connection_off and close the player.
		shadowOf((VideoView) player.findViewById(R.id.VideoView)).getOnErrorListener().onError(null, 1, 0);
		assertEquals(main.get().getString(R.string.connection_off), ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}

	@Test
	public void episodesShowWhileTheKeyIsStillOnItsWay() throws Exception {
		add("tutorial", 0);
		stopServer();
		ServerSocket stalled = new ServerSocket(URI.create(SERVER).getPort()); // takes the connection and never answers
		// closed after 5 s at the latest, so that a screen that waits for the key still comes up and the test fails
		new Thread(() -> { try { Thread.sleep(5000); stalled.close(); } catch (Exception e) { } }).start();
		click((ListView) main.get().findViewById(R.id.list), 0);
		ActivityVideoName list = next(main.get(), ActivityVideoName.class).get();
		// The key thread is still blocked on the silent socket, yet both stored episodes are
		// already listed, so the list must not wait for the key.
		assertTrue(list.threads.get(0).isAlive());
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getCount());
		// Closing the socket releases the blocked key thread before the test ends.
		stalled.close();
	}

	@Test
	public void youTubeEpisodeGoesToThePlayerWithItsIdAndTheKey() throws Exception {
		ActivityVideoName list = open("tutorial");
		// Waiting for the key thread makes sure the key has arrived before the episode is tapped.
		list.threads.get(0).join();
		click((ListView) list.findViewById(R.id.list), 1);
		ActivityVideoYouTube youTube = next(list, ActivityVideoYouTube.class).get();
		assertEquals("lights0002", youTube.getIntent().getStringExtra("video_id"));
		// The key is the catalogue's key line, fetched from /key for this list's id.
		assertEquals("stand-in-youtube-api-key", youTube.getIntent().getStringExtra("api_key"));
		// ActivityVideoYouTube passes the same id and key on to the player Intent before it
		// finishes.
		Intent player = shadowOf(youTube).getNextStartedActivity();
		assertEquals("lights0002", player.getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID));
		assertEquals("stand-in-youtube-api-key", player.getStringExtra(YouTubeStandalonePlayer.EXTRA_DEVELOPER_KEY));
	}
}
