/*
 * Splash screen that, on the first launch of each app version, copies the ringtone zips bundled as
 * assets into external storage, records each extracted entry in the zip_table database table, and
 * then opens RecentActivity. onCreate fills the shared screen and path fields in MyDefinition,
 * then runs UnzipFileTask. The task's background step calls getZipFile, while its pre and post
 * steps post LOAD_BEGITN and LOAD_FINISH to the handler, which shows and then dismisses a spinner.
 * A per-version marker folder decides between a full unpack and a rescan of the rings folder that
 * only adds missing rows.
 */
package com.BrideVex;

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
		public final static int LOAD_BEGITN=101;
		public final static int LOAD_FINISH=102;
		private ProgressDialog load_dialog=null;
		private AssetManager assetManager=null;
		private MyContentProvider mycp=null;
		private DatabaseHelper dbhelper=null;
		private SQLiteDatabase db=null;
		/**
		 * Created on the main thread, so both messages are handled there; the code travels in
		 * arg1, not in what. LOAD_FINISH starts RecentActivity and finishes this screen, so it is
		 * left for good.
		 */
		Handler handler=new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch(msg.arg1)
				{
				case LOAD_BEGITN:
					setProgressDialog();
					
					break;
				case LOAD_FINISH:
					if(load_dialog!=null)load_dialog.dismiss();
					Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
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
	        dbhelper=new DatabaseHelper(this, "my_database", null, 1);//使用一个共通的Database
	        // init has to run before the task starts, because getZipFile builds its paths from the
	        // MyDefinition fields that createFolder sets.
	        init();
	        new UnzipFileTask().execute();
	    }
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	if(db!=null)db.close();
	    }
	    private void init()
	    {
	    	getScreenSize();
	    	createFolder();
	    }
	    /**
	     * Publishes the storage layout through static MyDefinition fields shared with other
	     * screens. Save_Dir and Judge_Dir are relative and are later prefixed with
	     * /sdcard/JJRingMaker/. Judge_Dir carries the version code, so version 3 gives
	     * <package>/judge3, and an upgrade points at a folder that does not exist yet. Only the
	     * root folder is created here.
	     */
	    private void createFolder(){
	    	String packageName=getPackageName();
	    	MyDefinition.ZipMp3.Save_Dir=packageName+File.separator+"zip";
	    	MyDefinition.ZipMp3.Judge_Dir=packageName+File.separator+"judge"+getVersionCode();
	    	MyDefinition.SaveDir.DownLoadPath="/sdcard/JJRingMaker/"+packageName+File.separator+"download";
	    	MyDefinition.SaveDir.TempPath="/sdcard/JJRingMaker/"+packageName+File.separator+"temp";
	    	MyDefinition.SaveDir.RecordPath="/sdcard/JJRingMaker/"+packageName+File.separator+"record";
	    	MyDefinition.SaveDir.EditPath="/sdcard/JJRingMaker/"+packageName+File.separator+"edit";
	    	File file=new File("/sdcard/JJRingMaker/");
	    	if(!file.exists())file.mkdirs();
	    }
		/**
		 * Removes dirPath and everything below it, and wraps any IOException in a plain Exception.
		 */
		public void deleteFolder(String dirPath) throws Exception
		{
			try {
				delAllFile(dirPath);
				java.io.File myFilePath = new java.io.File(dirPath);
				// delAllFile may already have removed the folder itself, so a failed delete still
				// counts as success when the folder is gone.
				boolean result = myFilePath.delete() || !myFilePath.exists();
				if (!result) {
					throw new IOException("Folder:" + dirPath + ",delete failed");
				}
			} catch (IOException e) {
				throw new Exception("delete folder wrong", e);
			}
		}
	    /**
	     * Tries a direct delete first, which works for a file or an empty folder. Otherwise it
	     * deletes each child, recursing into subfolders before deleting them, and leaves the
	     * folder itself for the caller. Throws if the path is missing or if the last recorded
	     * delete fails.
	     */
	    public static boolean delAllFile(String path)throws IOException
	    {
	     boolean rslt=true;
	     File file=new File(path);
	     if(!file.exists())
	     {
	      throw new IOException("Folder not exist:" + file.getName());
	     }
	     rslt=file.delete();
	     if(!rslt)
	     {
	      File[]tempFiles=file.listFiles();
	      int i=0;
	      for(i=0;i<=tempFiles.length-1;i++)
	      {
	       if(tempFiles[i].isDirectory())
	       {
	    	  delAllFile(tempFiles[i].toString());
	       }
	       rslt=tempFiles[i].delete() || !tempFiles[i].exists();
	      }
	     }
	     if(!rslt)
	      throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+file.getName());

	     return true;
	    }
	    /**
	     * Returns 0 when the package info cannot be read, which gives the marker folder name
	     * judge0.
	     */
	    private int getVersionCode()
	    {
	    	int versioncode=0;
	    	try{
	    		PackageManager pm=getPackageManager();
	    		PackageInfo pi =pm.getPackageInfo(getPackageName(), 0);
	    		versioncode =pi.versionCode;
	    	} catch (Exception e) {}
	    		return versioncode;
	    }
	    private void getScreenSize()
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			double density = dm.density;
			double width   = dm.widthPixels;
			double height  = dm.heightPixels;
			MyDefinition.SCREEN.density=density;
			MyDefinition.SCREEN.width=(int)width;
			MyDefinition.SCREEN.height=(int)height;
			MyDefinition.ADTYPE.adsize=AdSize.BANNER;
			switch((int)width)
			{
			case 240:
				MyDefinition.SCREEN.itemsize=4;
				break;
			case 320:
				MyDefinition.SCREEN.itemsize=5;
				break;
			case 480:
				MyDefinition.SCREEN.itemsize=6;
				break;
			default:
				MyDefinition.SCREEN.itemsize=10;
				break;
			}
			MyDefinition.SCREEN.itemsize=10000;	//自由滚动
		}
		private void setProgressDialog()
		{
			load_dialog=new ProgressDialog(this);
			load_dialog.setMessage(this.getResources().getText(R.string.loading).toString());
			load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			load_dialog.show();
		}
		/**
		 * Posts through the handler, so the dialog and the screen switch run on the main thread's
		 * queue.
		 */
		private void sendMessage(int choose)
		{
			Message msg=handler.obtainMessage();
			msg.arg1=choose;
			handler.sendMessage(msg);
		}
		/**
		 * Runs on the AsyncTask worker thread. With no marker folder for this version, it clears
		 * zip_table and unpacks every .zip asset. Otherwise it only indexes mp3s in the rings
		 * folder that zip_table lacks. Creating the marker at the end makes the next launch of the
		 * same version take the second path.
		 */
		private void getZipFile()
		{
			assetManager=getAssets();
			String ziparray[]=null;
			try {
				ziparray=assetManager.list("");
			} catch (IOException e) {
				e.printStackTrace();
			}		//获取zip的string数组
			String zippath="/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Save_Dir+File.separator;
			String judgepath="/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Judge_Dir+File.separator; //判断包的版本
			File zipdir=new File(zippath);
			File judgedir=new File(judgepath);
			db=dbhelper.getWritableDatabase();
			if(!judgedir.exists())
			{
				//如果不存在，删除老的zip资源，正对版本的更新
				db.execSQL("delete from zip_table ;");//先删除数据库中的信息
				String ifdelete=this.getResources().getText(R.string.delete_old).toString();
				// The delete_old string resource turns on removal of previously unpacked files.
				// Any value other than y keeps them, and new entries overwrite files of the same
				// name.
				if(ifdelete.equals("y"))		//如果需要删除
				{
					if(zipdir.exists())			//如果原来的目录在存在的话，删除包括本目录所有的文件
					{
						try {
							deleteFolder(zippath);
							db.execSQL("delete from zip_table ;");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				zipdir.mkdirs();	//目录不存在，需要建立
				for(int i=0;i<ziparray.length;i++)
				{
					String part=ziparray[i];
					if(part.endsWith(".zip"))
					{
						// An asset rings.zip unpacks into <zippath>rings/, the same folder the
						// rescan branch reads.
						String unzippath=zippath+part.substring(0, part.lastIndexOf("."))+File.separator;
						// unzipFile closes db when it finishes, so a writable handle is fetched
						// again before each archive.
						db = dbhelper.getWritableDatabase();
						unzipFile(part, unzippath,zippath);
					}
				}
								
			}else{
				//获取rings的mp3文件加入数据库。
				String ringPath=zippath+"rings"+File.separator;
				File ringDir=new File(ringPath);
				if(ringDir.exists())
				{
					File mp3ring[]=ringDir.listFiles();	
					for(int i=mp3ring.length-1;i>=0;i--)
					{
						ContentValues values=new ContentValues();
						String name=mp3ring[i].getName();
						// Duplicates are detected by file name only; a name already in the table
						// is skipped and logged.
						Cursor cursor=db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
						if(cursor.getCount()==0)
						{
							values.put("mp3_name", mp3ring[i].getName());
							values.put("mp3_path", mp3ring[i].getPath());
							values.put("mp3_size", String.valueOf(mp3ring[i].length()));
							MediaPlayer mediaplayer=new MediaPlayer();
							 try{
								 FileInputStream fis=new FileInputStream(mp3ring[i]);
								 mediaplayer.setDataSource(fis.getFD());
								 mediaplayer.prepare();
								 fis.close();
							 }catch(Exception e){	e.printStackTrace();}
							// getDuration gives milliseconds, and the player is released after
							// each file.
							values.put("mp3_duration", mediaplayer.getDuration());
							mediaplayer.release();
							db.insert("zip_table", null, values);
						}else{
							System.out.println(cursor.getCount()+" "+mp3ring[i].getName());
						}
						cursor.close();
					}
					db.close();
					//所有的mp3文件加入了数据库
				}
			}
			// Marks this version as handled. It is reached after either branch, including when
			// unpacking logged errors.
			judgedir.mkdirs();
		}
		/**
		 * Streams one asset archive entry by entry into strTargetPath and adds a zip_table row per
		 * entry. It then closes db and asks MyContentProvider for a media rescan.
		 */
		private void unzipFile(String strZipPath,String strTargetPath,String strTargetPathUpper) {
			File dirfile=new File(strTargetPath);
			dirfile.mkdirs();
			InputStream input;
			try {
				input = assetManager.open(strZipPath);
				ZipInputStream zipinput=new ZipInputStream(input);
				ZipEntry zipentry=null;
				try{
					while((zipentry=zipinput.getNextEntry())!=null)
					{
							try{
								byte buffer[]=new byte[4096];
								// Underscores in entry names become spaces, so my_song.mp3 is
								// written as my song.mp3 and stored under that name.
								String strentry=zipentry.getName().replace("_", " ");//替换下划线为空格,乱六七糟的情况
								String path=strTargetPath+strentry;
								File file=new File(path);
								String filename=file.getName();
								if(filename.endsWith(".mp3"))
								{
									FileOutputStream output=new FileOutputStream(file);
									BufferedOutputStream boutput=new BufferedOutputStream(output,4096);
									try{
										int count=0;
										// read returns -1 at the end of the current entry, not of
										// the whole archive, so each entry is copied on its own.
										while((count=zipinput.read(buffer,0,4096))!=-1)
											boutput.write(buffer,0,count);
										boutput.flush();
										boutput.close();
									}catch(Exception e){
										e.printStackTrace();
										// A failed write skips the database row for this entry and
										// moves on to the next one.
										continue;
									}
								}
								try{
									ContentValues values=new ContentValues();
									values.put("mp3_name", filename);
									values.put("mp3_path", file.getPath());
									values.put("mp3_size", String.valueOf(file.length()));
									 FileInputStream fis=new FileInputStream(file);
									 MediaPlayer mediaplayer=new MediaPlayer();
									 try{
										 mediaplayer.setDataSource(fis.getFD());
										 mediaplayer.prepare();
										 fis.close();
									 }catch(Exception e){	e.printStackTrace();	}
									values.put("mp3_duration", mediaplayer.getDuration());
									mediaplayer.release();
									db.insert("zip_table", null, values);
								}catch(Exception e){
									e.printStackTrace();
								}
								
							}catch(Exception e){
								e.printStackTrace();
							}
					}
					input.close();
					db.close();
					// Runs once per archive, after all its files are written, so the system media
					// scanner can pick them up.
					mycp=new MyContentProvider(JJRingMakerActivity.this);
					mycp.update_audio_meta();
				}catch(Exception e){
					e.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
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
		///////////////////////////////////////////////////////////////
		private class UnzipFileTask extends AsyncTask<Object, Object, Object> 
		{
			@Override
			protected Object doInBackground(Object... params) {
				// The extra one-second pause after unpacking keeps the spinner up before
				// LOAD_FINISH switches screens.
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
				// Runs on the main thread after doInBackground returns, even if unpacking logged
				// errors.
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
