/*
 * Wraps the context's ContentResolver to add and remove rows in the external MediaStore audio
 * table and to request a media-scanner rescan. insert_audio_meta adds a title and path only when
 * no row has that title, and delete_audio_meta removes rows by file path. update_audio_meta
 * registers a receiver for scanner start and finish before sending the scan request; that receiver
 * must later be removed through unregisterReceiver on the same instance.
 */
package com.norveFen;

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
     * Stays null when the one-argument constructor is used.
     */
    private Handler handler = null;
    /**
     * Set by update_audio_meta, so unregisterReceiver needs that call to have run first on this
     * instance.
     */
    private ScanSdFilesReceiver scanReceiver;

    public MyContentProvider(Context context){
        this.context = context;
    }

    public MyContentProvider(Context context,Handler handler){
        this.context = context;
        this.handler = handler;
    }

    public void insert_audio_meta(Mp3Info mp3info){
        ContentResolver contentresolver = context.getContentResolver();
        ContentValues contentvalues = new ContentValues();
        // Looks up by TITLE using the mp3 name, so a row with the same title but another path
        // counts as present and nothing is inserted.
        Cursor cursor = contentresolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.TITLE}, "title=?",
                new String[] {mp3info.getMp3_name()}, null);
        System.out.println(cursor.getCount());
        if(cursor.getCount()==0){
            contentvalues.put(MediaStore.Audio.Media.TITLE,mp3info.getMp3_name());
            contentvalues.put(MediaStore.Audio.Media.DATA,mp3info.getMp3_path());
            // Only TITLE and DATA are given; the provider fills in any other columns.
            contentresolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentvalues);
        }
        cursor.close();
    }

    /**
     * Removes every row whose DATA column equals the given path; no match deletes nothing.
     */
    public void delete_audio_meta(String mp3_url){
        ContentResolver contentresolver = context.getContentResolver();
        contentresolver.delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?",
                new String[]{mp3_url});
    }

    // Asks the media scanner to rescan external storage
    public void update_audio_meta(){
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner broadcasts carry a file: URI as data, and a filter without this scheme would not
        // match them.
        intentFilter.addDataScheme("file");
        scanReceiver = new ScanSdFilesReceiver();
        context.registerReceiver(scanReceiver, intentFilter);
        // A scan-file broadcast for external storage prompts the media scanner to rescan it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
    }

    public void unregisterReceiver(){
        context.unregisterReceiver(scanReceiver);
    }

    /**
     * A new receiver is registered on each update_audio_meta call, and the field keeps only the
     * latest one.
     */
    private class ScanSdFilesReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)){
            }
            if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)){
                if(handler!=null)
                ;
            }
        }
    }
}
