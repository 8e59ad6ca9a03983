/*
 * Wraps the MediaStore audio table on external storage. It adds a track by title and path, removes
 * one by file path, and asks the media scanner to rescan while listening for the scanner's start
 * and finish broadcasts. The context given to either constructor performs every resolver call and
 * receiver registration.
 */
package com.obroRia;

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
	private Handler handler = null;
	private ScanSdFilesReceiver scanReceiver;

	public MyContentProvider(Context context) {
		this.context = context;
	}

	public MyContentProvider(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void insert_audio_meta(Mp3Info mp3info) {

		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// A row is inserted only when no audio entry has the same title, so calling twice with one
		// track adds it once; the path is not compared.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE }, "title=?",
				new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0) {
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	public void delete_audio_meta(String mp3_url) {

		ContentResolver resolver = context.getContentResolver();
		// Matches on the _data column, so the argument must be the stored file path, not a content
		// URI.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?",
				new String[] { mp3_url });
	}

	/**
	 * Registers the scan receiver and then broadcasts MEDIA_SCANNER_SCAN_FILE for external storage
	 * to start a rescan; the receiver stays registered until unregisterReceiver is called.
	 */
	public void update_audio_meta() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");
		scanReceiver = new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://"
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath())));
	}
	/**
	 * Call only after update_audio_meta, which creates and registers scanReceiver; each call to
	 * update_audio_meta registers a new receiver and keeps only the latest one in the field.
	 */
	public void unregisterReceiver(){
		context.unregisterReceiver(scanReceiver);
	}

	private class ScanSdFilesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The handler checked on finish is set only by the two-argument constructor.
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				if (handler != null) {
				}
			}
		}
	}
}
