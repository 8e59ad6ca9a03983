/*
 * Splash activity that copies the mp3 entries out of every .zip in the app's assets onto external
 * storage, records each one in zip_table, and then opens RecentActivity. onCreate sets the shared
 * MyDefinition paths and screen values, then starts UnzipFileTask. The task's onPreExecute posts
 * LOAD_BEGITN so the handler shows a spinner, doInBackground runs getZipFile, and onPostExecute
 * posts LOAD_FINISH, which dismisses the spinner and moves on. A folder named after the version
 * code marks that unpacking is done; while it exists, only rings files missing from zip_table are
 * added. The field db is shared by getZipFile, unzipFile and onDestroy.
 */
package com.DrataTo;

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
	public static final int LOAD_BEGITN = 101;
	public static final int LOAD_FINISH = 102;
	private ProgressDialog load_dialog = null;

	private AssetManager assetManager = null;
	private MyContentProvider mycp = null;

	private DatabaseHelper dbhelper = null;
	private SQLiteDatabase db = null;
	
	/**
	 * 显示加载对话框，加载完成后跳转
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 判断加载状态
			switch (msg.arg1) {
			// The load state travels in arg1, not in what, matching how sendMessage fills the
			// message.
			case LOAD_BEGITN:
				setProgressDialog();
				break;
			case LOAD_FINISH:
				if (load_dialog != null) {
					load_dialog.dismiss();
				}
				// Finishing right after starting RecentActivity keeps this splash out of the back
				// stack.
				Intent intent = new Intent().setClass(JJRingMakerActivity.this,RecentActivity.class);
				startActivity(intent);
				JJRingMakerActivity.this.finish();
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
		// The helper is built here, but the database is only opened later, inside getZipFile on
		// the background thread.
		dbhelper = new DatabaseHelper(this, "my_database", null, 1);
		init();
		// The task starts after init so the MyDefinition paths it reads are already set.
		new UnzipFileTask().execute();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(db!=null){
			db.close();
		}
	}

	private void init() {
		getScreenSize();
		createFolder();
		
	}
	private void createFolder(){
		String packageName = this.getPackageName();

		MyDefinition.ZipMp3.Save_Dir = packageName + File.separator + "zip";
		// Appending the version code gives each installed version its own marker folder, e.g.
		// judge12 for version code 12, so an upgrade finds no marker and unpacks again.
		MyDefinition.ZipMp3.Judge_Dir = packageName + File.separator + "judge" + this.getVersionCode();
		
		MyDefinition.SaveDir.DownLoadPath = "/sdcard/JJRingMaker/"+packageName
				+ File.separator + "download";
		MyDefinition.SaveDir.TempPath = "/sdcard/JJRingMaker/"+packageName + File.separator + "temp";
		MyDefinition.SaveDir.RecordPath = "/sdcard/JJRingMaker/"+packageName + File.separator
				+ "record";
		MyDefinition.SaveDir.EditPath = "/sdcard/JJRingMaker/"+packageName + File.separator + "edit";
		// Only the root is created here; the zip and judge folders are made in getZipFile.
		File file = new File("/sdcard/JJRingMaker/");
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	/**
	 * Empties the folder through delAllFile, then removes the folder itself; a folder that is
	 * already gone counts as success. Any IOException, including the one delAllFile throws for a
	 * missing path, is rethrown wrapped in a plain Exception.
	 */
	public void deleteFolder(String folderPath)
			throws Exception {
		try {
			delAllFile(folderPath); // 删除完里面所有内容

			java.io.File myFilePath = new java.io.File(folderPath);

			boolean result = myFilePath.delete() || !myFilePath.exists(); // 删除空文件夹

			if (!result) {
				throw new IOException("Folder:" + folderPath + ",delete failed");
			}
		} catch (IOException e) {
			throw new Exception("delete folder wrong", e);
		}
	}
	/**
	 * First tries to delete the path directly, which works for a file or an empty folder;
	 * otherwise it deletes each child, recursing into subfolders first. rslt is overwritten for
	 * each child, so the value checked after the loop is the last child's. Throws if the path does
	 * not exist.
	 */
	public static boolean delAllFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("Folder not exist:" + file.getName());
		}
		boolean rslt = file.delete(); // 先尝试直接删除

		if (!rslt) {
			File subs[] = file.listFiles(); // 递归删除
			for (int i = 0; i <= subs.length - 1; i++) {
				if (subs[i].isDirectory())
					delAllFile(subs[i].toString());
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
	 * Returns 0 when the package info cannot be read, so the marker folder then ends in 0.
	 */
	private int getVersionCode() {
		int versioncode = 0;
		try {
			//---get the package info---
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versioncode = pi.versionCode;

		} catch (Exception e) {
			
		}
		return versioncode;
	}

	/**
	 * Stores density and pixel size in MyDefinition.SCREEN for other screens. The width is
	 * truncated to int before the switch, e.g. 480.0 gives itemsize 6 before the override below.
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

		// set different adsize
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

		}

		MyDefinition.SCREEN.itemsize = 10000;// 覆盖上面按屏幕宽度得到的值
	}

	/**
	 * Runs from the handler on the UI thread; load_dialog is kept so LOAD_FINISH can dismiss it.
	 */
	private void setProgressDialog() {
		load_dialog = new ProgressDialog(JJRingMakerActivity.this);
		load_dialog.setMessage(getResources().getText(R.string.loading)
				.toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置ProgressDialog的风格
		load_dialog.show();
	}
	/**
	 * 发送消息
	 * 
	 * @param choose
	 */
	private void sendMessage(int choose) {
		// obtainMessage takes a pooled Message already targeted at handler.
		Message msg = handler.obtainMessage();
		msg.arg1 = choose;
		handler.sendMessage(msg);
	}

	/**
	 * Runs on the background thread. Without the marker folder it clears zip_table, removes the
	 * old zip folder when the delete_old string is y, and unpacks each .zip asset into a folder
	 * named after it. With the marker present it scans the rings subfolder and adds rows for files
	 * not yet listed. Either way the marker is created at the end.
	 */
	private void getZipFile() {
		assetManager = getAssets();
		String[] ziparray = null;
		try {
			// Lists only the top level of the assets.
			ziparray = assetManager.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String zippath = "/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Save_Dir+File.separator;
		String judgepath = "/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Judge_Dir+File.separator;
		File zipdir = new File(zippath);
		File judgedir = new File(judgepath);
		db = dbhelper.getWritableDatabase();
		if (!judgedir.exists()) {
			db.execSQL("delete from zip_table ;");
			
			String ifdelete = getResources().getText(R.string.delete_old)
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
			//循环遍历文件所有的zip包，并解压
			for (int i = 0; i < ziparray.length; i++) {
				String part = ziparray[i];
				if(part.endsWith(".zip")){
					// E.g. asset rings.zip unpacks into .../zip/rings/, the folder the marker
					// branch rescans on later launches.
					String unzippath = zippath+ part.substring(0, part.lastIndexOf("."))+File.separator;
					// The database is reopened on each pass because unzipFile closes db when it
					// finishes.
					db = dbhelper.getWritableDatabase();
					unzipFile(part, unzippath,zippath);
				}
			}
		} else {
			//遍历已解压文件夹中的所有mp3文件，
			String ringPath = zippath + "rings"+File.separator;
			File ringDir = new File(ringPath);
			if(ringDir.exists()){
				File[] files = ringDir.listFiles();
				// Walks the files from last to first; a name already in zip_table is only printed,
				// so each file is added once.
				for(int k = files.length-1;k>=0;k--){
					ContentValues values = new ContentValues();
					String name = files[k].getName();
					Cursor cursor = db.rawQuery("select * from zip_table where mp3_name = ?", new String[] { name });
					if(cursor.getCount()==0){//当没有时，添加
						values.put("mp3_name", files[k].getName());
						values.put("mp3_path", files[k].getPath());
						values.put("mp3_size", String.valueOf(files[k].length()));
						// The player is prepared only to read the duration and is released right
						// after.
						MediaPlayer mediaplayer = new MediaPlayer();
						 try {
							    FileInputStream fis = new FileInputStream(files[k]);
								mediaplayer.setDataSource(fis.getFD());
					            mediaplayer.prepare();
					            fis.close();
					        } catch (Exception e) {
					            e.printStackTrace();
					        }
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);
					}else {
						System.out.println(cursor.getCount()+ " " + files[k].getName());
					}
					
					cursor.close();
				}
				db.close();
			}
			
		}
		// The marker is made after unpacking, so a run that stops earlier leaves no marker and
		// unpacks again on the next launch.
		judgedir.mkdirs();
	}

	/**
	 * Streams one asset zip entry by entry into strTargetPath, writing only entries whose name
	 * ends in .mp3, with underscores turned into spaces, e.g. my_ring.mp3 becomes my ring.mp3.
	 * Each entry whose file can then be opened gets a zip_table row with name, path, size and
	 * duration. Afterwards it closes db and asks the media scanner to rescan external storage.
	 */
	private void unzipFile(String strZipPath, String strTargetPath,String strTargetPathUpper) {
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
					int count;
					byte[] buffer = new byte[4096];
					String strentry = zipentry.getName();
					strentry = strentry.replace("_", " ");
					String path = strTargetPath + strentry;// 解压目录下条目的路径
					File file = new File(path);
					String filename = file.getName();
					if(filename.endsWith(".mp3")){
						FileOutputStream output = new FileOutputStream(file);
						BufferedOutputStream boutput = new BufferedOutputStream(
								output, 4096);
						// read returns -1 at the end of the current entry, not at the end of the
						// whole zip.
						while ((count = zipinput.read(buffer, 0, 4096)) != -1) {
							boutput.write(buffer, 0, count);
						}
						boutput.flush();
						boutput.close();		
					}
					
					// 记录到数据库
					try {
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
						// 时长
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
			db.close();
			// update_audio_meta registers a receiver on this activity and broadcasts a rescan so
			// the new files reach the system audio list.
			mycp = new MyContentProvider(this);
			mycp.update_audio_meta();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 当点击系统后退键时会出发此事件
	 */
	@Override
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

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so the
	 * dialog appears before unpacking and the move to RecentActivity happens after it.
	 */
	private class UnzipFileTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
		
			getZipFile();
			try {
				// Keeps the splash up for one more second after the work is done.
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
