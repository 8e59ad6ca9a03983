/*
 * Wraps the system MediaStore audio table and media-scanner broadcasts for one Context.
 * insert_audio_meta adds a title and path row only when no row with that title exists, and
 * delete_audio_meta removes rows by exact file path. update_audio_meta registers a receiver for
 * scanner start and finish, then asks for a rescan. unregisterReceiver needs an earlier
 * update_audio_meta on the same object, and the handler is set only by the two-argument
 * constructor.
 */
package com.norneTra;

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
	private 			Context 			context 	= null;
	private				ScanSdFilesReceiver	scanReceiver;
	private 			Handler 			handler		= null;

	public MyContentProvider(Context context){
		this.context	= context;
	}
	public MyContentProvider(Context context, Handler handler){
		this.context	= context;
		this.handler	= handler;
	}
	public void insert_audio_meta(Mp3Info mp3info){
		ContentResolver resolver 	= context.getContentResolver();
		ContentValues 	values  	= new ContentValues();
		// The match is on TITLE, not on path, so a second file with an already known title gets no
		// row.
		Cursor 			cursor		= resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}
					  		, MediaStore.Audio.Media.TITLE + "=?",
					   			new String[]{mp3info.getMp3_name()}, null);
		System.out.println(cursor.getCount());
		if(cursor.getCount() == 0){
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	public void delete_audio_meta(String mp3_url){
		ContentResolver resolver 	= context.getContentResolver();
		// Rows are matched on the DATA column, so mp3_url must be the exact stored file path.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
					   			new String[]{
									mp3_url
									}
							);
	}
	public void update_audio_meta(){
	    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
	    intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	    // Scanner broadcasts carry file: URIs, and an IntentFilter with no data scheme would not
	    // match intents that carry data, so this scheme is what lets the receiver see them.
	    intentFilter.addDataScheme("file");
	    scanReceiver = new ScanSdFilesReceiver();
	    context.registerReceiver(scanReceiver, intentFilter);
	    // Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the external storage root to ask for a
	    // rescan of the newly unpacked files.
	    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
	            Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
	public void unregisterReceiver(){
		// scanReceiver is set only by update_audio_meta, so this is valid only after that call
		// registered it on the same context.
		context.unregisterReceiver(scanReceiver);
	}
	private class ScanSdFilesReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
	        }
	        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
	        	if(handler != null){
	        	}
	        }
	    }

	}
}
