/*
 * Started service that plays one sound at a time through a single reused MediaPlayer. Each start
 * intent carries a "path" string and an int "msg": 1001 plays a local file, 1002 stops, and 1003
 * streams the path as a URL. Intents without a path, or with any other code, do nothing. Playback
 * state is shared through the static MyDefinition.PlayStatue.isplaying and Mp3_Info.mp3_name
 * fields, and UPDATE_ADAPTER broadcasts let listeners refresh. onBind returns null, so the service
 * cannot be bound.
 */
package com.norneTra.Service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ye.MyDefinition.MyDefinition;

@SuppressWarnings("deprecation")
public class PlayService extends Service {

	public static final String UPDATE_ADAPTER = "udapte_adapter";

	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;

	private int msg;
	private String path = null;
	private MediaPlayer mediaplayer = new MediaPlayer();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	public int onStartCommand(Intent intent, int flags, int startId) {
		path = intent.getStringExtra("path");
		// A missing "msg" extra defaults to 0, which matches no case.
		msg = intent.getIntExtra("msg", 0);

		if (path != null) {
			switch (msg) {
			case SERVICE_PLAY:{
				play();
				break;
			}
			case SERVICE_STOP:{
				stop();
				break;
			}
			case SERVICE_NET_PLAY:{
				netplay();
				break;
			}
			}
		}
		// Every command, including ignored ones, returns the not-sticky start mode.
		return START_NOT_STICKY;
	}

	/**
	 * Resetting first returns the player to the idle state, where a new data source is accepted
	 * even if a sound is already playing. isplaying becomes true only if prepare and start
	 * succeed, since any exception skips that line. The completion listener is attached again on
	 * every call; when the sound ends it calls stop and then sends a second UPDATE_ADAPTER
	 * broadcast.
	 */
	private void play() {
		Intent broadIntent = new Intent().setAction(PlayService.UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);

			mediaplayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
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

		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(PlayService.UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}
	/**
	 * prepareAsync returns at once and playback starts in onPrepared, so isplaying is set to true
	 * before any sound is heard. On completion only stop runs, and it sends the single broadcast.
	 */
	private void netplay() {
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			mediaplayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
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
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}
	/**
	 * Sends UPDATE_ADAPTER before resetting, then clears the shared name to "" and marks nothing
	 * playing.
	 */
	private void stop() {

		Intent broadIntent=new Intent().setAction(PlayService.UPDATE_ADAPTER);
		sendBroadcast(broadIntent);

		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	/**
	 * After release the player cannot be used again; a new service instance builds a fresh one in
	 * its field initializer.
	 */
	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
