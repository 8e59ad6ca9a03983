/*
 * Launch screen that, once per app version, unpacks the mp3 files inside the .zip assets to
 * external storage and records each one in the zip_table table, then opens RecentActivity.
 * onCreate stores screen metrics and storage paths in static MyDefinition fields and starts
 * UnzipFileTask. The task's onPreExecute and onPostExecute post messages to the handler, which
 * shows a spinner, later dismisses it, launches RecentActivity and finishes. A per-version "judge"
 * folder records that unpacking is done: if it is absent, the table is cleared and the archives
 * are extracted; if it is present, only files in the rings folder that have no row yet are added.
 * getZipFile and unzipFile both run on the background thread and share the db field.
 */
package com.norbeVan;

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
	/**
	 * These values travel in Message.arg1: BEGITN shows the spinner, and FINISH closes it and
	 * moves on to RecentActivity.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;

	private MyContentProvider mycp = null;

	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;

	/**
	 * The handler is built while the activity is constructed on the UI thread, so handleMessage
	 * runs there and can show dialogs and start activities for the background task.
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
				// Finishing takes this screen off the back stack, so Back in RecentActivity does
				// not return to it.
				JJRingMakerActivity.this.finish();
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The helper does not open the database here; getZipFile opens it through
		// getWritableDatabase.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		init();
		// init must come first, because getZipFile builds its paths from the Save_Dir and
		// Judge_Dir values that createFolder sets.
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
	 * @description:获取解压包以及存放路径;创建所需的文件夹路径
	 */
	private void createFolder() {
		// 获取包名
		String packageName = getPackageName();
		// These are package-relative directories. They are used with the "/sdcard/JJRingMaker/"
		// prefix, e.g. com.norbeVan/zip.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		// The version code is appended, so each version gets its own marker folder; for example,
		// version code 3 gives com.norbeVan/judge3, which does not yet exist, so the unpack runs
		// again.
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge"
				+ getVersionCode();
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"
				+ packageName + File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "edit";

		// Only the root folder is created here; getZipFile creates the zip and judge folders.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	// delete the folder
	public void deleteFolder(String folderPath) throws Exception {
		try {
			delAllFile(folderPath);
			java.io.File myFilePath = new java.io.File(folderPath);
			// The step counts as a success if the delete worked or the folder is already gone,
			// because delAllFile may have removed it.
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}

	// delete all the files under a folder
	public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}

		// A plain file or an empty folder is removed by this first delete; only when it fails are
		// the children listed and deleted, recursing into subfolders first.
		boolean rslt = file.delete();
		if (!rslt) {
			// 递规的方式删除文件夹
			File[] subs = file.listFiles(); // 第一层文件
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory()) {
					delAllFile(subs[i].toString()); // 如果包含文件夹,则递规
				}
				// The folder itself is not deleted again inside this loop; deleteFolder deletes it
				// after this method returns.
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}
		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		} else {
			return true;
		}
	}

	/**
	 * Returns 0 if the package lookup throws, so Judge_Dir would end in judge0.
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
	 * Copies density and pixel width and height from the default display into MyDefinition.SCREEN,
	 * and sets the banner ad size.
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

	private void setProgressDialog() {
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(getResources().getText(R.string.loading)
				.toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}

	/**
	 * access to send data to UI change
	 * 
	 * @param choose
	 */
	private void sendMessage(int choose) {
		// obtainMessage takes a pooled Message; the value goes in arg1 because handleMessage
		// switches on arg1.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	private void getZipFile() {
		assetManager = this.getAssets();
		String[] ziparray = null;
		try {
			// Lists the names at the asset root; only the names that end in .zip are unpacked
			// below.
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
		db = dbhelper.getWritableDatabase();
		// A missing marker means this version has not unpacked yet, so the table is emptied and
		// rebuilt from the archives.
		if (!judgedir.exists()) {
			db.execSQL("delete from zip_table ;");
			String ifdelete = getResources().getText(R.string.delete_old).toString();
			// The delete_old string resource decides whether files unpacked earlier are removed;
			// any value other than "y" keeps them.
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
					// Each archive gets a folder named after it without its extension; for
					// example, rings.zip extracts into zippath + "rings/", the folder that the
					// other branch scans.
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf(".")) + File.separator;

					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}

			}

		} else {
			// With the marker present, each file in rings gets a row only if no row has its name
			// yet, so existing rows stay and no name gets a second row.
			String ringPath = zippath + "rings" + File.separator;
			File ringDir = new File(ringPath);
			if (ringDir.exists()) {
				File[] files = ringDir.listFiles();
				for (int i = files.length - 1; i >= 0; i--) {
					ContentValues values = new ContentValues();
					String name = files[i].getName();
					Cursor cursor = db
							.rawQuery("select * from zip_table where mp3_name = ?",
									new String[] { name });
					if (cursor.getCount() == 0) {
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));
						// This temporary player is used only to read the duration; if preparing
						// throws, the value from getDuration is still stored.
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
				db.close();

			}
		}

		// The marker is created after either branch, so later launches of this version take the
		// rescan path.
		judgedir.mkdirs();
	}

	/**
	 * Copies the .mp3 entries of one asset archive into strTargetPath, adds a zip_table row for
	 * each, and then asks for a media rescan.
	 */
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
					int count;
					String strentry = zipentry.getName();
					// Underscores become spaces in the saved name; for example, the entry
					// my_ring.mp3 is written as "my ring.mp3".
					strentry = strentry.replace("_", " ");

					String path = strTargetPath + strentry;
					File file = new File(path);
					String filename = file.getName();
					if (filename.endsWith(".mp3")) {

						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(
								output, 4096);

						// read returns -1 at the end of the current entry, so this loop copies one
						// entry only.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, count);
						}

						boutput.flush();
						boutput.close();
					}
					// This block runs for every entry, but opening the file throws when nothing
					// exists at that path, and then the insert is skipped.
					try {
						ContentValues values = new ContentValues();

						values.put("mp3_name", filename);
						values.put("mp3_path", file.getPath());
						// The length is read after the buffered stream is flushed and closed, so
						// it is the full written size.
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

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			input.close();
			// The database is closed after each archive; getZipFile reopens it before the next one.
			db.close();
			// Requests a scan of external storage so that the new files are added to the system
			// audio library.
			mycp = new MyContentProvider(this);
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

	private class UnzipFileTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				// Delays onPostExecute, and so the LOAD_FINISH message, by one second after
				// getZipFile returns.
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
			// Runs on the UI thread and goes through the handler instead of dismissing the dialog
			// directly.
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
