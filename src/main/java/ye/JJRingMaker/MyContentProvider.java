/*
 * Wraps MediaStore's external audio table and the media scanner for the given context.
 * insert_audio_meta adds a title and file path only when no row with that title exists, and
 * delete_audio_meta removes rows by file path. update_audio_meta registers a scanner receiver and
 * asks for a scan of all of external storage.
 */
package ye.JJRingMaker;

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
    private ScanSdFilesReceiver scanReceiver;
    private Handler handler = null;
    private Context context;

    public MyContentProvider(Context context) {
        this.context = context;
    }

    public MyContentProvider(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void insert_audio_meta(Mp3Info mp3info) {
        ContentResolver resolver = this.context.getContentResolver();
        ContentValues values = new ContentValues();
        // Rows are matched by title only, so a second file with an existing title is not added.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE}, "title=?", new String[]{mp3info.getMp3_name()}, null);
        System.out.println(cursor.getCount());
        if (cursor.getCount() == 0) {
            values.put(MediaStore.Audio.Media.TITLE, mp3info.getMp3_name());
            values.put(MediaStore.Audio.Media.DATA, mp3info.getMp3_path());
            resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        cursor.close();
    }

    public void delete_audio_meta(String mp3_url) {
        ContentResolver resolver = this.context.getContentResolver();
        // Matches the _data column, which holds the full file path, so mp3_url must be that exact
        // path.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{mp3_url});
    }

    /**
     * Listens for scanner start and finish, then broadcasts MEDIA_SCANNER_SCAN_FILE for the root of
     * external storage so the whole volume gets scanned again. The receiver stays registered until
     * unregisterReceiver is called.
     */
    public void update_audio_meta() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        this.scanReceiver = new ScanSdFilesReceiver();
        this.context.registerReceiver(this.scanReceiver, intentFilter);
        this.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
    }

    /**
     * Call only after update_audio_meta, which sets scanReceiver; each update call replaces the
     * field with a new receiver, so only the latest one is held here.
     */
    public void unregisterReceiver() {
        this.context.unregisterReceiver(this.scanReceiver);
    }

    private class ScanSdFilesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both scanner actions registered in update_audio_meta arrive here; the started action
            // returns at once.
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
                return;
            }
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            }
        }
    }
}
