/*
 * Splash activity that, once per app version, unpacks the zip files bundled in the assets into
 * external storage, records every extracted mp3 in zip_table, then opens RecentActivity. onCreate
 * fills the static paths and screen values in MyDefinition, then starts UnzipFileTask, which runs
 * getZipFile on a worker thread. The task's pre and post callbacks send messages to the handler,
 * which shows a spinner and later dismisses it and switches screens. getZipFile either does a full
 * unpack, when this version's marker folder is missing, or syncs rows for files already in the
 * rings folder. unzipFile closes the database when an archive ends, so the database is reopened
 * before each archive.
 */
package ye.JJRingMaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.ads.AdSize;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ye.DatabaseHelper.DatabaseHelper;
import ye.MyDefinition.MyDefinition;
import ye.Recent.RecentActivity;

public class JJRingMakerActivity extends Activity {
    private ProgressDialog load_dialog = null;

    /**
     * Codes carried in Message.arg1 by sendMessage: LOAD_BEGITN shows the spinner, LOAD_FINISH
     * dismisses it and leaves for RecentActivity.
     */
    public static final int LOAD_BEGITN = 101;

    public static final int LOAD_FINISH = 102;
    /**
     * Set in getZipFile; unzipFile reads from it, so getZipFile must run first.
     */
    private AssetManager assetManager = null;
    private MyContentProvider mycp = null;
    private DatabaseHelper dbhelper = null;
    /**
     * Opened by getZipFile on the worker thread, closed at the end of each archive in unzipFile or
     * after the sync pass, and closed again in onDestroy if still set.
     */
    private SQLiteDatabase db = null;
    /**
     * Dispatches on msg.arg1, not msg.what.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case LOAD_BEGITN:
                    setProgressDialog();
                    return;
                case LOAD_FINISH:
                    // load_dialog is still null if LOAD_FINISH arrives before LOAD_BEGITN was
                    // handled.
                    if (load_dialog != null) {
                        load_dialog.dismiss();
                    }
                    Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
                    startActivity(intent);
                    // Finishing removes the splash screen, so Back from RecentActivity does not
                    // return here.
                    finish();
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Helper for a database named my_database at schema version 1; the database itself is
        // opened later, in getZipFile.
        this.dbhelper = new DatabaseHelper(this, "my_database", null, 1);
        // Must run before the task starts, because getZipFile builds its paths from the
        // MyDefinition fields set here.
        init();
        new UnzipFileTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.db != null) {
            this.db.close();
        }
    }

    private void init() {
        getScreenSize();
        createFolder();
    }

    private void createFolder() {
        String packagename = getPackageName();
        // Save_Dir and Judge_Dir are relative to /sdcard/JJRingMaker/. Judge_Dir includes the
        // version code, so version 7 gives "<package>/judge7" and a new version gets a new marker;
        // a failed lookup gives "judge0".
        MyDefinition.ZipMp3.Save_Dir = packagename + File.separator + "zip";
        MyDefinition.ZipMp3.Judge_Dir = packagename + File.separator + "judge" + getVersionCode();
        MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packagename + File.separator + "download";
        MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packagename + File.separator + "temp";
        MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packagename + File.separator + "record";
        MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packagename + File.separator + "edit";
        // Only the shared root is created here; zip and judge folders are created in getZipFile.
        File file = new File("/sdcard/JJRingMaker/");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Empties the folder with delAllFile, then removes the folder itself; a folder that is already
     * gone counts as deleted. Any IOException is rethrown wrapped in a plain Exception.
     */
    public void deleteFolder(String folderPath) throws Exception {
        try {
            delAllFile(folderPath);
            File myFilePath = new File(folderPath);
            boolean delResult = myFilePath.delete() || !myFilePath.exists();
            if (!delResult) {
                throw new IOException("Folder:" + folderPath + ",delete failed");
            }
        } catch (IOException e) {
            throw new Exception("delete folder wrong", e);
        }
    }

