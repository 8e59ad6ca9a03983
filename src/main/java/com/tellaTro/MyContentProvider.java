/*
 * Thin wrapper over the system MediaStore audio table for the given context. insert_audio_meta
 * adds a row with title and file path unless a row with that title exists, delete_audio_meta
 * removes rows by file path, and update_audio_meta asks the media scanner to rescan external
 * storage while listening for its start and finish broadcasts. unregisterReceiver has to follow
 * update_audio_meta, since the receiver field is only set there.
 */
package com.tellaTro;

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

public class MyContentProvider {

	private Context context = null;
	private ScanSdFilesReceiver scanReceiver;
	private Handler handler = null;
	
	public MyContentProvider(Context context)
	{
		this.context = context;
	}
	/**
	 * The handler is set only through this constructor; with the one-argument constructor it stays
	 * null, and the receiver's finish check then never passes.
	 */
	public MyContentProvider(Context context,Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}
	public void insert_audio_meta(Mp3Info mp3info)
	{
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues();
    	// Duplicates are judged by TITLE alone, so two files with the same name but different
    	// paths get only one row.
    	Cursor cursor=resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.TITLE+"=?", new String[]{mp3info.getMp3_name()}, null);
    	System.out.println(cursor.getCount());
    	if(cursor.getCount() == 0)
    	{
    		values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name()); 
    		values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path()); 
    		resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    	}
    	cursor.close();
	}
	public void delete_audio_meta(String mp3_url)
	{
    	ContentResolver resolver = context.getContentResolver();
    	// Matches on the DATA column, so the argument must be the exact stored file path.
    	resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{mp3_url});
	}
	public void update_audio_meta()
	{
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file: URI as their data, so without this scheme the filter
		// would not match them.
		intentFilter.addDataScheme("file");
		scanReceiver = new ScanSdFilesReceiver();                                    
		context.registerReceiver(scanReceiver, intentFilter);
        // A MEDIA_SCANNER_SCAN_FILE broadcast for external storage starts a rescan of the whole
        // volume.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +  Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
	public void unregisterReceiver()
	{
        // Uses the receiver registered by the last update_audio_meta call; each such call
        // registers a new one.
        context.unregisterReceiver(scanReceiver); 
	}
	private class ScanSdFilesReceiver extends BroadcastReceiver {      
        
        @Override      
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            //scaning started
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {  
            	
            }  
            //scaning finished
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action) && handler != null) { 
            	
            }  
        }      
    } 
}
