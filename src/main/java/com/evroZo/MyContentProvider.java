/*
 * Keeps MediaStore's external audio table in step with the app's files through ContentResolver
 * calls. Insert adds a row with title and data path unless a row with that title already exists;
 * delete removes rows by exact data path; update requests a scan of external storage and listens
 * for the scanner's start and finish broadcasts. The stored context runs every call, and the
 * handler is optional.
 */
package com.evroZo;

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
		// Matches on TITLE only, so a second file with the same name but a different path is not
		// added.
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE },
				MediaStore.Audio.Media.TITLE + "=?",
				new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0) {
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					values);
		}
		cursor.close();
	}

	public void delete_audio_meta(String mp3_url) {

		ContentResolver resolver = context.getContentResolver();
		// Removes every row whose DATA column equals mp3_url exactly.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.DATA + "=?", new String[] { mp3_url });

	}

	/**
	 * Registers the scan receiver and broadcasts MEDIA_SCANNER_SCAN_FILE for the external storage
	 * root to start a rescan. The receiver stays registered until unregisterReceiver is called, and
	 * a second call replaces the stored receiver.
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
	 * Must be called on the same instance that ran update_audio_meta; Android throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	public void unregisterReceiver() {
		context.unregisterReceiver(scanReceiver);
	}

	/**
	 * Registered only for the scanner start and finish actions with the "file" scheme; it checks
	 * the action and, on finish, whether a handler was given.
	 */
	private class ScanSdFilesReceiver extends BroadcastReceiver {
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
