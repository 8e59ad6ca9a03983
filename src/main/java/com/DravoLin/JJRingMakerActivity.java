/*
 * Startup screen that copies the MP3 zips bundled in the app's assets onto external storage,
 * records each track in the local zip_table database, and then opens RecentActivity. onCreate
 * fills the shared MyDefinition screen values and storage paths, then runs UnzipFileTask. The
 * task's UI-thread callbacks post LOAD_BEGITN and LOAD_FINISH through the handler, which shows the
 * spinner, later dismisses it and moves on. The background step, getZipFile, either extracts every
 * zip again or, when this version's marker folder already exists, only adds rows for new files in
 * the rings folder.
 */
package com.DravoLin;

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
	/* Handler 消息代码 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	/* 载入进度条对象 */
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;

	/**
	 * Runs on the thread that created the activity, so the dialog and activity calls here happen
	 * on the UI thread; the command code travels in arg1, not in what.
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
				// After loading, this splash activity is replaced by RecentActivity and finished,
				// so Back does not return to it.
				Intent intent = new Intent().setClass(JJRingMakerActivity.this,
						RecentActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Only builds the helper; the database itself is opened later in getZipFile on the
		// background thread.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		// init must come first: it sets the Save_Dir and Judge_Dir paths that getZipFile reads.
		init();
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
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		// The folder name carries the version code, e.g. code 3 gives a name ending in judge3, so
		// a newly installed version finds no marker and re-extracts; if the version can't be read,
		// the suffix is 0.
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();//判断文件更新后是否获取新的主流曲
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName + File.separator + "edit";
		// Only the shared root is created here; the zip folder is created in getZipFile, and the
		// download, temp, record and edit folders are not created in this method.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Removes a folder's contents and then the folder itself; a folder that is already gone counts
	 * as success, and any IOException is rethrown wrapped in a plain Exception.
	 */
	public void deleteFolder(String folderPath) throws Exception {
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			File myFilePath = new File(folderPath);
			boolean result = myFilePath.delete() || !myFilePath.exists(); // 删除空文件夹
			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}

	/**
	 * Throws if the path does not exist. A plain file or an empty folder is removed by the first
	 * delete; otherwise each child is handled, recursing into subfolders first so they are empty
	 * when deleted, and the folder itself is left for the caller.
	 */
	public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}

		boolean rslt = file.delete();
		if (!rslt) // 删除目录下的子文件
		{
			File[] subs = file.listFiles();
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory()) {
					delAllFile(subs[i].toString());
				}
				// A child that no longer exists counts as deleted; after the loop rslt holds the
				// outcome for the last child.
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}
		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"
					+ file.getName());
		}
		return true;

	}

	/**
	 * Returns the installed versionCode, or 0 when the package lookup fails.
	 */
	private int getVersionCode() {
		int versioncode = 0;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (Exception e) {
		}
		return versioncode;
	}

	/**
	 * Publishes the display density and the pixel width and height into MyDefinition.SCREEN for
	 * other screens, and fixes the ad size to a banner.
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
		switch ((int) MyDefinition.SCREEN.width) {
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
	 * 显示初始窗体
	 */
	private void setProgressDialog() {
		load_dialog = new ProgressDialog(JJRingMakerActivity.this);
		load_dialog.setMessage(getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}

	/**
	 * 定责发送消息
	 * 
	 * @param choose
	 *            选择发送的指令
	 */
	private void sendMessage(int choose) {
		// Posts through the handler instead of acting directly, so the work runs on the handler's
		// thread whichever thread calls this.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	private void getZipFile() {
		// Chooses between full extraction and a rescan by whether this version's judge folder
		// exists, and creates that folder at the end either way, so later launches of the same
		// version rescan.
		assetManager = getAssets();
		String[] ziparray = null;
		try {
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir+ File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		// This writable handle is closed in unzipFile, in the rescan branch, or in onDestroy.
		db = dbhelper.getWritableDatabase();
		//如果当前版本的判断目录不存在则重新解压所有zip
		if (!judgedir.exists()) {
			//由于数据有更新了 zip，删除数据库中所有的表单
			db.execSQL("delete from zip_table ;");
			// The delete_old string resource decides whether old extracted files are removed; only
			// the exact value y deletes them.
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			
			if (ifdelete.equals("y")
					&& zipdir.exists()) {
				try {
					deleteFolder(zippath);
					db.execSQL("delete from zip_table ;");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			zipdir.mkdirs();
			// Each asset ending in .zip is unpacked into a folder named after it, e.g. rings.zip
			// goes to zippath plus rings/.
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];
				if (part.endsWith(".zip")) {
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf("."))
							+ File.separator;
					// Reopened before each zip because unzipFile closes db when it finishes.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath,zippath);
				} 
			}
		} else {
			// The rescan only looks at the rings folder, which is where a rings.zip asset is
			// extracted.
			String ringPath = zippath + "rings"+ File.separator;
			File ringDir = new File(ringPath);
			if (ringDir.exists()) {
				File[] files = ringDir.listFiles();
				// Files are walked from last to first; a row is added only when no row has the
				// same mp3_name, so files already recorded are skipped and only printed.
				for (int i = files.length - 1; i >= 0; i--) {
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[] { name });
					if(cursor.getCount()==0){
						values.put("mp3_name",files[i].getName());
						values.put("mp3_path",files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));
						// The duration comes from preparing a MediaPlayer on the file's
						// descriptor; the player is released right after reading it.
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
						db.insert("zip_table", null,values);
					}else{
						System.out.println(cursor.getCount()+" "+files[i].getName());
					}
				
					
					cursor.close();
				}
				db.close();
			}
			
		}
		judgedir.mkdirs();
	}

	/**
	 * 解压文件夹
	 * @param strZipPath assets中的zip文件名
	 * @param strTargetPath zip文件夹里面的路径
	 * @param strTargetPathUpper zip文件目录的上一级目录
	 */
	private void unzipFile(String strZipPath, String strTargetPath,String strTargetPathUpper) {
		// Writes only .mp3 entries to disk, in 4096-byte chunks, then tries to add a zip_table row
		// for every entry; at the end it closes db and asks the media scanner to rescan storage.
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		try {
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);

			ZipEntry zipentry = null;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte[] buffer = new byte[4096];
					String strentry = zipentry.getName();
					// Underscores in entry names become spaces, e.g. my_ring.mp3 is saved as my
					// ring.mp3, and this spaced name is what goes into mp3_name.
					strentry = strentry.replace("_", " ");
					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(output,4096);
						int count;
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, count);
						}
						boutput.flush();
						boutput.close();
					}

					try {
						ContentValues values = new ContentValues();
						values.put("mp3_name",filename);
						values.put("mp3_path",file.getPath());
						values.put("mp3_size", String.valueOf(file.length()));
						// For an entry that was not written and has no existing file, opening it
						// throws and the inner catch skips the row.
						FileInputStream fis = new FileInputStream(file);
						MediaPlayer mediaplayer = new MediaPlayer();
						try {
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						values.put("mp3_duration",mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null,values);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			input.close();
			db.close();
			// A new MyContentProvider is made per zip, so the scan request is broadcast once for
			// each extracted zip.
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
		super.onBackPressed();
	}

	/**
	 * doInBackground runs off the UI thread; the pre and post callbacks run on it and drive the
	 * spinner through the handler.
	 */
	private class UnzipFileTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				// Adds a fixed one-second pause after extraction, before the finish message is
				// sent.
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

}
