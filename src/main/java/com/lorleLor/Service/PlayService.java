/*
 * Plays ringtones in a started service driven by intent extras: "path" names the audio and "msg"
 * picks SERVICE_PLAY for a local file, SERVICE_NET_PLAY for a URI or network address, or
 * SERVICE_STOP. One MediaPlayer is reused and reset before each new source. Each play and stop
 * broadcasts UPDATE_ADAPTER so lists can redraw, and shared MyDefinition fields record whether
 * something is playing. An intent with no path or an unknown msg does nothing.
 */
package com.lorleLor.Service;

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

/*
 1.播放歌曲（SERVICE_PLAY）
 2.停止歌曲（SERVICE_STOP）
 3.播放网络歌曲（SERVICE_NET_PLAY）
 4.更新UI（UPDATE_ADAPTER）
*/

public class PlayService extends Service {
	
	public final static int SERVICE_PLAY = 1001;
	public final static int SERVICE_STOP = 1002;
	public final static int SERVICE_NET_PLAY = 1003;
	private MediaPlayer mediaplayer = null;
	private String path = null;
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	/**
	 * Last command code read from the intent; it is 0 when the extra is missing, which matches no
	 * case in the switch.
	 */
	private int msg = 0;
	
	public PlayService(){
		mediaplayer = new MediaPlayer();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		//防止path为空
		if (path == null){ 
		}
		else{
			switch(msg){
				case SERVICE_PLAY : play(); break;
				case SERVICE_STOP : stop(); break;
				case SERVICE_NET_PLAY : netplay(); break;
			}				
		}
		// Not sticky: a restart would bring a null intent, which getStringExtra would not survive.
		return START_NOT_STICKY;
	}
	

	private void play(){
		//设置要更新Play状态的列表项
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);	

		if (mediaplayer != null) {
			// reset returns the player to the idle state, the only state where setDataSource is
			// allowed; a player that already has a source would throw IllegalStateException.
			mediaplayer.reset();
		}
		
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());		
			// prepare blocks until the file is ready, so start follows at once, and isplaying is
			// set only if no exception came first.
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
					// stop already broadcasts UPDATE_ADAPTER, so a finished track sends it twice.
					stop();
					//设置要更新Stop状态的列表项
					Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
					sendBroadcast(broadIntent);			
				}
		});
		
	}
	
	/**
	 * Plays the path as a URI or network address; it starts once enough data is buffered.
	 */
	private void netplay(){
		if (mediaplayer != null) {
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
			// prepareAsync returns at once and playback begins in onPrepared, so isplaying is true
			// before any sound plays.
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
	
	private void stop(){
		
		//设置要更新Stop状态的列表项
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);	
		
		if (mediaplayer != null) {
			// After reset the player needs a new data source before it can play again.
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		// After release this player cannot be used; a new one comes only with a new service
		// instance.
		mediaplayer.release();
		super.onDestroy();
	}
}
