/*
 * Splash screen that unpacks bundled ringtone archives once per app version and records each tone
 * in the zip_table database before opening RecentActivity. onCreate stores screen metrics and
 * storage paths in MyDefinition, then runs UnzipFileTask; its onPreExecute and onPostExecute post
 * LOAD_BEGITN and LOAD_FINISH to the handler, which shows the spinner and later dismisses it,
 * starts RecentActivity and finishes. getZipFile, run in the background, uses a marker folder
 * named after the version code to choose between a full unpack and only indexing new files in the
 * rings folder. The db field is shared by getZipFile and unzipFile, which close and reopen it
 * between archives.
 */
package com.tellaTro;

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
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        dbhelper = new DatabaseHelper(this, "my_database", null, 1);
        // init must run before the task starts, because getZipFile builds its paths from the
        // directories createFolder records.
        init();
        new UnzipFileTask().execute();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed at destroy, not on pause: the background task may still be using db then.
		if(db != null)
		{
			db.close();
		}
	}
	private void init()
	{
		getScreenSize();
		createFolder();
	}
    private void createFolder()
    {
    	String packagename = this.getPackageName();
		// Save_Dir and Judge_Dir are relative and get the "/sdcard/JJRingMaker/" prefix in
		// getZipFile; for example package com.tellaTro with version code 3 gives the marker
		// ".../com.tellaTro/judge3", so a new version code points at a folder that does not exist
		// yet and forces a fresh unpack.
		MyDefinition.ZipMp3.Save_Dir = packagename + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir = packagename + File.separator + "judge"
				+ getVersionCode();
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"
				+ packagename + File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/"
				+ packagename + File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/"
				+ packagename + File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" 
				+ packagename + File.separator + "edit";
		// Only the shared root folder is created here; the other folders are just recorded as
		// paths.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists()) {
			file.mkdirs();
		}
    }
    public void deleteFolder(String folderPath) throws Exception {
		try {
			// del files
			delAllFile(folderPath);
			File myFilePath = new File(folderPath);
			// The folder counts as removed if delete succeeds or it is already gone, since
			// delAllFile may have deleted it itself when it was a file or empty.
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result) {
				throw new IOException("Folder:"+folderPath+",delete failed");
			}
		} catch (IOException e) {
			// Callers get one generic Exception carrying the IOException as its cause.
			throw new Exception("delete folder wrong", e);
		}

	}
    public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}

		// delete succeeds straight away for a plain file or an empty folder; only a non-empty
		// folder falls through to the per-child loop.
		boolean rslt = file.delete();
		// Try to delete all files from the  content
		if (!rslt) {
			File[] subs = file.listFiles();
			for (int i = 0; i <= subs.length - 1; i++) {
				// Subfolders are emptied recursively first so the delete below can remove them.
				if (subs[i].isDirectory()) {
					delAllFile(subs[i].toString());
				}
				// rslt is overwritten for each child, so the check after the loop reflects the
				// last child handled; the folder itself is left for the caller to delete.
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}

		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"
							+ file.getName());
		}

		return true;
	}
    private int getVersionCode()
    {
        // Stays 0 when the package lookup fails, which gives a "judge0" marker folder.
        int versioncode = 0;
        try 
        {
            PackageManager pm = this.getPackageManager();     
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(),0);
            versioncode = pi.versionCode;    
        } 
        catch (Exception e) {  
        }        
        return versioncode;       
    }
    private void getScreenSize()
    {
  		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = (double)dm.density;
		double width = (double)dm.widthPixels;
		double height = (double)dm.heightPixels;
		// Kept globally for other screens; width and height are truncated from the double copies
		// of the pixel counts.
		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int)width;
		MyDefinition.SCREEN.height = (int)height;
		MyDefinition.ADTYPE.adsize=AdSize.BANNER;
		switch((int)width)
		{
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
		MyDefinition.SCREEN.itemsize=10000;
    }
    private void setProgressDialog() {
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}

	private void sendMessage(int choose) {
		// The code travels in arg1, which is the field handleMessage switches on.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	/**
	 * Bound to the thread that creates the activity, so the dialog and the activity switch run on
	 * the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if (load_dialog != null) {
					load_dialog.dismiss();
				}
				// Finishing after starting RecentActivity removes this screen from the back stack.
				Intent intent = new Intent().setClass(JJRingMakerActivity.this,RecentActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	};
    private class UnzipFileTask extends AsyncTask {
	    @Override
	    protected Object doInBackground(Object... params) {
	    	getZipFile();
	        try {
				// The one-second pause keeps the spinner up at least that long after unpacking
				// ends.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        return null;
	    }
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	    @Override
	    protected void onPostExecute(Object result) {
	    	sendMessage(LOAD_FINISH);
	        super.onPostExecute(result);
	    }
	    @Override
	    protected void onPreExecute() {
	    	sendMessage(LOAD_BEGITN);
	        super.onPreExecute();
	    }
	    @Override
	    protected void onProgressUpdate(Object... values) {
	        super.onProgressUpdate(values);
	    }
	}
    private void getZipFile()
    {
    	assetManager = this.getAssets();
		String[] ziparray = null;
		try {
			// Lists names at the root of the APK assets; only those ending in ".zip" are unpacked
			// below.
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir
				+ File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir
				+ File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		// No marker for this version: the table is wiped and every archive is unpacked again.
		if (!judgedir.exists())//judge the version
		{
			// clear old ring in database;
			db.execSQL("delete from zip_table ;");
			// delete old files
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			// Removal of old unpacked files is governed by the delete_old string resource, which
			// must be exactly "y".
			if(ifdelete.equals("y"))
			{
				if (zipdir.exists()) 
				{
					try {
						deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}
			// make folder
			zipdir.mkdirs();
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];
				if (part.endsWith(".zip")) {
					// For example the asset "rings.zip" unpacks into ".../zip/rings/".
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf("."))
							+ File.separator;
					// Reopened on every pass because unzipFile closes db once it finishes an
					// archive.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		}
		else
		{
			// With the marker present, only the rings folder (where an asset named rings.zip
			// unpacks) is rescanned; files whose name is already in zip_table are left alone and
			// the rest get new rows.
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if(ringDir.exists())
			{
				
				File[] files = ringDir.listFiles(); 
				for(int i = files.length - 1; i >= 0; i-- )
				{
					ContentValues cv = new ContentValues();
					String name = files[i].getName();
		    		Cursor cursor=db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
		    		if(cursor.getCount() == 0)
		    		{
		    			cv.put("mp3_name", files[i].getName());
						cv.put("mp3_path", files[i].getPath());
						cv.put("mp3_size", String.valueOf(files[i].length()));
						// A throwaway player is prepared only to read the file's duration, then
						// released.
						MediaPlayer mediaplayer=new MediaPlayer();
						try 
						{
							FileInputStream fis = new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						cv.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, cv);
		    		}
		    		else
		    		{
		    			System.out.println(cursor.getCount() + " " + files[i].getName());
		    		}
		    		cursor.close();
				}
				db.close();
			}
			
		}
		
		// Created last, after either branch, so the next launch of the same version takes the
		// rescan path.
		judgedir.mkdirs();
    }
    private void unzipFile(String strZipPath, String strTargetPath,String strTargetPathUpper) {
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		int count = -1;
		InputStream input = null;
		try {
			input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry = null;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					String strentry = zipentry.getName();
					// realname
					strentry = strentry.replace("_", " ");
					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					// Only mp3 entries are written; read returns -1 at the end of the current
					// entry, not of the whole archive.
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream bufout = new BufferedOutputStream(output, 4096);
						byte[] buffer = new byte[4 * 1024];
						while ((count = zipinput.read(buffer, 0, 4 * 1024)) != -1) {
							bufout.write(buffer, 0, count);
						}
						bufout.flush();
						bufout.close();
					}
					// A row is attempted for every entry; for a non-mp3 entry no file was written,
					// so opening it normally throws and the catch below skips the row.
					try {
						ContentValues cv =new ContentValues();
						cv.put("mp3_name", filename);
						cv.put("mp3_path", file.getPath());
						cv.put("mp3_size", String.valueOf(file.length()));
						FileInputStream fis = new FileInputStream(file);
						MediaPlayer mediaplayer=new MediaPlayer();
						try {
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						cv.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, cv);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			input.close();
			// Closed after each zip; getZipFile reopens the database before the next one.
			db.close();
			// After each archive a media rescan is requested so the new files appear in the system
			// media store.
			mycp = new MyContentProvider(JJRingMakerActivity.this);
			mycp.update_audio_meta();
		} catch (Exception e) {
			e.printStackTrace();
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
}
