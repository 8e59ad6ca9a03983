/*
 * Startup screen that unpacks bundled ringtone archives and indexes them before handing over to
 * the recent list. onCreate opens a DatabaseHelper, stores screen metrics and storage paths in
 * static MyDefinition fields, then runs UnzipFileTask; the task's pre and post hooks post messages
 * to handler, which shows a spinner and later starts RecentActivity and finishes this screen. On
 * the worker thread, getZipFile either unzips every .zip asset through unzipFile into zip_table,
 * or, when the version marker folder already exists, only adds rows for files newly found in the
 * rings folder. The shared db field is opened, closed and reopened across these calls.
 */
package com.galleRix;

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

	/**
	 * Values carried in Message.arg1 to the handler; LOAD_BEGITN shows the spinner and LOAD_FINISH
	 * moves on to RecentActivity.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	/**
	 * Created only when LOAD_BEGITN arrives, so LOAD_FINISH checks it for null before dismissing.
	 */
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp  = null;
	private DatabaseHelper dbhelper = null;
	/**
	 * Shared by getZipFile and unzipFile; unzipFile closes it after each archive, so any later
	 * user must reopen it through dbhelper first.
	 */
	private SQLiteDatabase db = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Only the helper is made here; no database is opened until getZipFile calls
        // getWritableDatabase on the worker thread.
        dbhelper = new DatabaseHelper(this, "my_database", null, 1);
        // init must run before the task starts, because getZipFile builds its paths from the
        // MyDefinition values set in createFolder.
        init();
        (new UnzipFileTask()).execute();
    }
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		// Closed at destroy, not on pause, so a pause does not close db under the background
		// task.
		if (db!=null) {
			db.close();
		}
	
	}
   
    private void init(){
    	getScreenSize();
    	createFolder();
    }
    
    /**
     * For package name p and version code 3, Save_Dir is p/zip and Judge_Dir is p/judge3, so a new
     * version code points at a marker folder that does not exist yet and forces a full unpack;
     * only the root folder is created here, and getZipFile makes the zip and judge folders.
     */
    private void createFolder(){
    	String packageName = getPackageName();
    	MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
    	MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();
    	MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "download";
    	MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "temp";
    	MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "record";
    	MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "edit";
    	
    	File file = new File("/sdcard/JJRingMaker/");
        if (!file.exists()) {
        	file.mkdirs();
        } 
    }
    
    /** 
     * 删除整个目录以及目录中的所有内容
     * @param folderPath  
     */
    public void deleteFolder(String folderPath) throws Exception{ 
	    try { 
	    	//先清空文件夹里的内容
	    	delAllFile(folderPath);
	        File myFilePath = new File(folderPath); 
	        // The check passes if the delete worked or the folder is already gone; delAllFile may
	        // have removed an empty root itself, in which case delete returns false but exists is
	        // false too.
	        boolean result = myFilePath.delete() || !myFilePath.exists(); 
	        if (result == false) throw new IOException("Folder:" + folderPath + ",delete failed"); 
	        
	    } catch (IOException e) { 
	    	throw new Exception("delete folder wrong", e); 
	    }
    }
    
    /** 
     * 删除指定目录下所有文件及目录，包括子目录下的所有文件 
     * @param filePath　要删除的根目录 
     * @return boolean  
     */ 
     public static boolean delAllFile(String filePath) throws IOException
     { 
           boolean rslt = true;
           File file = new File(filePath);
           if (!file.exists()) throw new IOException("Folder not exist:" + file.getName());
           
           // A plain file or an empty folder goes on this first try; only when it fails are the
           // children listed and removed, each subfolder emptied by recursion before its own
           // delete.
           rslt = file.delete();
           if (!rslt)
           {
	           File subs[] = file.listFiles();           
	           for(int i=0; i<=subs.length-1; i++)
	           {
	              if(subs[i].isDirectory())
	              {
	                 delAllFile(subs[i].toString());
	              }
	              // rslt is overwritten on each pass, so only the last child's outcome decides the
	              // exception below; a child that is already gone counts as removed.
	              rslt = subs[i].delete() || !subs[i].exists(); //删除子文件或子文件夹
	           }
           }
           if (!rslt) throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
           
           // Failure is reported only by exception, so a normal return is always true.
           return true;
     }
    
    /**
     * Returns 0 when the package lookup throws, which makes the marker folder judge0.
     */
    private int getVersionCode(){
    	int versioncode = 0;
    	try {
	    	PackageManager pm = getPackageManager();
	    	PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
	    	versioncode = pi.versionCode;
    	} catch(Exception e) {
    	}
    	
    	return versioncode;
    	
    }
    
    /**
     * Copies the display density and pixel size into MyDefinition.SCREEN for other screens and
     * sets the ad size to a banner.
     */
    private void getScreenSize(){
    	DisplayMetrics dm = new DisplayMetrics();;
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	double density = dm.density;
    	double width = dm.widthPixels;
    	double height = dm.heightPixels;
    	MyDefinition.SCREEN.density = density;
    	MyDefinition.SCREEN.width = (int) width;
    	MyDefinition.SCREEN.height = (int) height;
    	MyDefinition.ADTYPE.adsize = AdSize.BANNER;
    	switch ((int)width) {
    		case 240:MyDefinition.SCREEN.itemsize = 4;break;
    		case 320:MyDefinition.SCREEN.itemsize = 5;break;
    		case 480:MyDefinition.SCREEN.itemsize = 6;break;
    		default: MyDefinition.SCREEN.itemsize= 10;break;
    	}
    	
    	MyDefinition.SCREEN.itemsize = 10000;
    }
    
    /**
     * Runs on the main thread through handler; the dialog stays up until LOAD_FINISH dismisses it.
     */
    private void setProgressDialog() {

		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading)
				.toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
    }
    
    /**
     * Messages are told apart by arg1, not what.
     */
    Handler handler = new Handler() {
		// The handler is built with the activity on the main thread, so these cases touch the
		// dialog and start activities there, whichever thread sent the message.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if (load_dialog != null)
				load_dialog.dismiss();
				Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
				JJRingMakerActivity.this.startActivity(intent);
				// Finishing takes this screen off the back stack, so going back from
				// RecentActivity does not return here.
				JJRingMakerActivity.this.finish();
				break;
			}
		}
	};
    
    
    /**
     * obtainMessage takes a pooled Message already bound to handler; only arg1 is set, matching
     * how handleMessage switches.
     */
    private void sendMessage(int choose) {
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}
    
    /**
     * A raw AsyncTask with no type arguments, so parameters and result are plain Objects; it is
     * executed with no arguments and its result is always null.
     */
    private class UnzipFileTask extends AsyncTask{

	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    }
    	@Override
    	protected void onPreExecute() {
    		// Posting rather than calling setProgressDialog directly means the dialog appears on
    		// the next main-thread turn.
    		sendMessage(LOAD_BEGITN);
    		super.onPreExecute();
    	}
    	@Override
    	protected void onPostExecute(Object result) {
    		sendMessage(LOAD_FINISH);
    		super.onPostExecute(result);
    	}
    	@Override
    	protected void onProgressUpdate(Object... values) {
    		super.onProgressUpdate(values);
    	}
		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the main thread; the one-second sleep after it keeps the spinner up a
			// little longer before onPostExecute moves on.
			getZipFile();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
    	
    }
    
    /**
     * The marker folder judge<versionCode> decides the branch: absent means a first run for this
     * version, so zip_table is cleared and every .zip asset is unpacked; present means only files
     * in the rings folder that have no zip_table row are added. The marker is created at the end
     * in both cases.
     */
    private void getZipFile(){
    	assetManager = getAssets();
    	String[] ziparray = null;
    	try {
			ziparray = assetManager.list("");
    	} catch (IOException listError) {
    		listError.printStackTrace();
    	}
  
    	String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
    	String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;
    	File zipdir = new File(zippath);
    	File judgedir = new File(judgepath);
    	db = dbhelper.getWritableDatabase();
    	if (!judgedir.exists()) {
    		// The table is emptied before unpacking so rows from an earlier version are not kept
    		// alongside the new ones.
    		db.execSQL("delete from zip_table ;");
    		String ifdelete = getResources().getText(R.string.delete_old).toString();
    		// Old unpacked files are removed only when the delete_old string resource equals "y";
    		// otherwise new files are written into the existing folder.
    		if (ifdelete.equals("y")) {
	        	if (zipdir.exists()) {
	        		try {
						deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}	     	
    		}
        	zipdir.mkdirs();		
        	for (int i=0; i<ziparray.length; i++) {
        		String part = ziparray[i];
        		if (!part.endsWith(".zip")) continue;
        		// Each archive unpacks into a folder named after it without the extension, e.g.
        		// rings.zip goes to .../zip/rings/, the folder the else branch rescans on later
        		// launches.
        		String unzippath = zippath + part.substring(0, part.lastIndexOf(".")) + File.separator;
        		// Reopened on every pass because unzipFile closes db after each archive.
        		db = dbhelper.getWritableDatabase();
        		unzipFile(part, unzippath, zippath);
        	}	    
    	} else {
    		String ringPath = zippath + "rings" + File.separator;
    		File ringDir = new File(ringPath);
    		if (ringDir.exists()) {
    			File[] files = ringDir.listFiles();
    			for (int i = files.length -1; i >= 0; i--) {
    				ContentValues values = new ContentValues();
    				String name = files[i].getName();
    				// A file is added only when no row has its name, so later launches do not
    				// duplicate rows; names that already have a row are only logged.
    				Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
    				if (cursor.getCount() == 0) {
    	     			values.put("mp3_name", files[i].getName());
    	     			values.put("mp3_path", files[i].getPath());
    	     			values.put("mp3_size", String.valueOf(files[i].length()));
    	     			//创建MediaPlayer获取Mp3铃声时长
    	    			MediaPlayer mediaplayer = new MediaPlayer();
    	    			try {
    	    				FileInputStream fis = new FileInputStream(files[i]);
    	    				mediaplayer.setDataSource(fis.getFD());
    	    				mediaplayer.prepare();
    	    				fis.close();
    	    			} catch (Exception e) {
    	    				e.printStackTrace();
    	    			}
    	    			// The duration is read from a MediaPlayer prepared on the file, and the
    	    			// player is released right after so no native player is kept per file.
    	    			values.put("mp3_duration", mediaplayer.getDuration());
    	    			mediaplayer.release();
    	    			db.insert("zip_table",null,values);					
    				} else {
    					System.out.println(cursor.getCount() + " " + files[i].getName());
    				}
    				cursor.close();
    			} 
    			db.close();
    		}
    	}
    	// Created last, so if the process dies during unpacking the marker is absent and the next
    	// launch unpacks again.
    	judgedir.mkdirs();
    } 
    

    //解压zip文件
    private void unzipFile(String strZipPath,String strTargetPath,String strTargetPathUpper){
    	// Reads the named asset as a zip stream into strTargetPath, writing only .mp3 entries, and
    	// adds a zip_table row per entry with its name, path, size and duration;
    	// strTargetPathUpper is not read. Afterwards it closes db and has MyContentProvider start
    	// a media scan.
    	try
    	{
    	   File dirfile = null;  
    	   dirfile = new File(strTargetPath);
    	   dirfile.mkdirs();
    	   
    	   InputStream input = assetManager.open(strZipPath);
    	   ZipInputStream   zipinput   =   new   ZipInputStream(input);
    	   ZipEntry zipentry = null;
    	   
    	   while ((zipentry = zipinput.getNextEntry())!=null){
    	    try{
	    		   byte[] buffer = new byte[4096];
	    		   int count = 0;
	    		   // Underscores become spaces, so a_b.mp3 is saved as "a b.mp3" and that spaced
	    		   // name is what zip_table stores.
	    		   String strentry = zipentry.getName().replace("_", " ");
	    		   String path = strTargetPath + strentry;	           
	    		   File file = new File(path);
	    		   String filename = file.getName();
	    		   if (filename.endsWith(".mp3")) {
	    			   FileOutputStream output = new FileOutputStream(file);  
	        		   BufferedOutputStream boutput = new BufferedOutputStream(output, 4096);
		    		   // read on a ZipInputStream returns -1 at the end of the current entry, not
		    		   // of the archive, so this copies exactly one entry.
		    		   while ((count =   zipinput.read(buffer, 0, 4096)) != -1) {
		    			   boutput.write(buffer, 0, count);
		    		   }
	        		   boutput.flush();
	        		   boutput.close();
	    		   }

	    		   try {
		    			   ContentValues values = new ContentValues();
		    			   values.put("mp3_name", filename);
		    			   values.put("mp3_path", file.getPath());
		    			   values.put("mp3_size", String.valueOf(file.length()));
		    			   //创建MediaPlayer获取Mp3铃声时长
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
		    			   db.insert("zip_table",null,values);
	    		   } catch (Exception e) {
	    			   e.printStackTrace();
	    		   }
    		   } catch (Exception ex) {
    		       // The per-entry catch skips one bad entry while the loop goes on to the next.
    		       ex.printStackTrace();
    		   }
    	   }
    	   input.close();
    	   // The database is closed after each archive; getZipFile reopens it before the next one.
    	   db.close();
    	   // A new MyContentProvider per archive registers its own scan receiver and broadcasts a
    	   // scan of external storage so the media library picks up the new files.
    	   mycp = new MyContentProvider(this);
    	   mycp.update_audio_meta();    	   
    	}catch(Exception e){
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
