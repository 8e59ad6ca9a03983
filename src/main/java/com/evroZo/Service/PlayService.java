/*
 * Plays audio on request from intents that carry a "path" string and a "msg" code, which choose
 * local file playback, stop or network streaming. One MediaPlayer is reused for every command and
 * is reset before each new source. Starting and stopping send an UPDATE_ADAPTER broadcast so that
 * listeners can refresh. Shared fields in MyDefinition record whether playback is on and hold the
 * current track name. Binding is not offered, so clients reach the service only through
 * startService intents.
 */
package com.evroZo.Service;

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
     * Command codes read from the intent's "msg" extra; any other value, including the default 0
     * when the extra is absent, matches no case and does nothing.
     */
    public static final int SERVICE_PLAY = 1001;
    public static final int SERVICE_STOP = 1002;
    public static final int SERVICE_NET_PLAY = 1003;


    public static final String UPDATE_ADAPTER = "udapte_adapter";
    private String path = null;
    private int    msg;
    /**
     * Created along with the service and kept for its whole life; it is released only in
     * onDestroy, so no command may touch it after that.
     */
    private MediaPlayer mediaplayer=new MediaPlayer();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        path = intent.getStringExtra("path");
        msg  = intent.getIntExtra("msg",0);
        // A missing "path" extra skips the command entirely, even SERVICE_STOP, so a stop request
        // must still carry some path.
        if(path==null)
            ;
        else{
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
        // With START_NOT_STICKY the system does not restart a killed service with a null intent,
        // which getStringExtra above could not handle.
        return START_NOT_STICKY;
    }


    private void play(){
         // Listeners are told to refresh before the new file is loaded.
         Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
         sendBroadcast(broadIntent);
         if(mediaplayer!=null){
             // reset returns the player to the idle state, which setDataSource needs after an
             // earlier track was loaded.
             mediaplayer.reset();
         }
         try {
             File file=new File(path);
             FileInputStream fileinput=new FileInputStream(file);
             mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
             // The player reads through the stream's file descriptor, and prepare runs
             // synchronously, so the caller waits until the file is decoded enough to start.
             mediaplayer.setDataSource(fileinput.getFD());
             mediaplayer.prepare();
             mediaplayer.start();
             // Set only when start is reached; any exception from opening or preparing the file is
             // printed and leaves the flag as it was.
             MyDefinition.PlayStatue.isplaying=true;
         }catch (FileNotFoundException e) {
             e.printStackTrace();
         }catch (IllegalArgumentException e){
             e.printStackTrace();
         }catch(IllegalStateException e){
             e.printStackTrace();
         }catch (IOException e){
             e.printStackTrace();
         }
         // The listener is set after the try even if loading failed; at track end stop resets the
         // player and clears the shared name and flag, then a second UPDATE_ADAPTER broadcast
         // follows the one stop sends.
         mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
             @Override
             public void onCompletion(MediaPlayer mp) {
                stop();
                 Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
                 sendBroadcast(broadIntent);
             }
         });
     }


    // Plays a remote stream given by the path URL
    private void netplay(){
        if(mediaplayer!=null){
            mediaplayer.reset();
        }
        try {
            mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The URL is passed directly as the data source. It is prepared in the background, so
            // the thread that runs onStartCommand does not wait for the stream.
            mediaplayer.setDataSource(path);
            mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback begins only here, once asynchronous preparation has finished.
                    mp.start();
                }
            });
            mediaplayer.prepareAsync();
            // Set as soon as preparation is requested, before the stream actually starts.
            MyDefinition.PlayStatue.isplaying=true;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }catch(IllegalStateException e){
            e.printStackTrace();
        }catch (IOException e){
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
     * Used both for explicit stop commands and at track completion; reset, unlike release, keeps
     * the player usable for the next command.
     */
    private void stop(){
        Intent broadIntent = new Intent().setAction(UPDATE_ADAPTER);
        sendBroadcast(broadIntent);
        if(mediaplayer!=null){
            mediaplayer.reset();
        }
        MyDefinition.Mp3_Info.mp3_name="";
        MyDefinition.PlayStatue.isplaying=false;
    }

    @Override
    public void onDestroy() {
        // release frees the player's native resources; it cannot be used again afterwards.
        mediaplayer.release();
        super.onDestroy();
    }
}
