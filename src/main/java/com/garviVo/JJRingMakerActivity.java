/*
 * Unpacks the mp3 files shipped in zip assets onto external storage the first time each app
 * version starts, records each file in zip_table of a SQLite database, and then opens
 * RecentActivity. onCreate stores screen metrics and path strings in MyDefinition, then runs
 * UnzipFileTask. Its main-thread callbacks post messages to a Handler that shows a spinner before
 * the work and, afterwards, dismisses it and replaces this activity. A "judge" folder named with
 * the version code marks that unpacking has been done; when it exists, getZipFile only rescans the
 * rings folder for files missing from the table. The db field is shared between getZipFile and
 * unzipFile, and unzipFile closes it.
 */
package com.garviVo;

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
	 * Values of msg.arg1 for the handler; the task sends the first before its background work and
	 * the second after it.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	
	private ProgressDialog load_dialog = null;
	
	private AssetManager assetManager = null;
	
	private MyContentProvider mycp = null;
	
	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		
		// Must run before the task starts, because getZipFile reads the paths that createFolder
		// stores in MyDefinition.
		this.init();
		
		new UnzipFileTask().execute();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// db stays null if the task never reached getZipFile.
		if (db != null) {
			db.close();
		}
	}

	/*********** 初始化相关设置 **********/
	private void init() {
		getScreenSize();
		createFolder();
	}

	/**
	 * 创建应用对应文件夹
	 */
	private void createFolder() {
		// 获取包名
		String packageName = getPackageName();
		// Save_Dir and Judge_Dir are relative and getZipFile prefixes them with the root; the
		// other paths are absolute. For version code 3 the marker is "<package>/judge3".
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator
				+ "judge" + this.getVersionCode();
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"
				+ packageName + File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/"
				+ packageName + File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/"
				+ packageName + File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/"
				+ packageName + File.separator + "edit";
		// Only the root folder is created here; subfolders are made when they are first used.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists())
			file.mkdirs();
	}

	/**
	 * 删除文件夹 * param folderPath 文件夹路径及名称 * throws Exception
	 */
	public void deleteFolder(String folderPath) throws Exception {
		try {		
			delAllFile(folderPath); 	// 删除完里面所有内容
			File myFilePath = new File(folderPath);
			// Counts as success when delete worked or the folder is already gone; the IOException
			// is wrapped so callers catch a plain Exception.
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		}catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}	
	}

	/**
	 * 删除指定文件夹下所有文件 *
	 * param filePath 文件夹完整绝对路径 *
	 * return
	 */
	public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		// A missing path is reported as an error, not as nothing to delete.
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}
		// delete succeeds at once for a plain file or an empty folder. Otherwise the children are
		// removed, with subfolders emptied by recursion before their own delete, and the folder
		// itself is left for deleteFolder to remove.
		boolean rslt = file.delete();
		// 递归删除目录中的子目录下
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
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"
					+ file.getName());
		}
		return true;
	}

	/******** 检测版本代码 *********/
	private int getVersionCode() {
		// Stays 0 if the package lookup fails, which gives a marker folder named "judge0".
		int versioncode = 0;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (Exception e) {

		}
		return versioncode;

	}

	/******* 获取屏幕尺寸大小相关参数 ******/
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;
		
		// Stored statically in MyDefinition so other screens can read them; the ad banner size is
		// set here as well.
		MyDefinition.SCREEN.density = (double) density;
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
			break;
		}
		
		MyDefinition.SCREEN.itemsize=10000;
	}
	
	
	private void setProgressDialog() {
		// Built on the main thread through the handler and kept in load_dialog so the FINISH
		// message can dismiss it.
		this.load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}


	private void sendMessage(int choose) {
		// The handler was created with the activity on the main thread, so dialogs and activity
		// changes run there whichever thread sends.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				// The dialog exists only if BEGIN was handled first. finish() removes this screen,
				// so back from RecentActivity does not return to it.
				if (load_dialog != null) {
					load_dialog.dismiss();
				}
				Intent intent = new Intent().setClass(JJRingMakerActivity.this, RecentActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	};
	
	private void getZipFile() {
		// 获取assets资源
		assetManager = getAssets();
		String[] ziparray = null;
		try {
			// Lists the top-level asset names; on IOException ziparray stays null.
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// For package com.garviVo and version 3 this gives /sdcard/JJRingMaker/com.garviVo/zip/
		// and /sdcard/JJRingMaker/com.garviVo/judge3/.
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir
				+ File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir
				+ File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		// Opened before the branch because both paths write rows.
		db = dbhelper.getWritableDatabase();
		// 如果没有找到相应版本的文件夹，说明改版本还没有解压相关文件
		
		if (!judgedir.exists()) {
			
			// 清空数据
			db.execSQL("delete from zip_table ;");

			// 是否删除以前的数据
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			// The delete_old string resource set to "y" also removes files from earlier
			// extractions; the table is cleared again after that deletion.
			if (ifdelete.equals("y") && zipdir.exists()) {
				// 删除/sdcard/JJRingMaker/package/zip文件夹
				try {
					deleteFolder(zippath);
					// 清空数据
					db.execSQL("delete from zip_table ;");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 建立压缩包文件夹/sdcard/JJRingMaker/package/zip文件夹
			zipdir.mkdirs();

			// 循环遍历压缩包，进行解压缩
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];
				// Only .zip assets are unpacked, each into a folder named after it: rings.zip goes
				// to zip/rings/, the folder the rescan branch reads later.
				if (!part.endsWith(".zip"))
					continue;
				String unzippath = zippath
						+ part.substring(0, part.lastIndexOf(".")) + File.separator;
				// Reopened before each archive because unzipFile closes db when it finishes.
				db = dbhelper.getWritableDatabase();
				unzipFile(part, unzippath, zippath); // 解压文件
			}
		}
		else
		{		
			// The marker exists, so nothing is extracted; files in the rings folder that have no
			// row with the same name get one.
			String ringPath=zippath+"rings"+File.separator;
			File ringDir=new File(ringPath);
			if(ringDir.exists())
			{
				File[] files=ringDir.listFiles();
				for(int i=files.length-1;i>=0;i--)
				{
					//防止重复插入
					ContentValues values=new ContentValues();
					
					String name=files[i].getName();
					// The lookup by file name keeps a second launch from adding duplicate rows.
					Cursor cursor=db.rawQuery("select * from zip_table where mp3_name = ?", new String[]{name});
					if(cursor.getCount()==0)
					{
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size",String.valueOf(files[i].length()));
						// The duration in milliseconds comes from preparing a MediaPlayer on the
						// file. If prepare throws, the error is printed and the row is still
						// inserted.
						MediaPlayer mediaplayer=new MediaPlayer();
						try {
							FileInputStream fis=new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) {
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
		// Made after either branch, so the next start of the same version takes the rescan path.
		judgedir.mkdirs();
	}

	/**
	 * unzipFile: 解压文件
	 * 
	 * @param strZipPath
	 *            压缩包路径
	 * @param strTargetPath
	 *            解压后的文件存放路径
	 */
	private void unzipFile(String strZipPath, String strTargetPath,
			String strTargetPathUpper) {
		File dirfile = new File(strTargetPath);	
		dirfile.mkdirs();
		
		try {
			InputStream input = assetManager.open(strZipPath);// 打开assets中的压缩包
			
			ZipInputStream zipinput = new ZipInputStream(input);

			// 循环遍历压缩包里面的文件
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte[] buffer = new byte[4096];
					
					String strentry = zipentry.getName();
					// Underscores in entry names become spaces, so "my_song.mp3" is saved as "my
					// song.mp3".
					strentry = strentry.replace("_", " ");
					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(output,4096);

						int count=-1;
						// Only .mp3 entries are copied, 4096 bytes at a time; read returns -1 at
						// the end of the current entry, not of the whole archive.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, count);
						}
						
						boutput.flush();
						boutput.close();
					}
					ContentValues values=null;
					// The row has the same columns as in the rescan path. Each entry has its own
					// try blocks, so a bad entry is printed and skipped while the loop goes on.
					try {
						values=new ContentValues();
						values.put("mp3_name", filename);
						values.put("mp3_path",file.getPath());
						values.put("mp3_size", String.valueOf(file.length()));
						
						FileInputStream fis=new FileInputStream(file);
						MediaPlayer mediaplayer=new MediaPlayer();
						
						try {
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);		   
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
			input.close();
			db.close();
			
			// After extraction the media scanner is asked to rescan external storage, so the new
			// files appear in the system audio library.
			mycp=new MyContentProvider(this);
			mycp.update_audio_meta();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
	 * so the extraction stays off the UI thread.
	 */
	private class UnzipFileTask extends AsyncTask {
		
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
		
		@Override
		protected Object doInBackground(Object... params) {
			JJRingMakerActivity.this.getZipFile();

			try {
				// Keeps the spinner up for an extra second after the work ends.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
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
