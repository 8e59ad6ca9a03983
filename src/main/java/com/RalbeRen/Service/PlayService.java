/*
 * Plays one audio item at a time on a single shared MediaPlayer, driven by start intents that
 * carry a "path" string and a "msg" command code. onStartCommand dispatches to one of three
 * methods: play opens a local file through a descriptor, netplay hands the path straight to the
 * player and prepares it asynchronously, and stop resets the player. Play and netplay reset the
 * shared player before reuse. Play and stop send an UPDATE_ADAPTER broadcast and update the static
 * playing flag in MyDefinition, and stop also updates the track name there, so other screens can
 * read the state.
 */
package com.RalbeRen.Service;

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

public class PlayService extends Service
{
	/**
	 * Command codes read from the "msg" extra; a missing extra yields 0, which matches none of
	 * these and does nothing.
	 */
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;

	public static final String UPDATE_ADAPTER = "udapte_adapter";
	
	private int msg;
	private String path = null;

	private MediaPlayer mediaplayer = new MediaPlayer();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		this.path = intent.getStringExtra("path");
		this.msg = intent.getIntExtra("msg", 0);

		// Intents without a path are ignored entirely, stop requests included.
		if (path != null)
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

		// After killing the service the system will not restart it with a null intent, which
		// matters because the first line of this method reads extras from the intent.
		return START_NOT_STICKY;
	}

	private void play()
	{
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		
		if (mediaplayer != null)
		{
			// Reset returns the player to its idle state so a new data source can be set even
			// while another track is still playing.
			mediaplayer.reset();
		}

		try
		{
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
			mediaplayer.setDataSource(input.getFD());
			// Synchronous prepare blocks the calling thread until the file is ready to start.
			mediaplayer.prepare();
			mediaplayer.start();
			MyDefinition.PlayStatue.isplaying = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				stop();		
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}

	private void netplay()
	{
		if (mediaplayer != null)
		{
			mediaplayer.reset();
		}

		try
		{
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
			mediaplayer.setDataSource(path);
			// Playback can begin only after asynchronous preparation finishes, so start is
			// deferred to this callback.
			mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
			});
			mediaplayer.prepareAsync();
			// The flag is set as soon as preparation is requested, before any audio is heard.
			MyDefinition.PlayStatue.isplaying = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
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
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		
		if (mediaplayer != null)
		{
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy()
	{
		// Once released, the player cannot be reused.
		mediaplayer.release();
		super.onDestroy();
	}
}
