/*
 * Runs audio playback in the background from start commands: each intent carries a "path" extra
 * and a "msg" code that picks local file playback, stop, or streamed playback. One MediaPlayer,
 * made in the constructor, is reused: it is reset before each new source and released in
 * onDestroy. Local play, stop and each track completion send an UPDATE_ADAPTER broadcast. The
 * shared play flag and current track name in MyDefinition are updated so other screens can read
 * the state.
 */
package com.DaltaTra.Service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ye.MyDefinition.MyDefinition;

public class PlayService extends Service {
	/**
	 * Codes read from the "msg" extra; any other value, including the default 0 when the extra is
	 * absent, leads to no action.
	 */
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	private MediaPlayer mediaplayer;	//要用来播放音乐的服务播放器
	private int msg;
	private String path = null;

	public PlayService() {
		mediaplayer = new MediaPlayer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		// With no path extra nothing runs, not even a stop, so callers must send a path along with
		// SERVICE_STOP as well.
		if(path != null){
			switch (msg) {
			case SERVICE_PLAY:
				play();
				break;
			case SERVICE_STOP:
				stop();
				break;
			case SERVICE_NET_PLAY:
				netplay();
				break;
			default:
				break;
			}
		}
		// Not sticky: the system does not restart this service with a null intent, which the
		// getStringExtra call above would not survive.
		return START_NOT_STICKY;
	}
	
	private void play(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		// Reset returns the player to its idle state, so a new data source can be set even while a
		// track is still playing.
		if(mediaplayer != null)
			mediaplayer.reset();
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// The flag is set only when prepare and start both succeed; on an exception the trace
			// is printed and the flag keeps its old value.
			MyDefinition.PlayStatue.isplaying = true;									//设置播放的标志位为真
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The listener is registered even when preparation failed; at track end stop() resets the
		// player and broadcasts, and then a second broadcast follows.
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {		//设置监听
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}

	
	private void netplay(){
		if(mediaplayer != null)
			mediaplayer.reset();
		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Here the path is passed as a string, which MediaPlayer accepts as a URI or stream
			// address. It is prepared in the background and starts once enough data has loaded.
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// prepareAsync returns at once, so isplaying is already true before any sound starts
			// and stays true if streaming later fails.
			mediaplayer.prepareAsync();
			MyDefinition.PlayStatue.isplaying = true;									//设置播放的标志位为真
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {		//设置监听
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Broadcasts first, then resets the player and clears the shared name and play flag, so the UI
	 * sees playback as stopped.
	 */
	private void stop() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		// After release the player can no longer be used, so nothing may call play or netplay once
		// the service is destroyed.
		mediaplayer.release();
		super.onDestroy();
	}
}
