/*
 * Startup screen: it records screen metrics and storage paths in MyDefinition, then a background
 * task copies the mp3 entries of each bundled .zip asset to external storage and records name,
 * path, size and duration of each in zip_table. A judge folder whose name carries the version code
 * marks that extraction is done; when it exists, the task instead rescans the extracted rings
 * folder and adds rows only for unknown file names. The task signals start and end through the
 * handler, which shows a spinner and then opens RecentActivity and finishes. Pressing back deletes
 * the marker folder.
 */
package com.BrareFen;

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
	 * Codes carried in Message.arg1 by sendMessage; onPreExecute posts LOAD_BEGITN and
	 * onPostExecute posts LOAD_FINISH.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	/**
	 * Opened in getZipFile on the background thread; unzipFile and the rings scan close it when
	 * done, and onDestroy closes whatever handle the field still holds.
	 */
	private SQLiteDatabase db = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Database "my_database", version 1; the handle opened from it in the background task is
        // closed in onDestroy.
        dbhelper = new DatabaseHelper(JJRingMakerActivity.this,"my_database",null,1);
        // init must run before the task, because getZipFile builds its zip and judge paths from
        // the MyDefinition fields that createFolder fills in.
        init();
        new UnzipFileTask().execute();
        
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
    	String packageName = this.getPackageName();
    	MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
    	// The version code is part of the marker name, e.g. package com.BrareFen at version 3
    	// gives com.BrareFen/judge3; after an update to version 4 that folder does not exist, so
    	// getZipFile extracts again.
    	MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" +getVersionCode();
    	// These four paths are absolute, while Save_Dir and Judge_Dir are relative and get the
    	// /sdcard/JJRingMaker/ prefix in getZipFile; only the root folder is created below.
    	MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName + File.separator +"download";
    	MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/"+packageName+File.separator + "temp";
    	MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/"+packageName+File.separator + "record";
    	MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/"+packageName+File.separator + "edit";
    	
    	File file = new File("/sdcard/JJRingMaker/");
    	if(!file.exists())
    	{
    		file.mkdirs();
    	}
    }
	/**
	 * 删除文件夹下所有文件
	 * 
	 * @param folderPath
	 *            String 文件夹完整绝对路径
	 * @throws Exception
	 */
	public void deleteFolder(String folderPath) throws Exception 
	{
		// The folder is deleted last; treating an already missing folder as deleted covers the
		// case where delAllFile removed it with its first delete call. A missing folder makes
		// delAllFile throw, which surfaces as the wrapping Exception.
		try {
			// 删除完里面所有内容
			delAllFile(folderPath);
			java.io.File myFilePath = new java.io.File(folderPath);
			// 删除空文件夹
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}
	/**
	 * 删除文件夹下所有内容
	 * 
	 * @param filePath
	 *            String 文件夹完整绝对路径
	 * @throws IOException 
	 */
	public static boolean delAllFile(String filePath) throws IOException {
		// A direct delete succeeds for a plain file or an empty folder; otherwise each child is
		// removed, recursing into subfolders first, and the folder itself is left for the caller.
		// It returns true whenever it returns, since failure is reported by throwing.
		boolean rslt = true;

		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}

		rslt = file.delete();
		if (!rslt) {
			File subs[] = file.listFiles();
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory())
					delAllFile(subs[i].toString());
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}

		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		}

		return true;
	}
	/**
	 * Falls back to 0 when the package lookup throws, which makes the marker folder judge0.
	 */
	private int getVersionCode()
    {	
         int versioncode = 0;
         try
         {
             PackageManager pm = getPackageManager();
             PackageInfo pi = pm.getPackageInfo(getPackageName(),0);
             versioncode = pi.versionCode;
         }
         catch(Exception e)
         {
        	 
         }
         return versioncode;
    }

	private void getScreenSize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;// 屏幕密度
		double width = dm.widthPixels;
		double height = dm.heightPixels;

		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int)width;
		MyDefinition.SCREEN.height = (int)height;
		MyDefinition.ADTYPE.adsize = AdSize.BANNER;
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
		MyDefinition.SCREEN.itemsize = 10000;
		
	}
	/**
	 * onPreExecute and onPostExecute run on the UI thread and only post handler messages;
	 * doInBackground does the file and database work, then waits one second before the finish
	 * message is posted.
	 */
	private class UnzipFileTask extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object... params) {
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
	private void setProgressDialog()
    {
    	load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(this.getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
    }
    /**
     * Built as a field while the activity is constructed on the main thread, so the dialog and
     * activity calls it makes run on the main looper. LOAD_FINISH finishes this activity after
     * starting RecentActivity, so it is not left on the back stack.
     */
    Handler handler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) 
			{
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if (load_dialog != null) 
				{
					load_dialog.dismiss();
				}
				Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
    };
		private void sendMessage(int choose) {
			Message msg = handler.obtainMessage();
			msg.arg1 = choose;
			handler.sendMessage(msg);
		}
    /**
     * Runs on the background thread; whichever branch runs, the marker folder is created at the
     * end.
     */
    private void getZipFile()
    {
		assetManager = this.getAssets();
		String[] ziparray = null;
		try {
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir +File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir+File.separator;
		
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		
		if(!judgedir.exists())
		{
		     db.execSQL("delete from zip_table ;");
			String ifdelete = this.getResources().getText(R.string.delete_old).toString();
			// Removing the previous zip folder requires the delete_old string resource to be
			// exactly y; otherwise old files stay and same-named ones are overwritten.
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
			for(int i = 0; i < ziparray.length;i++)
			{
				String part = ziparray[i];
				if(part.endsWith(".zip"))
				{
					// Each archive gets a folder named after it, e.g. asset rings.zip extracts
					// into .../zip/rings/, the folder the other branch rescans.
					String unzippath = zippath + part.substring(0, part.lastIndexOf(".")) + File.separator;
					// Reopened on each pass because unzipFile closes db after each archive.
					db = dbhelper.getWritableDatabase();
					unzipFile(part,unzippath,zippath);
				}
			}
		}
		else // 如果judge文件夹存在表示之前已经解压过，
		{
			String ringPath = zippath + "rings" + File.separator;
		
			File ringDir = new File(ringPath);
			
			if(ringDir.exists())
			{
				//读取该文件夹下的所有文件，并把文件数据添加到数据库
				File[] files = ringDir.listFiles();
				for(int i = files.length - 1; i >=0; i--)
				{
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					
					// mp3_name is the duplicate key: a file whose name already has a row is
					// skipped, whatever its path.
					Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
					if(cursor.getCount() == 0)
					{
						values.put("mp3_name",files[i].getName());
						values.put("mp3_path",files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));
						
						// Duration is read in milliseconds from a MediaPlayer prepared on the
						// file; the player is released before the row is inserted.
						MediaPlayer mediaplayer = new MediaPlayer();
						try {
							FileInputStream fis = new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						int audioduration = mediaplayer.getDuration();
						mediaplayer.release();
						values.put("mp3_duration", audioduration);
						db.insert("zip_table", null, values);
						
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
		// Creating the marker last means a run stopped before this point extracts again on the
		// next start.
		judgedir.mkdirs();
    }
    /**
     * Streams one zip asset entry by entry, writes .mp3 entries into strTargetPath and records
     * each in zip_table; afterwards it closes db and asks the media scanner to index external
     * storage.
     */
    private void unzipFile(String strZipPath, String strTargetPath,String strTargetPathUpper)
    {
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		try{
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null)
			{
				try {
					byte[] buffer = new byte[4096];
					
					String strentry = zipentry.getName();
					
					// Underscores become spaces, e.g. entry my_ring.mp3 is saved and recorded as
					// my ring.mp3.
					strentry = strentry.replace("_", " ");
					
					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					if(filename.endsWith(".mp3"))
					{
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(output, 4096);
						
						int count;
						// read returns -1 at the end of the current entry, not of the archive, so
						// this copies exactly one file.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1)
						{
							boutput.write(buffer, 0, count);
						}
						boutput.flush();
						boutput.close();
					}
					 // Runs for every entry; when the entry left no readable file, opening the
					 // FileInputStream throws and the catch skips the insert.
					 try {
						ContentValues values = new ContentValues();
						 values.put("mp3_name",filename);
						 values.put("mp3_path",file.getPath());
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
						int audioduration = mediaplayer.getDuration();
						mediaplayer.release();
						values.put("mp3_duration", audioduration);
						 db.insert("zip_table", null, values);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			input.close();
			
			db.close();
			mycp = new MyContentProvider(JJRingMakerActivity.this);
			mycp.update_audio_meta();
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * If the marker folder is already absent, delAllFile throws; the exception is only logged and
     * back handling continues.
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
}
