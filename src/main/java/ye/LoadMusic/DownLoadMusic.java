/*
 * Makes sure a named mp3 ends up in the download directory and reports its path through a Handler.
 * It uses an existing downloaded copy, else moves a temp copy in by renaming, else fetches mp3_url
 * over HTTP directly into the download directory. Every message carries topath in obj: 1005 just
 * before the response body is read, 1006 once the file is in place. All network and file work
 * blocks the calling thread.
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

public class DownLoadMusic {

	Handler handler;
	/**
	 * Set by downloadfile and read by sendMessage, so messages only carry a path after
	 * downloadfile has built it.
	 */
	String frompath, topath;
	String mp3_name, mp3_url;

	public DownLoadMusic(String mp3_name, String mp3_url, Handler handler) {
		this.mp3_name = mp3_name;
		this.mp3_url = mp3_url;
		this.handler = handler;
	}

	public void downloadfile() {
		// Both directories start as null in MyDefinition; if unset, concatenation yields relative
		// paths such as "null/a.mp3".
		String temppath = MyDefinition.SaveDir.TempPath;
		String downpath = MyDefinition.SaveDir.DownLoadPath;
		frompath = temppath + File.separator + mp3_name;
		topath = downpath + File.separator + mp3_name;

		// A name such as "../x.mp3" resolves outside its folder, so the method returns without
		// sending any message.
		if (!isInFolder(temppath, frompath) || !isInFolder(downpath, topath)) {
			return;
		}

		// 检测文件夹的存在
		createfolder(downpath);

		File fromfile = new File(frompath);
		File tofile = new File(topath);
		if (tofile.exists()) {
			// 直接playmusic
			sendMessage(1006, handler);
		} else if (fromfile.exists()) {
			// playmusic
			fileRename(frompath, topath);
			sendMessage(1006, handler);
		} else {
			// 下载
			try {
				System.out.println(mp3_url);
				URL url = new URL(mp3_url);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Only the connect timeout is set, 6 * 1000 = 6000 ms; reading the body has no
				// timeout here.
				con.setConnectTimeout(6 * 1000);
				con.setUseCaches(false);
				con.setRequestProperty("Connection", "Keep-Alive");
				sendMessage(1005, handler);
				InputStream is = con.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// A failed transfer's partial file is deleted below, so the exists() check above
				// never treats it as complete.
				FileOutputStream oos = new FileOutputStream(tofile);
				// Each pass writes exactly the count read into the 4 KB buffer; read returns -1
				// only at end of stream.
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
				// No message is sent on failure, so the handler hears nothing for a failed
				// download.
				e.printStackTrace();
				tofile.delete();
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
	 * Canonicalizes both paths, resolving ".." and links, and requires the target to lie strictly
	 * below the base. Appending the separator stops a sibling like /sdcard/dx from matching base
	 * /sdcard/d. An IOException counts as outside.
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

	/**
	 * Public and unchecked: it applies no folder check to either path.
	 */
	public void fileRename(String strIn, String strOut) {
		File fromfile = new File(strIn);
		File tofile = new File(strOut);
		fromfile.renameTo(tofile);
	}

	private void sendMessage(int what, Handler handler) {
		// obtainMessage ties the message to this handler, so it is delivered on the handler's own
		// thread.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = topath;
		handler.sendMessage(msg);
	}
}
