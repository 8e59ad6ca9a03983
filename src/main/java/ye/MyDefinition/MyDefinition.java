/*
 * Gathers app-wide constants and shared mutable state: base URLs and a save path as interface
 * constants, plus nested holder classes whose public static fields act as globals read and written
 * across services, loaders and screens. Interface fields are implicitly final, but the nested
 * classes' fields are ordinary mutable statics.
 */
package ye.MyDefinition;

import com.google.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

import ye.Mp3Info.Mp3Info;

public interface MyDefinition {

	public static final String URL = "http://www.audiolib.example/ringtone_lib/";
	public static final String URLINDEX = "http://www.audiolib.example/ringtone_lib/index1.xml";
	public static final String ALLFILE_TXT="http://www.audiolib.example/ringtone_lib.txt";
	public static final String SavePath="/sdcard/JJRingMaker/";
	
	public static class PlayStatue {
		/**
		 * PlayService sets this true once playback starts or a stream is queued, and false in
		 * stop().
		 */
		public static boolean isplaying = false;
	}

	public static class SCREEN {
		public static int itemsize = 0;
		public static double width = 0;
		public static double height = 0;
		public static double density = 0;
	}

	public static class Mp3_Info {
		/**
		 * Cleared to "" by PlayService.stop().
		 */
		public static String mp3_name = "";
	}

	public static class Mp3InfoList {
		/**
		 * Distinct from the class ye.Mp3Info.Mp3InfoList despite sharing its simple name.
		 */
		public static List<Mp3Info> mp3infolist = new ArrayList<Mp3Info>();
	}

	public static class ADTYPE {
		public static AdSize adsize = null;
	}

	public static class StateJudge {
		public static boolean isloading = false;
		public static boolean isover = false;
		public static boolean no_network = false;
		public static boolean bSingleAlbum = true;
		public static int lthreadid=0;
	}

	public static class SaveDir {
		/**
		 * All null until assigned elsewhere; the loaders join them with file names, so they must
		 * be set first.
		 */
		public static String TempPath = null;
		public static String DownLoadPath = null;
		public static String RecordPath = null;
		public static String EditPath = null;
	}

	public static class ZipMp3 {
		public static final int count = 24;
		public static String Save_Dir = null;
		public static String Judge_Dir = null;
		public static List<Integer> thumb_list = new ArrayList<Integer>();
		public static boolean bSingleAlbum = true;
	}

	public static class MyIndex {
		/**
		 * Each index starts at 0.
		 */
		public static int recent_index = 0;// 最近列表的索引
		public static int category_index = 0;//所有分类的索引
		public static int moreitem_index = 0;// 更多列表的索引
		public static int searchitem_index = 0;// 搜索列表的索引
	}
}
