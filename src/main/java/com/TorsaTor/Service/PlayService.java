/*
 * Started service that plays one source at a time through a single MediaPlayer, driven by the
 * Intent extras path and msg. SERVICE_PLAY plays a local file synchronously, SERVICE_NET_PLAY
 * hands path to the player as a data source and starts once async preparation ends, and
 * SERVICE_STOP resets the player. play and stop broadcast UPDATE_ADAPTER, and all three keep
 * MyDefinition.PlayStatue.isplaying in step; stop also clears MyDefinition.Mp3_Info.mp3_name. The
 * player is released in onDestroy.
 */
package com.TorsaTor.Service;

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

	private String path = null;
	private MediaPlayer mediaplayer;
	public static final String UPDATE_ADAPTER ="udapte_adapter";
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	private int msg;
	public PlayService()
	{
		mediaplayer = new MediaPlayer();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		 path = intent.getStringExtra("path");
		 msg = intent.getIntExtra("msg", 0);
		 // Dispatch happens only when path is present, so even a stop request needs a path extra.
		 if(path != null)
		 {
			 switch(msg)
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
			 default:
				 break;
			 }
		 }
		// START_NOT_STICKY: after the process is killed the service is not recreated until a new
		// start command arrives.
		return START_NOT_STICKY;
	}
	private void play()
	{
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		
		if(mediaplayer != null)
		{
			// reset returns the player to idle so a new data source is accepted even while another
			// source is playing.
			mediaplayer.reset();
		}
		 try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// Set only once start has returned; on any caught exception the flag keeps its earlier
			// value.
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
		 // On completion stop already broadcasts, so listeners receive UPDATE_ADAPTER twice.
		 mediaplayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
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
			// prepareAsync returns at once and onPrepared starts playback later, so isplaying is
			// true before audio is heard.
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
		 mediaplayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}
	private void stop()
	{
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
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
