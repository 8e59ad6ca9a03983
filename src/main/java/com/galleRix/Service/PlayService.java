/*
 * Plays one audio track at a time as a started service driven by intents. Each start intent
 * carries a path and a msg code that selects local playback, streaming or stop, and intents
 * without a path are ignored. One MediaPlayer is reused via reset and released only when the
 * service is destroyed. Playback start and stop update the shared MyDefinition playing flag and
 * track name, and an UPDATE_ADAPTER broadcast tells listeners that the state changed.
 */
package com.galleRix.Service;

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
	/**
	 * Values expected in the msg extra of a start intent.
	 */
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY=1003;
	
	/**
	 * Action of the broadcast sent before local playback and whenever playback stops.
	 */
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	private int msg;

	private String path=null;
	/**
	 * One player for the whole service, reset before each new source and released only in
	 * onDestroy.
	 */
	private MediaPlayer mediaplayer = new MediaPlayer();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both extras are read from each start intent; an unknown or missing msg (default 0) does
		// nothing.
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		if (path != null) {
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

		// If the process is killed, the system does not restart the service to resume playback.
		return START_NOT_STICKY;
	}

	private void play() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			// reset returns the player to idle, which setDataSource requires after an earlier
			// track.
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(fis.getFD());
			// prepare blocks until the local file is ready, so start can follow directly.
			mediaplayer.prepare();
			mediaplayer.start();
			// Set only when start is reached; a failure above leaves the flag unchanged.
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

		// On completion, stop() broadcasts once and this listener broadcasts again, so listeners
		// get two updates per finished track.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}
	private void netplay(){
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The path is passed as a URL string rather than a file descriptor.
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// prepareAsync returns at once and playback starts in onPrepared, so isplaying becomes
			// true before sound begins.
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
	 * Broadcasts first, then resets the player and clears the shared track name and playing flag.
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
		// After release the player cannot be used again, which matches the service ending.
		mediaplayer.release();
		super.onDestroy();
	}
}