    /**
     * A first delete succeeds for a plain file or an empty folder; otherwise each child is
     * deleted, with subfolders emptied recursively first. The folder itself is not removed in that
     * case, which is why deleteFolder deletes it afterwards. A missing path throws.
     */
    public static boolean delAllFile(String filepathString) throws IOException {
        File file = new File(filepathString);
        if (!file.exists()) {
            throw new IOException("Folder not exist:" + file.getName());
        }
        boolean delfile = file.delete();
        if (!delfile) {
            File[] files = file.listFiles();
            for (int i = 0; i <= files.length - 1; i++) {
                if (files[i].isDirectory()) {
                    delAllFile(files[i].toString());
                }
                delfile = files[i].delete() || !files[i].exists();
            }
        }
        if (!delfile) {
            throw new IOException("\ufffd\u07b7\ufffd\u027e\ufffd\ufffd:" + file.getName());
        }
        return true;
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Stores density and pixel sizes in MyDefinition.SCREEN for other screens to read; the doubles
     * are truncated, so 480.0 becomes 480.
     */
    private void getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        double density = dm.density;
        double width = dm.widthPixels;
        double height = dm.heightPixels;
        MyDefinition.SCREEN.density = density;
        MyDefinition.SCREEN.width = (int) width;
        MyDefinition.SCREEN.height = (int) height;
        MyDefinition.ADTYPE.adsize = AdSize.BANNER;
        switch ((int) width) {
            case 240:
                MyDefinition.SCREEN.itemsize = 4;
                break;
            case 320:
                MyDefinition.SCREEN.itemsize = 5;
                break;
            case 480:
                MyDefinition.SCREEN.itemsize = 6;
                break;
            default:
                MyDefinition.SCREEN.itemsize = 10;
                break;
        }
        MyDefinition.SCREEN.itemsize = 10000;
    }

    /**
     * Kept in load_dialog so the LOAD_FINISH branch of the handler can dismiss it.
     */
    private void setProgressDialog() {
        this.load_dialog = new ProgressDialog(this);
        this.load_dialog.setMessage(getResources().getText(R.string.loading).toString());
        this.load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.load_dialog.show();
    }

    /**
     * The code goes in arg1, not what, because the handler switches on arg1; obtainMessage takes a
     * pooled Message bound to this handler.
     */
    private void sendMessage(int choose) {
        Message msg = this.handler.obtainMessage();
        msg.arg1 = choose;
        this.handler.sendMessage(msg);
    }

