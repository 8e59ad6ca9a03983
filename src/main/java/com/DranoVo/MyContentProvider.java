package com.DranoVo;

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

/**
 * Here we need to scan the sd card to find mp3 files
 * that we generated and saved so that the media store lists them.
 */
public class MyContentProvider {
	private ScanSdFilesReceiver scanReceiver;
	private Handler handler=null;
	private Context context;
	/**
	 * The handler is kept for the scan receiver, which does nothing with it.
	 */
	public MyContentProvider(Context context,Handler handler)
	{
		this.context=context;
		this.handler=handler;
	}
	public MyContentProvider(Context context)
	{
		this.context=context;
	}
	//insert meta into the media store
	public void insert_audio_meta(Mp3Info mp3info)
	{
		ContentResolver resolver=context.getContentResolver();
		ContentValues values=new ContentValues();

		// Matching is by title only, so a second file with the same title is never added.
		Cursor cursor=resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.TITLE+"=?", new String[]{mp3info.getMp3_name()}, null);
		System.out.println(cursor.getCount());
		if(cursor.getCount()==0)
		{
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		cursor.close();
	}
	
	public void delete_audio_meta(String mp3_url)
	{
		ContentResolver resolver=context.getContentResolver();
		// Removes the media entries whose stored file path equals the given path.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA+"=?", new String[]{mp3_url});
	}
	
	/**
	 * @Description　update the database of media providor so taht we
	 *               can manage to capture the new mp3 files
	 */
	public void update_audio_meta()
	{
		IntentFilter intentFilter=new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner broadcasts carry a file URI, so without the "file" scheme the filter would
		// not match them.
		intentFilter.addDataScheme("file");
		scanReceiver=new ScanSdFilesReceiver();
		context.registerReceiver(scanReceiver, intentFilter);
		// A scan-file broadcast for the whole external storage asks the media scanner to
		// rescan it, so new mp3 files get listed.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
	
	public void unregisterReceiver()
	{
		// Valid only after update_audio_meta has registered the receiver; calling it earlier
		// passes null.
		context.unregisterReceiver(scanReceiver);
	}
	private class ScanSdFilesReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
			{
			}
			if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
			{
				if(null!=handler)
					;
			}
		}
		
	}
	
	
}
