/*
 * Wraps ContentResolver access to the external audio table of MediaStore. It can add a row keyed
 * by title, delete rows by file path, and ask the system to rescan external storage. Before the
 * rescan request it registers a receiver for scanner start and finish. unregisterReceiver is valid
 * only after update_audio_meta has registered one.
 */
package com.DorlaRex;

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
	private Context context;
	private Handler handler = null ;
	private ScanSdFilesReceiver scanReceiver;
	public MyContentProvider(Context context) {
		this.context = context;
	}
	public MyContentProvider(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	/**
	 * Looks up rows whose TITLE equals the MP3 name. Only when none exist does it insert TITLE and
	 * DATA, so repeated calls with one name add a single row.
	 */
	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE }, MediaStore.Audio.Media.TITLE + "=?",
				new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0) {
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	/**
	 * Removes every external audio row whose DATA column equals the given path.
	 */
	public void delete_audio_meta(String mp3_url) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.DATA + "=?", new String[] { mp3_url });
	}

	public void update_audio_meta() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file: URI, and a filter with no data scheme would not match
		// intents that have data.
		intentFilter.addDataScheme("file");
		// Each call replaces scanReceiver, so unregisterReceiver removes only the most recently
		// registered one.
		scanReceiver = new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
		// A scan-file broadcast for the external storage root asks the system to rescan it.
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://"+ Environment.getExternalStorageDirectory().getAbsolutePath())));
	}

	public  void unregisterReceiver(){
		context.unregisterReceiver(scanReceiver);
	}
	
	private class ScanSdFilesReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {// 扫描开始
	        }
	        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {// 扫描结束
	            if(handler != null){

	            }
	        }
	    }
	}

}
