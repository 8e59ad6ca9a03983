/*
 * Turns server XML into model lists with regular expressions instead of an XML parser.
 * getXMLFileContent reads a stream into one string with the line breaks dropped, so the tag
 * patterns' dot never meets a newline. The two list builders then take each tag's text in document
 * order and pair the matches by position into CategoryInfo or Mp3Info objects.
 */
package ye.MyParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ye.Mp3Info.CategoryInfo;
import ye.Mp3Info.Mp3Info;

/**************************************************
 * 用于服务器XML文件的内容的读取以及解析
 ************************************************/
public class XMLParser {
	/**************************************************
	 * 将xml转换为字符串 
	 * @param input 输入流
	 * @return String
	 * @throws IOException 
	 ************************************************/
	public String getXMLFileContent(InputStream input) throws IOException{
		
		StringBuffer sb = new StringBuffer("");  
		String str;  
		InputStreamReader reader = null; 
		BufferedReader breader = null;
		try {  
			reader=new InputStreamReader(input, "UTF-8"); 
			breader=new BufferedReader(reader);  
			try {
				while ((str = breader.readLine()) != null) {  
					sb.append(str);  
				}  
			} catch (IOException e) {  
				// A read error is not thrown; its text is appended to the content and returned
				// with it.
				sb.append(e.toString());  
			}
			return sb.toString(); 
		} finally {  
			// Both readers are closed whether reading succeeds or fails.
			breader.close();
			reader.close();
		}  
	}
	
	/**************************************************
	 * 将xml数据转换为List<CategoryInfo>
	 * @param content  xml的string数据
	 * @param name 标记
	 * @param count 标记
	 * @return List<CategoryInfo>
	 ************************************************/
	public List<CategoryInfo> getCaregoryInfoList(String content, String name, String count){
		List<CategoryInfo> list = new ArrayList<CategoryInfo>();
		
		// Tag names go into the patterns as given, and the lazy group takes the text up to the
		// nearest closing tag.
		String patt1 = "<" + name + ">(.*?)</" + name + ">";
		String patt2 = "<" + count + ">(.*?)</" + count + ">";
		Pattern pattern1 = Pattern.compile(patt1);
		Pattern pattern2 = Pattern.compile(patt2);
		Matcher matcher1 = pattern1.matcher(content);
		Matcher matcher2 = pattern2.matcher(content);
		// The matchers advance independently, so the nth name pairs with the nth count. The list
		// has as many entries as the rarer tag.
		while(matcher1.find() && matcher2.find()){
			CategoryInfo categoryinfo = new CategoryInfo();
			// The name is trimmed and then its spaces are encoded, so " Pop Hits " becomes
			// "Pop%20Hits". The category URL ends with File.separator, which is the platform's
			// path separator.
			String cname = matcher1.group(1).trim().replaceAll(" ", "%20");
			categoryinfo.setCategory_name(cname);
			categoryinfo.setCategory_url("http://www.media-host.example/ringtone_lib/" + cname + File.separator);
			categoryinfo.setCategory_count(matcher2.group(1).trim().replaceAll(" ", "%20"));
			list.add(categoryinfo);
		}
		return list;
	}
	
	/**************************************************
	 * 将xml数据转换为List<Mp3Info>
	 * @param content xml的string数据
	 * @param url 铃声的url前缀
	 * @param name 标记
	 * @param duration 标记
	 * @param size 标记
	 * @return List<Mp3Info>
	 ************************************************/
	public List<Mp3Info> getMp3InfoList(String content, String url, String name, String duration, String size){
		List<Mp3Info> list = new ArrayList<Mp3Info>();

		String patt1 = "<" + name + ">(.*?)</" + name + ">";
		String patt2 = "<" + duration + ">(.*?)</" + duration + ">"; 
		String patt3 = "<" + size + ">(.*?)</" + size + ">";
		Pattern pattern1 = Pattern.compile(patt1);
		Pattern pattern2 = Pattern.compile(patt2);
		Pattern pattern3 = Pattern.compile(patt3);
		Matcher matcher1 = pattern1.matcher(content);
		Matcher matcher2 = pattern2.matcher(content);
		Matcher matcher3 = pattern3.matcher(content);
		// Entries are paired by position as for categories, here across three tags.
		while(matcher1.find() && matcher2.find() && matcher3.find()){
			Mp3Info mp3info = new Mp3Info();
			String cname = matcher1.group(1).trim().replaceAll(" ", "%20");
			// The display name keeps the %20 but shows underscores as spaces. For example,
			// "my_song 1.mp3" gives the name "my song%201.mp3" and the path url plus
			// "my_song%201.mp3".
			mp3info.setMp3_name(cname.replace("_", " "));
			mp3info.setMp3_path(url + cname);
			mp3info.setMp3_duration(matcher2.group(1).trim().replaceAll(" ", "%20"));
			mp3info.setMp3_size(matcher3.group(1).trim().replaceAll(" ", "%20"));
			list.add(mp3info);
		}
		return list;
	}
}
