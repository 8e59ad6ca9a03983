/*
 * Wraps the platform MediaStore audio table for a given Context. It adds a title and path row when
 * no row has that title, removes rows by file path, and asks the media scanner to rescan external
 * storage. update_audio_meta registers a receiver for scanner start and finish broadcasts, then
 * sends the scan request. unregisterReceiver removes that same receiver, so it must be called
 * after update_audio_meta.
 */
package com.AlsaTia;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import ye.Mp3Info.Mp3Info;

public class MyContentProvider{
	private Context context = null;
	/**
	 * Set only by the two-argument constructor; otherwise it stays null.
	 */
	private Handler handler = null;
	private ScanSdFilesReceiver scanReceiver;
	
	public MyContentProvider(Context context){
		this.context = context;
	}
	
	public MyContentProvider(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Matches on title, not path, so a second file whose title already exists is not added.
	 */
	public void insert_audio_meta(Mp3Info mp3info){
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.TITLE+"=?", new String[]{mp3info.getMp3_name()}, null);
        System.out.println(cursor.getCount());
        if(cursor.getCount() == 0){
        	values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
        	values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
        	
        	resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);//only insert the new item in database
        }
        cursor.close();
    }
    
    /**
     * Deletes every MediaStore audio row whose DATA column equals mp3_url exactly.
     */
    public void delete_audio_meta(String mp3_url){
    	ContentResolver resolver = context.getContentResolver();
    	resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA+"=?", new String[]{mp3_url});
    }
    
    public void update_audio_meta(){
    	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        scanReceiver = new ScanSdFilesReceiver();
        context.registerReceiver(scanReceiver, intentFilter);
        //receiver is registered first: prevent notifications arriving before the receiver exists
        context.sendBroadcast(new Intent(
             Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
             Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
    }
    	       
    private class ScanSdFilesReceiver extends BroadcastReceiver {// receives media scanner start/finish events
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
                
            }
            if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
        	    if(handler!=null){
                }
            }
        }
    }
    
    /**
     * Must follow update_audio_meta, since scanReceiver is null before it. Each update_audio_meta
     * call replaces the field with a new receiver.
     */
    public void unregisterReceiver(){
    	context.unregisterReceiver(scanReceiver);
    }
}
