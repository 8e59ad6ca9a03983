/*
 * Plays one audio source at a time through a single MediaPlayer, as a started service that cannot
 * be bound. Each start intent carries a path and a "msg" code choosing local playback, stop or
 * streaming playback. Playing state goes to MyDefinition.PlayStatue.isplaying and
 * Mp3_Info.mp3_name, and UPDATE_ADAPTER is broadcast on local play, on every stop and on local
 * completion so listeners can refresh. The player is reset before each new source and released
 * only in onDestroy.
 */
package com.norriVik.Service;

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
	private	String 	path 	= null;
	private int 	msg		= 0;
	private MediaPlayer	mediaplayer = new MediaPlayer();
	public static final int		SERVICE_PLAY = 1001;
	public static final int		SERVICE_STOP = 1002;
	public static final int		SERVICE_NET_PLAY = 1003;
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		path 			= intent.getStringExtra("path");
		msg				= intent.getIntExtra("msg", 0);
		// An intent without a "path" extra is ignored, so even a stop request has to carry a path.
		if(path != null){
			// An unknown or missing code, such as the default 0, does nothing.
			switch(msg){
			case SERVICE_PLAY:
				play();
				break;
			case SERVICE_STOP:
				stop();
				break;
			case SERVICE_NET_PLAY:
				netplay();
			}
		}
		// Not sticky: the system does not restart the service with a null intent after it is
		// killed.
		return START_NOT_STICKY;
	}
	private void play(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		File 			file 		= null;
		FileInputStream			input 		= null;

		if(mediaplayer != null) {
			// reset returns the player to its idle state, the only state in which setDataSource
			// may be called again.
			mediaplayer.reset();
		}
		try {
			file = new File(path);
			input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			// prepare blocks until the local file is ready, so start can follow at once.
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

		// On natural end of playback stop resets the player, and the completion listener sends one
		// more UPDATE_ADAPTER besides the one from stop.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mediaplayer){
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}
	private void netplay(){
		if(mediaplayer != null) {
			mediaplayer.reset();
		}
		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The path here can be a URL; prepareAsync returns at once and the onPrepared listener
			// starts playback when buffering is done.
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			// isplaying is set as soon as preparation has been requested, before playback actually
			// starts.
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

		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mediaplayer){
				stop();
			}
		});
	}
	private void stop(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer != null) {
			mediaplayer.reset();
		}
		// Clearing the current name and the flag tells readers of MyDefinition that nothing is
		// playing.
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy()
	{
		mediaplayer.release();
		super.onDestroy();
	}
}
