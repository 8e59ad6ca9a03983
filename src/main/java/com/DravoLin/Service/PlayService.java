/*
 * Plays audio for intents carrying a "path" extra and an int "msg" extra, using one shared
 * MediaPlayer. onStartCommand sends each command to local playback, stop or streaming playback.
 * Every command resets the player first, so a new request replaces whatever is playing. The
 * playing state is kept in static MyDefinition fields, and UPDATE_ADAPTER broadcasts tell
 * listeners to refresh. Binding is not supported.
 */
package com.DravoLin.Service;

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

public class PlayService extends Service{

	private String path = null;
	/**
	 * One player lives as long as the service, is reset before each new source and is released
	 * only in onDestroy.
	 */
	private MediaPlayer mediaplayer = new MediaPlayer();
	
	private int msg;
    /**
     * Expected values of the "msg" extra; any other value, including the default 0 when the extra
     * is absent, does nothing.
     */
    public static final int SERVICE_PLAY =1001;
    public static final int SERVICE_STOP = 1002;
    public static final int SERVICE_NET_PLAY = 1003;
    public static final String UPDATE_ADAPTER = "udapte_adapter";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);

		// Without a path no command runs, not even stop.
		if(path!=null){
			switch (msg){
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
		// If the process is killed, the service is not recreated until another startService call.
		return START_NOT_STICKY;
	}
	private void play(){
		// Sent before loading, so listeners refresh even when opening the file fails.
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer!=null){
			// Reset returns the player to the idle state, where setDataSource is allowed again.
			mediaplayer.reset();
		}
		try {
			File file  = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// Set only after start succeeds; on a caught exception the flag keeps its old value.
			MyDefinition.PlayStatue.isplaying = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When the track ends, stop clears the state and a second broadcast follows stop's own.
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
	 * The path is passed straight to setDataSource, so it may be a URL; it is prepared in the
	 * background and starts once enough is buffered.
	 */
	private void netplay(){
		if(mediaplayer!=null){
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
			// Set when preparation is requested, before any audio is actually heard.
			MyDefinition.PlayStatue.isplaying = true;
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
	private void stop(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer!=null){
			mediaplayer.reset();
		}
		// Clears the shared current-track name together with the playing flag.
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
