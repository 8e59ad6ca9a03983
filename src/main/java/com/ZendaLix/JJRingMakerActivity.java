/*
 * Launch screen: on the first run of each app version it unpacks the bundled zip assets to
 * external storage, records every mp3 in the zip_table SQLite table and then opens RecentActivity.
 * onCreate writes screen metrics and storage paths into static MyDefinition fields, then starts
 * UnzipFileTask, which runs getZipFile in the background. The task's pre-execute and post-execute
 * steps post messages to handler, which shows a spinner and later dismisses it, starts
 * RecentActivity and finishes. A "judge" folder whose name contains the versionCode marks that
 * unpacking was done; while it exists, only the files in the rings folder that are missing from
 * zip_table are added.
 */
package com.ZendaLix;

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

	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;
	/**
	 * arg1 codes read by handler: the first shows the spinner, the second leaves for
	 * RecentActivity.
	 */
	public static final int LOAD_BEGITN = 101;
    public static final int LOAD_FINISH = 102;
	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Only the helper is built here; getZipFile opens the writable database later.
        dbhelper = new DatabaseHelper(this, "my_database", null, 1);
        init();
        // init must run first, because getZipFile reads the Save_Dir and Judge_Dir set by
        // createFolder.
        new UnzipFileTask().execute();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// db stays null if the task never opened it.
    	if(db!=null){
    		db.close();
    	}
    }
    private void init(){
    	getScreenSize();
		createFolder();
    }
    private void createFolder(){
    	//包名
    	String packageName = getPackageName();
    	// Both paths are relative to /sdcard/JJRingMaker/, which getZipFile prepends; for example
    	// package a.b with versionCode 3 gives a.b/zip and a.b/judge3.
    	MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
    	MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();
    	//文件夹名
    	MyDefinition.SaveDir.DownLoadPath  = "/sdcard/JJRingMaker/"+ packageName + File.separator + "download";
    	MyDefinition.SaveDir.TempPath  = "/sdcard/JJRingMaker/"+ packageName + File.separator + "temp";
    	MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/"+ packageName + File.separator + "record";
    	MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/"+ packageName + File.separator + "edit";
        // Only the root folder is made here; getZipFile creates the zip and judge folders.
        File file = new File("/sdcard/JJRingMaker/");
        if(!file.exists()){
    		file.mkdirs();
        }
    }
    //完全删除目录：
    public void deleteFolder(String folderPath) throws Exception {
    	try {
    		delAllFile(folderPath);
    		File myFilePath = new File(folderPath);
    		boolean result = myFilePath.delete() || !myFilePath.exists();// 删除目录
    		if(!result) {
    		throw new IOException("Folder:" + folderPath + ",delete failed");
    		}
    	} catch (IOException e) {
    		throw new Exception("delete folder wrong", e);
    	}
    }
    /**
     * First tries a direct delete, which succeeds for a plain file or an empty folder. Otherwise
     * it recurses into each subfolder and then deletes each child, leaving the folder itself for
     * deleteFolder. A path that does not exist throws.
     */
    public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}
		
		boolean rslt = file.delete();// 删除完里面所有内容
		
		if (!rslt) {
			File[] subs = file.listFiles();
			
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory())
					delAllFile(subs[i].toString());
				rslt = subs[i].delete() || !subs[i].exists();// 删除子目录
			}
		}
		if (!rslt)
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		
		return true;
	}
    
    
    
    /**
     * Returns 0 when the package lookup fails, which gives a folder named judge0.
     */
    private int getVersionCode(){
    	int versioncode=0;
    	try {
    		PackageManager pm = this.getPackageManager();
    		PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
    		versioncode = pi.versionCode;
    	} catch (Exception e) {
    	}
    	return versioncode;
    }
	/**
	 * Stores density and pixel size in MyDefinition.SCREEN for other screens and selects the
	 * standard banner ad size.
	 */
	private void getScreenSize(){
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;
		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int)width;
		MyDefinition.SCREEN.height = (int)height;
		MyDefinition.ADTYPE.adsize = AdSize.BANNER;
