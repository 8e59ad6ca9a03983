/*
 * Shows a loading screen while MP3s bundled in the app's asset zip archives are unpacked to
 * external storage and recorded in zip_table, then opens RecentActivity. onCreate stores screen
 * metrics and storage paths in MyDefinition statics, then starts UnzipFileTask, whose pre and post
 * hooks post messages that the handler turns into showing the progress dialog and, at the end,
 * leaving for the next screen. A marker folder named after the version code decides the work: when
 * it is absent, the table is cleared and every .zip asset is unpacked; when it is present, only
 * files in the rings folder that are not yet in the table get rows. getZipFile and unzipFile share
 * the db field, which is closed and reopened between archives.
 */
package com.norneTra;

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

	public static final int 		LOAD_BEGITN = 101;
	public static final int 		LOAD_FINISH = 102;

	private ProgressDialog load_dialog 	= null;
	private AssetManager 	assetManager 	= null;
	private MyContentProvider mycp = null;

	private DatabaseHelper 	dbhelper 		= null;
	// the sql database instance
	private SQLiteDatabase  db 	= null;


	/**
	 * This handler is created together with the activity on the main thread, so handleMessage runs
	 * on the UI thread even for messages sent while the background task is running; msg.arg1
	 * carries one of the two LOAD codes.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);

			switch(msg.arg1){
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if(load_dialog != null)
					load_dialog.dismiss();
				// Finishing after starting RecentActivity takes this loading screen off the back
				// stack, so pressing Back there does not return here.
				Intent intent  = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
				startActivity(intent);
				JJRingMakerActivity.this.finish();
				break;
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The helper only opens "my_database" (version 1) when getZipFile first asks for a
        // writable database on the worker thread.
        dbhelper		= new DatabaseHelper(JJRingMakerActivity.this, "my_database", null, 1);
        // init must run before the task starts, because getZipFile builds its paths from Save_Dir
        // and Judge_Dir, which createFolder sets.
        init();

        new UnzipFileTask().execute();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// db is closed when the screen is destroyed, so it has to be opened again before any later use.
    	if(db != null) {
    		db.close();
    	}
    }
    private void init(){
    	 getScreenSize();
    	 createFolder();
    }
    private void createFolder(){
    	String pkgname	= getPackageName();
    	MyDefinition.ZipMp3.Save_Dir = pkgname + File.separator + "zip";
    	// The marker folder name includes the version code, e.g. version 3 gives
    	// "com.norneTra/judge3", so a build with a new version code finds no marker and unpacks
    	// again.
    	MyDefinition.ZipMp3.Judge_Dir = pkgname + File.separator + "judge" + getVersionCode();
    	MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + pkgname + File.separator + "download";
    	MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + pkgname + File.separator + "temp";
    	MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + pkgname + File.separator + "record";
    	MyDefinition.SaveDir.EditPath	= "/sdcard/JJRingMaker/" + pkgname + File.separator + "edit";
    	// Only the root folder is created here; the zip and marker subfolders are created later by
    	// getZipFile.
    	File file = new File("/sdcard/JJRingMaker/");
    	if(!file.exists()){
    		file.mkdirs();
    	}
    }
    //删除文件夹
    //param folderPath 文件夹完整绝对路径

    public void deleteFolder(String folderPath) throws Exception {
      try {
        //删除完里面所有内容
        delAllFile(folderPath);
        java.io.File myFilePath = new java.io.File(folderPath);
        //删除空文件夹
        boolean result = myFilePath.delete() || !myFilePath.exists();
        if (!result) {
          throw new IOException("Folder:" + folderPath + ",delete failed");
        }
      }
      catch (IOException e) {
        throw new Exception("delete folder wrong", e);
      }
    }

    //删除指定文件夹下所有文件
    //param filePath 文件夹完整绝对路径

    public static boolean delAllFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
          throw new IOException("Folder not exist:" + file.getName());
        }
        // Deleting the path first succeeds at once for a plain file or an empty folder; only when
        // that fails are the children listed and removed one by one.
        boolean rslt = file.delete();
        if(!rslt){
          File[] subs = file.listFiles();
          for (int i = 0; i <= subs.length - 1; i++) {
            if (subs[i].isDirectory()) {
              // A subfolder is emptied recursively before the delete below is tried on it.
              delAllFile(subs[i].toString());
            }
            rslt = subs[i].delete() || !subs[i].exists();
          }
        }
        if (!rslt) {
          throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" +
                                file.getName());
        }
        return true;
      }
    private int getVersionCode(){
    	// Stays 0 if the package lookup fails, which gives the marker folder name "judge0".
    	int versioncode = 0;
   		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (Exception e) {
		}

    	return versioncode;
    }
    private void getScreenSize(){
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	double 	density = dm.density;
    	double	width	= dm.widthPixels;
    	double	height	= dm.heightPixels;

		MyDefinition.SCREEN.density	= density;
		MyDefinition.SCREEN.width 	= (int)width;
		MyDefinition.SCREEN.height	= (int)height;
		MyDefinition.ADTYPE.adsize	= AdSize.BANNER;
        // widthPixels is already an int, so the cast is exact; for example a 320-pixel-wide screen
        // gives 5 and a 720-pixel-wide screen falls to the default of 10.
        switch((int)width) {
            case 240:
            	MyDefinition.SCREEN.itemsize	= 4;
                break;
            case 320:
            	MyDefinition.SCREEN.itemsize	= 5;
                break;
            case 480:
            	MyDefinition.SCREEN.itemsize	= 6;
                break;
            default:
            	MyDefinition.SCREEN.itemsize	= 10;

        }

        // overrides the width-based value above
        MyDefinition.SCREEN.itemsize = 10000;
    }


    private void setProgressDialog(){
    	 load_dialog = new ProgressDialog(this);
         load_dialog.setMessage(getResources().getText(R.string.loading).toString());
         // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner with no percentage.
         load_dialog.setProgressStyle(0);
         load_dialog.show();
    }
    private void sendMessage(int choose){
    	// obtainMessage takes a pooled Message already targeted at this handler; arg1 holds the
    	// code the handler's switch reads.
    	Message msg = handler.obtainMessage();
    	msg.arg1	= choose;
    	handler.sendMessage(msg);
    }
    private void getZipFile() {
    	assetManager = getAssets();
		String[] ziparray = null;
    	try{
    		// Lists the names at the asset root; on IOException ziparray stays null.
    		ziparray = assetManager.list("");
    	}catch(IOException e1){
    		e1.printStackTrace();
    	}
    	// Save_Dir and Judge_Dir are relative, so both get the /sdcard/JJRingMaker prefix, e.g.
    	// "/sdcard/JJRingMaker/com.norneTra/zip/".
    	String zippath = "/sdcard/JJRingMaker" + File.separator + MyDefinition.ZipMp3.Save_Dir + File.separator;
    	String judgepath = "/sdcard/JJRingMaker" + File.separator + MyDefinition.ZipMp3.Judge_Dir + File.separator;
    	File zipdir = new File(zippath);
    	File judgedir = new File(judgepath);
    	db = dbhelper.getWritableDatabase();
    	// No marker folder means this version has not unpacked yet, so the table is emptied and
    	// rebuilt from the archives.
    	if(!judgedir.exists()){
    		db.execSQL("delete from zip_table ;");
			String 	ifdelete	= getResources().getText(R.string.delete_old).toString();
			// The old zip folder is removed only when the delete_old string resource equals "y".
			if(ifdelete.equals("y")){
				if(zipdir.exists()){
					try {
						deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
    		zipdir.mkdirs();
    		for(int i = 0; i < ziparray.length; i++){
    			String part = ziparray[i];
		    	if(part.endsWith(".zip")){
		    		// Each archive unpacks into its own folder named after the file without its
		    		// extension, e.g. "tones.zip" goes to ".../zip/tones/".
		    		String unzippath = zippath + part.substring(0,part.lastIndexOf(".")) + File.separator;
		    		db = dbhelper.getWritableDatabase();
		    		unzipFile(part, unzippath, zippath);
		    	}
		   }
    	}else{
    		// On later launches only the rings folder under the zip directory is rescanned, to add
    		// rows for files that are not yet in the table.
    		String ringPath = zippath + "rings" + File.separator;
    		File ringDir	= new File(ringPath);



    		if(ringDir.exists()){
    			File[] files 	= ringDir.listFiles();
		    	for(int i = files.length - 1; i >= 0; i--){
		    		ContentValues 	values 		= new ContentValues();
		    		String  name = files[i].getName();
		    		String select_sql = "select * from zip_table where mp3_name = ?";
		    		// The mp3_name lookup keeps one row per file name; a name already present is
		    		// only printed.
		    		Cursor 	cursor		= db.rawQuery(select_sql, new String[]{name});
		    		if(cursor.getCount() == 0){
			    		values.put("mp3_name", files[i].getName());
			    		values.put("mp3_path", files[i].getPath());
			    		values.put("mp3_size", String.valueOf(files[i].length()));
			        	MediaPlayer mediaplayer = new MediaPlayer();

			    		try {
			    			FileInputStream	fis	= new FileInputStream(files[i]);
							// Preparing a MediaPlayer on the file's descriptor is how the duration
							// in milliseconds is read for the row.
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
			    		values.put("mp3_duration", mediaplayer.getDuration());
			    		mediaplayer.release();
			    		db.insert("zip_table", null, values);
		    		}else{
		    			System.out.println(cursor.getCount() + " " + files[i].getName());
		    		}
		    		cursor.close();
		    	}
		    	db.close();
    		}
    	}
    	// Creating the marker after either branch makes the next launch take the rescan path,
    	// until onBackPressed deletes it.
    	judgedir.mkdirs();

    }
    private void unzipFile(String strZipPath, String strTargetPath, String  strTargetPathUpper){
		InputStream		input		= null;
		File 			dirfile		= new File(strTargetPath);
		dirfile.mkdirs();
		ZipInputStream	zipinput	= null;

		try {
			input = assetManager.open(strZipPath);
			zipinput = new ZipInputStream(input);
			ZipEntry zipentry = null;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte[]	buffer		= new byte[4096];
					String  strentry	= zipentry.getName();
					// Underscores in entry names become spaces, e.g. "my_ring.mp3" is written as
					// "my ring.mp3", and that name is what goes into mp3_name.
					strentry	= strentry.replace("_", " ");
					String strTmp = strTargetPath  + strentry;
					File file = new File(strTmp);
					String 	filename	= file.getName();
					// Only entries ending in .mp3 are written to disk.
					if(filename.endsWith(".mp3")){
						FileOutputStream	output	= new FileOutputStream(file);

						BufferedOutputStream boutput = new BufferedOutputStream(output, 4096);
						int count;
						// ZipInputStream returns -1 at the end of the current entry, so this loop
						// copies exactly one entry in 4096-byte chunks.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, count);
						}
						boutput.flush();
						boutput.close();
					}
		    		try {
		    			ContentValues 	values 		= new ContentValues();
			    		values.put("mp3_name", filename);
			    		values.put("mp3_path", file.getPath());
			    		values.put("mp3_size", String.valueOf(file.length()));
			    		FileInputStream	fis			= new FileInputStream(file);
			    		MediaPlayer	mediaplayer		= new MediaPlayer();

						try {
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
			    		db.insert("zip_table", null, values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();

				}
			}
			input.close();
			// The database is closed after each archive; getZipFile reopens it before the next one.
			db.close();
			// After each archive a media scan is requested so the system audio library picks up
			// the new files.
			mycp 		= new MyContentProvider(this);
			mycp.update_audio_meta();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * A raw AsyncTask: doInBackground runs getZipFile on a worker thread, while onPreExecute and
     * onPostExecute run on the UI thread.
     */
    private class	UnzipFileTask	extends AsyncTask{
		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				// The one-second pause after unpacking delays onPostExecute, and with it the move
				// to RecentActivity.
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
    @Override
    public void onBackPressed(){
    	try {
			// Back removes only this version's marker folder, so the next launch unpacks again;
			// downloads, recordings and edits stay.
			deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// A missing marker folder makes deleteFolder throw; the exception is caught above, so Back
    	// still closes the screen.
    	super.onBackPressed();
    }
}
