/*
 * Acts as a loading screen that unpacks the ringtone archives bundled in the assets to external
 * storage and records each extracted track in the zip_table database table. This happens on the
 * first launch of each app version. onCreate sets shared screen values and storage paths, then
 * runs UnzipFileTask; the task's pre and post steps post messages to the handler, which shows a
 * spinner, then opens RecentActivity and finishes. A per-version marker folder decides whether to
 * unpack everything again or only add new files from the rings folder to the table. All paths live
 * in static MyDefinition fields that other code reads.
 */
package com.obroRia;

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
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The helper is created here, but getZipFile opens the writable database on the worker
		// thread.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		init();

		// 精确读取压缩包里铃声列表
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
		// These are relative to the root folder. Judge_Dir ends in the version code, e.g. version
		// 3 gives <package>/judge3, so after an update the marker looks missing and the assets
		// unpack again.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();

		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "edit";

		// Only the root is created here; the zip and marker folders are made by getZipFile, and
		// the download, temp, record and edit folders are not created in this method.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public void deleteFolder(String folderPath) throws Exception {
		try {
			delAllFile(folderPath);
			File myFilePath = new File(folderPath);
			// A folder that is already gone after delAllFile also counts as deleted.
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}

		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}

	public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}
		// delete succeeds at once for a file or an empty folder; otherwise the children are
		// removed one by one, recursing into subfolders first so they are empty when deleted.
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
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		} else {
			return true;
		}
	}

	private int getVersionCode() {
		// Stays 0 if the package lookup fails, so the marker folder would then be named judge0.
		int versioncode = 0;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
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

		MyDefinition.SCREEN.density = density;

		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.SCREEN.height = (int) height;

		MyDefinition.ADTYPE.adsize = AdSize.BANNER;

		switch ((int) width) {
		case 240:
			// 小屏幕手机
			MyDefinition.SCREEN.itemsize = 4;
			break;
		case 320:
			// 中屏幕手机
			MyDefinition.SCREEN.itemsize = 5;
			break;
		case 480:
			// 大屏幕手机
			MyDefinition.SCREEN.itemsize = 6;
			break;
		default:
			MyDefinition.SCREEN.itemsize = 10;
			break;
		}
		MyDefinition.SCREEN.itemsize = 10000;
	}

	private class UnzipFileTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				// The one-second pause after unpacking delays onPostExecute and so keeps the
				// spinner up that much longer.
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
			// onPreExecute and onPostExecute run on the UI thread; they only post messages, so the
			// dialog and navigation happen in handleMessage.
			sendMessage(LOAD_FINISH);
			super.onPostExecute(result);
		};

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

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message type travels in arg1 rather than what, matching sendMessage.
			switch (msg.arg1) {
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:

				if (load_dialog != null) {
					load_dialog.dismiss();
				}
				// Leaving for RecentActivity and finishing means this screen is shown only while
				// loading.
				Intent intent = new Intent().setClass(JJRingMakerActivity.this,
						RecentActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	private void setProgressDialog() {
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading)
				.toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}

	private void sendMessage(int choose) {
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	private void getZipFile() {
		assetManager = getAssets();
		String[] ziparray = null;
		try {
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		// With no marker folder, the table is emptied and every bundled archive is unpacked; with
		// the marker present, only files in the rings folder that lack a row with the same name
		// are added.
		if (judgedir.exists() == false) {
			db.execSQL("delete from zip_table ;");
			String ifdelete = getResources().getText(R.string.delete_old)
					.toString();
			// Old extracted files are removed only when the delete_old string resource is exactly
			// y.
			if (ifdelete.equals("y") && zipdir.exists()) {
				try {
					deleteFolder(zippath);
					db.execSQL("delete from zip_table ;");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			zipdir.mkdirs();
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];
				if (part.endsWith(".zip")) {
					// Each archive gets a folder named after it without the extension, e.g. asset
					// rings.zip unpacks into <zip dir>/rings/, the same folder the other branch
					// rescans.
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf("."))
							+ File.separator;
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		} else {
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if (ringDir.exists()) {
				File[] files = ringDir.listFiles();
				ContentValues values = null;
				// Walks the folder from the last entry to the first; the mp3_name lookup means a
				// later launch inserts nothing for files already stored.
				for (int i = files.length - 1; i >= 0; i--) {
					values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db
							.rawQuery(
									"select * from zip_table where mp3_name = ?",
									new String[] { name });
					if (cursor.getCount() == 0) {
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i]
								.length()));
						MediaPlayer mediaplayer = new MediaPlayer();
						try {
							FileInputStream fis = new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The duration comes from a throwaway player prepared on the file; if
						// preparing throws, the error is printed and getDuration is still read.
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);
						cursor.close();
						continue ;
					}
					System.out.println(cursor.getCount()+" "+files[i].getName());
					cursor.close();
				}
				db.close();
			}
		}

		// Created on both paths, so later launches of the same version take the rescan branch
		// until Back deletes the marker.
		judgedir.mkdirs();
	}

	private void unzipFile(String strZipPath, String strTargetPath,
			String strTargetPathUpper) {
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		try {
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte[] buffer = new byte[4096];
					// Underscores in entry names become spaces, e.g. my_ring.mp3 is written as my
					// ring.mp3, and the path joins the target folder with the full entry name.
					String strentry = zipentry.getName().replace("_", " ");
					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					// Only .mp3 entries are written; the read loop stops at the end of the current
					// entry, not of the whole archive.
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(
								output, 4096);
						int count = 0;
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, count);
						}
						boutput.flush();
						boutput.close();
					}
					ContentValues values = new ContentValues();
					values.put("mp3_name", filename);
					values.put("mp3_path", file.getPath());
					values.put("mp3_size", String.valueOf(file.length()));
					FileInputStream fis = null;
					// For an entry that wrote no file and has none on disk, opening it here
					// throws, so the entry's catch skips the insert.
					fis = new FileInputStream(file);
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
			}
			input.close();
			// The database is closed after each archive; getZipFile reopens it before the next one.
			db.close();
			// After each archive, a media rescan of external storage is requested so the new files
			// can reach the system audio list.
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Back removes only this version's marker folder, so the next launch unpacks again; downloads,
	 * recordings and edits stay.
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