/**
 * 240,320,480
 * */
		switch ((int)width) {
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
    	load_dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );  // 设置为旋转风格  
    	load_dialog.show(); 
    }
    /**
     * Created on the main thread by the field initializer, so the dialog and activity calls run
     * there; messages are told apart by arg1, not what.
     */
    Handler handler = new Handler(){
        @Override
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
                
                Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);  
                startActivity(intent);  
                // finish removes this screen from the back stack, so Back in RecentActivity does
                // not return to it.
                finish();
        		break;
        	}
        }
    };
    private void sendMessage(int choose){
        Message msg = handler.obtainMessage();
        msg.arg1=choose;
        handler.sendMessage(msg);
    }
	/**
	 * Runs on the background thread. If the judge marker is missing, it clears zip_table,
	 * optionally wipes the old zip folder, and unpacks every .zip asset. Otherwise it adds the
	 * files in the rings folder that are not yet listed in zip_table. Either way it creates the
	 * marker at the end.
	 */
	private void getZipFile(){
		assetManager = getAssets();
		String [] ziparray = null;
		try {
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		// A missing marker means this versionCode has not unpacked yet; the old zip folder is
		// deleted as well only when the string resource delete_old is "y".
		if(!judgedir.exists()){
			db.execSQL("delete from zip_table ;");
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			if(ifdelete.equals("y")){
				if(zipdir.exists()){
					try {
						this.deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			zipdir.mkdirs();
			for(int i = 0;i<ziparray.length;i++){
				String part = ziparray[i];
				
				// Each archive goes into a folder named after it without the extension; for
				// example rings.zip goes to <zippath>rings/.
				if(part.endsWith(".zip")){
					String unzippath = zippath + part.substring(0, part.lastIndexOf(".")) + File.separator;
					this.db = this.dbhelper.getWritableDatabase();
					this.unzipFile(part, unzippath,zippath);
				}
			}
		}else{
			// This branch only looks at the folder unpacked from an asset named rings.zip.
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			//这里查询所有已经存在的mp3接进row table
			if(ringDir.exists()){
				File[] files = ringDir.listFiles();
				// Rows are matched by file name alone. New files get their path, their size as
				// text and a duration read by preparing a temporary MediaPlayer; names already
				// present are logged and skipped.
				for(int i=files.length-1;i>=0;i--){
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[] { name });
					if(cursor.getCount()==0){
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));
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
		// The marker is written last, so a run that dies before this point unpacks again on the
		// next launch.
		judgedir.mkdirs();
	}

	/**
	 * Streams each entry of the asset archive, replacing underscores in its name with spaces
	 * ("my_ring.mp3" becomes "my ring.mp3"). Only .mp3 entries are written to disk, and each gets
	 * a zip_table row with name, path, size and duration. For an entry that was not written,
	 * opening the file normally fails, and the per-entry catch skips its row.
	 */
	private void unzipFile(String strZipPath,String strTargetPath,String strTargetPathUpper){
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		InputStream input;
		try {
			input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry = null;
			while((zipentry = zipinput.getNextEntry())!=null){
				try {
					byte[] buffer = new byte[4096]; 
					String strentry = zipentry.getName().replace("_", " ");
					String path = strTargetPath+strentry;
					File file = new File(path); 
					String filename = file.getName();
					if(filename.endsWith(".mp3")){
						FileOutputStream output = new FileOutputStream(file); 
						BufferedOutputStream boutput = new BufferedOutputStream(output,4096);            
						int count = -1;
						// read returns -1 at the end of the current entry, not the whole archive,
						// so the loop copies exactly one file.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1){               
							boutput.write(buffer, 0, count);   
						}   
						boutput.flush();   
						boutput.close(); 
					}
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
			}
			input.close();
			// The database is closed after each archive; getZipFile reopens it before the next one.
			db.close();
			// After each archive a media scan of external storage is requested, so the new mp3
			// files reach the system media library.
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Raw AsyncTask: doInBackground runs getZipFile off the main thread, then sleeps a second, so
	 * the spinner stays at least that much longer.
	 */
	private class UnzipFileTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... arg0) {
			getZipFile();
			try {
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
			// Already on the main thread, but it goes through handler like the start message does.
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
