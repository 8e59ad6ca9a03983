/*
 * Runs once at launch to unpack the ringtones bundled as zip assets onto external storage and
 * record them in a SQLite table before moving on to RecentActivity. onCreate first stores screen
 * metrics and storage paths in static MyDefinition fields, then starts UnzipFileTask. getZipFile,
 * run off the main thread by that task, reads those paths and writes name, path, size and duration
 * rows into zip_table. A folder whose name includes the version code acts as a marker: when it is
 * absent everything is unpacked again, and when present only new files in the rings folder are
 * added. The task reports start and finish through the handler, which shows a spinner and then
 * switches activities.
 */
package com.lorleLor;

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
	 * Codes travel in Message.arg1, not Message.what, so the handler below switches on arg1.
	 */
	public static final int LOAD_FINISH = 102;
	public static final int LOAD_BEGITN = 101;
	private ProgressDialog load_dialog = null;
	private AssetManager assetManager = null;

	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;

	private SQLiteDatabase db = null;

	/**
	 * Bound to the main thread's looper because it is created as a field while the activity is
	 * built there, so dialog and activity changes below run on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case LOAD_BEGITN: {
				setProgressDialog();
				break;
			}
			case LOAD_FINISH: {
				if (load_dialog != null)
					load_dialog.dismiss();
				// Finishing after starting RecentActivity keeps this loading screen off the back
				// stack.
				Intent intent = new Intent().setClass(JJRingMakerActivity.this,RecentActivity.class);
				startActivity(intent);
				JJRingMakerActivity.this.finish();
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Only builds the helper; the writable database is opened later inside getZipFile on the
		// background thread.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);

		// init must finish before the task starts, because getZipFile builds its paths from the
		// static directories that createFolder sets.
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
		String packageName = this.getPackageName();
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		// Because the version code is part of the marker name, a build with a new versionCode
		// looks for a folder that does not exist yet and unpacks again; for example version 3
		// gives "<package>/judge3".
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();
		// These are absolute paths, while Save_Dir and Judge_Dir above are relative and get the
		// "/sdcard/JJRingMaker/" prefix in getZipFile; only the shared root is created here.
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName+ File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName+ File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName+ File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName+ File.separator + "edit";

		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists())
			file.mkdirs();
	}
	/**
	 * Empties the folder through delAllFile, then removes the folder itself; success means it was
	 * deleted or is already gone, and any IOException is wrapped in a plain Exception.
	 */
	public void deleteFolder(String folderPath) throws Exception {
		try {
			delAllFile(folderPath); // delete internal file
			File myFilePath = new File(folderPath);
			boolean result = myFilePath.delete() || !myFilePath.exists(); // delete empty folder
			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}
	/**
	 * Tries to delete the path directly first, which succeeds for a file or an empty folder.
	 * Otherwise it recurses into each subfolder and then deletes each child. Only the result of
	 * the last child is checked afterward. A missing path throws instead of returning.
	 */
	public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}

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
		}

		return true;
	}
	/**
	 * Returns 0 if the package lookup fails, so the marker folder would then end in "judge0".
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
	 * Stores density and integer pixel size and picks a banner ad size. The switch maps width 240
	 * to 4, 320 to 5, 480 to 6 and any other width to 10, but the assignment after it replaces
	 * that choice, so itemsize always ends as 10000.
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

		switch ((int)width) {
			case 240: {
				MyDefinition.SCREEN.itemsize = 4;
				break;
			}
			case 320: {
				MyDefinition.SCREEN.itemsize = 5;
				break;
			}
			case 480:{
				MyDefinition.SCREEN.itemsize = 6;
				break;
			}
			default:{
				MyDefinition.SCREEN.itemsize = 10;
				break;
			}
		}
		MyDefinition.SCREEN.itemsize = 10000;
	}

	private void setProgressDialog() {
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}

	/**
	 * Queues the code to the handler rather than acting directly, so the work happens on a later
	 * pass of the main looper.
	 */
	private void sendMessage(int choose) {
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	/**
	 * Raw AsyncTask: onPreExecute triggers the spinner, doInBackground unpacks and then waits one
	 * second, and onPostExecute triggers the switch to RecentActivity.
	 */
	private class UnzipFileTask extends AsyncTask {
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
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
	}

	private void getZipFile(){

		assetManager = getAssets();
		String[] ziparray = null;
		try {
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Both paths end with a separator so that folder and file names can be appended directly.
		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir + File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir + File.separator;

		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		// No marker for this version: clear zip_table and rebuild it from the assets.
		if (!judgedir.exists()) {
			db.execSQL("delete from zip_table ;");
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			// The nested ifs have no braces, so the try runs only when the resource equals "y" and
			// the folder exists, while mkdirs and the unzip loop run in every case.
			if(ifdelete.equals("y"))
				if(zipdir.exists())
					try {
						deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					}
			zipdir.mkdirs();
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];

				if (part.endsWith(".zip")) {
					// Each archive gets its own folder named after the asset without its
					// extension, for example "rings.zip" unpacks into zippath + "rings/".
					String unzippath = zippath + part.substring(0, part.lastIndexOf(".")) + File.separator;
					// Reopened before every archive because unzipFile closes the database when it
					// finishes.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		} else {
			// Marker present: nothing is unpacked, and only files in the rings folder that have no
			// row yet are added.
			String ringPath = zippath+ "rings" + File.separator;
			File ringDir = new File(ringPath);

			if (ringDir.exists()) {
				File[] files = ringDir.listFiles();

				for (int i = files.length - 1; i >= 0; i--) {
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					// Duplicates are detected by file name alone, so two files with the same name
					// in different places share one row.
					Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[] { name });
					if (cursor.getCount() == 0) {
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
						// getDuration gives milliseconds; the size is stored as text.
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);
					} else {
						System.out.println(cursor.getCount() + " " + files[i].getName());
					}
					cursor.close();
				}
				db.close();
			}
		}
		// The marker is created in both branches, so the full unpack happens again only after a
		// version change or after onBackPressed removes the marker.
		judgedir.mkdirs();
	}

	/**
	 * Underscores in entry names become spaces, for example "my_ring.mp3" is written as "my
	 * ring.mp3" under strTargetPath. Only entries ending in ".mp3" are copied, but a row is
	 * attempted for each entry. When the file does not exist, opening it throws, and the per-entry
	 * catch moves on to the next entry.
	 */
	private void unzipFile(String strZipPath, String strTargetPath, String strTargetPathUpper) {
		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();

		try {
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte[] buffer = new byte[4096];
					String strentry = zipentry.getName().replace("_", " ");

					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();

					if (filename.endsWith(".mp3" )) {

						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(output, 4096);
						int count = -1;
						// read returns -1 at the end of the current entry, not the whole archive,
						// so each loop copies exactly one entry.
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
			input.close();
			// The database is closed after each archive; getZipFile reopens it before the next one.
			db.close();
			// Once the rows are written, a media scan of external storage is requested so the
			// system audio library sees the new files.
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
			this.deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The default back behavior then finishes the activity, whether or not the marker was
		// removed.
		super.onBackPressed();
	}
}
