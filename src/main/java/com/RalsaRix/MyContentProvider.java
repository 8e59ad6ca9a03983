/*
 * Works with the system MediaStore audio table for the app's files. It can insert a row by title
 * and path when no row with that title exists, delete rows by file path, and ask the scanner to
 * rescan external storage. update_audio_meta registers a receiver for scanner start and finish
 * broadcasts before sending the scan request, and unregisterReceiver undoes that registration.
 */
package com.RalsaRix;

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
	private ScanSdFilesReceiver scanReceiver;
	/**
	 * Stays null with the one-argument constructor, the form JJRingMakerActivity uses.
	 */
	private Handler handler = null;
	
	public MyContentProvider(Context context)
	{
		this.context = context;
	}
	
	public MyContentProvider(Context context,Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * 向媒体库中插入音频文件信息
	 * @param mp3info 音频文件信息类
	 */
	public void insert_audio_meta(Mp3Info mp3info)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Looks up by TITLE equal to the mp3 name, so a second file with the same name is not
		// inserted even if its path differs.
		Cursor cursor =  resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Audio.AudioColumns.TITLE},MediaStore.Audio.AudioColumns.TITLE+"=?",new String[]{mp3info.getMp3_name()},null);
		System.out.println(cursor.getCount());
		if(cursor.getCount() == 0)
		{
			values.put(MediaStore.Audio.AudioColumns.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.AudioColumns.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,values);
			
		}
		cursor.close();
	}
	
	/**
	 * 删除媒体库中相应的数据
	 * @param mp3_url 删除文件的url
	 */
	public void delete_audio_meta(String mp3_url)
	{
		ContentResolver resolver = context.getContentResolver();
		// Removes only rows whose DATA column exactly equals the given path.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{mp3_url});
	}
	
	/**
	 * 更新音频文件所在的库的相应数据
	 */
	public void update_audio_meta()
	{	
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner broadcasts carry a file: URI, and a filter without a data scheme would not match
        // them.
        intentFilter.addDataScheme("file");  
        // Each call registers a new receiver and overwrites the field, so only the latest one can
        // be unregistered through it.
        scanReceiver = new ScanSdFilesReceiver(); 
        context.registerReceiver(scanReceiver, intentFilter);
        // Sending ACTION_MEDIA_SCANNER_SCAN_FILE for the whole external storage asks the scanner to
        // rescan it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	}

	public void unregisterReceiver()
	{
		// scanReceiver is set only by update_audio_meta, so this call belongs after that one.
		context.unregisterReceiver(scanReceiver);
	}
	private  class ScanSdFilesReceiver extends BroadcastReceiver 
	{
		public void onReceive(Context context, Intent intent) {

			// Started and finished scanner broadcasts both arrive here and are told apart by their
			// action.
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) 
			{
				if(handler != null)
				{
					
				}
			}
		}
	}
	
}
