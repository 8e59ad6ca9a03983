/*
 * Plays one audio source at a time, as a started service that accepts no binding; the starting
 * intent carries a "path" extra and an int "msg" that picks local playback, stop or streamed
 * playback. One MediaPlayer is created in the constructor, reset before each new source so a new
 * request replaces the current one, and released in onDestroy. Each action updates the shared
 * MyDefinition.PlayStatue.isplaying flag, and play and stop broadcast UPDATE_ADAPTER so listeners
 * can refresh.
 */
package com.BrideVex.Service;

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

	private String path = null;
	private MediaPlayer mediaplayer = null;
	
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	public static final String UPDATE_ADAPTER = "udapte_adapter";


	/**
	 * Holds the last request code; only 1001, 1002 and 1003 select an action.
	 */
	private int msg;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public PlayService() {
		mediaplayer = new MediaPlayer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		path = intent.getStringExtra("path");
		msg = intent.getIntExtra("msg",0);
		// Requests without a "path" extra are ignored entirely, including stop requests; a missing
		// "msg" defaults to 0, which matches no case.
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
			default:break;
			}
		}
		
		// After the process is killed the system does not restart the service, so playback is not
		// resumed.
		return START_NOT_STICKY;
	}
	
	private void play(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer!=null){
			// reset returns the player to its idle state, which setDataSource requires; calling
			// setDataSource on a player that already has a source throws IllegalStateException.
			mediaplayer.reset();
		}
		
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(fis.getFD());  
			// prepare is synchronous, so start runs only once the file is decoded and ready.
			mediaplayer.prepare();
			mediaplayer.start();
			// Reached only if every step succeeded; on any caught exception the trace is printed
			// and the flag keeps its old value.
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
		
		// Registered whether or not playback started; on completion stop() broadcasts once and
		// this handler broadcasts a second time.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);

			}
		});

		
	}
	
	/**
	 * Here the path is handed to the player as a string, not as a local file descriptor, and
	 * it is prepared in the background and starts once the source is ready.
	 */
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
			mediaplayer.prepareAsync();
			// Set as soon as preparation is queued, before onPrepared has actually started
			// playback.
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
		
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		
	}
	
	private void stop(){
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if(mediaplayer!=null){
			mediaplayer.reset();
		}
		// Clearing the shared name and flag lets other screens see that nothing is playing.
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}
	
	
	@Override
	public void onDestroy() {
		mediaplayer.release();
		super.onDestroy();
	}
}
