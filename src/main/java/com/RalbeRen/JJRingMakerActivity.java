/*
 * Splash screen that, once per app version, unpacks every .zip asset into a folder under
 * /sdcard/JJRingMaker and records each entry in the zip_table SQLite table with its name, path,
 * size and duration, then opens RecentActivity. UnzipFileTask does the work off the main thread,
 * and the Handler shows and dismisses a spinner dialog on the main thread. A marker folder named
 * with the version code shows the unpacking has run; when it exists, only files in the rings
 * folder that are missing from the table are added. onCreate must create dbhelper and run init
 * before the task starts, because getZipFile reads the paths createFolder stores in MyDefinition.
 */
package com.RalbeRen;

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
	 * Values carried in msg.arg1, not msg.what: LOAD_BEGITN shows the spinner and LOAD_FINISH
	 * dismisses it and leaves this screen.
	 */
	public static final int LOAD_BEGITN = 101, LOAD_FINISH = 102;
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;
	
	/**
	 * Created with the activity on the main thread, so dialog and activity calls made here run
	 * there even when sendMessage is called from elsewhere. LOAD_FINISH calls finish() after
	 * starting RecentActivity, so Back from that screen does not return here.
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
				if (load_dialog != null) {
					load_dialog.dismiss();
				}
				Intent intent = new Intent().setClass(JJRingMakerActivity.this,
						RecentActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Opens nothing yet; getZipFile obtains the writable database from this helper.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		init();
		// Started after init, since the task builds its paths from the Save_Dir and Judge_Dir
		// values that init sets.
		new UnzipFileTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened by getZipFile when the screen is destroyed; a later getZipFile
		// call reopens it.
		if(db != null){
			db.close();
		}
	}
	
	private void init() {
		getScreenSize();
		createFolder();
	}

	/**
	 * 系统创建目录 若目录已经存在则不再创建
	 */
	private void createFolder() {
		//设置zip和judge的路径
		String packageName = getPackageName();
		// Both paths are relative; getZipFile prefixes /sdcard/JJRingMaker/. Because Judge_Dir
		// ends in the version code, version 3 gives "<package>/judge3", and a new version code
		// means the marker is absent, so the assets are unpacked again.
		MyDefinition.ZipMp3.Save_Dir=packageName + "" + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir=packageName + "" + File.separator + "judge"+getVersionCode();
		//设置各个功能的保存路径
        MyDefinition.SaveDir.DownLoadPath="/sdcard/JJRingMaker/"+packageName + "" + File.separator + "download";
        MyDefinition.SaveDir.TempPath="/sdcard/JJRingMaker/"+packageName + "" + File.separator + "temp";
        MyDefinition.SaveDir.RecordPath="/sdcard/JJRingMaker/"+packageName + "" + File.separator + "record";
        MyDefinition.SaveDir.EditPath="/sdcard/JJRingMaker/"+packageName + "" + File.separator + "edit";
        
        //如果没有/sdcard/JJRingMaker 目录，创建之
        File fileJJRing=new File("/sdcard/JJRingMaker/");
        if (!fileJJRing.exists()) {
			fileJJRing.mkdirs();
		}
	}
	
	/**
	 * 删除指定文件夹下的所有文件和文件夹
	 * @param folderPath为删除的路径
	 * @throws Exception
	 */
	public void deleteFolder(String folderPath)throws Exception{
		try {
			delAllFile(folderPath);// 删除完里面所有内容
			File myFilePath = new File(folderPath);
			// A folder that is already gone also counts as deleted.
			boolean result = myFilePath.delete() || !myFilePath.exists(); // 删除空文件夹
			if(!result){
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}
	/**
	 * Deletes the path itself first, which succeeds for a plain file or an empty folder. Otherwise
	 * it recurses into each subfolder and then deletes each child, but it leaves the folder itself
	 * in place; deleteFolder removes that afterwards. A missing path throws IOException instead of
	 * returning.
	 */
	public static boolean delAllFile(String filePath) throws IOException {
	    File file = new File(filePath);
	    if (!file.exists()) {
	     throw new IOException("Folder not exist:" + file.getName());
	    }
	    boolean rslt = file.delete();
	    if (!rslt) {
	     File[] subs = file.listFiles();
	     for (int i=0; i<=subs.length-1; i++) {
	      if (subs[i].isDirectory()) {
	       delAllFile(subs[i].toString());
	      }
	      rslt = subs[i].delete() || !subs[i].exists();
	     }
	    }
	    if (!rslt) {
	     throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
	    }
	    return true;
	}
	
	/**
	 * 	获取版本versioncode
	 */
	private int getVersionCode(){
		// Stays 0 when the package lookup throws, giving a Judge_Dir ending in "judge0".
		int versioncode=0;
		try {
			PackageManager pm=getPackageManager();
			PackageInfo pi=pm.getPackageInfo(getPackageName(), 0);
			versioncode=pi.versionCode;
		} catch (Exception e) {}
		return versioncode;
	}

	/**
	 * 根据屏幕密度设置用户界面
	 */
	// 根据屏幕大小来调整 界面的显示
	private void getScreenSize() {

		// Stores density and pixel size in MyDefinition.SCREEN for the other screens; the ad size
		// is set to BANNER whatever the screen.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取各项参数值
		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;

		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.SCREEN.height = (int) height;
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

	private void setProgressDialog() {
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading)
				.toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();

	};

	/**
	 * Posts to the handler rather than acting directly, so the dialog and activity work run on the
	 * main thread after the current callback returns.
	 */
	private void sendMessage(int choose) {
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	/**
	 * onPreExecute sends LOAD_BEGITN, doInBackground runs getZipFile and then sleeps 1000 ms, and
	 * onPostExecute sends LOAD_FINISH, so the spinner stays up for the unpacking plus one second.
	 */
	private class UnzipFileTask extends AsyncTask {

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

	private void getZipFile() {
		assetManager = getAssets();
		String[] ziparray = null;
		try {
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir
				+ File.separator;
		String judgepath = "/sdcard/JJRingMaker/"
				+ MyDefinition.ZipMp3.Judge_Dir + File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		// The db field is shared with unzipFile, which inserts rows through it and closes it, and
		// with onDestroy.
		db = dbhelper.getWritableDatabase();
		// Without the marker, this is a fresh unpack: the table is emptied, and the old zip folder
		// is also deleted when the string resource delete_old equals "y".
		if (!judgedir.exists()) {
			db.execSQL("delete from zip_table ;");
			//delete the old and unzip new			
			String ifdelete=getResources().getText(R.string.delete_old).toString();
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
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];
				if (part.endsWith(".zip")) {
					// For an asset named rings.zip this is zippath + "rings/", the same folder the
					// other branch scans as ringPath.
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf(".")) + File.separator;
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		}else{
			// With the marker present, nothing is unpacked; the rings folder is rescanned so files
			// added since then get table rows.
			String ringPath=zippath+"rings"+File.separator;
			File ringDir=new File(ringPath);
			if(ringDir.exists()){
				File[] files=ringDir.listFiles();
				//遍历所有文件
				for(int i=files.length-1;i>=0;i--){
					ContentValues values=new ContentValues();
					//看看所有铃声文件是不是都在数据库中，若不在，插入数据库
					String name=files[i].getName();
					// Matches by file name only, so a file with the same name in another path
					// counts as present.
					Cursor cursor=db.rawQuery("select * from zip_table where mp3_name = ?",
							new String[]{name});
					if(cursor.getCount()==0){
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));
						// Duration comes from MediaPlayer.getDuration in milliseconds after a
						// synchronous prepare on the file descriptor.
						MediaPlayer mediaplayer = new MediaPlayer();
						try {  
							FileInputStream fis = new FileInputStream(files[i]);  
							mediaplayer.setDataSource(fis.getFD());  
							mediaplayer.prepare(); 
							fis.close();
						} catch (Exception e) {     
							e.printStackTrace();    
						}  
						values.put("mp3_duration",mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);
					}else{
						System.out.println(cursor.getCount()+" "+files[i].getName());
					}
					cursor.close();
				}
				// Closed only when the rings folder exists; otherwise onDestroy closes it.
				db.close();
			}
		}
		// Created at the end of both branches, so the marker appears only after this call's work
		// is done.
		judgedir.mkdirs();
	}
	

	/**
	 * Extracts one asset archive into strTargetPath and adds a zip_table row per entry, then
	 * closes db and asks MyContentProvider to start a media scan.
	 */
	private void unzipFile(String strZipPath, String strTargetPath,
			String strTargetPathUpper) {
		File dirfile=new File(strTargetPath);
		dirfile.mkdirs();
		try {
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte buffer[] = new byte[4096];
					// Underscores become spaces, so an entry "my_ring.mp3" is written as "my
					// ring.mp3", and that spaced name goes into mp3_name.
					String strentry = zipentry.getName().replace("_", " ");
					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(
								output, 4096);
						int count;
						// Copies the current entry in 4096-byte chunks; read returns -1 at the end
						// of the entry, not the end of the archive.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, count);
						}
						boutput.flush();
						boutput.close();
					}
					//以下重新获取该mp3文件的时长并插入到数据库中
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
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			input.close();
			// The database is closed after each archive; getZipFile reopens it before the next one.
			db.close();
			//更新mp3文件的数据库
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
		// Runs after the marker deletion, so this screen is finished with the marker already gone.
		super.onBackPressed();
	}
}
