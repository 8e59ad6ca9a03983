/*
 * Wraps the system MediaStore audio table and is not itself an Android ContentProvider subclass.
 * insert_audio_meta adds a title and path row, delete_audio_meta removes rows by file path, and
 * update_audio_meta asks the media scanner to rescan external storage. All of this goes through
 * the Context given at construction. The Handler from the second constructor is only checked for
 * null by the scan receiver. update_audio_meta registers that receiver and unregisterReceiver
 * removes it, so the two calls are made in pairs.
 */
package com.TorsaTor;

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

public class MyContentProvider
{
	private Context context = null;
	private Handler handler = null;
	private ScanSdFilesReceiver scanReceiver;

	public MyContentProvider(Context context)
	{
		this.context = context;
	}

	public MyContentProvider(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}

	public void insert_audio_meta(Mp3Info mp3info)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Existing rows are matched by title only, so a file whose name equals an existing title
		// is not added even if its path differs.
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE },
				MediaStore.Audio.Media.TITLE + "=?",
				new String[] { mp3info.getMp3_name() }, null);
		System.out.println(cursor.getCount());
		if (cursor.getCount() == 0)
		{
			values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
			values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					values);

		}
		cursor.close();
	}

	public void delete_audio_meta(String mp3_url)
	{
		ContentResolver resolver = context.getContentResolver();
		// Removes every row whose DATA column equals the given path.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.DATA + "=?", new String[] { mp3_url });
	}

	/**
	 * Registers the scan receiver, then sends ACTION_MEDIA_SCANNER_SCAN_FILE for the external
	 * storage root to prompt a rescan; the receiver stays registered until unregisterReceiver() is
	 * called.
	 */
	public void update_audio_meta()
	{
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file: URI, and a filter with actions but no data scheme does
		// not match intents that have data, so this line lets the receiver fire.
		intentFilter.addDataScheme("file");
		scanReceiver = new ScanSdFilesReceiver();
		// 注册扫描接收器
		context.registerReceiver(scanReceiver, intentFilter);

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	}

	public void unregisterReceiver()
	{
		context.unregisterReceiver(scanReceiver); // 解除广播接收器的注册
	}

	private class ScanSdFilesReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
			{
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)
					&& handler != null)
			{
			}
		}
	};
}
