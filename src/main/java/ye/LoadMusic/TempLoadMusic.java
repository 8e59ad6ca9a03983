/*
 * Finds or fetches a playable copy of a named mp3 and reports its path through a Handler,
 * preferring the download directory over the temp directory. It uses a downloaded copy if present,
 * else an existing temp copy, else downloads mp3_url into the temp directory. filepath records the
 * chosen copy and is sent in each message's obj: 1005 before the response body is read, 1006 when
 * the file is ready. Files are never moved between folders here.
 */
package ye.LoadMusic;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ye.MyDefinition.MyDefinition;

public class TempLoadMusic {

	Handler handler;
	/**
	 * Records which copy was chosen; sendMessage reads it, so it must be assigned before any
	 * message is sent.
	 */
	String filepath;
	String mp3_name, mp3_url;

	public TempLoadMusic(String mp3_name, String mp3_url, Handler handler) {
		this.mp3_name = mp3_name;
		this.mp3_url = mp3_url;
		this.handler = handler;
	}

	public void temploadfile() {
		String downdir = MyDefinition.SaveDir.DownLoadPath;
		String tempdir = MyDefinition.SaveDir.TempPath;
		String downpath = downdir + File.separator + mp3_name;
		String temppath = tempdir + File.separator + mp3_name;

		// Both paths must resolve inside their folders; otherwise the method returns without
		// sending any message.
		if (!isInFolder(downdir, downpath) || !isInFolder(tempdir, temppath)) {
			return;
		}

		// 检测文件夹的存在
		createfolder(tempdir);

		File downfile = new File(downpath);
		File tempfile = new File(temppath);
		// A permanently saved copy wins, so a song already downloaded is never fetched again.
		if (downfile.exists()) {
			filepath = downpath;
			// 直接playmusic
			sendMessage(1006, handler);
		} else {
			// Assigned before the branch, so the 1005 message sent during a download already
			// carries the temp path.
			filepath = temppath;
			if (tempfile.exists()) {
				// 直接playmusic
				sendMessage(1006, handler);
			} else {
				// 下载
				try {
					System.out.println(mp3_url);
					URL url = new URL(mp3_url);
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					con.setConnectTimeout(6 * 1000);
					con.setUseCaches(false);
					con.setRequestProperty("Connection", "Keep-Alive");
					sendMessage(1005, handler);
					InputStream is = con.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					// An interrupted download's partial temp file is deleted below, so later calls
					// never treat it as ready.
					FileOutputStream oos = new FileOutputStream(temppath);
					byte[] buf = new byte[4 * 1024];
					while (true) {
						int temp = bis.read(buf, 0, buf.length);
						if (temp == -1)
							break;
						oos.write(buf, 0, temp);
					}
					bis.close();
					oos.close();
					sendMessage(1006, handler);
				} catch (IOException e) {
					e.printStackTrace();
					tempfile.delete();
				}
			}
		}
	}

	private void createfolder(String dirpath) {
		File dirfile = new File(dirpath);
		if (!dirfile.exists()) {
			dirfile.mkdirs();
		}
	}

	/**
	 * Same strict containment check as in DownLoadMusic: canonical target must start with the
	 * canonical base plus separator.
	 */
	private static boolean isInFolder(String dirpath, String filepath) {
		try {
			String base = new File(dirpath + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(filepath).getCanonicalPath();
			return target.startsWith(base) && target.length() > base.length();
		} catch (IOException e) {
			return false;
		}
	}

	private void sendMessage(int what, Handler handler) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = filepath;
		handler.sendMessage(msg);
	}
}
