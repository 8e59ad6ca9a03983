/*
 * Links the app to the system MediaStore audio table. insert_audio_meta adds a title and path row
 * unless one with that title exists, delete_audio_meta removes rows by file path, and
 * update_audio_meta registers ScanSdFilesReceiver and asks the scanner to rescan external storage.
 * unregisterReceiver undoes the registration made by the latest update_audio_meta call.
 */
package com.galleRix;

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
	public MyContentProvider(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;

	}
	
	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver resolver  = context.getContentResolver();
		ContentValues values = new ContentValues();
		// The duplicate check is by title alone, so two files with the same name but different
		// paths end up with one row.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.TITLE + "=?", new String[]{mp3info.getMp3_name()}, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0) {
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	public void delete_audio_meta(String mp3_url) {
		ContentResolver resolver  = context.getContentResolver();
		// Matches the DATA column exactly, so the path must be written just as it was when the row
		// was inserted.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{mp3_url});
	}

	public void update_audio_meta() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner's start and finish broadcasts carry a file URI, so without the file scheme
		// this filter would not match them.
		intentFilter.addDataScheme("file");
		// Each call replaces this field, so unregisterReceiver removes only the receiver from the
		// latest call and needs at least one call before it.
		scanReceiver = new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
			
		// 启动扫描Sdcard文件,通过广播发送
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
															
	}

	public void unregisterReceiver() {
		context.unregisterReceiver(scanReceiver);
	}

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
	};

}
