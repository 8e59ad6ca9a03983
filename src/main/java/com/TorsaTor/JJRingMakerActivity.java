/*
 * Launch screen that records screen metrics and storage paths in MyDefinition, unpacks the app's
 * bundled .zip assets under /sdcard/JJRingMaker on a background task, and then hands over to
 * RecentActivity. Each unpacked mp3 gets a row in zip_table with its name, path, size and a
 * duration measured by a throwaway MediaPlayer. A per-version "judge" marker folder chooses the
 * work: if it is missing, the table is emptied and every archive is unpacked again; if it exists,
 * only files in zip/rings with no row yet are added. The task reports through the handler:
 * LOAD_BEGITN shows a spinner, and LOAD_FINISH dismisses it, starts RecentActivity and finishes
 * this screen.
 */
package com.TorsaTor;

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

public class JJRingMakerActivity extends Activity
{

	/**
	 * Sent in Message.arg1, not in what, from the loading task to the handler below.
	 */
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;

	private ProgressDialog load_dialog = null;

	private AssetManager assetManager = null;

	private MyContentProvider mycp = null;
	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;

	/*** 这个handler用来接收加载任务发来的消息 ***/
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The handler is created with the activity on the main thread, so these cases run
			// there and can show dialogs and start activities.
			switch (msg.arg1)
			{
			case LOAD_BEGITN:
				setProgressDialog();
				break;

			case LOAD_FINISH:
				if (load_dialog != null)
				{
					load_dialog.dismiss();
				}
				Intent intent = new Intent().setClass(
						JJRingMakerActivity.this, RecentActivity.class);
				startActivity(intent);
				// Finishing after starting RecentActivity takes this screen off the back stack.
				JJRingMakerActivity.this.finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		dbhelper = new DatabaseHelper(this, "my_database", null, 1);

		// Must run before the task starts, because getZipFile builds its paths from the Save_Dir
		// and Judge_Dir values that createFolder sets.
		init();

		new UnzipFileTask().execute();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stays null if the task never opened the database.
		if (db != null)
		{
			db.close();
		}
	}

	private void init()
	{
		getScreenSize();
		createFolder();
	}

	private void createFolder()
	{
		String packageName = this.getPackageName();

		// Save_Dir and Judge_Dir are relative, and getZipFile prefixes them with
		// /sdcard/JJRingMaker/. Example: with versionCode 3, Judge_Dir becomes "<package>/judge3",
		// so a new version finds no marker and unpacks again.
		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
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

		// Only the root folder is created here; the download, temp, record and edit paths are only
		// stored.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists())
		{
			file.mkdirs();
		}
	}

	public void deleteFolder(String folderPath) throws Exception
	{
		try
		{
			delAllFile(folderPath);
			File myFilePath = new File(folderPath);
			// A folder that is already gone also counts as success.
			boolean result = myFilePath.delete() || !myFilePath.exists();
			if (result == false)
			{
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		}
		catch (IOException e)
		{
			throw new Exception("delete folder wrong",e);
		}
	}

	/**
	 * Tries deleting the path directly first, which works for a file or an empty folder; otherwise
	 * it recurses into subfolders and deletes each child. A path that does not exist throws
	 * instead of counting as done.
	 */
	public static boolean delAllFile(String filePath) throws IOException
	{
		File file = new File(filePath);
		if (!file.exists())
		{
			throw new IOException("Folder not exist:" + file.getName());
		}
		boolean rslt = file.delete();

		if (!rslt)
		{
			File[] subs = file.listFiles();

			for (int i = 0; i <= subs.length - 1; i++)
			{
				if (subs[i].isDirectory())
				{
					delAllFile(subs[i].toString());
				}
				rslt = subs[i].delete() || !subs[i].exists();
			}
		}

		if (!rslt)
		{
			throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"
					+ file.getName());
		}
		return true;
	}

	private int getVersionCode()
	{
		int versioncode = 0;

		PackageManager pm;
		try
		{
			pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versioncode = pi.versionCode;
		}
		catch (Exception e)
		{
		}

		// Returns 0 when the lookup fails, so the marker folder name can still be formed.
		return versioncode;
	}

	private void getScreenSize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		double density = dm.density;
		double width = dm.widthPixels;
		double height = dm.heightPixels;

		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.SCREEN.height = (int) height;

		MyDefinition.ADTYPE.adsize = AdSize.BANNER;

		switch ((int) width)
		{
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
		}

