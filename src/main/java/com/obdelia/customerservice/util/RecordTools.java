/*
 * Wraps one MediaRecorder and one MediaPlayer in a single shared instance from getInstance. The
 * flags bRecord and isPlaying make a second startRecord or play call do nothing while one is
 * already running. stopRecord expects a recording started by startRecord. A player is released
 * when its clip finishes, or when it cannot be prepared.
 */
package com.obdelia.customerservice.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.obdelia.customerservice.Constant;

import java.io.File;
import java.io.IOException;

public class RecordTools {
	
	private static RecordTools recordTools;
	private MediaRecorder recorder;
	private MediaPlayer mediaPlayer;
	
	/**
	 * Set by startRecord and cleared by stopRecord or by a failed start; while it is true,
	 * startRecord does nothing.
	 */
	private boolean bRecord = false;
	/**
	 * Set once playback has started and cleared by the completion or error listener; while it is
	 * true, play does nothing.
	 */
	private boolean isPlaying = false;
	private RecordTools(){}
	
	/**
	 * Replaces any existing file at path. If prepare or start fails, the recorder is released and
	 * a later call may record again.
	 */
	public void startRecord(File path) {
		if (!bRecord) {
			bRecord = true;
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			// Creates the Constant.recordPath folder only when external storage is mounted; the
			// parent folder of path is not created here.
			createDir();
			try {
				if (path.exists()) {
					path.delete();
				}
				path.createNewFile();
				recorder.setOutputFile(path.getAbsolutePath());
				recorder.prepare();
				recorder.start();
			} catch (IOException | IllegalStateException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
				bRecord = false;
			}
			
		}
	}
	
	public void stopRecord(boolean back) {
			// Clearing the flag lets the next startRecord call begin a new recording.
			bRecord = false;
	 		recorder.stop();
	 		recorder.release();
	 		recorder = null;
	}
	
	public void createDir(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File filePath=new File(Constant.recordPath);
			if(!filePath.exists()){
				filePath.mkdirs();
			}
		}		
	}
	
	public void play(String filePath) {
		
		if(!isPlaying) {
			File f = new File(filePath);
			// Missing or empty files are skipped without any message.
			if(!f.exists() || f.length() <= 0) {
				return;
			}
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.getDuration();
				mediaPlayer.seekTo(0);
				// Set only after start succeeds, so if prepare or start throws, the flag stays
				// false and play can be called again.
				isPlaying = true;
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// A finished clip's player is stopped and released.
						isPlaying = false;
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer=null;
						}
					}
				});
				
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						isPlaying = false;
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer=null;
						}
						// Returning false makes the player also call the completion listener after
						// this error listener.
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				if (mediaPlayer != null) { // a file that can't be played: free its player
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
			

		}
	}
	
	public static RecordTools getInstance() {
		if (recordTools == null) {
			recordTools = new RecordTools();
		}
		return recordTools;
	}

}
