/*
 * Works on the system MediaStore audio table for a given Context: it adds a title and path row
 * when no row has that title, deletes rows by file path, and requests a scan of external storage.
 * update_audio_meta registers a receiver on the same context, and unregisterReceiver on the same
 * instance removes it. The optional Handler is only checked when a scan finishes.
 */
package com.norbeVan;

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
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;

import ye.Mp3Info.Mp3Info;

public class MyContentProvider {
	/**
	 * Null until update_audio_meta runs; unregisterReceiver passes this value to the context.
	 */
	private ScanSdFilesReceiver scanReceiver;
	private Context context;
	/**
	 * Stays null when the one-argument constructor is used.
	 */
	private Handler handler = null;
	public MyContentProvider(Context context){
		this.context = context;
	}
	public MyContentProvider(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}
	/**
	 * Duplicates are checked by title only; for example, a second file with the same title but a
	 * different path gets no row.
	 */
	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		Cursor cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { Media.TITLE }, Media.TITLE + "=?",
				new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0) {
			values.put(Media.TITLE, mp3info.getMp3_name());
			values.put(Media.DATA, mp3info.getMp3_path());
			resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
		}
		
		cursor.close();
	}
	
	public void delete_audio_meta(String mp3_url){
		ContentResolver resolver = context.getContentResolver();
		// Removes every row whose DATA column equals the given path exactly; if no row matches,
		// nothing changes.
		resolver.delete(Audio.Media.EXTERNAL_CONTENT_URI, Media.DATA+"=?", new String[]{mp3_url});
	}

	/**
	 * Registers for scanner start and finish, then broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE on the
	 * external storage root to ask for a rescan.
	 */
	public void update_audio_meta() {

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner start and finish broadcasts carry a file: URI, and a filter with no data
		// scheme would not match intents that carry data.
		intentFilter.addDataScheme("file");
		scanReceiver = new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
		// The URI points at the storage root, so the scan request covers all of external storage,
		// not one file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	}

	public void unregisterReceiver() {
		context.unregisterReceiver(scanReceiver);
	}

	/**
	 * Gets the scanner start and finish broadcasts that update_audio_meta registers it for.
	 */
	private class ScanSdFilesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				if (handler != null) {
					
				}

			}
		}

	}

}
