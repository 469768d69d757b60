/*
 * Plays a video stream in a full-screen VideoView. The "episode", "c" and "app" extras are passed
 * to Engine.GetStreamVideo to get the URL. A progress dialog shows until the player is prepared.
 * The activity closes when playback ends, when an error occurs, or when the URL is rejected.
 */
package brirerix.blender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.galdanix.android.engine.Engine;

public class ActivityVideoMP4 extends Activity {
	
	private static ProgressDialog progressDialog;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        
        progressDialog = ProgressDialog.show(this, "", getString(R.string.string_dialog), true);
        // Making the dialog cancelable lets the user dismiss it while the stream is buffering.
        progressDialog.setCancelable(true);
        
        PlayVideo();
	}

	private void PlayVideo() {
		String episode = getIntent().getExtras().getString("episode");
		String videoId = getIntent().getExtras().getString("c");
		String app = getIntent().getExtras().getString("app");
		String videoUrl = (String) Engine.GetStreamVideo(episode, videoId, app);

		final VideoView StreamView = findViewById(R.id.VideoView);

		// A URL shorter than 15 characters counts as failure. The long toast is queued three
		// times, so it stays up for three toast lengths, and the return skips the player setup.
		if(videoUrl.length() < 15){
			for(int i = 0; i < 3; i++){
				Toast.makeText(this.getApplicationContext(), getString(R.string.error_codec), Toast.LENGTH_LONG).show();
			}
			finish();
			return;
		}
		MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(StreamView);
        StreamView.setVideoPath(videoUrl);
        StreamView.setMediaController(mediaController);
        StreamView.setOnCompletionListener(VideoCompletionListener);  
        StreamView.setOnErrorListener(myVideoViewErrorListener);
        StreamView.requestFocus();
        StreamView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
	        // The dialog is dismissed only once the stream is ready, then playback starts.
	        public void onPrepared(MediaPlayer mp) {
	        	progressDialog.dismiss();
	        	StreamView.start();
	        }
	    });
	}
	
	MediaPlayer.OnCompletionListener VideoCompletionListener = new MediaPlayer.OnCompletionListener() {  
        public void onCompletion(MediaPlayer arg0) {  
            finish();
        }  
    };	
        
    MediaPlayer.OnErrorListener myVideoViewErrorListener = new MediaPlayer.OnErrorListener() {
    	// Returning true marks the error as handled, so VideoCompletionListener is not also
    	// called. Two long toasts are queued before the activity closes.
    	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        	for(int i = 0; i < 2; i++){
        		Toast.makeText(getApplicationContext(), getString(R.string.connection_off), Toast.LENGTH_LONG).show();
        	}
        	finish();
   			return true;
    	}
	};
}
