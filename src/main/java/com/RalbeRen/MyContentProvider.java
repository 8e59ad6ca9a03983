/*
 * Thin helper over the MediaStore external audio table: it adds a title and path row unless one
 * with the same title exists, removes rows by file path, and asks the system to scan external
 * storage. update_audio_meta registers a receiver for scanner start and finish broadcasts;
 * unregisterReceiver removes it and must be called on the same instance afterwards.
 */
package com.RalbeRen;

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
	private Context context;
	/**
	 * Set only by update_audio_meta; calling unregisterReceiver first passes null to
	 * Context.unregisterReceiver.
	 */
	private ScanSdFilesReceiver scanReceiver;
	/**
	 * Null when the one-argument constructor is used; only the receiver checks it.
	 */
	private Handler handler = null;
	
	public MyContentProvider(Context context){
		this.context=context;
	}
	public MyContentProvider(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Deduplicates on TITLE equal to the mp3 name, so an existing row with that title blocks the
	 * insert even if its path differs.
	 */
	public void insert_audio_meta(Mp3Info mp3info){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		
		Cursor cursor=resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.TITLE+"=?", new String[]{mp3info.getMp3_name()}, null);
		System.out.println(cursor.getCount());
		if(cursor.getCount()==0){
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	/**
	 * Removes every row whose DATA column equals mp3_url; no match leaves the table unchanged.
	 */
	public void delete_audio_meta(String mp3_url){
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA+"=?", new String[]{mp3_url});
	}
	public void update_audio_meta(){
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);  
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);  
		// Scanner broadcasts carry file: URIs, and a filter with no data scheme would not match
		// intents that have data.
		intentFilter.addDataScheme("file");
		scanReceiver=new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
		// Broadcasts MEDIA_SCANNER_SCAN_FILE for the external storage root to trigger a full media
		// scan.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" 
					+ Environment.getExternalStorageDirectory().getAbsolutePath())));	
	}

	public void unregisterReceiver(){
		context.unregisterReceiver(scanReceiver);
	}
	private class ScanSdFilesReceiver extends BroadcastReceiver{
		/**
		 * Reacts to each scan start and finish broadcast while registered.
		 */
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();  
	        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
	        }  
	        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
	            if (handler != null) {
	            } else {
	            }  
	        }
	    }
	}
}
