/*
 * Started service that plays one audio track at a time from a path given in the start intent.
 * onStartCommand reads the path and a msg code and dispatches to local play, stop or stream play.
 * All three share one MediaPlayer that is reset before reuse. State changes send an UPDATE_ADAPTER
 * broadcast and update the global MyDefinition.PlayStatue.isplaying flag so screens can refresh.
 */
package com.ElsaTra.Service;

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

	public final static int SERVICE_PLAY = 1001;
	public final static int SERVICE_STOP = 1002;
	public final static int SERVICE_NET_PLAY = 1003;
	public final static String UPDATE_ADAPTER = "udapte_adapter";

	private String path = null;
	private MediaPlayer mediaplayer = new MediaPlayer();
	private int msg;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		// An intent without a path is ignored, as is any msg other than the three codes;
		// START_NOT_STICKY means the system does not restart the service after killing it.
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
		// Opens the file by descriptor and prepares synchronously, so start runs only once the
		// player is ready; isplaying is set only if every step succeeds.
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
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

			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the natural end, stop runs, which broadcasts once, and then one more
				// broadcast is sent here.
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
			// Treats path as a URI for streaming; prepareAsync returns at once and playback begins
			// in onPrepared, so isplaying is true before sound starts.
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
				stop();
			}
		});
	}
	
	private void stop() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			// reset returns the player to idle so the next play can set a new data source; the
			// current track name is cleared along with the flag.
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		// The player is released with the service and is not used again afterwards.
		mediaplayer.release();
		super.onDestroy();
	}
}
