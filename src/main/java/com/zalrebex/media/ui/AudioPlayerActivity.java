/*
 * Plays a local audio file whose path arrives as an intent extra, and implements
 * MediaPlayerControl so a MediaController can drive playback, seeking and the position display.
 * setupView prepares the player synchronously and finishes the activity with RESULT_FIRST_USER if
 * that fails. A global layout listener anchors and pads the controller, and the prepared callback
 * posts a runnable that shows the controls and starts playback. Back press and destroy both call
 * releaseResources, and the control methods need setupView to have succeeded and resources not yet
 * released.
 */
package com.zalrebex.media.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.MediaController;

import com.zalrebex.replyall.ui.BaseActivity;

/**
 * This class provides playback of audio files using the MediaPlayer and
 * a MediaController for seek controls
 */
public class AudioPlayerActivity extends BaseActivity implements MediaController.MediaPlayerControl {
    /**
     * Created in setupView and nulled by releaseResources; every MediaPlayerControl method below
     * dereferences it directly.
     */
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * Created in setupView, so posted runnables run on the looper of the thread that ran
     * setupView.
     */
    private Handler handler;
    /**
     * Kept so that failures during release can be logged with the file path.
     */
    private String audioFilePath;
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2130903111);
    }

    /** {@inheritDoc} */
    @Override
    public final void setupView() {
    	// Handler used to start playing the audio once MediaPlayer is ready
    	handler = new Handler();

    	// Setup audio player
        mediaPlayer = new MediaPlayer();
        
        // Playback controller
    	mediaController = new MediaController(this);
    	// The controller calls back into this activity's MediaPlayerControl methods, which forward
    	// to mediaPlayer.
    	mediaController.setMediaPlayer(this);
    	
    	// Extract audio file stored in intent
    	Intent intent = getIntent();
    	final String audioFile = intent.getStringExtra("com.zalrebex.media.MEDIA_SOURCE_PATH");
    	audioFilePath = audioFile;
    	// Any exception from setting the source or preparing ends the activity with
    	// RESULT_FIRST_USER, and the return skips the layout and prepared listener setup.
    	try {
        	mediaPlayer.setDataSource(audioFile);
        	mediaPlayer.prepare();
    	} catch (Exception e) {
    		Log.e("MediaInfo", "Could not open file " + audioFile + " for playback.", e);
    		setResult(RESULT_FIRST_USER);
    		finish();
    		return;
    	}
    	
    	final View mainView = findViewById(2131231207);

    	// The listener is never removed, so it runs on every layout pass and reapplies the anchor
    	// and padding each time.
    	mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		public final void onGlobalLayout() {
    			mediaController.setAnchorView(mainView);

    			int[] location = new int[] {0,0};
    			mainView.getLocationOnScreen(location);
    			
    			DisplayMetrics dm = new DisplayMetrics();
    			getWindowManager().getDefaultDisplay().getMetrics(dm);
    			
    			// For example, a display 1920 px high with the view's top at y = 200 gives 1920 -
    			// 200 - 100 = 1620 px of bottom padding.
    			int desiredY = dm.heightPixels - location[1] - 100;

    			mediaController.setPadding(0, 0, 0, desiredY);
    		}
    	});

    	// The player hands its prepared event to this thread's looper, so this listener, registered
    	// after the synchronous prepare(), still runs once this method has returned.
    	mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public final void onPrepared(MediaPlayer mp) {
				// show(0) keeps the controls visible with no timeout until hide() is called.
				handler.post(new Runnable() { 
					public final void run() {
						try {
							mediaController.show(0);
							mediaPlayer.start();
						} catch (Exception e) {
							Log.e("MediaInfo", "Could not play file: " + audioFile, e);
						}
					}
				});
			}
    		
    	});
    }
    
    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
    	// Releases before the superclass finishes the activity; onDestroy calls it again, but the
    	// nulled fields make that second call do nothing.
    	releaseResources();
    	super.onBackPressed();
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
    	releaseResources();
        super.onDestroy();
    }
    
    private void releaseResources() {
    	if (mediaController != null) {
    		mediaController.hide();
    		mediaController = null;
    	}
    	
    	if (mediaPlayer != null) {
    		// stop and release sit in separate try blocks, so a failing stop still lets release
    		// run.
    		try
    		{
    			mediaPlayer.stop();
    		} catch (Exception e) {
    			Log.e("MediaInfo", "Could not stop audio file: " + audioFilePath, e);
    		}
    		
    		try {
        		mediaPlayer.release();
    		} catch (Exception e) {
    			Log.e("MediaInfo", "Could not release media player for audio file: " + audioFilePath, e);
    		}
    		
    		mediaPlayer = null;
    	}
    }

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getBufferPercentage() {
		// Multiplying before dividing keeps integer precision: a position of 30000 ms in 120000 ms
		// gives 3000000 / 120000 = 25, whereas 30000 / 120000 would be 0.
		return 100 * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void pause() {
		// The guard makes pause do nothing when playback is already paused or stopped.
		if (mediaPlayer.isPlaying())
			mediaPlayer.pause();		
	}

	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	public void start() {
		mediaPlayer.start();
	}

	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	mediaController.show(0);
    	
    	// Show the controls but do not consume the event
    	return false;
    }

	@Override
	public final String getCurrentScreen() {
		return "AudioPlayerActivity";
	}
}
