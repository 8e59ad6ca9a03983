/*
 * Wraps a Context's ContentResolver to add and remove rows in MediaStore's external audio table
 * and to request a media scan. insert_audio_meta inserts TITLE and DATA only when no row has that
 * title; delete_audio_meta removes rows by DATA path. update_audio_meta registers a receiver for
 * scanner start and finish broadcasts on the file scheme, then broadcasts a scan request for the
 * external storage root; unregisterReceiver removes that stored receiver, so it belongs after
 * update_audio_meta on the same object.
 */
package com.BrareFen;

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
	/**
	 * Stays null when the one-argument constructor is used; the receiver checks it before use.
	 */
	private Handler handler = null;
	private ScanSdFilesReceiver scanReceiver;
	public MyContentProvider(Context context)
	{
		this.context = context;
	}
	public MyContentProvider(Context context,Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}
	public void insert_audio_meta(Mp3Info mp3info)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		
		// Matching is by title alone, e.g. a second file named like an existing entry but at
		// another path gets no row.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[]{MediaStore.Audio.Media.TITLE},MediaStore.Audio.Media.TITLE + "=?",new String[]{mp3info.getMp3_name()}, null);
		System.out.println(cursor.getCount());
		if(cursor.getCount() == 0)
		{
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}
	public void delete_audio_meta(String mp3_url)
	{
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA+ "=?"
				,new String[]{mp3_url});
		
	}
	public void update_audio_meta()
	{
		//注册一个广播用来接收扫描任务
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		//注册从file协议中获取文件
 
		intentFilter.addDataScheme("file");
 
		scanReceiver = new ScanSdFilesReceiver();
 
		context.registerReceiver(scanReceiver, intentFilter);
 
		//发送广播，系统进行media的扫描操作
		context .sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                        + Environment.getExternalStorageDirectory().getAbsolutePath())));

	}
	/**
	 * Unregisters the receiver stored by the most recent update_audio_meta call.
	 */
	public void unregisterReceiver()
	{
		context.unregisterReceiver(scanReceiver);
	}
		/**
		 * 用来在更新media时等待的广播
		 */
	private class ScanSdFilesReceiver extends BroadcastReceiver 
	{
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
		 
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) 
			{
		
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) 
			{
				if (handler != null)
				{
			        
			    }
			}
		}
	}
}
