/*
 * Adds and removes rows in the system MediaStore external audio table through the context's
 * ContentResolver, and asks the media scanner to rescan external storage. update_audio_meta
 * registers a receiver for scanner start and finish events before it broadcasts the scan request;
 * unregisterReceiver is then called on the same instance to remove that receiver. The handler is
 * set only by the two-argument constructor.
 */
package com.DravoLin;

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
 * 向mediaprovider里插入曲子信息和删除曲子信息
 *
 */
public class MyContentProvider {
    private Context context = null;
    private ScanSdFilesReceiver scanReceiver;
    private Handler handler =null;
    public MyContentProvider(Context context) {
        this.context = context;
    }
    
    public MyContentProvider(Context context,Handler handler) {
        this.context = context;
        this.handler = handler;
    }
    
    /**
     * Looks up rows whose TITLE equals the track name and inserts TITLE and DATA only when none
     * match, so a second call with the same name adds nothing, even if the path differs.
     */
    public void insert_audio_meta(Mp3Info mp3info) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values;
        values = new ContentValues();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                new String[]{MediaStore.Audio.Media.TITLE}, 
                MediaStore.Audio.Media.TITLE + "=?", 
                new String[]{mp3info.getMp3_name()}, null);
        System.out.println(cursor.getCount());
        if(cursor.getCount()==0){
            values.put(MediaStore.Audio.Media.TITLE,mp3info.getMp3_name());
            values.put(MediaStore.Audio.Media.DATA,mp3info.getMp3_path());
            resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,values);
        }
        cursor.close();
    }

    /**
     * 删除的曲子为mp3_url 
     * @param mp3_url
     */
    public void delete_audio_meta(String mp3_url) {

        // Removes every media row whose DATA column equals the given path exactly; a path with no
        // match deletes nothing.
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
                new String[] { mp3_url });
    }
    
    public void update_audio_meta() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner broadcasts carry a file: URI, and a filter with no data scheme would not match
        // intents that carry data.
        intentFilter.addDataScheme("file");
        scanReceiver = new ScanSdFilesReceiver();
        context.registerReceiver(scanReceiver, intentFilter);
        // Asks the media scanner to scan the external storage root again.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
    }
    
    public void unregisterReceiver(){
        // Works only after update_audio_meta has registered scanReceiver; each update call
        // replaces the field, so only the latest receiver can be removed here.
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
