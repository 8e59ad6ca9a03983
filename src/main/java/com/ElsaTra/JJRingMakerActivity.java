/*
 * Startup screen that records the screen size and storage paths in MyDefinition, then unpacks
 * bundled audio on a background task while a spinner shows, and finally opens RecentActivity and
 * finishes. Zip archives in the assets root are extracted to a folder on the card, and each
 * extracted file is recorded in zip_table with its name, path, size and duration. A marker folder
 * named with the version code shows that unpacking was done. When the marker exists, only files in
 * the rings folder that are not yet in the table are added.
 */
package com.ElsaTra;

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
	 * Codes carried in Message.arg1 to the handler: the first shows the spinner, the second closes
	 * it and moves on.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	private ProgressDialog load_dialog = null;	//读取时显示的对话框
	private AssetManager assetManager = null;		//用于读取资源管理器
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	/**
	 * Opened in getZipFile and closed at the end of each archive or after the rings scan;
	 * onDestroy closes it again if the field is still set.
	 */
	private SQLiteDatabase db = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		init();
		// init runs first so that the paths stored in MyDefinition are set before getZipFile reads
		// them on the worker thread.
		new UnzipFileTask().execute();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}
	private void init() {
		getScreenSize();
		createFolder();
	}
	
	private void createFolder() {
		
		String packageName = getPackageName();
		// These two paths are relative to the app's card folder, and getZipFile adds the prefix.
		// For package p with version code 3 the marker is "p/judge3", so a new version code makes
		// a new marker and causes a fresh unpack.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();
		//在JJRingMaker文件夹下保存
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "edit";
		File file = new File("/sdcard/JJRingMaker/");
		// Only the top folder is made here; the zip and marker folders are made later in
		// getZipFile.
		if(file.exists() == false) file.mkdirs();
	}
	
	/**
	 * Empties the folder, then deletes it. This counts as success if delete returns true or the
	 * folder is already gone; an IOException is wrapped in a plain Exception.
	 */
	public void deleteFolder(String folderPath) throws Exception {
		try {
			delAllFile(folderPath); //删除完里面所有内容
			java.io.File myFilePath = new java.io.File(folderPath);
			boolean result = myFilePath.delete() || !myFilePath.exists(); //删除空文件夹
			if (result == false) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}

	/*
	删除指定文件夹下所有文件
	@param filePath 文件夹完整绝对路径
	*/
	public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		boolean rslt = false;
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}
		// Deleting works at once only for a file or an empty folder; otherwise each child is
		// deleted, and subfolders are emptied first by recursion.
		rslt = file.delete();
		if (!rslt) {
			File[] subs = file.listFiles();
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory()) {
					delAllFile(subs[i].toString());
				}
				// rslt holds only the last child's result, so it decides whether the exception
				// below is thrown; an empty folder that fails to delete leaves it false.
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}

		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		}

		return true;
	}
	
	/**
	 * Falls back to 0 if the lookup fails, which gives a marker folder named "judge0".
	 */
	private int getVersionCode(){
		int versioncode = 0;
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (Exception e) {
		}
		return versioncode;
	}
	
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;

		MyDefinition.SCREEN.density= density;    
		MyDefinition.SCREEN.width= (int)width;    
		MyDefinition.SCREEN.height= (int)height;
		
		MyDefinition.ADTYPE.adsize = AdSize.BANNER;
		// Maps the pixel width to a count: 240 to 4, 320 to 5, 480 to 6, any other width to 10.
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
		// This later assignment leaves itemsize at 10000 for every width, so the value picked by
		// the switch is not kept.
		MyDefinition.SCREEN.itemsize = 10000;
	}	
	
	private void setProgressDialog(){
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(this.getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}

	/**
	 * Built when the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread even when messages come from the task; it dispatches on arg1, not on what.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if(load_dialog != null){
					load_dialog.dismiss();
				}
				// The activity finishes after starting RecentActivity, so Back from there does not
				// return to this screen.
				Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
				startActivity(intent);
				JJRingMakerActivity.this.finish();
				break;
			}
		};
	};
	
	private void sendMessage(int choose){
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}
	
	private void getZipFile() {
		assetManager = getAssets();
		String[] ziparray = null;	//zip的数组
		try {
			// Lists the top-level asset names; if this throws, ziparray stays null.
			ziparray = assetManager.list("");	//存放asset目录下的所有文件名
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		//生成相应文件文件夹
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		
		db = dbhelper.getWritableDatabase();
		// With no marker the table is cleared, and when the delete_old string resource is "y" the
		// old extraction folder is deleted as well, so the archives are unpacked fresh.
		if (!judgedir.exists()) {
			db.execSQL("delete from zip_table ;");
			String ifdelete = getResources().getText(R.string.delete_old).toString();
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
					// Example: asset "rings.zip" extracts into zippath + "rings/", the same folder
					// the marker branch scans.
					String unzippath = zippath + part.substring(0, part.lastIndexOf(".")) + File.separator;
					// Reopened for each archive because unzipFile closes the database when it
					// finishes with one.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		}else{
			//如果存在判断文件夹，则将没有收录的文件收录
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if(ringDir.exists()){
				File[] files = ringDir.listFiles();
				// For each file a name lookup decides whether to insert; the duration comes from
				// preparing a MediaPlayer, and a prepare error is printed while the row is still
				// inserted.
				for (int i = files.length-1; i >= 0; i--) {
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
					if(cursor.getCount() == 0){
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
						System.out.println(cursor.getCount() + " " + files[i].getName());
					}
					cursor.close();
				}
				// The database is closed here only when the rings folder exists.
				db.close();
			}
		}

		
		// The marker is created after either branch, even when extraction errors were only
		// printed, so the next launch skips the full unpack.
		judgedir.mkdirs();
	}

	private void unzipFile(String strZipPath, String strTargetPath, String strTargetPathUpper) {
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		InputStream input;
		try {
			input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);

			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte[] buffer = new byte[4096];
					// Underscores in entry names become spaces, so "my_song.mp3" is stored on disk
					// and in the table as "my song.mp3".
					String strentry = zipentry.getName().replace("_", " ");

					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();

					// Only .mp3 entries are written out. For other entries the insert block below
					// still runs and adds a row only if opening a file at that path succeeds.
					if (filename.endsWith(".mp3")) {
						/* 是mp3文件,则用输入输出流去读和写 */
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(output, 4096);
						try {
							int count;
							// read returns -1 at the end of the current entry, not the whole
							// archive, so this loop copies exactly one entry.
							while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
								boutput.write(buffer, 0, count);
							}
							boutput.flush();
							boutput.close();
						} catch (Exception e) {
							// 写出失败则不存入数据库
							e.printStackTrace();
							// A failed write skips the database insert for this entry and moves on
							// to the next one.
							continue;
						}
					}
					//解压到指定文件完毕，则向数据存入数据
					try {
						ContentValues values = new ContentValues();
						
						//name path size length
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
						//处理异常信息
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
			db.close();
			// After each archive the media scanner is asked to rescan the card, so the new files
			// can appear in the system audio library.
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * onPreExecute runs on the UI thread and asks for the spinner, doInBackground does the
	 * unpacking, and onPostExecute hands control back to the handler to leave.
	 */
	private class UnzipFileTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				// Keeps the spinner up for at least one more second after the work ends.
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
