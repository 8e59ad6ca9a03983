/*
 * Plays an audio path handed in through start intents and keeps a shared play flag in step with
 * the player. onStartCommand reads the "path" and "msg" extras and, when a path is present, routes
 * to play for a local file, netplay for a path handed straight to MediaPlayer, or stop. All three
 * use one MediaPlayer that is reset before each new source, and play and stop send the
 * UPDATE_ADAPTER broadcast so lists can refresh.
 */
package com.obroRia.Service;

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
	public static final int SERVICE_NET_PLAY = 1003;
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	private String path = null;
	private MediaPlayer mediaplayer=new MediaPlayer();
	private int msg;

	/**
	 * Returning null means the service can only be started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		path=intent.getStringExtra("path");
		msg=intent.getIntExtra("msg", 0);
		// A start without a path is ignored entirely, even a stop request.
		if(path==null)
		{}
		else
		{
			
			switch (msg)
			{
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
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver this request.
		return START_NOT_STICKY;
	}

	private void play()
	{
		// The broadcast goes out before the new file is loaded, so receivers hear of the change
		// even if loading then fails.
		Intent broadIntent=new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer!=null)
		{
			// reset puts the player back in its idle state, which setDataSource requires after any
			// earlier playback.
			mediaplayer.reset();
		}
		try 
		{
			File file = new File(path);
			FileInputStream input=new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// Reached only when prepare and start both succeed; a caught exception leaves the flag
			// as it was.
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
		
		// On natural end, stop resets the player and broadcasts, then this listener broadcasts a
		// second time.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				stop();
				Intent broadIntent=new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}

		});
	}
	private void netplay()
	{
		if(mediaplayer!=null)
		{
			mediaplayer.reset();
		}
		try 
		{
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
			});
			// prepareAsync returns at once and sound starts only in onPrepared, so isplaying
			// becomes true before playback actually begins.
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
		
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				stop();
			}

		});
	}
	private void stop()
	{
		Intent broadIntent=new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer!=null)
		{
			mediaplayer.reset();
		}
		// Clearing the current name together with the flag marks nothing as playing.
		MyDefinition.Mp3_Info.mp3_name="";
		MyDefinition.PlayStatue.isplaying=false;
	}

	
	@Override
	public void onDestroy()
	{
		// release frees the native player, so the field cannot be used after this.
		mediaplayer.release();
		super.onDestroy();
	}
}
