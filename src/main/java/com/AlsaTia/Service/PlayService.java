/*
 * Plays one audio source at a time as a started service. Each start intent carries a "path" extra
 * and an int "msg" extra that picks local-file playback, stop, or playback from a string source. A
 * single MediaPlayer lives as long as the service; every action resets it before use, and
 * onDestroy releases it. Playback state is kept in MyDefinition.PlayStatue.isplaying, and play and
 * stop send UPDATE_ADAPTER broadcasts so receivers can refresh.
 */
package com.AlsaTia.Service;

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

public class PlayService extends Service{

	/**
	 * These three codes are the values of the "msg" extra; any other value, including the default
	 * 0 when the extra is missing, does nothing.
	 */
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	private int msg;
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	private String path = null;
	/**
	 * Created together with the service and reused for every command; reset() returns it to the
	 * idle state so a new data source can be set.
	 */
	private MediaPlayer mediaplayer = new MediaPlayer();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		

		// Without a "path" extra no action runs, so even a SERVICE_STOP intent must carry a path.
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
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
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after its process is
		// killed, so onStartCommand is never called with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Broadcasts first, then opens the file through a FileInputStream and prepares synchronously
	 * before starting; any exception is printed and leaves isplaying unchanged.
	 */
	private void play(){
		
	
		 // 构造广播Intent
		 Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		 // 发出广播
	     sendBroadcast(broadIntent);
		if(mediaplayer != null)
		{
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC) ;
			mediaplayer.setDataSource(input.getFD());
			mediaplayer.prepare();
			mediaplayer.start();
			// Reached only when prepare() and start() both returned without throwing.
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
		
		//播放完毕时完成资源释放
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				// stop() already sends UPDATE_ADAPTER, so when a local file finishes, receivers
				// get two broadcasts in a row.
				stop();
				 // 构造广播Intent
				 Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				 // 发出广播
			     sendBroadcast(broadIntent);
			}    	
		});
	}
	
	/**
	 * Here "path" is handed to the player as a string, so it may be a network URL; it is
	 * prepared in the background and starts once enough data is buffered.
	 */
	private void netplay(){
		
		if(mediaplayer != null)
		{
			mediaplayer.reset();
		}
		try {			
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC) ;
			mediaplayer.setDataSource(path);
			 // 缓冲
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// prepareAsync() returns at once and start() runs later in onPrepared, so isplaying
			// becomes true before any sound is heard.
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
		
		//播放完毕时完成资源释放
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				// This path sends no broadcast of its own; the one from stop() is the only notice
				// of the end.
				stop();
			}    	
		});
	}
	
	/**
	 * Uses reset() rather than release(), so the same player can take the next play or netplay
	 * command.
	 */
	private void stop(){
		
		 // 构造广播Intent
		 Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		 // 发出广播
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
		// After release() the player can no longer be used, which is why this happens only when
		// the service is destroyed.
		mediaplayer.release();
		super.onDestroy();
	}
}
