/*
 * Wraps the system audio media library: it adds an entry by title and path when no entry has that
 * title, removes entries by file path, and asks the media scanner to rescan external storage.
 * update_audio_meta registers a receiver for scanner start and finish broadcasts on the stored
 * context. unregisterReceiver removes that receiver and needs a prior update, since the receiver
 * field is set only there. The optional Handler is kept for the receiver, but nothing is sent to
 * it.
 */
package com.ElsaTra;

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
	private Handler handler = null;
	private Context context = null;
	private ScanSdFilesReceiver scanReceiver;
	
	public MyContentProvider(Context context){
		this.context = context;
	}
	
	public MyContentProvider(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	/**插入新的音乐库*/ 
	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver resolver= context.getContentResolver();
		ContentValues values = new ContentValues();	
		// Entries are matched by title only, so two files with the same title count as one.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}, 
		MediaStore.Audio.Media.TITLE + "=?", new String[]{mp3info.getMp3_name()}, null);
		System.out.println(cursor.getCount());
		if(cursor.getCount() == 0){
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}
	
	/**删除音乐库*/
	public void delete_audio_meta(String mp3_url){
		ContentResolver resolver = context.getContentResolver();
		// "_data" is the file path column, and the match is an exact string comparison, so the
		// path must be spelled as it was stored.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{mp3_url});
	}
	
	/**更新音乐库*/
	public void update_audio_meta(){
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED); 
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED); 
		// Scanner broadcasts carry a file URI; a filter without a data scheme would not match
		// them.
		intentFilter.addDataScheme("file"); 
		scanReceiver = new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
		// Sending MEDIA_SCANNER_SCAN_FILE for the external storage root asks the media scanner to
		// rescan the card.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
	
	public void unregisterReceiver(){
		context.unregisterReceiver(scanReceiver);
	}

	/**
	 * Tells scanner start from scanner finish, but both branches have empty bodies, so receiving
	 * either one has no effect.
	 */
	private class ScanSdFilesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				if(handler != null) {
				}
			}
		}
	}

	
}
