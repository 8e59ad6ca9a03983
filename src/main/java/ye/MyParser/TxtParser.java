/*
 * Searches a remote plain-text ringtone index for entries whose name contains the search text,
 * ignoring case. getSearchResult opens the index through getInputStream, reads it line by line,
 * and turns each matching line into an Mp3Info whose path points into the ringtone library folder
 * on the same host.
 */
package ye.MyParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ye.Mp3Info.Mp3Info;
import ye.MyDefinition.MyDefinition;

/***********************************************
 * 用于搜索铃声，搜索数据并不是来自服务器的SQL，
 * 而是在服务器上存放着铃声的数据库文本中查找。通
 * 过正则表达式匹配
 *********************************************/
public class TxtParser {
	
	private String searchstr;
	
	public TxtParser(String searchstr) {
		this.searchstr = searchstr;
	}
	
	/**************************************************
	 * @return List<Mp3Info> 根据所给的关键字进行搜索找到数据并返回一个List
	 ************************************************/
	public List<Mp3Info> getSearchResult() {
		int id = (int) Thread.currentThread().getId();
		// Regex for the literal separator |||; the text before it is the ringtone name and the
		// text after it is a relative file path.
		String separator = "\\|\\|\\|";

		List<Mp3Info> list = new ArrayList<Mp3Info>();
		String line;
		InputStream input = getInputStream();
		BufferedReader bReader = input == null ? null : new BufferedReader(new InputStreamReader(input));
		if (bReader == null) {
			// When the index cannot be opened, the result is null rather than an empty list, so
			// callers can tell a failed connection from a search with no hits.
			list = null;
		} else {
			try {
				while ((line = bReader.readLine()) != null) {
					// 有新的搜索线程开始时停止本次搜索
					if (MyDefinition.StateJudge.lthreadid == id){
						return null;
					}
					String[] temp = line.split(separator);
					// Underscores become spaces, runs of spaces collapse and the ends are trimmed,
					// so "love__song " searches for "love song". Pattern.quote then makes it a
					// literal, and (?i) makes it case-insensitive.
					String keyword = searchstr.replaceAll("_", " ").replaceAll("( )+", " ").trim();
					String regex = "(?i)" + Pattern.quote(keyword); 
					
					Pattern pattern = Pattern.compile(regex);  
					Matcher matcher = pattern.matcher(temp[0]);
					
					if (matcher.find()) {
						Mp3Info mp3info = new Mp3Info();
						mp3info.setMp3_name(temp[0]);
						mp3info.setMp3_path("http://www.media-host.example/ringtone_lib/"
								+ temp[1].replaceAll("\\\\", "/"));
						list.add(mp3info);
					}
				}
			} catch (IOException e) {
				// A read error ends the loop, and the hits gathered so far are still returned.
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**************************************************
	 * 用于获取铃声数据文本的输入流
	 * @return InputStream
	 ************************************************/
	public InputStream getInputStream() {
		URL myurl;
		InputStream input = null;
		String urlstr = "http://www.media-host.example/ringtone_lib.txt";
		try {
			myurl = new URL(urlstr);
			HttpURLConnection conn = (HttpURLConnection) myurl
					.openConnection();
			// The connection waits at most 6000 ms. Any failure is printed and null is returned.
			conn.setConnectTimeout(6000);
			conn.setUseCaches(false);
			input = conn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return input;
	}
}
