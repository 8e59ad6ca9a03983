/*
 * Started service that plays one audio source at a time, chosen by the "path" and "msg" extras of
 * each start intent: a local file, a network URL streamed, or stop. A single MediaPlayer is reused
 * through reset, and playback state is shared with other screens through
 * MyDefinition.PlayStatue.isplaying and MyDefinition.Mp3_Info.mp3_name. UPDATE_ADAPTER broadcasts
 * on play and stop let lists refresh their play indicators. Binding is not supported.
 */
package com.RalsaRix.Service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ye.MyDefinition.MyDefinition;

public class PlayService extends Service {
	public static final String UPDATE_ADAPTER="udapte_adapter";
	public static final int SERVICE_PLAY=1001;
	public static final int SERVICE_STOP=1002;
	public static final int SERVICE_NET_PLAY=1003;
	
	private String path = null;
	private int msg;
	private MediaPlayer mediaplayer = new MediaPlayer();;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Intents without a path, or with a msg value other than the three constants, do nothing.
	 * START_NOT_STICKY means the system does not recreate the service with a null intent after
	 * killing it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId){
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		if(path != null){
			switch(msg){
			    case SERVICE_PLAY:
			    	play();
				    break;
			    case SERVICE_STOP:
			    	stop();
				    break;
			    case SERVICE_NET_PLAY:
			    	netplay();
			    	break;
		    }
		}
		return START_NOT_STICKY;
	}

	/**
	 * reset returns the player to idle, so a new source can be set even while another file plays.
	 * prepare blocks until the file is ready, and isplaying is set only if start is reached
	 * without an exception.
	 */
	private void play(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}

		FileInputStream input;
		try {
			File file_path = new File(path);
			input = new FileInputStream(file_path);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			MyDefinition.PlayStatue.isplaying=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Set after start; on natural end, stop resets the player and broadcasts, and this
		// listener then broadcasts UPDATE_ADAPTER a second time.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}
	
	/**
	 * prepareAsync keeps the stream from blocking the service thread; playback begins in
	 * onPrepared, but isplaying is set true before that happens.
	 */
	private void netplay(){
		if (mediaplayer != null) {
			mediaplayer.reset();
		}

		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			MyDefinition.PlayStatue.isplaying=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}
	/**
	 * Clears the shared track name and flag, so other screens see nothing playing; reset keeps the
	 * player reusable for the next play.
	 */
	private void stop(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name="";
		MyDefinition.PlayStatue.isplaying=false;
	}

	@Override
	public void onDestroy() {
		// Frees the player's native resources; it cannot be used after this.
		mediaplayer.release();
		super.onDestroy();
	}
}
