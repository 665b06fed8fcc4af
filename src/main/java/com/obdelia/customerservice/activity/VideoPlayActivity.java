package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obdelia.customerservice.R;

/**
 * 播放视频新闻，地址由extra "videoUrl"传入
 */
public class VideoPlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		VideoView videoView = (VideoView) findViewById(R.id.vv_video_play);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
		videoView.start();
	}
}
