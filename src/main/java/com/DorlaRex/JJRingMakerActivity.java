/*
 * Runs a one-time setup on launch. It records screen metrics and storage paths in MyDefinition's
 * static fields. A background task then unpacks the .zip assets of MP3s onto the SD card and
 * records each file's name, path, size and duration in zip_table. A marker directory whose name
 * carries the version code tells later launches that unpacking is done; after that, only files in
 * the unpacked rings folder that are missing from the table are added. The task reports start and
 * end through the handler, which shows a spinner and finally opens RecentActivity.
 */
package com.DorlaRex;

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
	 * Created only when a LOAD_BEGITN message arrives, so it stays null until then; the finish
	 * step checks for that.
	 */
	private ProgressDialog load_dialog = null;
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	/**
	 * Shared by getZipFile and unzipFile on the background thread. unzipFile closes it after each
	 * archive, so it must be reopened before each call.
	 */
	private SQLiteDatabase db = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The helper must exist before the task starts, because getZipFile opens the database
		// through it.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		// init fills in the MyDefinition paths that getZipFile reads, so it has to run before the
		// task is executed.
		init();
		new UnzipFileTask().execute();
	}

	/**
	 * Built with the activity on the main thread, so handleMessage runs there and may show dialogs
	 * and start activities. The case is chosen from arg1, not from what.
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
				// Finishing takes this setup screen off the back stack, so backing out of
				// RecentActivity does not return here.
				JJRingMakerActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The database opened by the background task is closed on destroy if it is still set.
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
		// Example: package com.DorlaRex with version code 3 gives Judge_Dir com.DorlaRex/judge3. A
		// new version code names a directory that does not exist yet, which makes getZipFile
		// unpack again. Both paths are relative; getZipFile prefixes them with
		// /sdcard/JJRingMaker/.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge"
				+ getVersionCode();
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/" + packageName
				+ File.separator + "edit";
		// Only the shared root is made here; getZipFile creates the zip and judge folders when it
		// needs them.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	// 删除文件夹
	// param folderPath 文件夹完整绝对路径

	public void deleteFolder(String folderPath) throws Exception {
		// Empties the folder first, because File.delete removes only an empty directory. The
		// folder counts as removed if delete succeeds or if it is already gone. A folder that does
		// not exist makes delAllFile throw, and that reaches the caller as the wrapping Exception.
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

	// 删除指定文件夹下所有文件
	// param filePath 文件夹完整绝对路径

	public static boolean delAllFile(String filePath) throws IOException {
		boolean rslt = true; // 返回值
		// 递归求解并先删除最深层的子目录文件
		File file = new File(filePath);

		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}

		// A plain file or an empty directory is removed by this first call. A non-empty directory
		// fails here and falls through to the loop below.
		rslt = file.delete();

		if (!rslt) { // 删除不成功
			File[] subs = file.listFiles();

			for (int i = 0; i <= subs.length - 1; i++)

			{

				// Subdirectories are emptied recursively before their own delete, so the deepest
				// files go first. On this path the top directory itself is left in place;
				// deleteFolder removes it afterwards.
				if (subs[i].isDirectory()) {
					delAllFile(subs[i].toString());
				}

				rslt = subs[i].delete() || !subs[i].exists();
			}
		}

		// Throws when the final delete attempt reported failure and the file still exists.
		if (!rslt) {
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + file.getName());
		}

		return true;

	}

	/**
	 * Returns 0 if the package lookup throws, so the marker directory then ends in judge0.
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

	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double density = dm.density;
		// 获取当前屏幕的宽度
		double width = dm.widthPixels;
		// 获取当前屏幕的高度
		double height = dm.heightPixels;
		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.SCREEN.height = (int) height;
		MyDefinition.ADTYPE.adsize = AdSize.BANNER;
		// 根据屏幕宽度设定内容显示大小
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
	 * Can be called from any thread; the message is queued and handled on the main thread.
	 */
	private void sendMessage(int choose) {
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	/**
	 * Runs on the background thread. Asset names are listed from the asset root; if listing fails,
	 * ziparray stays null.
	 */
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
		String judgepath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir
				+ File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		// No marker directory means this version code has not unpacked yet, so the table is
		// cleared and every .zip asset is extracted.
		if (!judgedir.exists()) {
			db.execSQL("delete from zip_table ;");
			String ifdelete = getResources().getText(R.string.delete_old)
					.toString();
			// The delete_old string resource controls whether the previously unpacked folder is
			// removed; only the exact value "y" removes it.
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
					// Example: asset rings.zip extracts into .../zip/rings/, the same folder the
					// else branch rescans on later launches.
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf("."))
							+ File.separator;
					// unzipFile closes db when it finishes an archive, so a fresh handle is opened
					// before each one.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		} else {
			// The marker is present: files already unpacked are only reconciled with the table.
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
					// A name already in the table is skipped, so repeated launches add no
					// duplicate rows.
					if (cursor.getCount() == 0) {
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size",
								String.valueOf(files[i].length()));
						MediaPlayer mediaplayer = new MediaPlayer();
						try {
							FileInputStream fis = new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						values.put("mp3_duration",
								mediaplayer.getDuration());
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
		// The marker is created last, so it exists only after the unpack or rescan has run
		// through; a run stopped earlier unpacks again on the next launch.
		judgedir.mkdirs();
	}

	private void unzipFile(String strZipPath, final String strTargetPath,
			String strTargetPathUpper) {

		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();

		try {
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			while (true) {
				ZipEntry zipentry = zipinput.getNextEntry();
				if (zipentry == null) {
					break;
				}
				try {
					byte[] buffer = new byte[4096];
					// Underscores in entry names become spaces: my_song.mp3 is written as "my
					// song.mp3", and that spaced name is what the table stores.
					String strentry = zipentry.getName().replace("_", " ");
					String path = strTargetPath + strentry;

					File file = new File(path);
					String filename = file.getName();
					// Reading from filestream and write to a fileoutputstream
					if (filename.endsWith(".mp3")) {
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(
								output, 4096);
						int count = 0;

						try {
							while ((count = zipinput.read(buffer, 0, 4096)) != -1) {

								boutput.write(buffer, 0, count);

							}
							boutput.flush();
							boutput.close();
						} catch (Exception e) {
							e.printStackTrace();
							// a failed write is not recorded in the table
							continue;
						}
					}
					// Reached for every entry not skipped by continue. A row is inserted only if
					// the file can be opened for reading.
					try {
						ContentValues values = new ContentValues();
						values.put("mp3_name", filename);
						values.put("mp3_path", file.getPath());
						values.put("mp3_size",
								String.valueOf(file.length()));
						FileInputStream fis = new FileInputStream(file);
						MediaPlayer mediaplayer = new MediaPlayer();
						try {
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						values.put("mp3_duration",
								mediaplayer.getDuration());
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
			// The media scan is requested after every entry has been written, so the scan can find
			// the new files.
			mycp = new MyContentProvider(JJRingMakerActivity.this);
			mycp.update_audio_meta();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The pre and post hooks run on the main thread and send the start and finish messages.
	 * getZipFile runs on a worker thread and is followed by a one-second pause before the finish
	 * message.
	 */
	private class UnzipFileTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				Thread.sleep(1000L);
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
			// Removing the marker makes the next launch clear zip_table and unpack the assets
			// again.
			deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
	}

}
