/*
 * Plays one audio track at a time in a started (not bound) service, driven by intents that carry a
 * "path" string extra and a "msg" int extra. onStartCommand uses msg to choose local playback,
 * network playback or stop. All three share one MediaPlayer, created in the constructor and reset
 * before each reuse. Each play or stop sends an UPDATE_ADAPTER broadcast and updates the static
 * playing flag and name in MyDefinition.
 */
package com.norbeVan.Service;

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
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY=1003;
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	private MediaPlayer mediaplayer = null;
	private String path = null;
	private int msg;
	public PlayService() {
		// Created once per service instance; play, netplay and stop reset it instead of recreating
		// it, and onDestroy releases it.
		mediaplayer = new MediaPlayer();

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only driven through
		// startService intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		// A missing path skips every case, including stop; an absent or unknown msg (default 0)
		// matches no case either.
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

		// Not sticky, so the service is not recreated with a null intent after being killed.
		return START_NOT_STICKY;
	}

	private void play() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			// reset returns the player to the idle state, which setDataSource requires even when a
			// previous track is still playing.
			mediaplayer.reset();
		}
		
			FileInputStream input;
			try {
				File file=new File(path);
				input = new FileInputStream(file);
				mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaplayer.setDataSource(input.getFD());
				// prepare blocks until ready, which suits a local file; the network path uses
				// prepareAsync instead.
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
		

		// On natural end, stop already broadcasts UPDATE_ADAPTER, so listeners get it twice for a
		// local track.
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
				mediaplayer.setDataSource(path);
				// Start waits for the prepared callback because prepareAsync returns before the
				// stream is ready.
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
		MyDefinition.Mp3_Info.mp3_name="";
		MyDefinition.PlayStatue.isplaying = false;
	}


	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
