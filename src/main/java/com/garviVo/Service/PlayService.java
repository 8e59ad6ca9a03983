/*
 * Plays either a local audio file or a network URL through one MediaPlayer that lives as long as
 * the service, picking the action from the "msg" int extra of each start intent. Commands without
 * a "path" extra are ignored. play and stop send the UPDATE_ADAPTER broadcast, and every action
 * updates the shared MyDefinition.PlayStatue.isplaying flag, which other code reads. The player is
 * reset before each new source so it can be reused, and it is released in onDestroy.
 */
package com.garviVo.Service;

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
	 * The player is created in the constructor and reused for every command; reset() before each
	 * setDataSource puts it back in the idle state that setDataSource requires.
	 */
	private MediaPlayer mediaplayer = null;
	private String path = null;
	private int msg;
	/**
	 * These are the values of the "msg" extra that onStartCommand switches on; any other value,
	 * including the default 0 when the extra is missing, does nothing.
	 */
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	/**
	 * Action of the broadcast sent from play, from stop and from the local-file completion
	 * listener; the intent carries no extras.
	 */
	public static final String UPDATE_ADAPTER = "udapte_adapter";

	public PlayService() {
		super();
		mediaplayer = new MediaPlayer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both extras are read fresh on each command into fields that play and netplay then use;
		// path must be non-null for every action, stop included.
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
			}

		}
		// Not sticky, so the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the file at path synchronously: it broadcasts first, then resets, opens a descriptor,
	 * prepares and starts. If any step throws, the exception is printed, isplaying keeps its old
	 * value, and the completion listener is still installed.
	 */
	private void play() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		this.sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare() blocks until the player is ready, so start() can follow at once on the
			// same thread.
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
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
		// This listener is set after the try, so it is attached whether or not the source loaded;
		// on completion stop() resets the player and clears the shared state.
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				PlayService.this.sendBroadcast(broadIntent);

			}
		});
	}

	/**
	 * Passes path to the player as a URI string; playback begins in the OnPreparedListener once
	 * prepareAsync finishes.
	 */
	private void netplay() {

		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare here is asynchronous, so loading a network source does not block the thread
			// that delivered the command.
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			// This flag is set as soon as preparation is requested, before any audio actually
			// plays.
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
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}

	/**
	 * Broadcasts, resets the player to idle (dropping its data source), then clears the current
	 * track name and the playing flag in MyDefinition.
	 */
	private void stop() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		this.sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		// After release the player object can no longer be used.
		mediaplayer.release();
		super.onDestroy();
	}
}
