/*
 * Plays audio in a background Android service driven by start intents: each intent carries a
 * "path" extra and an integer "msg" that picks local playback, stop, or streaming playback. One
 * MediaPlayer lives as long as the service; each command resets it before loading a new source,
 * and onDestroy releases it. Playback state is copied into shared static fields in MyDefinition.
 * An UPDATE_ADAPTER broadcast goes out when local playback starts and whenever stop() runs, so
 * listeners can refresh.
 */
package ye.JJRingMaker.Service;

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
	 * Command codes read from the "msg" extra; any other value, including the default 0 when the
	 * extra is missing, does nothing.
	 */
	public static final int SERVICE_PLAY = 1001;
	public static final int SERVICE_STOP = 1002;
	public static final int SERVICE_NET_PLAY = 1003;
	
	/**
	 * Action of every broadcast this service sends; receivers must register for this exact
	 * spelling.
	 */
	public static final String UPDATE_ADAPTER = "udapte_adapter";

	private String path = null;
	private int msg;
	/**
	 * Created once with the service and reused by every command, so reset() must return it to the
	 * idle state before each new data source.
	 */
	private MediaPlayer mediaplayer = new MediaPlayer();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.path = intent.getStringExtra("path");
		this.msg = intent.getIntExtra("msg", 0);
		// Commands without a path are ignored, stop included, so a caller must send some path even
		// to stop playback.
		if (path != null) {
			switch (msg) {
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
		// Not sticky: a restarted service would get a null intent, and the getStringExtra call
		// above would then throw.
		return START_NOT_STICKY;
	}

	private void play() {
		// The broadcast goes out before loading, so listeners refresh even if the file then fails
		// to open.
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			// setDataSource is only valid from the idle state; without this reset, a second play
			// while a song is loaded would throw IllegalStateException.
			mediaplayer.reset();
		}
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(input.getFD());
			// prepare() is synchronous and runs on the thread that delivered onStartCommand.
			mediaplayer.prepare();
			mediaplayer.start();
			// Set only after start() succeeds; on any caught exception the flag keeps its previous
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
		// Attached after the try block, so it is registered even when loading failed. On natural
		// end, stop() broadcasts once and this listener broadcasts a second time.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
				sendBroadcast(broadIntent);
			}
		});
	}
	
	/**
	 * Streams from the path as a URL. prepareAsync returns at once and the prepared listener
	 * starts playback, so the calling thread is not held up by the network.
	 */
	private void netplay()
	{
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
			mediaplayer.prepareAsync();
			// Marked as playing as soon as preparation is queued, before any audio is heard.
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

	/**
	 * Resets the player, then clears the shared current-song name and the playing flag; any later
	 * play must set a new data source.
	 */
	private void stop() {
		Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
		sendBroadcast(broadIntent);
		if (mediaplayer != null) {
			mediaplayer.reset();
		}
		MyDefinition.Mp3_Info.mp3_name = "";
		MyDefinition.PlayStatue.isplaying = false;
	}

	@Override
	public void onDestroy() {
		// Frees the player's native resources; the object cannot be used after this.
		mediaplayer.release();
		super.onDestroy();
	}
}
