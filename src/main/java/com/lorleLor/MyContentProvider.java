/*
 * Wraps a Context to read and change the system MediaStore audio table. Callers can add a title
 * and path row if none with that title exists, remove rows by file path, or ask for a rescan of
 * external storage. update_audio_meta registers a scanner-event receiver and keeps it in a field,
 * and unregisterReceiver later removes that same receiver. The Handler is set only through the
 * two-argument constructor.
 */
package com.lorleLor;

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

	private Handler handler = null;
	private Context context = null;
	private ScanSdFilesReceiver scanReceiver = null;

	public MyContentProvider(Context context) {
		this.context = context;
	}

	public MyContentProvider(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * The check counts rows whose TITLE equals the given name. Only when there are none does it
	 * insert a row carrying just TITLE and DATA, so a second file with the same title is never
	 * added.
	 */
	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();

		Cursor cursor = resolver
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE },
						"title=?", new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0) {
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	/**
	 * Removes rows whose _data column exactly equals the given path string.
	 */
	public void delete_audio_meta(String mp3_url) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?",
				new String[] { mp3_url });
	}

	public void update_audio_meta() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file URI, and a filter with no data scheme matches only
		// intents without data, so without this line the receiver would never fire.
		intentFilter.addDataScheme("file");
		scanReceiver = new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);

		// Sending MEDIA_SCANNER_SCAN_FILE for the external storage root prompts a full rescan.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
				Uri.parse("file://" + Environment.getExternalStorageDirectory()
						.getAbsolutePath())));
	}
	
	/**
	 * Unregisters the receiver kept by the most recent update_audio_meta call; before any such
	 * call the field is still null.
	 */
	public void unregisterReceiver(){
		context.unregisterReceiver(scanReceiver);
	}

	/**
	 * Registered for scanner start and finish events with a file URI; the finish branch is the one
	 * meant to use the optional Handler.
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