		MyDefinition.SCREEN.itemsize = 10000;
	}

	private void setProgressDialog()
	{
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(this.getResources().getText(R.string.loading)
				.toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}

	private void sendMessage(int choose)
	{
		// obtainMessage takes a pooled Message already targeted at this handler.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	private void getZipFile()
	{
		assetManager = this.getAssets();
		String[] ziparray = null;
		String part;

		try
		{
			// Lists the root of the assets folder; of these names, only ones ending in ".zip" are
			// unpacked below.
			ziparray = assetManager.list("");
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		String zippath = "/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Save_Dir
				+ File.separator; // zip_file's path
		String judgepath = "/sdcard/JJRingMaker/"
				+ MyDefinition.ZipMp3.Judge_Dir + File.separator; // judge_file'path

		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);

		db = dbhelper.getWritableDatabase();

		// A missing marker means this version has not unpacked yet, so the table is cleared before
		// the archives are unpacked again.
		if (!judgedir.exists())
		{
			db.execSQL("delete from zip_table ;");

			String ifdelete = this.getResources().getText(R.string.delete_old)
					.toString();
			// The old unpacked files are deleted only when the delete_old string resource is
			// exactly "y".
			if (ifdelete.equals("y") && zipdir.exists())
			{
				try
				{
					deleteFolder(zippath);
					db.execSQL("delete from zip_table ;");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			zipdir.mkdirs();

			for (int i = 0; i < ziparray.length; i++)
			{
				part = ziparray[i];

				if (part.endsWith(".zip"))
				{
					// Example: the asset "ringtones.zip" unpacks into zippath + "ringtones/".
					String unzippath = zippath
							+ part.substring(0, part.lastIndexOf("."))
							+ File.separator;
					// Reopened before each archive because unzipFile closes the database when it
					// finishes.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath, zippath);
				}
			}
		}
		else
		{
			// The marker exists, so nothing is unpacked; the loop only adds rows for files in
			// zip/rings whose names are not yet in the table.
			String ringPath = zippath + "rings" + File.separator;

			File ringDir = new File(ringPath);
			if (ringDir.exists())
			{
				File[] files = ringDir.listFiles();
				for (int i = files.length - 1; i >= 0; i--)
				{
					ContentValues values = new ContentValues();

					String name = files[i].getName();
					Cursor cursor = db
							.rawQuery("select * from zip_table where mp3_name = ?",
									new String[] { name });
					// The name lookup keeps repeated launches from inserting duplicate rows.
					if (cursor.getCount() == 0)
					{
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size",
								String.valueOf(files[i].length()));

						// Prepared only to read the duration in milliseconds, then released.
						MediaPlayer mediaplayer = new MediaPlayer();
						try
						{
							FileInputStream fis = new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();

						db.insert("zip_table", null, values);
					}
					else
					{
						System.out.println(cursor.getCount() + " "
								+ files[i].getName());
					}
					cursor.close();
				}

				db.close();
			}

		}
		// Created on both paths, so the next launch of the same version takes the else branch.
		judgedir.mkdirs();

	}

	private void unzipFile(String strZipPath, String strTargetPath,
			String strTargetPathUpper)
	{

		File dirfile = new File(strTargetPath);
		dirfile.mkdirs();

		try
		{
			InputStream input = assetManager.open(strZipPath);
			ZipInputStream zipinput = new ZipInputStream(input);
			ZipEntry zipentry;

			while ((zipentry = zipinput.getNextEntry()) != null)
			{
				BufferedOutputStream boutput;
				FileOutputStream output;
				File file;
				String path, filename;
				int count;

				try
				{
					byte[] buffer = new byte[4096];
					// Underscores in entry names become spaces; for example "my_ring.mp3" is
					// written and recorded as "my ring.mp3".
					String strentry = zipentry.getName().replace("_", " ");

					path = strTargetPath + strentry;
					file = new File(path);
					filename = file.getName();

					// Only .mp3 entries are written to disk; folder entries and other files are
					// not written.
					if (filename.endsWith(".mp3"))
					{
						output = new FileOutputStream(file);
						boutput = new BufferedOutputStream(output, 4096);

						// ZipInputStream.read returns -1 at the end of the current entry, not the
						// whole archive, so this copies one entry; getNextEntry then moves to the
						// next.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1)
						{
							boutput.write(buffer, 0, count);
						}

						boutput.flush();
						boutput.close();
					}

					try
					{
						ContentValues values = new ContentValues();

						values.put("mp3_name", filename);
						values.put("mp3_path", file.getPath());
						values.put("mp3_size", String.valueOf(file.length()));

						// When nothing exists at this path, opening it throws and the catch below
						// skips the insert.
						FileInputStream fis = new FileInputStream(file);
						MediaPlayer mediaplayer = new MediaPlayer();
						try
						{
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();

						db.insert("zip_table", null, values);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The database is closed after each archive; getZipFile reopens it before the next one.
			input.close();
			db.close();

			// After unpacking, the media scanner is asked to rescan so the new files can reach the
			// system media library.
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Back removes only this version's marker folder, so the next launch unpacks again; downloads,
	 * recordings and edits stay.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onBackPressed();
	}

	private class UnzipFileTask extends AsyncTask
	{
		/**************************************
		 * Treated as a UI thread
		 **************************************/
		protected void onPreExecute()
		{
			// Goes through the handler, so the spinner is shown on the main thread's next message
			// pass.
			sendMessage(LOAD_BEGITN);
			super.onPreExecute();
		}

		/**************************************
		 * Treated as non - UI threads
		 **************************************/
		protected Object doInBackground(Object... params)
		{
			// Runs off the main thread, so unpacking, database writes and duration probing do not
			// block the UI.
			getZipFile();

			try
			{
				// Keeps the spinner up for one more second after unpacking ends.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		/**************************************
		 * Treated as a UI thread
		 **************************************/
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}

		/**************************************
		 * Treated as a UI thread
		 **************************************/
		protected void onPostExecute(Object result)
		{
			// Leads to the spinner being dismissed and the switch to RecentActivity.
			sendMessage(LOAD_FINISH);
			super.onPostExecute(result);
		}

		/**************************************
		 * Treated as a UI thread
		 **************************************/
		protected void onCancelled()
		{
			super.onCancelled();
		}

	}
}
