/*
 * Launch screen that unpacks the ringtone zip archives bundled as assets onto external storage,
 * records each extracted file in the zip_table database, and then opens RecentActivity. onCreate
 * stores screen metrics and storage paths in MyDefinition static fields, then runs UnzipFileTask.
 * The task's onPreExecute and onPostExecute post LOAD_BEGITN and LOAD_FINISH to the handler, which
 * shows and later dismisses a progress spinner. A marker folder whose name includes the version
 * code decides the work. If it is missing, the table is cleared and every zip asset is extracted.
 * If it is present, only files in zip/rings that are not yet in the table are added.
 */
package com.RalsaRix;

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
	 * arg1 values of the messages sent to handler; UnzipFileTask posts one before and one after
	 * its background work.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	/**
	 * Created only at the end of unzipFile, to ask the media scanner to pick up the extracted
	 * files.
	 */
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	/**
	 * Shared by getZipFile and unzipFile, which close it themselves; onDestroy closes whatever is
	 * still held.
	 */
	private SQLiteDatabase db = null;
    /** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    // The database is named "my_database" at version 1; it is opened later, on the background
	    // thread.
	    dbhelper = new DatabaseHelper(this,"my_database",null,1);
	    init();
	    // Runs after init(), so the MyDefinition.ZipMp3 paths are already set when getZipFile
	    // reads them.
	    new UnzipFileTask().execute();
	}
	@Override
	protected void onDestroy() 
	{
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
	
	//创建相应的文件夹
	private void createFolder() 
	{
		String packageName = getPackageName();
		// Save_Dir and Judge_Dir are relative paths; getZipFile prefixes them with
		// /sdcard/JJRingMaker/.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		// For example, versionCode 7 gives "<package>/judge7". A newer version therefore finds no
		// marker and unpacks again.
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();
		MyDefinition.SaveDir.DownLoadPath =  "/sdcard/JJRingMaker/" + packageName + File.separator + "download";
		MyDefinition.SaveDir.TempPath =  "/sdcard/JJRingMaker/" + packageName + File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "edit";
		// Only the root folder is created here; the zip and marker folders are made in getZipFile,
		// and the SaveDir paths are only recorded.
		File file = new File("/sdcard/JJRingMaker/");
		if(!file.exists())
		{
			file.mkdirs();
		}
	}
	
	/**
	 * 方法名：deleteFolder()
	 * 功能：删除文件夹及其内容
	 * @param folderPath
	 * @throws Exception
	 */
	public void deleteFolder(String folderPath) throws Exception
	{
		// Empties the folder with delAllFile, then removes the folder itself; a folder that is
		// already gone counts as success. An IOException is wrapped in a plain Exception.
		try
		{
			delAllFile(folderPath); //删除完里面所有内容
			java.io.File myFilePath = new java.io.File(folderPath);
			boolean result = myFilePath.delete() || !myFilePath.exists(); //删除空文件夹
			if(!result)
			{
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		}
	     catch(IOException e)
	     {
	    	 throw new Exception("delete folder wrong",e);
	     }
	}
	
	/**
	* 方法名：delAllFile()
	* 功能：删除指定文件夹下的所有文件
	* @param filePath
	* @return
	*/
	public static boolean delAllFile(String filePath) throws IOException
	{
		boolean rslt = true; //删除完里面所有文件的标志
		File file = new File(filePath);
		// A missing folder is an error here, so callers check existence first, as getZipFile does
		// with zipdir.exists().
		if(!file.exists())
		{
			throw new IOException("Folder not exist:"+file.getName());
		}
		//删除子文件(目录)
		rslt = file.delete(); // 是否成功删除子文件夹
		// A direct delete succeeds only for a plain file or an empty directory. Otherwise each
		// child is deleted, and subdirectories are emptied first by recursion.
		if(!rslt)
		{
			File[] subs = file.listFiles();
			for(int i=0; i<=subs.length-1; i++)
			{
			if(subs[i].isDirectory()) {
			     delAllFile(subs[i].toString());
	    	    }
			    rslt = subs[i].delete() || !subs[i].exists();
		      }
		}
		if(!rslt){
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+file.getName());
		}
		return true;
	}
	
	/**
	 * 获取自己的版本号
	 * 
	 * @return
	 */
	private int getVersionCode() 
	{
		// Stays 0 if the package lookup throws, which gives a marker folder named "judge0".
		int versioncode = 0;
		try 
		{
			PackageManager pm = getPackageManager(); // 获得包管理器
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versioncode = pi.versionCode;	
		} catch (Exception e)
		{
			
		}
		return versioncode;

	}
	
	//检测当前手机的宽度和分辨率
	private void getScreenSize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		// Density and pixel sizes go into static fields so other screens can read them without
		// their own display query.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;

		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.SCREEN.height = (int) height;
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
		}
		MyDefinition.SCREEN.itemsize = 10000;
	}
	
	//设置应用启动时进度条
	private void setProgressDialog()
	{

		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(this.getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}
	
	//发送消息
	private void sendMessage(int choose)
	{
		// obtainMessage() takes a pooled Message bound to handler, and arg1 carries the LOAD code.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}
	
	//异步加载任务
	private class UnzipFileTask extends AsyncTask<Object, Object, Object> 
	{
		@Override
		protected Object doInBackground(Object... params) 
		{
			// Runs off the main thread. The one-second sleep afterwards keeps the spinner up for
			// at least that long after the work ends.
			getZipFile();
			try 
			{
				Thread.sleep(1000);
			} catch (InterruptedException e) 
			{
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
			// onPostExecute runs on the main thread after doInBackground returns, so LOAD_FINISH
			// is handled only once unpacking is complete.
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
	//得到数据
	private void getZipFile() 
	{			
		assetManager = getAssets();
		String [] ziparray = null;
		try {
			// Lists the top-level asset names; only those ending in ".zip" are unpacked below.
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		//判断文件夹是否存在
		db = dbhelper.getWritableDatabase();
		if(!judgedir.exists())
		{	
			// No marker means this version has not unpacked yet, so old rows are cleared and
			// rebuilt from the archives.
			db.execSQL("delete from zip_table ;");
			String ifdelete = this.getResources().getText(R.string.delete_old).toString();
			// The delete_old string resource set to "y" also wipes the previously extracted folder
			// before extracting again.
			if(ifdelete.equals("y") && zipdir.exists())
			{					
				try 
				{
					deleteFolder(zippath);
					db.execSQL("delete from zip_table ;");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			zipdir.mkdirs();
			for(int i = 0;i < ziparray.length;i++)
			{
				String part = ziparray[i];
				if(part.endsWith(".zip"))
				{
					// For example, "rings.zip" extracts into zippath + "rings/", the folder the
					// else branch rescans on later launches.
					String unzippath = zippath + part.substring(0,(part.lastIndexOf(".")))+File.separator;
					// unzipFile closes db when it finishes an archive, so the database is reopened
					// before each one.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		}else
		{
			// Marker present: files added to zip/rings since the last run get a row with their
			// name, path, size and duration; names already in the table are skipped.
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if(ringDir.exists())
			{
				File [] files = ringDir.listFiles();
				for(int i= files.length - 1;i >= 0; i--)
				{
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
					if(cursor.getCount() == 0)
					{
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));
						MediaPlayer mediaplayer = new MediaPlayer();	
						try 
						{
							FileInputStream fis = new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							// The player is prepared only to read the duration, and is released
							// right after.
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);
					}else
					{
						System.out.println(cursor.getCount()+" "+files[i].getName());
					}
					cursor.close();
				}
				db.close();
			}
		}
		// Created after either branch, so later launches of the same version take the rescan path.
		judgedir.mkdirs();
	}
	/**
	 * 
	 * @param strZipPath zip文件名
	 * @param strTargetPath 解压缩当前文件夹
	 * @param strTargetPathUpper 解压缩上级文件夹
	 */
	private void unzipFile(String strZipPath,String strTargetPath, String strTargetPathUpper) 
	{
		// Streams one zip asset entry by entry, replacing "_" with a space in entry names, so
		// "my_ring.mp3" becomes "my ring.mp3". Only ".mp3" entries are written. Each entry has its
		// own catch, so one failing entry does not stop the rest.
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		try 
		{
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) 
			{
				try 
				{
					byte[]buffer = new byte[4096];
					String strentry = zipentry.getName().replace("_", " ");
					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					if(filename.endsWith(".mp3"))
					{
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(output, 4096);
						int count = 0;
						// read() returns only the bytes of the current entry and -1 at its end, so
						// each loop writes exactly one file.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) 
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
					} catch (Exception e) {
						e.printStackTrace();
					}
					values.put("mp3_duration", mediaplayer.getDuration());
					mediaplayer.release();
					db.insert("zip_table", null, values);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			// After the last entry, the database is closed and a media rescan is requested so the
			// new files reach the system media library.
			input.close();
			db.close();
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();//更新相应音频文件
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	Handler handler = new Handler()
	{
		// Runs on the thread that created the handler. On LOAD_FINISH it starts RecentActivity and
		// calls finish(), so Back from there does not return here.
		public void handleMessage(android.os.Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.arg1)
			{
				//表明开始加载
				case LOAD_BEGITN:
					setProgressDialog();
					break;
					//表明加载完成
				case LOAD_FINISH:
					if(load_dialog != null)
						load_dialog.dismiss();
					Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
					JJRingMakerActivity.this.startActivity(intent);
					finish();
					break;				
					
			}
		};
	};
	public void onBackPressed() {
		try 
		{
			// Back removes only this version's marker folder, so the next launch unpacks again;
			// downloads, recordings and edits stay.
			deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}	
		super.onBackPressed();

	}

}
