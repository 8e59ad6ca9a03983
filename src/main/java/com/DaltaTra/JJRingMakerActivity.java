/*
 * Launch screen that unpacks zip archives bundled in assets onto external storage, records each
 * mp3's name, path, size and duration in zip_table, then opens RecentActivity. onCreate stores
 * screen metrics and storage paths in static MyDefinition fields, then runs UnzipFileTask, whose
 * onPreExecute and onPostExecute post LOAD_BEGITN and LOAD_FINISH to the handler to show the
 * spinner and later dismiss it and switch screens. A "judge" folder named with the version code
 * marks that unpacking finished for this version: when it is absent the table is cleared and every
 * archive unpacked, when present only new files in the "rings" folder are added.
 */
package com.DaltaTra;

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

public class JJRingMakerActivity extends Activity 
{
    public static final int LOAD_BEGITN = 101;
    public static final int LOAD_FINISH = 102;
    private ProgressDialog load_dialog = null;
    private AssetManager assetManager = null;
    private MyContentProvider mycp = null;
    private DatabaseHelper dbhelper = null;	
	private SQLiteDatabase db = null;
    /**
     * Built during construction on the UI thread, so handleMessage runs there; messages are told
     * apart by arg1, not by what.
     */
    Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{

			super.handleMessage(msg);
			switch(msg.arg1)
			{
				case LOAD_BEGITN:
					setProgressDialog();
					break;
				case LOAD_FINISH:
					if(load_dialog != null)
				    {
				    load_dialog.dismiss();
				    }
					Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
					startActivity(intent);
					// Finishing here keeps Back in RecentActivity from returning to this loading
					// screen.
					finish();
					break;
				default:
					break;
			}
			
		};
	};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        dbhelper = new DatabaseHelper(this, "my_database", null, 1);
        // Must run before the task starts, because getZipFile builds its paths from Save_Dir and
        // Judge_Dir set in createFolder.
        init();
        new UnzipFileTask().execute();
        

        
    }
    
    protected void onDestroy() 
    {
        super.onDestroy();
        if(db!=null)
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
    	String packageName = getPackageName();
    	// These folders are relative; getZipFile puts "/sdcard/JJRingMaker/" in front. For package
    	// p with version code 3 the marker is "/sdcard/JJRingMaker/p/judge3/", so a new version
    	// code means a new marker name and a full unpack.
    	MyDefinition.ZipMp3.Save_Dir = packageName+File.separator+"zip";
		MyDefinition.ZipMp3.Judge_Dir = packageName+File.separator+"judge"+getVersionCode();
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"
				+ packageName + File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "edit";
    	// Only the root is created here; the subfolders named above are not.
    	File file = new File("/sdcard/JJRingMaker/");
    	if(!file.exists())
    	{
    		file.mkdirs();
    	}
	}   
	public  void deleteFolder(String folderPath) throws Exception 
    {
        try 
        {
           delAllFile(folderPath); //删除完里面所有内容
           File myFilePath = new File(folderPath);
           // Counts as success if the folder was deleted now or is already gone.
           boolean result = myFilePath.delete() || !myFilePath.exists(); //删除空文件夹
           if(!result)
        	   throw new IOException("Folder:"+folderPath+",delete failed");
        }
        catch (IOException e) {
      	   throw new Exception("delete folder wrong", e);
         }
    }
	
	public static boolean delAllFile(String filePath) throws IOException 
	{
	   File file = new File(filePath);
	   if (!file.exists()) 
	   {
		   throw new IOException("Folder not exist:" + file.getName());
	   }
	   // File.delete succeeds on a file or an empty folder; for a non-empty folder it fails and
	   // the contents are removed below.
	   boolean rslt = file.delete();
	// 递归删除目录中的子目录下
	   if(!rslt)
	   {
		   File[] subs = file.listFiles();
		   for (int i = 0; i <= subs.length - 1; i++) 
		   {
			   if (subs[i].isDirectory()) 
			   {
				   // The recursive call empties the subfolder but leaves it in place; the delete
				   // on the next line removes it once empty.
				   delAllFile(subs[i].toString());
			   }
			   rslt = subs[i].delete() || !subs[i].exists();
		   }
		}
		// The top folder itself stays after its contents are cleared; deleteFolder deletes it
		// afterwards.
		if (!rslt) 
		{
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		}
	return true;
	}
    
	private int getVersionCode()
	{
		int versioncode = 0;
		try 
		{
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versioncode = pi.versionCode;
		} 
		catch (Exception e) 
		{
			
		}
		// Stays 0 if the lookup fails, giving a marker folder named "judge0".
		return versioncode;
	}
    
	private void getScreenSize()
    {
    	
    	DisplayMetrics dm = new DisplayMetrics();  
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	double density = dm.density;  
    	double width = dm.widthPixels;
    	double height = dm.heightPixels;
    	MyDefinition.SCREEN.density = density;
    	// Casting truncates; the pixel counts are whole numbers anyway.
    	MyDefinition.SCREEN.width = (int)width;
    	MyDefinition.SCREEN.height = (int)height;
    	MyDefinition.ADTYPE.adsize = AdSize.BANNER;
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
			MyDefinition.SCREEN.itemsize = 10000;		
    }
	
	private void setProgressDialog()
    {
    	load_dialog = new ProgressDialog(this);
    	load_dialog.setMessage(getResources().getText(R.string.loading).toString());
        load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
		
    	
    }
    private void sendMessage(int choose)
    {
    	// obtainMessage takes a pooled Message already targeted at this handler; the choice
    	// travels in arg1.
    	Message msg = handler.obtainMessage();
    	msg.arg1 = choose;
    	handler.sendMessage(msg);
    }
    
    private class UnzipFileTask extends  AsyncTask
    {

		@Override
		protected Object doInBackground(Object... params) 
		{
			getZipFile();
			try {
				// Adds a one-second pause after unpacking before LOAD_FINISH is posted.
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
				// onPreExecute and onPostExecute run on the UI thread; both route through the
				// handler so all screen changes happen in handleMessage.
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
			// Lists the top level of the assets folder; only names ending in ".zip" are unpacked.
			ziparray = assetManager.list("");
		} catch (IOException e1) {
		
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Save_Dir+File.separator;
		String judgepath = "/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Judge_Dir+File.separator;
    	File zipdir = new File(zippath);
    	File judgedir = new File(judgepath);
    	// This handle is shared with unzipFile and closed there or at the end of the rings scan.
    	db = dbhelper.getWritableDatabase();
    	if(!judgedir.exists())
    	{
    		// Clearing the table before a fresh unpack keeps rows from older runs from being
    		// doubled.
    		db.execSQL("delete from zip_table ;");
		 /*先删除zip表，再判断是否删除已存在当sdcard中的mp3，再数据库插入
		 */
    	 String ifdelete = getResources().getText(R.string.delete_old).toString();
    	 // The delete_old string resource decides whether earlier unpacked files are removed
    	 // first; only the exact value "y" does so.
    	 if(ifdelete.equals("y"))
    	 {
	    	 if(zipdir.exists())
	    	 {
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
        		String part = ziparray[i];
        		if(part.endsWith(".zip"))
        		{
        			// An asset "rings.zip" unpacks into zippath + "rings/", the same folder the
        			// else branch rescans on later launches.
        			String unzippath  = zippath+part.substring(0, part.lastIndexOf(".")) + File.separator;
        			// unzipFile closes db when it finishes, so each archive reopens it here.
        			db = dbhelper.getWritableDatabase();
        			unzipFile(part,unzippath,zippath);
        		}
        	}
    	}
    	else
    	{
    		// Marker present: no unpacking, only files in the rings folder with no row of the same
    		// name are added.
    		String ringPath = zippath+"rings" + File.separator;
    		File ringDir = new File(ringPath);
    		if(ringDir.exists())
    		{
    			File[] files = ringDir.listFiles();
    			for (int i=files.length-1;i>=0;i--) 
    			{
    				ContentValues values = new ContentValues();
    				String name = files[i].getName();
    				Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[] { name });
    				if(cursor.getCount() == 0)
    				{
        				values.put("mp3_name", files[i].getName());
        		    	values.put("mp3_path", files[i].getPath());
        		    	values.put("mp3_size", String.valueOf(files[i].length()));
        				// A throwaway player is prepared only to read the track's duration in
        				// milliseconds, then released.
        				MediaPlayer mediaplayer = new MediaPlayer();
        				try 
        				{
        					FileInputStream fis = new FileInputStream(files[i]);
        					mediaplayer.setDataSource(fis.getFD());
        					mediaplayer.prepare();						
        					fis.close();
        				} catch (Exception e) 
        				{
        					e.printStackTrace();
        				}
        				values.put("mp3_duration", mediaplayer.getDuration());
        				mediaplayer.release();
						db.insert("zip_table", null, values);
    				}
    				else
    				{	
    					System.out.println(cursor.getCount()+" "+files[i].getName());
    				}
    				cursor.close();
				}
    			db.close();
    		}
    	}
    	// The marker is made last, so if unpacking is cut short the next launch unpacks again.
    	judgedir.mkdirs();
	}
	
		/**
		 * Reads the archive sequentially from assets. Underscores in entry names become spaces, so
		 * "my_ring.mp3" is saved as "my ring.mp3". Only .mp3 entries are written; for other
		 * entries opening the file for the duration fails unless it already exists, and the inner
		 * catch skips the row. An entry in a subfolder fails too, since its parent folder is never
		 * created.
		 */
		private void unzipFile(String strZipPath,String strTargetPath,String strTargetPathUpper)//解压zip
	{
		int count = -1;
		String strentry;
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		InputStream input;
		ZipInputStream zipinput;
		try {
			input = assetManager.open(strZipPath);
			zipinput = new ZipInputStream(input);
			
			ZipEntry zipentry;
			while((zipentry = zipinput.getNextEntry()) != null)
			{
				try {
					File file;
					byte[] buffer = new byte[4096];
					strentry = zipentry.getName().replace("_", " ");
		            String path = strTargetPath+ strentry;
		            file = new File(path);
		            String filename = file.getName();
		            if(filename.endsWith(".mp3"))
		            {
						FileOutputStream output = new FileOutputStream(file);
							BufferedOutputStream boutput = new BufferedOutputStream(output,4096);
							// read returns -1 at the end of the current entry, not of the whole
							// archive.
							while((count = zipinput.read(buffer, 0, 4096))!=-1)
				            {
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
						
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
					values.put("mp3_duration", mediaplayer.getDuration());
					mediaplayer.release();
					db.insert("zip_table", null, values);
		         }
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
			}
			input.close();
			db.close();
			// Asks the media scanner to rescan storage so the new mp3s show up in MediaStore.
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}
		
		@Override
		public void onBackPressed() 
		{
			try {
				// Back removes only this version's marker folder, so the next launch unpacks again;
				// downloads, recordings and edits stay.
				deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
			} catch (Exception e) {
				// If the marker folder is already missing, delAllFile throws and the exception is
				// printed here.
				e.printStackTrace();
			}
			super.onBackPressed();
		}
	
}
