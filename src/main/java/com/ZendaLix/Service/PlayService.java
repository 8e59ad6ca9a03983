/*
 * A started service that plays audio as directed by intent extras: "path" holds a local file path
 * or stream location, and "msg" picks play, stop or network play. All commands share one
 * MediaPlayer, reset between uses and released only in onDestroy. Play and stop send the
 * UPDATE_ADAPTER broadcast so listeners can refresh. They also keep MyDefinition's isplaying flag
 * and current mp3 name in step.
 */
package com.ZendaLix.Service;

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
	public static final String UPDATE_ADAPTER = "udapte_adapter" ;
	// file path
	private String path = null;
	// message
	private int msg ;
	// constant int
	public static final int SERVICE_PLAY = 1001 ;
	public static final int SERVICE_STOP = 1002 ;
	public static final int SERVICE_NET_PLAY = 1003 ;
	// Media player
	private MediaPlayer mediaplayer = new MediaPlayer();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without a path is ignored. A missing msg defaults to 0, which matches no case.
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		if(path != null){
			switch (msg) {
			case SERVICE_PLAY:
				play();
				break;
			case SERVICE_STOP :
				stop();
				break;
			case SERVICE_NET_PLAY :
				netplay();
			default:
				break;
			}
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated to resend the
		// command.
		return START_NOT_STICKY;
	}
	
	private void play() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			// reset returns the player to the idle state from any state, which setDataSource
			// requires.
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// The flag is set only when prepare and start succeed; an exception jumps past it.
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
		// On completion, stop sends one broadcast and this listener sends a second.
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
			// The string form accepts a path or a network location. prepareAsync returns at once,
			// and playback starts in onPrepared.
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			// Set as soon as preparation is queued, before any sound plays.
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
	
	/**
	 * Resets rather than releases, so the same player can serve the next command. It also clears
	 * the current track name and the playing flag.
	 */
	private void stop() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "" ;
		MyDefinition.PlayStatue.isplaying = false ;
	}

	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
