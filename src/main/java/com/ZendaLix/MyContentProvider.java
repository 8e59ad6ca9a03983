/*
 * Helper around the external audio table of MediaStore, reached through the context's
 * ContentResolver, plus a trigger for the media scanner. insert_audio_meta adds a row only when no
 * row has the same title, and delete_audio_meta removes rows by exact file path. update_audio_meta
 * registers a receiver for scanner start and finish, then broadcasts a scan request.
 * unregisterReceiver must come after update_audio_meta on the same instance, because scanReceiver
 * is null until then.
 */
package com.ZendaLix;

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
	/**
	 * Only checked for null by the receiver; the one-argument constructor leaves it null.
	 */
	private Handler handler = null;
	private ScanSdFilesReceiver scanReceiver;

	public MyContentProvider(Context context) {
		this.context = context;
	}
	public MyContentProvider(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	// 媒体库中没有同名记录时插入
	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Matching is by title only, so a second file with the same title but another path is not
		// inserted.
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE },
				MediaStore.Audio.Media.TITLE + "=?",
				new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0) {
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			// Only the title and the file path are set; the provider fills the other columns.
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}

	public void delete_audio_meta(String mp3_url) {
		ContentResolver resolver = context.getContentResolver();
		// Rows are matched on the exact DATA path string; a path with no match deletes nothing.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.DATA + "=?", new String[] { mp3_url });
	}

	public void update_audio_meta() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");// 如果注册intentFilter时没有添加此过滤器，接收器将收不到任何广播事件
		scanReceiver = new ScanSdFilesReceiver();// 创建一个广播接收器的实例
		// Each call registers a new receiver and overwrites scanReceiver, so only the latest one
		// can be removed through unregisterReceiver.
		context.registerReceiver(scanReceiver, intentFilter);
		// 发送广播，启动媒体扫描
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
	
	public void unregisterReceiver(){
		// Android throws IllegalArgumentException if this receiver is not currently registered.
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
	}
}
