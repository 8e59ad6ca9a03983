/*
 * Splash screen that fills shared paths and screen values in MyDefinition, then unpacks bundled
 * zip assets of ring mp3 files on a background AsyncTask and records each file's name, path, size
 * and duration in zip_table. A per-version "judge" folder under /sdcard/JJRingMaker marks that
 * unpacking was already done. When it is missing, the table is cleared and every zip asset is
 * extracted again; when it is present, only new files in zip/rings are added. The task's
 * onPreExecute and onPostExecute post Handler messages that show the progress dialog and later
 * dismiss it, open RecentActivity and finish this screen.
 */
package com.norveFen;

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
	 * Values carried in Message.arg1 to the handler below; it reacts only to these two.
	 */
	public final static int LOAD_BEGITN = 101;
	public final static int LOAD_FINISH = 102;

	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;

	private MyContentProvider mycp = null;

	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Database "my_database" at version 1; the writable handle itself is opened later by
		// getZipFile on the background thread.
		dbhelper = new DatabaseHelper(this,  "my_database", null, 1);
		this.init();
		// init must run first, because getZipFile builds its paths from the MyDefinition.ZipMp3
		// folders that createFolder sets.
		new UnzipFileTask().execute();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// db stays null if the task never opened it.
		if (db != null) {
			db.close();
		}
	}

	private void init() {
		this.getScreenSize();
		this.createFolder();

	}

	private void createFolder() {
		String packageName = this.getPackageName();
		// Save_Dir and Judge_Dir are relative and getZipFile prefixes them with
		// /sdcard/JJRingMaker/; for package p and versionCode 3, Judge_Dir is "p/judge3", so each
		// version has its own marker.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge"
				+ this.getVersionCode();
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "edit";
		// Only the root folder is created here; the zip folder is made in getZipFile.
		File dir = new File("/sdcard/JJRingMaker/");
		if (!dir.exists()){
			dir.mkdirs();
		}
	}

	/**
	 * Deletes the folder's contents and then the folder itself; a folder that is already gone also
	 * counts as success, and any IOException is wrapped in a general Exception.
	 */
	public void deleteFolder(String path) throws Exception {
		try {
			this.delAllFile(path);
			File myFilePath = new File(path);
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result) {
				throw new IOException("Folder:" + path + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}

	/**
	 * First tries to delete the directory outright, which works only when it is empty. Otherwise
	 * it recurses into each subfolder and then deletes each child. Example: for dir holding a.mp3
	 * and sub/b.mp3, the first delete fails, a.mp3 is removed, the recursion removes b.mp3, and
	 * sub, now empty, is removed. The directory itself stays for deleteFolder to remove. A missing
	 * directory throws at once.
	 */
	public static boolean delAllFile(String path) throws IOException {
		File dir = new File(path);
		if (!dir.exists())
			throw new IOException("Folder not exist:" + dir.getName());
		boolean result = dir.delete();
		if (!result) {
			File file[] = dir.listFiles();
			for (int i = 0; i <= file.length - 1; i++) {
				if (file[i].isDirectory()) {
					delAllFile(file[i].toString());
				}
				// result is overwritten for each child, so the check below reflects the last child
				// handled.
				result = file[i].delete() || !file[i].exists();
			}
		}
		if (!result)
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"
					+ dir.getName());
		return true;
	}

	/**
	 * Returns 0 when the package lookup throws, which gives a marker folder named "judge0".
	 */
	private int getVersionCode() {
		int code = 0;
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			code = pi.versionCode;
		} catch (Exception e) {

		}
		return code;
	}

	/**
	 * Stores density and pixel size in MyDefinition.SCREEN for other screens to read.
	 */
	private void getScreenSize() {
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		double density = metric.density;
		double width = metric.widthPixels;
		double height = metric.heightPixels;
		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.SCREEN.height = (int) height;
		MyDefinition.ADTYPE.adsize = AdSize.BANNER;
		// Maps common widths to item counts: 240 to 4, 320 to 5, 480 to 6, and any other width to
		// 10.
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
		MyDefinition.SCREEN.itemsize = 10000;

	}

	/**
	 * Must run on the main thread; it is reached only through the handler.
	 */
	private void setProgressDialog() {
		this.load_dialog = new ProgressDialog(this);
		this.load_dialog.setMessage(this.getResources()
				.getText(R.string.loading).toString());
		this.load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.load_dialog.show();
	}

	private void sendMessage(int choose) {
		Message msg = this.handler.obtainMessage();
		msg.arg1 = choose;
		this.handler.sendMessage(msg);
	}

	/**
	 * Created while the activity is built on the main thread, so messages from the background task
	 * are handled on that thread.
	 */
	Handler handler = new Handler() {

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
				Intent intent = new Intent()
						.setClass(JJRingMakerActivity.this,
								RecentActivity.class);
				startActivity(intent);
				// Finishing here keeps Back in RecentActivity from returning to this splash
				// screen.
				JJRingMakerActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * doInBackground runs getZipFile off the main thread; the one-second sleep keeps the dialog on
	 * screen at least that long after extraction ends.
	 */
	private class UnzipFileTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			JJRingMakerActivity.this.getZipFile();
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
			JJRingMakerActivity.this.sendMessage(LOAD_FINISH);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			JJRingMakerActivity.this.sendMessage(LOAD_BEGITN);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

	}

	// Unpacks bundled zip assets on first run of this version, otherwise registers new ring files
	private void getZipFile() {
		this.assetManager = this.getAssets();
		String[] ziparray = null;
		try {
			ziparray = this.assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir
				+ File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir
				+ File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		// This handle is shared with unzipFile, which closes it after each zip.
		db = this.dbhelper.getWritableDatabase();
		// First run of this version: zip_table is emptied, and when the string resource delete_old
		// reads "y" the old zip folder is deleted as well.
		if (!judgedir.exists()) {
			db.execSQL("delete from zip_table ;");
			String ifdelete = this.getResources().getText(R.string.delete_old)
					.toString();
			if (ifdelete.equals("y")) {
				if (zipdir.exists()) {
					try {
						this.deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			zipdir.mkdirs();

			for (int i = 0; i < ziparray.length; ++i) {
				String part = ziparray[i];
				if (part.endsWith(".zip")) {
					// Each zip unpacks into a folder named after it, e.g. "rings.zip" goes to
					// ".../zip/rings/", which is the folder the else branch scans on later runs.
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf("."))
							+ File.separator;
					// Reopened for each zip because unzipFile closes db when it finishes.
					this.db = this.dbhelper.getWritableDatabase();
					this.unzipFile(part, unzippath, zippath);
				}
			}
		} else {
			// Later runs check only the zip/rings folder for files not yet in the table.
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if (ringDir.exists()) {
				File[] files = ringDir.listFiles();
				for (int i = files.length - 1; i >= 0; i--) {
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db
							.rawQuery(
									"select * from zip_table where mp3_name = ?",
									new String[] { name });
					// A name already in zip_table is skipped, so repeated launches add no
					// duplicate rows.
					if (cursor.getCount() == 0) {
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size",
								String.valueOf(files[i].length()));
						// Duration is measured by preparing a temporary player on the file and
						// reading getDuration before releasing it.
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
						System.out.println(cursor.getCount() + " "
								+ files[i].getName());
					}
					cursor.close();
				}
				this.db.close();

			}
		}
		// The marker folder is created in both branches, so the next launch of this version takes
		// the else branch.
		judgedir.mkdirs();
	}

	/**
	 * strZipPath is an asset name, opened through the AssetManager rather than as a file path.
	 */
	private void unzipFile(String strZipPath, String strTargetPath,
			String strTargetPathUpper) {
		InputStream inputStream;
		File folder_file = new File(strTargetPath);
		folder_file.mkdirs();
		try {
			inputStream = this.assetManager.open(strZipPath);
			ZipInputStream inZip = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			String szName = "";
			while ((zipEntry = inZip.getNextEntry()) != null) {
				try {
					byte buf[] = new byte[4096];
					int count;
					szName = zipEntry.getName();
					// Underscores in entry names become spaces, so "my_ring.mp3" is written as "my
					// ring.mp3".
					szName = szName.replace("_", " ");
					String temp = strTargetPath + szName;
					File file = new File(temp);
					String mp3_name = file.getName();
					// Only .mp3 entries are written, copied in 4096-byte chunks until read returns
					// -1 at the end of the entry.
					if (mp3_name.endsWith(".mp3")) {
						FileOutputStream out = new FileOutputStream(file);
						BufferedOutputStream Bout = new BufferedOutputStream(
								out, 4096);
						while ((count = inZip.read(buf, 0, 4096)) != -1) {
							Bout.write(buf, 0, count);
						}
						Bout.flush();
						Bout.close();

					}
					ContentValues values = new ContentValues();
					values.put("mp3_name", mp3_name);
					values.put("mp3_path", file.getPath());
					values.put("mp3_size", String.valueOf(file.length()));

					// For entries that were not written this open fails unless the file already
					// exists, and the catch below then skips the insert.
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
			}
			inputStream.close();
			this.db.close();
			// Once all entries are done, a media rescan is requested so that the new files reach
			// the system media store.
			this.mycp = new MyContentProvider(this);
			this.mycp.update_audio_meta();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onBackPressed() {
		try {
			// Back removes only this version's marker folder, so the next launch unpacks again;
			// downloads, recordings and edits stay.
			this.deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
	}

}
