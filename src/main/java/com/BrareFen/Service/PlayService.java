/*
 * Plays audio for the path carried in each start intent, either a local file or a network source,
 * or stops it, reusing the one MediaPlayer created with the service. onStartCommand reads the
 * "path" and "msg" extras and dispatches only when path is non-null, so even a stop request has to
 * carry a path. Local play, stop and local completion broadcast UPDATE_ADAPTER, and play and stop
 * keep the static flags in MyDefinition current so other screens can refresh. The player is
 * released only in onDestroy.
 */
package com.BrareFen.Service;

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
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002; 
	public static final int SERVICE_NET_PLAY = 1003;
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
		// The default 0 matches no case, so an intent without "msg" does nothing.
		msg = intent.getIntExtra("msg", 0);
		if(path != null)
		{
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
		
		// With START_NOT_STICKY the system does not restart the service with a null intent, which
		// is why intent is used without a check.
		return START_NOT_STICKY;
	}

	private void play()
	{
		Intent broadIntent = new Intent()
				.setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer != null)
		{
			// reset returns the player to the idle state; calling setDataSource on a player that
			// already has a source throws IllegalStateException.
			mediaplayer.reset();
		}
		try {
				File file = new File(path);
				FileInputStream	input = new FileInputStream(file);
				mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			    mediaplayer.setDataSource(input.getFD());
				// prepare blocks until the local file is ready, so start can follow at once.
				mediaplayer.prepare();
				mediaplayer.start();
				// Reached only when every step above succeeded; any caught exception leaves the
				// flag as it was.
				MyDefinition.PlayStatue.isplaying = true;
			} 
			catch (FileNotFoundException e) 
			{
	
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
	
				e.printStackTrace();
			} catch (IllegalStateException e) {
	
				e.printStackTrace();
			} catch (IOException e) {
	
				e.printStackTrace();
			}
			
			// On completion stop() already broadcasts, so receivers get UPDATE_ADAPTER twice for a
			// local track.
			mediaplayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
			    stop();
			    Intent broadIntent = new Intent()
						.setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
				}
			});
	}
	
	private void netplay()
	{
		if(mediaplayer != null)
		{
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
			// prepareAsync returns at once and playback begins in onPrepared, so isplaying becomes
			// true before any sound starts.
			mediaplayer.prepareAsync();
			MyDefinition.PlayStatue.isplaying = true;
		} 
		catch (FileNotFoundException e) 
		{
	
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
	 * Uses reset rather than stop, so the player goes straight back to idle and the next play or
	 * netplay can set a new source.
	 */
	private void stop() 
	{
		Intent broadIntent = new Intent()
				.setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer != null)
		{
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
