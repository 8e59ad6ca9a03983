/*
 * Plays audio in a started service that is driven by intents. Each start command carries a "path"
 * string and a "msg" code, and the code picks local playback, stop, or streaming playback from
 * them. All three paths reuse one MediaPlayer, resetting it before loading a new source, and
 * record progress in the shared static MyDefinition.PlayStatue.isplaying. Starting, stopping and
 * finishing a track broadcast UPDATE_ADAPTER so a list can recolour its entries.
 */
package com.tellaTro.Service;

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

	/**
	 * Values expected in the intent's "msg" extra; any other value, including the default 0 when
	 * the extra is absent, is ignored.
	 */
	public static final int SERVICE_PLAY = 1001;//启动播放命令 
	public static final int SERVICE_STOP = 1002;//停止播放命令 
	public static final int SERVICE_NET_PLAY = 1003;//在线播放命令 
	
	/**
	 * Action of the broadcast sent when local playback starts, when playback stops, and when a
	 * track finishes.
	 */
	public static final String UPDATE_ADAPTER = "udapte_adapter";
	private String path = null;//传过来的文件路径 
	private int msg;//播放消息 
	
	/**
	 * Created with the service and shared by every command; released only in onDestroy.
	 */
	private MediaPlayer mediaplayer = new MediaPlayer();//媒体播放器对象 
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so callers drive the service only through start intents.
		return null;
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 获得Activity传来的参数
		path = intent.getStringExtra("path");		
		msg = intent.getIntExtra("msg", 0);
		// Without a path nothing happens, even for SERVICE_STOP, so a stop intent must also carry
		// some path.
		if(path!= null){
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
		// Not sticky: the service is not restarted, and no playback state is restored, if the
		// process is killed.
		return START_NOT_STICKY;
	}
	//播放音乐 
	private void play(){
		//播放时更新标题（选中、绿色）
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);		
		//播放时更新标题		
		if(mediaplayer != null)
		{	
		// reset returns the player to the idle state, so a new data source can be set even while a
		// track is playing.
		mediaplayer.reset();
		}		
			try {
				
				File file = new File(path);
				FileInputStream fins = new FileInputStream(file);
				mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaplayer.setDataSource(fins.getFD());
				// prepare blocks the main thread until the file is ready, and start runs only if
				// it succeeds.
				mediaplayer.prepare();
				mediaplayer.start();	
				// Set only when prepare and start both succeed; an exception leaves the flag
				// unchanged.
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
			
			// 当前mp3播放结束，把播放状态设为停止（绿色）
			mediaplayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						// On completion stop resets the player and broadcasts, then this listener
						// broadcasts a second time.
						@Override
						public void onCompletion(MediaPlayer mp) {	
							stop();
							// 播放完时更新标题（未播放的、还原默认色）
							Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
							sendBroadcast(broadIntent);							
						}
					});		
		}	
	
	//在线播放音乐 
	private void netplay(){
		if(mediaplayer != null)
		{	
		mediaplayer.reset();
		}		
			try {
				
				mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The path is passed as a string, so a network URL can be streamed.
				mediaplayer.setDataSource(path);
				mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				// prepareAsync returns at once and the listener above starts playback later, so
				// isplaying becomes true before sound begins.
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
			
			// 当前mp3播放结束，把播放状态设为停止（绿色）
			mediaplayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {	
							// Completion only calls stop, which sends a single broadcast.
							stop();
						}
					});		
		}	
	
	
	private void stop(){
		//停止时更新标题（未播放的、还原默认色）
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);		
		//停止时更新标题
		if(mediaplayer != null)
		{		
		mediaplayer.reset();
		}	
		// Clears the shared current-track name so other screens show nothing as playing.
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
