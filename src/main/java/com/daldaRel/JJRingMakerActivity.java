/*
 * Prepares the app on launch: it saves screen metrics and storage paths into shared MyDefinition
 * fields, then runs a background task that copies zipped mp3 assets to external storage and
 * records each file in zip_table. A per-version marker folder records that unpacking has been
 * done. When it is missing, the table is cleared and every zip asset is unpacked. When it exists,
 * only files in the rings folder that are not yet in the table are added. The handler shows a
 * spinner when the task starts, and when it ends it opens RecentActivity and closes this screen.
 */
package com.daldaRel;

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
	 * Codes carried in Message.arg1 to the handler: LOAD_BEGITN shows the spinner, and LOAD_FINISH
	 * dismisses it and moves on to RecentActivity.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	private ProgressDialog load_dialog = null;

	/**
	 * Set in getZipFile and read by unzipFile to open each zip asset, so unzipFile depends on
	 * getZipFile having run first.
	 */
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;

	private DatabaseHelper dbhelper = null;
	/**
	 * Opened in getZipFile and closed by unzipFile after each archive and by the rescan branch;
	 * onDestroy closes whatever is still open.
	 */
	private SQLiteDatabase db = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Only the helper is made here; the database itself is opened later on the background
		// thread in getZipFile.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		// init must run before the task starts, because it sets the folder names that getZipFile
		// builds its paths from.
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

	/**
	 * Save_Dir and Judge_Dir are relative and get the /sdcard/JJRingMaker/ prefix in getZipFile,
	 * while the four SaveDir paths are absolute. Only the shared root folder is created here.
	 */
	private void createFolder() {

		String packageName = getPackageName();

		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		// The version code is part of the marker name, e.g. versionCode 3 gives the package name
		// followed by /judge3, so a build with a new version code finds no marker and unpacks
		// again.
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + getVersionCode();

		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName + File.separator
				+ "edit";

		File f = new File("/sdcard/JJRingMaker/");
		if (!f.exists()) {
			f.mkdirs();
		}

	}

	/**
	 * Empties the folder through delAllFile, then removes the folder itself. It counts as success
	 * when the delete works or the path is already gone, since delAllFile removes a plain file or
	 * an empty folder outright. Any IOException, including one for a missing path, comes out
	 * wrapped in a single Exception.
	 */
	public void deleteFolder(String filePath) throws Exception {
		try {
			delAllFile(filePath);
			java.io.File myFilePath = new java.io.File(filePath);
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result)
				throw new IOException("Folder:" + filePath + ",delete failed");
		} catch (IOException ioe) {
			throw new Exception("delete folder wrong", ioe);
		}
	}

	/**
	 * Tries a direct delete first, which works for a plain file or an empty folder; otherwise it
	 * deletes each child, recursing to empty subfolders before deleting them. For a folder holding
	 * a.mp3 and sub containing b.mp3: a.mp3 is deleted, the call on sub deletes b.mp3, then sub is
	 * deleted, while the top folder stays. Only the last child's outcome decides rslt, and a
	 * missing path throws.
	 */
	public static boolean delAllFile(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}
		boolean rslt = file.delete();
		if (!rslt) {
			File subs[] = file.listFiles();
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory())
					delAllFile(subs[i].toString());
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}
		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		}
		return true;
	}

	/**
	 * Returns 0 if the package lookup throws.
	 */
	private int getVersionCode() {
		int versioncode = 0;
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (Exception e) {

		}
		return versioncode;
	}

	/**
	 * Stores density and pixel size in shared MyDefinition fields and fixes the ad size to a
	 * banner; width and height are truncated to int.
	 */
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;

		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.ADTYPE.adsize = AdSize.BANNER;
		MyDefinition.SCREEN.height = (int) height;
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
	 * Created as a field while the activity is built on the main thread, so messages are handled
	 * there, where dialogs and activity starts must run.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if (load_dialog != null) {
					load_dialog.dismiss();
				}
				// finish() afterwards removes this screen, so going back from RecentActivity does
				// not return here.
				Intent intent = new Intent().setClass(JJRingMakerActivity.this,
						RecentActivity.class);
				startActivity(intent);
				finish();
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

	/**
	 * Routes a code through the handler so that a caller on any thread gets the UI work done on
	 * the handler's thread.
	 */
	private void sendMessage(int choose) {
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread around the background unpack, so the
	 * begin message always precedes the finish message.
	 */
	private class UnzipFileTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {

			getZipFile();
			try {
				// The one-second pause keeps the loading screen up for at least that long, even
				// when nothing needs unpacking.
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
			// Names at the root of the assets folder; only those ending in .zip are unpacked
			// below.
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir
				+ File.separator;
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir
				+ File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		// No marker folder for this version: clear the table and unpack every zip asset afresh.
		if (!judgedir.exists()) {

			db.execSQL("delete from zip_table ;");
			String ifdelete = getResources().getText(R.string.delete_old)
					.toString();
			// The delete_old string resource decides whether the old unpacked folder is removed;
			// only the exact value y removes it.
			if (ifdelete.equals("y")) {
				if (zipdir.exists()) {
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
					// rings.zip unpacks into the folder named rings under zippath, the same folder
					// the rescan branch reads on later launches.
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf("."))
							+ File.separator;
					// unzipFile closes db when it finishes, so db is reopened before each archive.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		} else {
			// Marker present: only rescan the rings folder and add files whose name has no row in
			// zip_table yet.
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if (ringDir.exists()) {
				File[] files = ringDir.listFiles();

				for (int i = files.length - 1; i >= 0; i--) {
					ContentValues values = new ContentValues();
					String name=files[i].getName();
					Cursor cursor = db
							.rawQuery(
									"select * from zip_table where mp3_name = ?",
									new String[] { name });
					// Only names without a row are inserted, so repeated launches do not duplicate
					// entries.
					if (cursor.getCount() == 0) {
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));

						// The player is used only to read the duration in milliseconds after
						// prepare, and it is released right after.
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
						System.out.println(cursor.getCount()+" "+files[i].getName());
					}
					cursor.close();
				}
				db.close();
			}
		}
		// Made last, after unpacking or rescanning, so the next launch of this version takes the
		// rescan branch.
		judgedir.mkdirs();
	}

	/**
	 * Extracts one zip asset into strTargetPath and adds one zip_table row per extracted file,
	 * using the db the caller opened; strTargetPathUpper is not read.
	 */
	private void unzipFile(String strZipPath, String strTargetPath,
			String strTargetPathUpper) {

		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();
		InputStream input;

		try {
			input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry;
			while ((zipentry = zipinput.getNextEntry()) != null) {
				try {
					byte buffer[] = new byte[4096];
					String strentry = zipentry.getName();
					// Underscores in entry names become spaces, e.g. my_song.mp3 is saved as my
					// song.mp3.
					strentry = strentry.replace("_", " ");
					strentry = strTargetPath + strentry;
					File file = new File(strentry);
					String filename = file.getName();
					// Only .mp3 entries are written. For other entries no file is created, so if
					// nothing exists at that path the open below throws and the per-entry catch
					// skips its row.
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(
								output, 4096);
						int count;
						// read returns -1 at the end of the current entry, not at the end of the
						// whole archive.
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
			// Closed here, which is why getZipFile reopens db before the next archive.
			db.close();

			// Once the archive is done, a media rescan is requested so the new mp3 files can reach
			// the system media store.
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
	public void onBackPressed() {
		try {
			// If the marker is already gone, delAllFile throws; the catch lets back still close
			// the screen.
			deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
	}
}
