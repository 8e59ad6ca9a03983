/*
 * Acts as a launch screen that unpacks the mp3 files bundled as zip assets onto external storage
 * and records each file's name, path, size and duration in zip_table, then opens RecentActivity.
 * onCreate fills shared paths and screen values in MyDefinition, then runs UnzipFileTask. That
 * task's pre and post hooks post messages to handler, which shows the spinner, later dismisses it
 * and starts the next screen. getZipFile uses a version-named judge folder as a marker. If the
 * folder is absent it clears the table and unzips every .zip asset; otherwise it only adds rows
 * for files in the rings folder that are not yet in the table.
 */
package com.AlsaTia;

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

public class JJRingMakerActivity extends Activity{

	/**
	 * Spinner shown while unpacking; it is created only when LOAD_BEGITN is handled, so it stays
	 * null until then.
	 */
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	/**
	 * Codes carried in Message.arg1, not msg.what, from UnzipFileTask to handler.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	
	private MyContentProvider mycp = null;
	
	private DatabaseHelper dbhelper = null;
	/**
	 * Opened by getZipFile on the background thread and reopened for each zip asset, because
	 * unzipFile closes it after each archive.
	 */
	private SQLiteDatabase db = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		dbhelper = new DatabaseHelper(this, "my_database", null, 1);

