/*
 * Background service that plays one audio clip at a time with a single reused MediaPlayer, driven
 * by startService intents that carry a path extra and a msg code. play opens a local file and
 * prepares it synchronously. netplay hands the path to the player and starts it once asynchronous
 * preparation completes. stop resets the player and clears the shared MyDefinition play state.
 * play and stop broadcast UPDATE_ADAPTER so listeners can refresh.
 */
package com.DorlaRex.Service;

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
	public final static int SERVICE_PLAY=1001;
	public final static int SERVICE_STOP=1002;
	public final static int SERVICE_NET_PLAY=1003;
	public final static String UPDATE_ADAPTER="udapte_adapter";
	private String path=null;
	private int msg;
	private MediaPlayer mediaplayer=new MediaPlayer();
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	public int onStartCommand(Intent intent,int flags,int startId){
		this.path=intent.getStringExtra("path");
		this.msg=intent.getIntExtra("msg", 0);
		// An intent without a path is ignored, stop requests included, and START_NOT_STICKY means
		// the service is not recreated after being killed.
		if(this.path!=null)
		{
			switch(this.msg)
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
			default:break;
			}
		}
		return START_NOT_STICKY;
	}
	private void play()
	{
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent); 
		if (mediaplayer != null) {
			// Reset returns the reused player to its idle state, so a new data source can be set
			// even while a clip is playing.
			mediaplayer.reset();
		}
		try{
			File file=new File(path);
			FileInputStream fis=new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(fis.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			MyDefinition.PlayStatue.isplaying=true;
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}catch(IllegalStateException e)
		{
			e.printStackTrace();
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		// Attached after the try, so it is set even when preparation failed. When a clip ends,
		// stop resets the player and clears the state, and a further UPDATE_ADAPTER is sent.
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
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		try{
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			// Set as soon as preparation is queued, before the stream actually starts.
			MyDefinition.PlayStatue.isplaying=true;
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}catch(IllegalStateException e)
		{
			e.printStackTrace();
		}catch(IOException e)
		{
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
		if(mediaplayer!=null)
		{
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name="";
		MyDefinition.PlayStatue.isplaying=false;	
	}

	@Override
	public void onDestroy() {
		// The single player is released only here; play, netplay and stop merely reset it.
		mediaplayer.release();
		super.onDestroy();
	}
}
