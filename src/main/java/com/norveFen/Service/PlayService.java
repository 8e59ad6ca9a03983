/*
 * Plays one audio source at a time with a single MediaPlayer, driven by start intents that carry a
 * "path" extra and a "msg" extra. msg chooses local playback, stop or network streaming; an intent
 * without a path does nothing. Local play and stop broadcast UPDATE_ADAPTER so listening screens
 * can refresh. The shared playing flag and current track name in MyDefinition are updated as
 * playback starts and stops. The service cannot be bound.
 */
package com.norveFen.Service;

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
	 * msg codes read in onStartCommand; any other value, including the default 0, is ignored.
	 */
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;

	public static final String UPDATE_ADAPTER = "udapte_adapter";
	private String path = null;
	private int msg;
	private MediaPlayer mediaplayer = null;

	public PlayService() {
		// One player is reused for the whole service life and reset before each new source.
		mediaplayer = new MediaPlayer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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

		// The service is not recreated with these commands if the system kills it.
		return START_NOT_STICKY;
	}

	private void play() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			// reset returns the player to idle so setDataSource can be called again.
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// Set only when start is reached; an exception above leaves the flag unchanged.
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

		// At natural end, stop resets and broadcasts, and this sends a second UPDATE_ADAPTER.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}

	private void netplay() {
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// path is a URL here; prepareAsync returns at once and playback begins in onPrepared,
			// so isplaying is true before any sound.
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
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end of a stream only stop's single broadcast is sent.
				stop();
			}
		});
	}

	private void stop() {

		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		// Clears the shared current track name and the playing flag, so listeners refreshing after
		// the broadcast see nothing playing.
		MyDefinition.Mp3_Info.mp3_name = "";

		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		// The player cannot be used after release; a new service instance makes a new one.
		mediaplayer.release();
		super.onDestroy();
	}
}