		// init must run before the task starts, since it fills the MyDefinition paths that
		// getZipFile reads on the background thread.
		init();
		new UnzipFileTask().execute();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getZipFile opens db; it is closed here when the screen is destroyed.
		if(db!=null){
			db.close();
		}
	}
	
	private void init(){
		getScreenSize();
		createFolder();	
	}
	
	private void createFolder(){
		String packageName = getPackageName();
		// Both paths are relative to /sdcard/JJRingMaker/, which getZipFile prepends. Judge_Dir
		// ends with the version code: package com.AlsaTia at version 3 gives com.AlsaTia/judge3,
		// so after an upgrade no marker exists and everything is unpacked again.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir = packageName+File.separator + "judge"+getVersionCode();
		
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"+packageName + File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/"+packageName + File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/"+packageName + File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/"+packageName + File.separator + "edit";
		// Only the root folder is made here; the zip folder is made in getZipFile.
		File file = new File("/sdcard/JJRingMaker/");
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
    /**
     * Removes folderPath and its contents; a folder already gone after delAllFile counts as
     * success. Any IOException, including delAllFile's for a missing path, is rethrown wrapped in
     * a plain Exception.
     */
    public  void deleteFolder(String folderPath) throws Exception {
        try {
            delAllFile(folderPath); //删除完里面所有内容
            File myFilePath = new File(folderPath);
            boolean result= myFilePath.delete() || !myFilePath.exists(); //删除空文件夹
            if(!result)
            	throw new IOException("Folder:"+folderPath+",delete failed");
        }catch(IOException e){
        	 throw new Exception("delete folder wrong",e);
        }
    }
    		
	/**
	 * Tries a direct delete first, which works for a plain file or an empty folder. Otherwise it
	 * recurses into each subfolder and deletes each child. rslt then holds the outcome for the
	 * last child listed, and the method throws if that is false. Throws at once if filePath does
	 * not exist.
	 */
	public static boolean delAllFile(String filePath) throws IOException{
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:"+file.getName());

		}
		boolean rslt = file.delete();
		if(!rslt){
			File[] subs = file.listFiles();
			// 删除子目录
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory()) {
					delAllFile(subs[i].toString());
				}
				// A child counts as removed if delete succeeded or it no longer exists.
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}
		if(!rslt){
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+file.getName());
		}
		return true;
	}

	/**
	 * Returns 0 if the package lookup fails, which gives the marker folder name judge0.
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
	
    private void getScreenSize(){
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;
		
		// Stores density and pixel size in the shared MyDefinition.SCREEN fields.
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

    /**
     * Must run on the UI thread; it is called only from handler.
     */
    private void setProgressDialog(){
    	load_dialog = new ProgressDialog(this);
    	load_dialog.setMessage(getResources().getText(R.string.loading).toString());
    	load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	load_dialog.show();
    }
    
    /**
     * Posts choose as arg1, so the task's callbacks reach the UI through the message queue.
     */
    private void sendMessage(int choose){
    	Message msg = handler.obtainMessage();
    	msg.arg1 = choose;
    	handler.sendMessage(msg);
    }
    
    /**
     * Created with the activity on the main thread, so messages run there. LOAD_FINISH dismisses
     * the spinner, opens RecentActivity and finishes this screen, so Back from there does not
     * return here.
     */
    Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.arg1){
				case LOAD_BEGITN:
					setProgressDialog();
					break;
				case LOAD_FINISH:
					if(load_dialog!=null){
						load_dialog.dismiss();
					}
					Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
					startActivity(intent);
					finish();
					break;
			}
			
		}
    	
    };
    
    /**
     * Runs getZipFile off the UI thread; onPreExecute and onPostExecute run on the UI thread and
     * only post messages.
     */
    private class UnzipFileTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			try{
			getZipFile();
			// Adds one second after unpacking before onPostExecute sends LOAD_FINISH.
			Thread.sleep(1000);
			}catch(InterruptedException e){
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
	
	private void getZipFile(){

		assetManager = this.getAssets();
		String[] ziparray = null;
		try {
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// For example, Save_Dir com.AlsaTia/zip gives /sdcard/JJRingMaker/com.AlsaTia/zip/.
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator; 
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;
		
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		
		db = dbhelper.getWritableDatabase();
		
		if (!judgedir.exists()) {// new version new install，清空数据表
			db.execSQL("delete from zip_table ;");
			
			//按照条件删除原有内容
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			// The delete_old string resource decides whether the old zip folder is wiped; only the
			// exact value y does so.
			if(ifdelete.equals("y")){
				if (zipdir.exists()) {// 删除原来存在的内容
					try {
						deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			zipdir.mkdirs();//创建zip文件夹
			
			// 释放assets中的每个zip包
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];
				if (part.endsWith(".zip")) {// 把zip包里面的内容释放
					// Each archive unpacks into a folder named after it: rings.zip goes to
					// .../zip/rings/, which the else branch scans on later launches.
					String unzippath = zippath + part.substring(0, part.lastIndexOf("."))+ File.separator;
					// Reopened for each archive because unzipFile closes db when it finishes.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}

			}

		} else {// 直接获取需要用的本地的zip文件
			// Marker present: only the rings folder is checked, and a row is added for each file
			// name not yet in zip_table.
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if (ringDir.exists()) {
				//获取多个mp3文件
				File[] files = ringDir.listFiles();
				for (int i = files.length - 1; i >= 0; i--) {

					ContentValues values = new ContentValues();
					String fileName = files[i].getName();
					String judge = "select * from zip_table where mp3_name = ?";
					Cursor judgeCursor = db.rawQuery(judge, new String[]{fileName});
					if (judgeCursor.getCount() == 0) {// 判断有没有记录
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));

						// Duration comes from preparing a MediaPlayer on the file. If preparing
						// fails, the exception is printed and getDuration is still read and
						// stored.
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
					} else {
						System.out.println(judgeCursor.getCount() + " "
								+ files[i].getName());
					}
					judgeCursor.close();
				}
				// Closed here only when the rings folder exists; otherwise onDestroy closes it.
				db.close();
			}
		}
		// Made after either branch, so the next launch of this version takes the else branch.
		judgedir.mkdirs();

	}

	/**
	 * Streams each entry of the asset strZipPath into strTargetPath, writing only names that end
	 * in .mp3. Underscores in entry names become spaces, so my_ring.mp3 is saved as my ring.mp3.
	 */
	private void unzipFile(String strZipPath, String strTargetPath,
			String strTargetPathUpper) {

		ZipInputStream zipinput;
		
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		
		try {
			InputStream input = assetManager.open(strZipPath);
			zipinput = new ZipInputStream(input);
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) {//获取zip包中的下一条记录
				try {
					byte[] buffer = new byte[4096];
					String strentry = zipentry.getName().replace("_", " ");
					String path = strTargetPath + strentry;
					File file = new File(path);
					
				    
					String filename = file.getName();
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(
								output, 4096);
						int c;
						// read returns -1 at the end of the current entry, not of the whole
						// archive.
						while ((c = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, c);
						}
						boutput.flush();
						boutput.close();
					}
					// A row is inserted for each entry that reaches here. Any failure opening or
					// probing the file is printed, and the loop moves to the next entry.
					try{
						ContentValues values = new ContentValues();
						
						values.put("mp3_name", filename);// 原有下划线被替换成空格
		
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
				
					}catch(Exception e){
						e.printStackTrace();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			input.close();
			// Closes db after this archive; getZipFile reopens it before the next one.
			db.close();
			// Asks the media scanner to rescan external storage so the new mp3 files get indexed.
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onBackPressed() {
		// Back removes only this version's marker folder, so the next launch unpacks again;
		// downloads, recordings and edits stay.
		String path = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir;
		try {
			deleteFolder(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
	}
}