    /**
     * Runs on the worker thread. Without the judge marker for this version, it clears zip_table
     * and extracts every .zip asset. With the marker, it adds rows only for files in the rings
     * folder whose names are not yet in the table. In both cases it then creates the marker.
     */
    private void getZipFile() {
        this.assetManager = getAssets();
        String[] ziparray = null;
        try {
            // On IOException ziparray stays null.
            ziparray = this.assetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
        String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;
        File zipdir = new File(zippath);
        File judgedir = new File(judgepath);
        // Opened before both branches, since the table is cleared or queried right away.
        this.db = this.dbhelper.getWritableDatabase();
        // The judge folder marks that the assets of this version were already unpacked
        if (!judgedir.exists()) {
            // Clearing before the unpack keeps rows from an earlier version from being listed
            // twice.
            this.db.execSQL("delete from zip_table ;");
            String ifdelete = getResources().getText(R.string.delete_old).toString();
            // The delete_old string resource set to "y" also removes the previously extracted zip
            // folder.
            if (ifdelete.equals("y") && zipdir.exists()) {
                try {
                    deleteFolder(zippath);
                    this.db.execSQL("delete from zip_table ;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            zipdir.mkdirs();
            for (int i = 0; i < ziparray.length; i++) {
                String part = ziparray[i];
                if (part.endsWith(".zip")) {
                    // The archive's name without its extension becomes the subfolder, e.g.
                    // "rings.zip" extracts into zippath + "rings/".
                    String unzippath = zippath + part.substring(0, part.lastIndexOf(".")) + File.separator;
                    // Reopened for each archive because the previous unzipFile call closed the
                    // database at its end.
                    this.db = this.dbhelper.getWritableDatabase();
                    unzipFile(part, unzippath, zippath);
                }
            }
        } else {
            String ringpath = zippath + "rings" + File.separator;
            File ringdir = new File(ringpath);
            if (ringdir.exists()) {
                File[] files = ringdir.listFiles();
                for (int i = files.length - 1; i >= 0; i--) {
                    ContentValues keyvalue = new ContentValues();
                    String name = files[i].getName();
                    // Rows are matched by file name only, so a file with a name already in the
                    // table gets no new row.
                    Cursor cursor = this.db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
                    if (cursor.getCount() != 0) {
                        System.out.println(cursor.getCount() + " " + files[i].getName());
                    } else {
                        keyvalue.put("mp3_name", files[i].getName());
                        keyvalue.put("mp3_path", files[i].getPath());
                        keyvalue.put("mp3_size", String.valueOf(files[i].length()));
                        MediaPlayer mediaplayer = new MediaPlayer();
                        try {
                            FileInputStream fis = new FileInputStream(files[i]);
                            mediaplayer.setDataSource(fis.getFD());
                            mediaplayer.prepare();
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Duration in milliseconds as MediaPlayer reports it after prepare.
                        keyvalue.put("mp3_duration", mediaplayer.getDuration());
                        mediaplayer.release();
                        this.db.insert("zip_table", null, keyvalue);
                    }
                    cursor.close();
                }
                this.db.close();
            }
        }
        // Created after either branch, so the next launch of this version takes the sync path.
        judgedir.mkdirs();
    }

    private void unzipFile(String strZipPath, String strTargetPath, String strTargetPathUpper) {
        InputStream is = null;
        ZipInputStream zis = null;
        File dirfile = new File(strTargetPath);
        // The target folder is created before the archive is opened, because entries are written
        // straight into it.
        dirfile.mkdirs();
        try {
            is = this.assetManager.open(strZipPath);
            zis = new ZipInputStream(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        while (true) {
            try {
                ZipEntry entry = zis.getNextEntry();
                if (entry != null) {
                    try {
                        byte[] buffer = new byte[4096];
                        // Underscores in entry names become spaces, e.g. "my_ring.mp3" is saved as
                        // "my ring.mp3" under the target folder.
                        String strentry = entry.getName().replace("_", " ");
                        String strEntryPath = strTargetPath + strentry;
                        File desFile = new File(strEntryPath);
                        String filename = desFile.getName();
                        // Only .mp3 entries are written to disk.
                        if (filename.endsWith(".mp3")) {
                            FileOutputStream fos = new FileOutputStream(desFile);
                            BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
                            while (true) {
                                // Copies in 4096-byte chunks; read returns -1 at the end of the
                                // current entry, not of the whole archive.
                                int count = zis.read(buffer, 0, 4096);
                                if (count == -1) {
                                    break;
                                }
                                bos.write(buffer, 0, count);
                            }
                            bos.flush();
                            bos.close();
                        }
                        // One row per entry: name, full path, size in bytes as a string, and
                        // duration.
                        ContentValues keyvalue = new ContentValues();
                        keyvalue.put("mp3_name", filename);
                        keyvalue.put("mp3_path", desFile.getPath());
                        keyvalue.put("mp3_size", String.valueOf(desFile.length()));
                        FileInputStream fis = new FileInputStream(desFile);
                        MediaPlayer mediaplayer = new MediaPlayer();
                        try {
                            mediaplayer.setDataSource(fis.getFD());
                            mediaplayer.prepare();
                            fis.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        keyvalue.put("mp3_duration", mediaplayer.getDuration());
                        mediaplayer.release();
                        this.db.insert("zip_table", null, keyvalue);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                } else {
                    // At the end of the archive, the database is closed and a media rescan is
                    // requested; getZipFile reopens the database before the next archive.
                    is.close();
                    this.db.close();
                    // A new provider is made per archive, so each finished archive requests its
                    // own rescan.
                    this.mycp = new MyContentProvider(this);
                    this.mycp.update_audio_meta();
                    return;
                }
            } catch (Exception ex3) {
                ex3.printStackTrace();
                // A read error on the archive stops processing of this archive and returns.
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back removes only this version's marker folder, so the next launch unpacks again;
            // downloads, recordings and edits stay.
            deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Raw AsyncTask; only the pre, background and post steps do work.
     */
    private class UnzipFileTask extends AsyncTask {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after getZipFile returns, and hands off to the handler to
            // leave the screen.
            sendMessage(LOAD_FINISH);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts; the message makes the
            // handler show the spinner.
            sendMessage(LOAD_BEGITN);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The extraction runs here, off the UI thread; the one-second sleep after it keeps the
            // spinner up at least that long after the work ends.
            getZipFile();
            try {
                Thread.sleep(1000L);
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
