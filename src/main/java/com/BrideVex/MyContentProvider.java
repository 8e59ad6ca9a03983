/*
 * Helper over a Context that edits the system MediaStore external audio table and asks for a media
 * scan of the external storage root. insert_audio_meta adds a title and path row only when no row
 * has that title, and delete_audio_meta removes rows by file path. update_audio_meta registers a
 * receiver for scanner start and finish before requesting the scan. unregisterReceiver has to
 * follow a call to update_audio_meta, since scanReceiver is set only there.
 */
package com.BrideVex;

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
import android.provider.MediaStore.Audio.Media;

import ye.Mp3Info.Mp3Info;

public class MyContentProvider {
	
	private Context context;
	private ScanSdFilesReceiver scanReceiver;
	private Handler handler=null;
	public MyContentProvider(Context context)
	{
		this.context=context;
	}
	/**
	 * The handler is stored for the scan receiver, which checks it only on the finish broadcast.
	 */
	public MyContentProvider(Context context,Handler handler) {
		this.context=context;
		this.handler=handler;
	}
	public void insert_audio_meta(Mp3Info mp3info)
	{
		ContentResolver resolver=context.getContentResolver();
		ContentValues values=new ContentValues();
		// Matches on TITLE, not on path, so a second file with the same name gets no new row.
		Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, 
				new String[] { Media.TITLE }, Media.TITLE+"=?", new String[] { mp3info.getMp3_name()}, null);
     System.out.println(cursor.getCount());
     if (cursor.getCount()==0)
     {
     	values.put(Media.TITLE, mp3info.getMp3_name());
     	values.put(Media.DATA, mp3info.getMp3_path());
     	resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
     }
		cursor.close();
	}
	public void delete_audio_meta(String mp3_url)
	{
      ContentResolver resolver=context.getContentResolver();
      resolver.delete(Media.EXTERNAL_CONTENT_URI, Media.DATA+"=?", new String[]{mp3_url});
	}
	
	/**
	 * Registers the receiver first, then broadcasts MEDIA_SCANNER_SCAN_FILE for the storage root to
	 * trigger a rescan. Each call replaces scanReceiver, so unregisterReceiver() removes only the
	 * latest one.
	 */
	public void update_audio_meta()
	{
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // The scanner broadcasts carry a file: data URI, so without this scheme the filter would
        // not match them.
        intentFilter.addDataScheme("file");
        scanReceiver = new ScanSdFilesReceiver();
        context.registerReceiver(scanReceiver, intentFilter);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +
                 Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
	public void unregisterReceiver()
	{
		context.unregisterReceiver(scanReceiver);
	}
	private class ScanSdFilesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            	String action = intent.getAction();
            	if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            	}
            	if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action) && handler!=null) {
            	}
        }
   }
}
