/*
 * Runs once at launch. It unpacks the mp3 files from each .zip asset into external storage,
 * records each file's name, path, size and duration in the zip_table SQLite table, and then opens
 * RecentActivity. onCreate first fills MyDefinition with screen metrics and directory paths, and
 * then starts UnzipFileTask, whose pre- and post-execute steps post messages to the handler: one
 * shows a spinner, the other dismisses it, starts RecentActivity and finishes. A "judge" folder
 * named after the version code marks that unpacking is done. When it is missing, the table is
 * cleared and the archives are extracted; when it is present, only files in the rings folder that
 * are missing from the table are added.
 */
package com.evroZo;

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
    
	public static final int LOAD_BEGITN= 101;
    public static final int LOAD_FINISH= 102;
    
    private ProgressDialog load_dialog = null;
    
    private AssetManager assetManager = null;
    private MyContentProvider mycp =null;
    private DatabaseHelper dbhelper = null;
    private SQLiteDatabase db = null;
    
    /**
     * Created on the UI thread, so handleMessage runs there. The message kind is read from arg1,
     * not from what, matching sendMessage.
     */
    Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.arg1){
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if(load_dialog!=null){
					load_dialog.dismiss();
				}

				Intent intent = new Intent().setClass(JJRingMakerActivity.this,RecentActivity.class);
				startActivity(intent);
				finish();
				
				break;
			default:break;
			}
			
		}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Only the helper is built here; the writable database is opened later, on the background
        // thread, in getZipFile.
        dbhelper = new DatabaseHelper(this, "my_database", null, 1);
        // Must run before the task starts, because getZipFile builds its paths from the Save_Dir
        // and Judge_Dir values that createFolder sets.
        init();        
        
        new UnzipFileTask().execute();
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (db != null) {
			db.close();

		}
    }
    
    private void init(){
    	getScreenSize();
    	createFolder();
    }
    
    

    private void createFolder(){

        String packageName = this.getPackageName();

		// Both are relative to "/sdcard/JJRingMaker/", which getZipFile adds.
		MyDefinition.ZipMp3.Save_Dir = packageName +File.separator+"zip";
        // The version code is part of the marker name; for example, version 3 gives
        // "<package>/judge3", so after an upgrade no marker is found and the assets are extracted
        // again.
        MyDefinition.ZipMp3.Judge_Dir = packageName +File.separator+"judge"+getVersionCode();
        
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"+packageName+File.separator+"download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/"+packageName+File.separator+"temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/"+packageName+File.separator+"record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/"+packageName+File.separator+"edit";
		
		// Only the root folder is created here; the zip and judge folders are created in
		// getZipFile.
		File df = new File("/sdcard/JJRingMaker/");	
		if (!df.exists()) {
			df.mkdirs();
		}
	}

    /**
     * delAllFile empties the folder, then the folder itself is deleted; it also counts as done if
     * it no longer exists because delAllFile already removed it. Any IOException is rethrown
     * wrapped in a plain Exception.
     */
    public   void deleteFolder(String folderPath) throws Exception {
        try {
            delAllFile(folderPath); 
            File myFilePath = new File(folderPath);
            boolean result = myFilePath.delete() || !myFilePath.exists(); 
            if(result == false) throw new IOException("Folder:"+folderPath+",delete failed");
            return;
        }
        catch (IOException e) { 
          throw new Exception("delete folder wrong",e);
        }

      }   
      /**
       * First tries to delete the path directly, which works for a plain file or an empty folder.
       * Otherwise it lists the children and deletes each one. A missing path throws.
       */
      public   static boolean delAllFile(String filePath) throws IOException { 
          boolean rslt = true;
          //check folder
          File file = new File(filePath);
          if(!file.exists()) throw new IOException("Folder not exist:"+file.getName());
          rslt  = file.delete();      
          // delete all files and folders in this folder
          if(!rslt){	  
	          File[] subs = file.listFiles();
	            for (int i = 0; i <= subs.length - 1; i++) { 
	              // The if has no braces, so only the recursive call depends on it; the delete on
	              // the next line runs for every child, after a subfolder has been emptied.
	              if (subs[i].isDirectory()) 
	            	  delAllFile(subs[i].toString()); 
	            	  // Each child overwrites rslt, so after the loop it reflects only the last
	            	  // child.
	            	  rslt = subs[i].delete() || !subs[i].exists(); 
	            }	  
          }
          if(!rslt) throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+file.getName());

          return true;
      }    
    /**
     * Returns 0 if the package info cannot be read, which gives a marker folder named "judge0".
     */
    private int getVersionCode(){
    	int versioncode = 0;
		try{ 
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versioncode = pi.versionCode;
		}catch (Exception e) {}        	
    	return versioncode;
    }

    private void getScreenSize(){
    	  DisplayMetrics dm = new DisplayMetrics(); 
    	  getWindowManager().getDefaultDisplay().getMetrics(dm);   
    	  // density is the scale factor from pixels to dp; the width and height are in pixels and
    	  // are truncated to int for storage.
    	  double density = dm.density;
    	  double width = dm.widthPixels;
    	  double height = dm.heightPixels;
    	  
    	  MyDefinition.SCREEN.density = density;
    	  MyDefinition.SCREEN.width = (int)width;
    	  MyDefinition.SCREEN.height = (int)height;
    	  
    	  MyDefinition.ADTYPE.adsize = AdSize.BANNER;
    	  
    	  switch((int)width){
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
    

    private void setProgressDialog(){
    	load_dialog = new ProgressDialog(this);
    	load_dialog.setMessage(getResources().getText(R.string.loading).toString());
		// Android提供的標準轉圈圈
    	load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	load_dialog.show();
    }
    private void sendMessage(int choose){
		// obtainMessage takes a pooled Message already targeted at this handler; arg1 carries
		// LOAD_BEGITN or LOAD_FINISH.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}      
            
	private void getZipFile(){
    	assetManager = getAssets();
		String[] ziparray = null;
		try {
			// An empty path lists the top-level entries of the assets folder; only names ending in
			// ".zip" are used below.
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// For example, a Save_Dir of "<package>/zip" gives "/sdcard/JJRingMaker/<package>/zip/".
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir+File.separator;
		String judgepath ="/sdcard/JJRingMaker/"+ MyDefinition.ZipMp3.Judge_Dir+File.separator;
		
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		
		if(!judgedir.exists()){
			// The table is emptied each time the marker is missing, so rows always match what is
			// extracted below.
			db.execSQL("delete from zip_table ;");
			
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			// Old extracted files are removed only when the delete_old string resource is exactly
			// "y"; otherwise new files are written over the old ones in place.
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
			
			for(int i=0;i<ziparray.length;i++){
				
				String part = ziparray[i];
				if(part.endsWith(".zip")){
					// The archive name minus its extension becomes a subfolder; for example,
					// "rings.zip" unpacks into zippath + "rings/", the folder the else branch
					// rescans.
					String unzippath = zippath+part.substring(0,part.lastIndexOf("."))+File.separator;
					// unzipFile closes db when it finishes, so a fresh writable instance is needed
					// for each archive.
					db = dbhelper.getWritableDatabase();
					unzipFile(part,unzippath,zippath);
				}
			}
		}else{

			// Marker present: only the rings folder is checked, and files whose names are not yet
			// in zip_table are added. Names already present are printed and skipped.
			String ringPath = zippath + "rings"+File.separator;
			File ringDir = new File(ringPath);
			if (ringDir.exists()) {
				File[] files = ringDir.listFiles();
				for (int i = files.length - 1; i >= 0; i--) {

					ContentValues values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db.rawQuery(
							"select * from zip_table where mp3_name = ?",
							new String[] { name });
					if (cursor.getCount() == 0) {
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));

						// A throwaway player is prepared only to read the duration in
						// milliseconds, then released.
						MediaPlayer mediaplayer = new MediaPlayer();
						try {
							FileInputStream fis = new FileInputStream(files[i]);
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
						System.out.println(cursor.getCount()+" "+files[i].getName());
					}
					cursor.close();
				}

				
				// The database is closed here only when the rings folder exists.
				db.close();
			}
		}
		// Created at the end of both branches, so later launches take the rescan branch until the
		// marker is deleted.
		judgedir.mkdirs();
    }
    
    private void unzipFile(String strZipPath,String strTargetPath,String strTargetPathUpper){ 
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		
		try {
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry  = null;
			
			
			while((zipentry = zipinput.getNextEntry())!=null){
				try {
					byte[] buffer = new byte[4096];
					int count = 0;
					// Underscores in entry names become spaces; for example, "my_ring.mp3" is
					// written as "my ring.mp3".
					String strentry = zipentry.getName().replace("_", " ");
					String path = strTargetPath+strentry;
					File file = null;
					file = new File(path);
					String filename = file.getName();
					
					if(filename.endsWith(".mp3")){
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(output,4096);
						// On a ZipInputStream, read returns -1 at the end of the current entry, so
						// only this entry's bytes are copied.
						while((count = zipinput.read(buffer,0,4096))!=-1){
							boutput.write(buffer, 0, count);
						}
						boutput.flush();
						boutput.close();

					}
					
					// A row is attempted for every entry. For an entry that was not written,
					// opening the file fails and the catch below skips the insert.
					try {
						ContentValues values = new ContentValues();
						values.put("mp3_name", filename);
						values.put("mp3_path", file.getPath());
						values.put("mp3_size", String.valueOf(file.length()));

						FileInputStream fis = new FileInputStream(file);

						
						MediaPlayer mediaplayer = new MediaPlayer();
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
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			input.close();

			// Closing here is why getZipFile reopens the database before each archive.
			db.close();
			// A MediaStore rescan is requested after each archive so the new mp3 files appear in
			// the system audio library.
			mycp = new MyContentProvider(this); 
			mycp.update_audio_meta();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
    } 
    
    /**
     * Back removes only this version's marker folder, so the next launch unpacks again; downloads,
     * recordings and edits stay.
     */
    @Override
    public void onBackPressed() {
    	try {
			deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	super.onBackPressed();
    }
    
    
    /**
     * Raw AsyncTask with no parameters or result: onPreExecute and onPostExecute run on the UI
     * thread, and doInBackground runs on a worker thread.
     */
    private class UnzipFileTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				// Holds the loading screen for at least one more second after the work finishes.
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
    
}
