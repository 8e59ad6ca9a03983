/*
 * Plays one audio source at a time through a single MediaPlayer, driven by start intents. The path
 * extra names a local file or network address, and the msg extra picks play, stop or network play.
 * Each command resets the player first. Local play and stop broadcast UPDATE_ADAPTER so listeners
 * can refresh. The shared MyDefinition.PlayStatue.isplaying flag goes true when playback is
 * started and false on stop or completion.
 */
package com.DranoVo.Service;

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
	
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	private String path = null;
	private MediaPlayer mediaplayer = new MediaPlayer();
	private int msg;
	/**
	 * Action broadcast before local playback starts and on each stop.
	 */
	public final static String UPDATE_ADAPTER = "udapte_adapter";
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Commands without a path extra are ignored, stop included, so a stop request must carry a
	 * path too. Unknown msg values do nothing. START_NOT_STICKY keeps the system from restarting
	 * the service with a null intent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg", 0);
		if(path!=null){
			switch(msg){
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
	
	private void play(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		this.sendBroadcast(broadIntent);//通知adapter更新显示播放状态
		
		if(mediaplayer!=null){
			// Reset returns the player to idle, so a new source can be set even while something is
			// playing.
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream ifstream = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(ifstream.getFD());
			mediaplayer.prepare();//等待
			mediaplayer.start();
			// Set only after start returns; a failure earlier leaves the flag unchanged.
			MyDefinition.PlayStatue.isplaying = true;//正在播放
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On natural end, stop resets and broadcasts, and then a second UPDATE_ADAPTER follows.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				PlayService.this.sendBroadcast(broadIntent);//通知adapter更新显示播放状态
			}
		});
	}
	
	private void netplay(){
		if(mediaplayer!=null){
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
			// prepareAsync returns at once and the prepared listener starts playback later, so
			// isplaying is true before sound begins.
			mediaplayer.prepareAsync();
			MyDefinition.PlayStatue.isplaying = true;//正在播放
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}
	
	private void stop(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		this.sendBroadcast(broadIntent);//通知adapter更新显示播放状态
		
		if(mediaplayer!=null){
			mediaplayer.reset();
		}
		// Clears the shared current mp3 name and playing flag.
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		// Frees the player, which is created once with the service.
		mediaplayer.release();
		super.onDestroy();
	}
}
