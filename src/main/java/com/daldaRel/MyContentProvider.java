/*
 * Wraps ContentResolver calls on the external MediaStore audio table and requests a media rescan
 * of external storage. update_audio_meta registers a receiver for scanner start and finish
 * broadcasts on the stored context, and unregisterReceiver removes it. The Handler from the
 * two-argument constructor is only checked for null by that receiver.
 */
package com.daldaRel;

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

public class MyContentProvider  {
	/**
	 * Null with the one-argument constructor, which makes the receiver skip its finished branch.
	 */
	private Handler handler=null;
	private Context context;
	private ScanSdFilesReceiver scanReceiver;
	public MyContentProvider(Context context) {
		super();
		this.context = context;
	}
	public MyContentProvider(Context context,Handler handler){
		super();
		this.context=context;
		this.handler=handler;
	}

	/**
	 * Adds a row with title and file path only when no row already has the same title, e.g. a
	 * second file with an existing title is not added, even from a different path.
	 */
	public void insert_audio_meta(Mp3Info mp3info){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		 Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.TITLE+"=?", new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if(cursor.getCount()==0){
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	/**
	 * Removes every row whose DATA column equals the given path; a path with no matching row
	 * deletes nothing.
	 */
	public void delete_audio_meta(String mp3_url) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Audio.Media.DATA+ "=?", new String[] { mp3_url });
	}
	public void update_audio_meta(){
		  // Scanner broadcasts carry a file: URI for the scanned volume, so the filter needs the
		  // file scheme to match them.
		  IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		        intentFilter.addDataScheme("file");
		        
		        scanReceiver = new ScanSdFilesReceiver();
		        context.registerReceiver(scanReceiver, intentFilter);
		        
		        // A MEDIA_SCANNER_SCAN_FILE broadcast for the external storage root prompts a full
		        // rescan of that volume.
		        context.sendBroadcast(new Intent(
		                       Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
		                                       + Environment.getExternalStorageDirectory()
		                                       .getAbsolutePath())));
	}
	/**
	 * scanReceiver is set only in update_audio_meta, so this call must follow that one on the same
	 * object.
	 */
	public void unregisterReceiver(){
		context.unregisterReceiver(scanReceiver);	
	}
	private class ScanSdFilesReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)){
	                    //start scanning
	            }
	            // This branch also needs a non-null handler, so only objects built with the
	            // two-argument constructor can take it.
	            if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action) && handler!=null){
	                    //finish scanning
	            }
	    }
	}

}
