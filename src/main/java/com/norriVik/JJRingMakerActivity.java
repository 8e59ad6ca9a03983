/*
 * Splash activity that, on start, records screen metrics and storage paths in MyDefinition. It
 * then unpacks the .zip ringtone archives bundled in assets to external storage and records each
 * mp3 in the zip_table database table. An AsyncTask runs this work off the UI thread. Its pre and
 * post hooks post arg1 codes to a Handler that shows a spinner and, when the work is done, opens
 * RecentActivity and finishes. A marker folder named with the app's version code records that the
 * unpack ran, so later launches of the same version only add new files found in the rings folder.
 */
package com.norriVik;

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
    
	private ProgressDialog load_dialog=null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp=null;
	private DatabaseHelper dbhelper=null;
	private SQLiteDatabase db=null;
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;

	/**
	 * Messages are told apart by arg1, which sendMessage fills. Both cases run on the main thread,
	 * so the dialog and the activity switch happen on the UI thread even though the task's work
	 * does not.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
		    case LOAD_BEGITN: 
			setProgressDialog();
		    break;
		    case LOAD_FINISH: 
		    	if(load_dialog!=null){
		    		load_dialog.dismiss();
		    	}
		    	Intent intent = new Intent().setClass(JJRingMakerActivity.this,RecentActivity.class);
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
        // Opens "my_database" at schema version 1; getZipFile later asks this helper for writable
        // databases.
        dbhelper=new DatabaseHelper(this, "my_database", null, 1);
        // init must run before the task starts so that the static paths in MyDefinition are set
        // when getZipFile reads them.
        init();
        
        new UnzipFileTask().execute();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// db is also closed by getZipFile and unzipFile; this close covers a destroy while it is
    	// still open.
    	if(db!=null)
    	{
    		db.close();
    	}
    }

	private void init() {

	    getScreenSize();
	    
	   createFolder();
	}
	private void createFolder(){
		String packageName=this.getPackageName();
		
		// Save_Dir and Judge_Dir are relative and get the /sdcard/JJRingMaker/ prefix in
		// getZipFile; the other four paths are absolute.
		MyDefinition.ZipMp3.Save_Dir=packageName+File.separator+"zip";
		MyDefinition.ZipMp3.Judge_Dir=packageName+File.separator+"judge"+getVersionCode();
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"+packageName+File.separator+"download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/"+packageName+File.separator+"temp";
		MyDefinition.SaveDir.RecordPath ="/sdcard/JJRingMaker/"+packageName+File.separator+"record";
		MyDefinition.SaveDir.EditPath ="/sdcard/JJRingMaker/"+packageName+File.separator+"edit";
		// Only the root folder is created here; the zip and judge folders are made in getZipFile.
		File bgdir = new File("/sdcard/JJRingMaker/");
		if (!bgdir.exists()) {
			bgdir.mkdirs();
		}
		
	}
	/**
	 * Deletes the contents through delAllFile, then the folder itself. A folder that is already
	 * gone counts as success, which happens when delAllFile removed it while it was empty. Any
	 * IOException is rethrown wrapped in a plain Exception.
	 */
	public void deleteFolder(String folderPath) throws Exception {
		try {
			delAllFile(folderPath);
			java.io.File myFilePath = new java.io.File(folderPath);
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong",e);
		}
	}

	/**
	 * Tries a plain delete first, which succeeds for a file or an empty folder. Otherwise it
	 * recurses into each subfolder and then tries to delete each child. A path that does not exist
	 * throws instead of returning false.
	 */
	public static boolean delAllFile(String filePath) throws IOException {
		java.io.File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:"+ file.getName());
		}
		boolean rslt = file.delete();
		if (!rslt) {
			File[] subs = file.listFiles();
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory()) {
					delAllFile(subs[i].toString());
				}
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}
		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+ file.getName());
		}
		return true;
	}
	/**
	 * Falls back to 0 on any failure, which makes the marker folder judge0.
	 */
	private int getVersionCode(){
		int versioncode=0;
		try {
		PackageManager pm=getPackageManager();
		PackageInfo pi=pm.getPackageInfo(getPackageName(), 0);
		versioncode=pi.versionCode;
		} catch (Exception e) {
		}
		return versioncode;
		}
	/**
	 * Stores density and pixel width and height in MyDefinition.SCREEN and picks the banner ad
	 * size.
	 */
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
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
		}
		MyDefinition.SCREEN.itemsize=10000;


	}
	private void setProgressDialog() {
	      
		load_dialog= new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}
	/**
	 * Raw AsyncTask: no parameters or result are used, only the UI-thread hooks around
	 * doInBackground.
	 */
	private class UnzipFileTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			
			getZipFile();
			try {
				// Holds the spinner for one extra second after unpacking, before onPostExecute
				// fires.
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

	private void sendMessage(int choose) {
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

/**
 * Chooses between a full unpack and an incremental scan by whether this version's marker folder
 * exists. It creates the marker at the end in either case.
 */
private void getZipFile()
{
	
	assetManager=getAssets();
	String[]ziparray=null;
	try {
		ziparray=assetManager.list("");
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	String zippath="/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Save_Dir+File.separator;
	String judgepath="/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Judge_Dir+File.separator;
	File zipdir=new File(zippath);
	File judgedir=new File(judgepath);
    // Opened here for both branches; unzipFile closes it after each archive, and the scan branch
    // closes it only when the rings folder exists.
    db=dbhelper.getWritableDatabase();
    // the judge directory marks that this version's zips were already unpacked
    if(!judgedir.exists()){
    	// A first run for this version starts from an empty table, so rows from a previous version
    	// are dropped even when their files are kept.
    	db.execSQL("delete from zip_table ;");
    	String ifdelete=getResources().getText(R.string.delete_old).toString();
    	// The delete_old string resource decides whether old unpacked files are removed too; only
    	// the exact value "y" does so.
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
    	for(int i=0;i<ziparray.length;i++)
    	{
    		String part=ziparray[i];
    		if(part.endsWith(".zip"))
    		{
    			// For an asset named rings.zip this gives <zippath>rings/, the same folder the
    			// scan branch reads on later launches.
    			String unzippath=zippath+part.substring(0, part.lastIndexOf("."))+File.separator;
    			db = dbhelper.getWritableDatabase();
    			unzipFile(part,unzippath,zippath);
    		}
    	}
    }
    else{
	
	
	String ringPath=zippath+"rings"+File.separator;
	File ringDir=new File(ringPath);
	if(ringDir.exists())
	{
		File[]files=ringDir.listFiles();
		
		// Files whose name already has a row are skipped, so repeated launches add only files that
		// appeared since.
		for(int i=files.length-1;i>=0;i--)
		{
			ContentValues values=new ContentValues();
			String name=files[i].getName();
			
			Cursor cursor=db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
			if(cursor.getCount()==0)
			{
				values.put("mp3_name", files[i].getName());
				values.put("mp3_path", files[i].getPath());
				values.put("mp3_size", String.valueOf(files[i].length()));
				MediaPlayer mediaplayer=new MediaPlayer();
				try{
					FileInputStream fis=new FileInputStream(files[i]);
					mediaplayer.setDataSource(fis.getFD());
					mediaplayer.prepare();
					fis.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				// The duration comes from preparing a temporary MediaPlayer on the file, which is
				// released right after.
				values.put("mp3_duration", mediaplayer.getDuration());
				mediaplayer.release();
				db.insert("zip_table", null, values);
					
			}
			else{
				System.out.println(cursor.getCount()+" "+files[i].getName());	
			}
			cursor.close();
		}
		db.close();
		
	}
											   
    }
	// Created after either branch, so the next launch of this version takes the scan branch.
	judgedir.mkdirs();
	
}
	
/**
 * Extracts one asset archive into strTargetPath and adds a zip_table row per entry, using the db
 * the caller opened.
 */
private void unzipFile(String strZipPath,String strTargetPath,String strTargetPathUpper)
{
	File dirfile=new File(strTargetPath);
	dirfile.mkdirs();
	try {
		InputStream input=assetManager.open(strZipPath);
		ZipInputStream zipinput=new ZipInputStream(input);
		ZipEntry zipentry;
		while(((zipentry=zipinput.getNextEntry())!=null))
		{
			try 
			{
				byte[]buffer=new byte[4096];
				String strentry=zipentry.getName();
				// Underscores in entry names become spaces, so tone_one.mp3 is saved as "tone
				// one.mp3", and that name is also stored as mp3_name.
				strentry=strentry.replace("_", " ");
				String path=strTargetPath+strentry;
				File file=new File(path);
				String filename=file.getName();
				
				// Only .mp3 entries are written. Reading until -1 drains the current entry, not
				// the whole archive.
				if(filename.endsWith(".mp3"))
				{
					FileOutputStream output=new FileOutputStream(file);
					BufferedOutputStream boutput=new BufferedOutputStream(output,4096);
					int count=0;
					while((count=zipinput.read(buffer,0,4096))!=-1)
					{
						boutput.write(buffer,0,count);
					}
					boutput.flush();
					boutput.close();
					
				}
				// The row insert runs for every entry; if the target file cannot be opened, the
				// exception is caught and no row is added.
				try {
					ContentValues values=new ContentValues();

	            	
					values.put("mp3_name", filename);
					values.put("mp3_path",file.getPath());
					values.put("mp3_size", String.valueOf(file.length()));
					FileInputStream fis=new FileInputStream(file);
					MediaPlayer mediaplayer=new MediaPlayer();
	            	try{
	            		mediaplayer.setDataSource(fis.getFD());
	            		mediaplayer.prepare();
	            		fis.close();
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
					values.put("mp3_duration", mediaplayer.getDuration());
					mediaplayer.release();
					db.insert("zip_table", null, values);
				
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}catch(Exception e){
				e.printStackTrace();
			}
			
		
		}
		input.close();
		// The database is closed after each archive; getZipFile reopens it before the next one.
		db.close();
		mycp=new MyContentProvider(this);
		// Asks the media scanner to pick up the new files after each archive.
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
