/*
 * Wraps MediaStore's external audio table through the context's ContentResolver. It adds a row for
 * an Mp3Info when no row has that title, deletes rows by file path, and asks the media scanner to
 * rescan external storage. update_audio_meta registers a ScanSdFilesReceiver for scanner start and
 * finish broadcasts before it sends the scan request. unregisterReceiver removes that same
 * receiver, so update_audio_meta must run first.
 */
package com.norriVik;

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
	private Handler handler=null;
	private ScanSdFilesReceiver scanReceiver;
	
	public MyContentProvider(Context context)
	{
		this.context=context;
	}
	public MyContentProvider(Context context,Handler handler)
	{
		this.context=context;
		this.handler=handler;
	}
	public void insert_audio_meta(Mp3Info	mp3info)
	{
		ContentResolver resolver=context.getContentResolver();
		ContentValues values=new ContentValues();
		// Duplicates are judged by TITLE alone, so two files with the same name but different
		// paths yield only one row.
		Cursor cursor =resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE},MediaStore.Audio.Media.TITLE+"=?",new String[]{mp3info.getMp3_name()},null);
		System.out.println(cursor.getCount());
		if(cursor.getCount()==0){
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}
	
	public void delete_audio_meta(String mp3_url)
	{
		ContentResolver resolver=context.getContentResolver();
		// Matches on the DATA column, which holds the full file path passed in as mp3_url.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Audio.Media.DATA+"=?",new String[]{mp3_url});
	}
	public void update_audio_meta()
	{
		IntentFilter intentFilter=new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The file scheme is needed because the scanner broadcasts carry a file: URI; without it
		// the filter would not match them.
		intentFilter.addDataScheme("file");
		scanReceiver=new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
		// Sends a scan-file broadcast for the whole external storage to ask for a rescan.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
	public void unregisterReceiver(){
		context.unregisterReceiver(scanReceiver);
	}
	private class ScanSdFilesReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)){
				
			}
			if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)){
				if(handler!=null){
				}
			}
		}
		
	}

}
