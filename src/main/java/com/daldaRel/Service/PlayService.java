/*
 * Plays one audio track at a time through a single MediaPlayer created with the service. Start
 * intents carry a path and a command code, and onStartCommand uses the code to pick play, stop or
 * netplay. Each of these resets the shared player first, so a new command replaces whatever is
 * playing. Every play and stop sends the UPDATE_ADAPTER broadcast, and the shared MyDefinition
 * fields record whether something is playing and which track name is current.
 */
package com.daldaRel.Service;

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
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	private int msg;
	private MediaPlayer mediaplayer = null;
	private String path = null;
	public static final String UPDATE_ADAPTER = "udapte_adapter";

	public PlayService() {
		path = null;
		mediaplayer = new MediaPlayer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Nothing runs when the path extra is absent, even for SERVICE_STOP, and an unknown msg
		// code (the default is 0) is ignored.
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

		return START_NOT_STICKY;
	}

	private void play() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			// Local files are opened through a descriptor and prepared synchronously, so playback
			// starts before play returns; a failure is only printed and leaves isplaying
			// unchanged.
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(fis.getFD());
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
		// Set after the try so it is attached even when preparing failed; at the end of the track
		// stop() already broadcasts, and a second UPDATE_ADAPTER follows it.
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {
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
			// Here the path string is handed straight to the player, not opened as a local file,
			// and it is prepared in the background and starts once the source is ready.
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			// The flag is set as soon as preparing is requested, before onPrepared has started any
			// sound.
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

	private void stop() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		// reset returns the player to its idle state so the next play or netplay can set a new
		// source; the player is released only in onDestroy.
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;

	}

	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
