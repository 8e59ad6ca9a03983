/*
 * Wraps a Context's ContentResolver to add and remove rows in MediaStore's external audio table
 * and to request a media scan of external storage. insert_audio_meta adds a row only when no row
 * has the same title, and delete_audio_meta removes rows by file path. update_audio_meta registers
 * a receiver for scanner start and finish broadcasts before it sends the scan request; that
 * receiver stays registered until unregisterReceiver is called on the same instance.
 */
package com.DaltaTra;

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
	private Handler handler = null;
	private ScanSdFilesReceiver scanReceiver;

	public MyContentProvider(Context context) 
	{
		this.context = context;
	}

	public MyContentProvider(Context context, 
			Handler handler) {
		this.context = context;
		this.handler = handler;

	}

	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Only the title column is read; the row count alone decides whether to insert.
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE }, "title=?",
				new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		// A title already present blocks the insert even if its path differs.
		if(cursor.getCount() == 0)
		{
		values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
		// DATA holds the file path, the same value delete_audio_meta matches on.
		values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
		resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	public void delete_audio_meta(String mp3_url) {

		ContentResolver resolver = context.getContentResolver();
		// "_data" is the column behind MediaStore's DATA, so rows are removed only on an exact
		// path match.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?",
				new String[] { mp3_url });

	}

	public void update_audio_meta() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter
				.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file: URI, and once a filter names a scheme it matches only
		// intents with that scheme.
		intentFilter.addDataScheme("file");
		scanReceiver = new ScanSdFilesReceiver();
		// Registering before sending the scan request means the start broadcast is not missed.
		context.registerReceiver(scanReceiver, intentFilter);
		// Broadcasting MEDIA_SCANNER_SCAN_FILE for the external storage root makes the media
		// scanner rescan it.
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://"
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath())));

	}

	/**
	 * scanReceiver is set only by update_audio_meta, so call this on the same instance afterwards.
	 */
	public void unregisterReceiver() {
		context.unregisterReceiver(scanReceiver);
	}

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
