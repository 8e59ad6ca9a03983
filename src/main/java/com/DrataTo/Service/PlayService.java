/*
 * Plays one mp3 at a time through a single MediaPlayer, choosing the action from each start
 * intent's "msg" int extra and "path" string extra. Local files are prepared synchronously from a
 * file descriptor, while network paths are prepared asynchronously and start once ready. The
 * UPDATE_ADAPTER broadcast goes out when local playback starts and on every stop, and the shared
 * MyDefinition.PlayStatue.isplaying flag tracks playback. The player is reset before each new
 * source and released only when the service is destroyed.
 */
package com.DrataTo.Service;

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

/**
 * This is the background MediaPlayer service.
 * It plays local or remote mp3 files and stops playback on request.
 */
public class PlayService extends Service{
	public final static String UPDATE_ADAPTER="udapte_adapter";
	
	public final static int SERVICE_PLAY=1001;
	public final static int SERVICE_STOP=1002;
	public final static int SERVICE_NET_PLAY=1003;
	
	private String path=null;
	private int msg;
	private MediaPlayer mediaplayer=new MediaPlayer();
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		path=intent.getStringExtra("path");
		msg=intent.getIntExtra("msg", 0);
		
		// A null path skips every command, stop included, so callers must send a path even to
		// stop.
		if(null!=path)
		{
			switch (msg) {
			case SERVICE_PLAY:
				play();
				break;
			case SERVICE_STOP:
				stop();
				break;
			case SERVICE_NET_PLAY:
				netplay();break;
			default:
				break;
			}
		}
		
		// START_NOT_STICKY means a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}
	private void play() {
		Intent broadIntent=new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		
		// reset returns the player to idle so setDataSource can be called again after an earlier
		// track.
		if(null!=mediaplayer)
			mediaplayer.reset();
		try {
			File file=new File(path);
			FileInputStream input=new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// Set only after start succeeds; any caught failure leaves the flag as it was.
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
		
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// stop already broadcasts, so a finished local track sends UPDATE_ADAPTER twice.
				stop();
				
				Intent broadIntent=new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}
	
	private void netplay()
	{
		if(null!=mediaplayer)
			mediaplayer.reset();
		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(path);
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			// Set before asynchronous preparation completes, so it reads true while the stream is
			// still buffering.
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
		
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}
	private void stop()
	{
		Intent broadIntent=new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(null!=mediaplayer)
			mediaplayer.reset();
		
		// Clears the shared current-track name along with the playing flag.
		MyDefinition.Mp3_Info.mp3_name="";
		MyDefinition.PlayStatue.isplaying=false;
	}

	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
