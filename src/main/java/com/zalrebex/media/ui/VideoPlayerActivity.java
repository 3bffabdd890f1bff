/*
 * Plays the video whose path arrives in the intent, with a media controller anchored to the video
 * view. An error during playback sets a flag, and the completion callback that follows closes the
 * activity only in that case; a normal completion leaves the screen open. Any touch brings the
 * controller back.
 */
package com.zalrebex.media.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ui.BaseActivity;

public class VideoPlayerActivity extends BaseActivity {

	private MediaController mediaController;
	private String videoFilePath;
	/**
	 * Written by the error listener and read by the completion listener.
	 */
	private boolean errorDuringPlayback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
	}

    public final void setupView() {
		final VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoFilePath = getIntent().getStringExtra("com.zalrebex.media.MEDIA_SOURCE_PATH");
		videoView.setVideoPath(videoFilePath);
		
		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		
		videoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				errorDuringPlayback = true;
				return false;	// unhandled, so onCompletion() follows and closes the player
			}
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
		        if ( errorDuringPlayback ) {
		        	finish();
		        }
		    }
		});
		
		videoView.requestFocus();
		videoView.start();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	// A timeout of 0 keeps the controls visible until they are hidden explicitly.
    	mediaController.show(0);
		return super.onTouchEvent(event);
	}

	@Override
	public final String getCurrentScreen() {
		return "VideoPlayerActivity";
	}

}
