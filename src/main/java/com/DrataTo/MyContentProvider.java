/*
 * Wraps the system MediaStore audio table for one Context. It adds a title and path row when no
 * row with that title exists, deletes rows by file path, and triggers a media rescan of external
 * storage. update_audio_meta registers a receiver for scanner start and finish broadcasts, and
 * unregisterReceiver removes it, so the two are called in that order on the same instance.
 */
package com.DrataTo;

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
	 * Set only by the two-argument constructor; the receiver checks it when scanning finishes.
	 */
	private Handler handler = null;
	private  ScanSdFilesReceiver scanReceiver;

	public MyContentProvider(Context context) {
		this.context = context;
	}

	public MyContentProvider(Context context ,Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void insert_audio_meta(Mp3Info mp3info) {
		ContentResolver cntresolver = context.getContentResolver();
		ContentValues cntvalues = new ContentValues();
		
		// Looks up by title alone, so a title already present, even at another path, is not
		// inserted again.
		Cursor cur = cntresolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE }, 
				"title=?", new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cur.getCount());
		if(cur.getCount()==0){
			cntvalues.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			cntvalues.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			cntresolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cntvalues);
		}
		
		cur.close();
	}

	// 删除指定路径对应的audio表记录
	public void delete_audio_meta(String mp3_url) {
		ContentResolver cntresolver = context.getContentResolver();
		// Matches on the stored file path, which must equal mp3_url exactly.
		cntresolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.DATA + "=?", new String[] { mp3_url });

	}

	public void update_audio_meta() {
		// 注册一个接收广播的对象，用来接收是否扫描完成
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file URI, so the filter needs the file scheme to match them.
		intentFilter.addDataScheme("file");
		scanReceiver = new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);

		// 发送广播，重新扫描文件系统
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));

		
	}

	public void unregisterReceiver() {
		// Valid only after update_audio_meta has set scanReceiver.
		context.unregisterReceiver(scanReceiver);
	}

	
	// 用来接收是否扫描完成
	private class ScanSdFilesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {

			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				if(handler!=null){
				}
			}
		}
	}
}
