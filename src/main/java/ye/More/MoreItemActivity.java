/*
 * Shows a paged list of audio entries read from a remote index file at the "path" extra, and lets
 * the user search, preview, edit, save or set an entry as a ringtone, notification, alarm or
 * contact ring. onCreate runs LoadAsyncTask, which fetches and parses index1.xml off the UI thread
 * and posts LOAD_FINISH to handler, which builds the list adapter. Row buttons and background work
 * report back only through handler messages; dialog choices set the ispreview/issave/isedit flags
 * and setchoose first, so that when DOWNLOAD_FINISH arrives with a local file path the handler
 * knows which action to finish. Page indexes, the current list, the playing name and the last
 * search thread id live in static MyDefinition fields shared with other classes. The broadcast
 * receiver is registered in onResume and unregistered in onPause, so the two calls always pair.
 */
package ye.More;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.norneTra.R;
import com.daldaRel.MyContentProvider;
import com.daldaRel.Service.PlayService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ye.Edit.EditActivity;
import ye.LoadMusic.DownLoadMusic;
import ye.LoadMusic.TempLoadMusic;
import ye.Mp3Info.Mp3Info;
import ye.MyDefinition.MyDefinition;
import ye.MyParser.TxtParser;
import ye.MyParser.XMLParser;
import ye.Recent.RecentActivity;
import ye.Record.RecordActivity;
import ye.adapter.NMp3InfoItemAdapter;
import ye.adapter.SMp3InfoItemAdapter;

/**
 * description : 更多 Activity 文件列表
 * */
public class MoreItemActivity extends ListActivity {
	private NMp3InfoItemAdapter adapter;
	private SMp3InfoItemAdapter sadapter;

	private ProgressBar progressBar = null;
	private TextView txtProgress = null;
	/**
	 * True while the list shows search results; it selects sadapter and searchitem_index instead
	 * of adapter and moreitem_index for clicks, paging and refreshes.
	 */
	private boolean issearch;     //判断是否为查找结果
	private Button recent_btn;
	private Button more_btn;
	private Button record_btn;
	private Button next_btn;
	private Button pre_btn;
	private EditText search_txt;
	private Button search_btn;
	
	/**
	 * Base URL; "index1.xml" is appended with no separator, so it must already end with one.
	 */
	private String path;
	
	private AdView adview;
	/**
	 * Holds either the loaded index entries or the latest search results; SEARCH_FINISH and
	 * NO_RESOURCES replace it, and every position lookup reads from it.
	 */
	private List<Mp3Info> mp3infolist;
	private ProgressDialog load_dialog = null;
	
	private String searchstr;
	/**
	 * The last query actually started; a new query equal to it starts no search.
	 */
	private String laststr;
	
	private MyContentProvider mycp = new MyContentProvider(this);
	
	/**
	 * Exactly one of these three is set by preview, edit and save; the set dialog clears all
	 * three, so DOWNLOAD_FINISH falls through to dealSetChoose.
	 */
	private boolean ispreview;
	private boolean issave;
	private boolean isedit;
	
	private TxtParser txtparser;
	private SearchThread st = null;
	/**
	 * The most recent search thread; its id is written to lthreadid when a newer search starts or
	 * the screen pauses, marking it as replaced.
	 */
	private Thread thread = null;
	
	private UpdateBroadcastReceiver ubr;

	// DownLoadMusic and TempLoadMusic
	private DownLoadMusic dlm;	
	private TempLoadMusic tlm;
	/**
	 * Starts as the remote path of the chosen entry and is overwritten with the local file path on
	 * DOWNLOAD_FINISH, which sendService then passes to PlayService.
	 */
	private String mp3_path;
	private String mp3_name;
	/**
	 * Index chosen in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact ring.
	 */
	private int setchoose;
	
	/**
	 * Message codes handled by handler; the adapters receive the handler so row buttons can post
	 * SHOW_MENU_DIALOG and SHOW_SET_DIALOG with the row in arg1.
	 */
	public static final int LOAD_START = 1001;
	public static final int LOAD_FINISH = 1002;
	public static final int SHOW_MENU_DIALOG = 1003;
	public static final int SHOW_SET_DIALOG = 1004;
	public static final int DOWNLOAD_START = 1005;
	public static final int DOWNLOAD_FINISH = 1006;
	public static final int SEARCH_START = 1008;
	public static final int SEARCH_FINISH = 1009;
	public static final int NO_RESOURCES = 1011;
	public static final int NO_NETWORK = 1012;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreview);
		
		Intent intent1 = getIntent();
		path = intent1.getStringExtra("path");
		
		// init must run first because the task's LOAD_START and LOAD_FINISH handling uses the
		// views and buttons that init looks up.
		init();
		new LoadAsyncTask().execute();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
		// register UpdateBroadcastReceiver
    	registerBroadcast();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		
		// unregister UpdateBroadcastReceiver
		this.unregisterReceiver(ubr);
		
		if(thread!=null){
			// Marks the running search as replaced, so if it later gets a null result SearchThread
			// sends nothing to this paused screen.
			MyDefinition.StateJudge.lthreadid = (int)thread.getId();
		}
		// PlayService stops playback when the screen leaves the foreground.
		sendService(PlayService.SERVICE_STOP);
	}
    
    /**
     * init the layout
     * */
   private void init(){
	   // A fresh list always starts on its first page.
	   MyDefinition.MyIndex.moreitem_index = 0;
	   progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
	   txtProgress = (TextView)findViewById(R.id.txt_progress);
		
	   recent_btn = (Button)findViewById(R.id.recent_btn);
	   more_btn = (Button)findViewById(R.id.more_btn);
	   record_btn = (Button)findViewById(R.id.record_btn);
	   recent_btn.setOnClickListener(onclicklistener);
	   more_btn.setOnClickListener(onclicklistener);
	   record_btn.setOnClickListener(onclicklistener);
		
	   pre_btn = (Button)findViewById(R.id.previous_btn);
	   next_btn = (Button)findViewById(R.id.next_btn);
	   // Paging buttons stay hidden until loading ends; dismissProgress then shows next and
	   // setLayout hides it again if one page is enough.
	   pre_btn.setVisibility(Button.GONE);
	   next_btn.setVisibility(Button.GONE);
	   pre_btn.setOnClickListener(new PreBtnOnClickListener());
	   next_btn.setOnClickListener(new NextBtnOnClickListener());
		
	   search_txt = (EditText)findViewById(R.id.search_txt);
	   search_btn = (Button)findViewById(R.id.search_btn);
	   search_btn.setOnClickListener(onclicklistener);
		
	   // the banner advertisement
	   adview = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	   if(adview!=null){
		   RelativeLayout layout = (RelativeLayout)findViewById(R.id.adslayout);
		   layout.addView(adview);  //显示广告
		   adview.loadAd(new AdRequest());
	   }
	   
	   // Marks this tab as the current one; onclicklistener has no case for more_btn.
	   more_btn.setBackgroundResource(R.drawable.button_select);
	   more_btn.setClickable(false);
   }
  
    /** set Layout */
    private void setLayout(){
   	 // Publishes the list through MyDefinition so code outside this class sees the same entries.
   	 MyDefinition.Mp3InfoList.mp3infolist = mp3infolist;
   	 List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
   	 for(int i=0;i<mp3infolist.size();i++){
   		 Mp3Info mp3info = mp3infolist.get(i);
   		 HashMap<String, Object> map = new HashMap<String, Object>();
   		 map.put("status_view", R.drawable.category_song);
   		 map.put("mp3_name", mp3info.getMp3_name());
   		 map.put("mp3_duration", mp3info.getMp3_duration());
   		 map.put("mp3_size", mp3info.getMp3_size());
   		 map.put("menu_btn", R.drawable.category_item);
   		 map.put("set_btn", R.drawable.category_item2);
   		 list.add(map);
   	 }
   	 // The key array and the view id array pair up by position, so "mp3_size" fills
   	 // R.id.mp3size_txt; both must change together.
   	 adapter = new NMp3InfoItemAdapter(this, list, R.layout.moreview_item, 
   			   new String[]{"status_view","mp3_name","mp3_duration","mp3_size","menu_btn","set_btn"}, 
   			   new int[]{R.id.status_view,R.id.mp3name_txt,R.id.mp3duration_txt,R.id.mp3size_txt,R.id.menu_btn,R.id.set_btn},
   			   handler);
   	 this.setListAdapter(adapter);
   	 issearch = false;
   	 
   	 // 判断是否需要显示分页
   	 if(mp3infolist.size()<=MyDefinition.SCREEN.itemsize){
   		 pre_btn.setVisibility(Button.GONE);
   		 next_btn.setVisibility(Button.GONE);
   	 }
    }
    
    /** set Layout for Search */
    private void setLayoutForSearch(){
   	 // Search results always open on their first page; moreitem_index is left as it was.
   	 MyDefinition.MyIndex.searchitem_index = 0;
   	 MyDefinition.Mp3InfoList.mp3infolist = mp3infolist;
   	 // Search rows carry only icon, name and the two buttons, with no duration or size.
   	 List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
   	 for(int i=0;i<mp3infolist.size();i++){
   		 HashMap<String, Object> map = new HashMap<String, Object>();
   		 Mp3Info mp3info = mp3infolist.get(i);
   		 map.put("status_view", R.drawable.category_song);
   		 map.put("mp3_name", mp3info.getMp3_name());
   		 map.put("menu_btn", R.drawable.category_item);
   		 map.put("set_btn", R.drawable.category_item2);
   		 list.add(map);
   	 }
   	 sadapter = new SMp3InfoItemAdapter(this, list, R.layout.searchview_item, 
   			   new String[]{"status_view","mp3_name","menu_btn","set_btn"}, 
   			   new int[]{R.id.status_view,R.id.mp3name_txt,R.id.menu_btn,R.id.set_btn},
   			   handler);
   	 this.setListAdapter(sadapter);
   	 issearch = true;
   	 
   	 // 判断是否需要显示分页
   	 if(mp3infolist.size()<=MyDefinition.SCREEN.itemsize){
   		 pre_btn.setVisibility(Button.GONE);
   		 next_btn.setVisibility(Button.GONE);
   	 }
    }
    
    /**
	 *Button listener
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent0;
			
			/** 实现按钮事件 */
			switch(v.getId()){
			case R.id.recent_btn:
				// start RecentActivity
				intent0 = new Intent().setClass(MoreItemActivity.this, RecentActivity.class);
				MoreItemActivity.this.startActivity(intent0);
				break;
				
			case R.id.record_btn:	
				// start RecordActivity
				intent0 = new Intent().setClass(MoreItemActivity.this, RecordActivity.class);
				MoreItemActivity.this.startActivity(intent0);
				break;
				
			case R.id.search_btn:
				searchStr();
				break;
			}
		}
	};
	
	/**
	 * Built as a field of the activity, so its messages are handled on the UI thread, which lets
	 * background threads change views through it.
	 */
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case LOAD_START:
				showProgress();
				break;
				
			case LOAD_FINISH:
				dismissProgress();
				setLayout();
				break;
				
			case SHOW_MENU_DIALOG:
				showMenuDialog(msg.arg1);
				break;
				
			case SHOW_SET_DIALOG:
				showSetDialog(msg.arg1);
				break;
				
			case DOWNLOAD_START:
				setProgressDialog();
				break;
				
			case DOWNLOAD_FINISH:
				// From here mp3_path names the local file, not the remote one.
				mp3_path = (String)msg.obj;	
				if(load_dialog!=null){
					load_dialog.dismiss();
				}
				if(ispreview){
					sendService(PlayService.SERVICE_PLAY);
				}else{
					// Files kept for edit, save or set are recorded through MyContentProvider
					// before the chosen action runs.
					Mp3Info mp3info = new Mp3Info();
					// The title is the name up to its first "."; "song.mp3" gives "song".
					// A name with no "." makes indexOf return -1 and substring(0,-1) throws.
					mp3info.setMp3_name(mp3_name.substring(0,mp3_name.indexOf(".")));
					mp3info.setMp3_path(mp3_path);
					mycp.insert_audio_meta(mp3info);
							
					if(issave){
						Toast.makeText(MoreItemActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
					}else if(isedit){
						Intent editintent = new Intent().setClass(MoreItemActivity.this, EditActivity.class);
						editintent.putExtra("filename", mp3_path);
						MoreItemActivity.this.startActivity(editintent);
					}else{
						dealSetChoose();
					}
				}
				break;
				
			case SEARCH_START:
				showProgress();
				break;
				
			case SEARCH_FINISH:
				// The search result becomes the working list, so later clicks and dialogs index
				// into it.
				mp3infolist = (List<Mp3Info>) msg.obj;
				dismissProgress();
				setLayoutForSearch();
				break;
				
			case NO_RESOURCES:
				// An empty result still replaces the list, so the screen shows an empty search
				// view instead of the old entries.
				mp3infolist = (List<Mp3Info>) msg.obj;
				dismissProgress();
				setLayoutForSearch();
				Toast.makeText(MoreItemActivity.this, R.string.no_resources, Toast.LENGTH_SHORT).show();
				break;
				
			case NO_NETWORK:
				Toast.makeText(MoreItemActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/** 搜索字符串 */
	private void searchStr(){
		// Without a network no search starts and only the NO_NETWORK toast appears.
		if(JudgeNetwork()){
			if(thread!=null){
				// Marks the previous search thread as replaced before a new one starts.
				MyDefinition.StateJudge.lthreadid = (int)thread.getId();
			}
			// Underscores become spaces and runs of spaces collapse to one: "a__b" gives "a  b",
			// then "a b".
			searchstr = search_txt.getText().toString().replaceAll("_", " ");
			searchstr = searchstr.replaceAll("( )+", " ");
			if(searchstr!=null&&!searchstr.equals("")&&!searchstr.equals(" ")){
				// laststr is updated only after a search starts, so repeating the same text, even
				// after an empty result, does nothing until the text changes.
				if(!searchstr.equals(laststr)){
					st = new SearchThread();
					thread = new Thread(st);
					thread.start();
					sendMessage(SEARCH_START);
				
					laststr = searchstr;
				}
			}
		}else{
			sendMessage(NO_NETWORK);
		}
	}
	
    /** show Dialog */
	private void showMenuDialog(final int position){
		// The arg1 from SHOW_MENU_DIALOG is used as an index into the full mp3infolist with no
		// page offset added.
		new AlertDialog.Builder(this)
	  	  .setTitle(mp3infolist.get(position).getMp3_name())
	  	  .setItems(R.array.net_menu_dialog, 
	  			   new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dealMenuChoose(which,position);
					}
	  			   })
	  			   .show();
	}  			   
	
    /** deal the menu choose*/
	private void dealMenuChoose(int which, int position){
		// which follows the order of R.array.net_menu_dialog; values other than 0, 1 and 2 do
		// nothing.
		switch(which){
		case 0: //preview
			preview(position);
			break;
			
		case 1: //edit
			edit(position);
			break;
			
		case 2: //save
			save(position);
			break;
		}
	}
	
	private void preview(int position){
		ispreview = true;
		issave = false;
		isedit = false;
		
		mp3_path = mp3infolist.get(position).getMp3_path();
		mp3_name = mp3infolist.get(position).getMp3_name();
		
		// Preview goes through TempLoadMusic rather than DownLoadMusic; the loader gets the
		// handler to report back.
		tlm = new TempLoadMusic(mp3_name,mp3_path,handler);
		TempLoadThread t = new TempLoadThread();
		// A local Thread, so the search thread field and its id tracking are not disturbed.
		Thread thread = new Thread(t);
		thread.start();
		// Recording the name lets a later list click on the same entry stop playback instead of
		// loading it again.
		MyDefinition.Mp3_Info.mp3_name = mp3_name;
	}
	
	private void edit(int position){
		ispreview = false;
		issave = false;
		isedit = true;

		downloadFile(position);
	}
	
	private void save(int position){
		issave = true;
		ispreview = false;
		isedit = false;
		
		downloadFile(position);
	}
	
	private void showSetDialog(final int position){
		new AlertDialog.Builder(this)
	  	  .setTitle(mp3infolist.get(position).getMp3_name())
	  	  .setItems(R.array.set_dialog, 
	  			   new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored in a field because it is needed only later, when DOWNLOAD_FINISH
						// calls dealSetChoose.
						setchoose = which;
						ispreview = false;
						issave = false;
						isedit = false;
						downloadFile(position);
					}
	  			   })
	  			   .show();
	}
	
	private void downloadFile(int position){
		// Name and path are kept in fields because DOWNLOAD_FINISH reads mp3_name for the stored
		// title.
		mp3_path = mp3infolist.get(position).getMp3_path();
		mp3_name = mp3infolist.get(position).getMp3_name();
		
		dlm = new DownLoadMusic(mp3_name,mp3_path, handler);
		DownLoadThread t = new DownLoadThread();
		Thread thread = new Thread(t);
		thread.start();
	}
	
	private void dealSetChoose(){
		ContentValues values;
		Cursor cursor;
		Uri localUri;
		Uri myuri;
		String _id;
		// set_success holds one message per choice, indexed 0 to 3 like setchoose.
		String[] array = getResources().getStringArray(R.array.set_success);
		if(setchoose!=3){
			values = new ContentValues();
			// MediaStore picks the internal or external audio table from the path.
			localUri = MediaStore.Audio.Media.getContentUriForPath(mp3_path);
			// Looks up an existing media row whose DATA column equals the local path.
			cursor = getContentResolver().query(localUri,
			        null,
			        MediaStore.MediaColumns.DATA + "=?",
			        new String[] { mp3_path }, null);
			cursor.moveToFirst();
			
			switch(setchoose){
			case 0:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				// An existing row gets only its flags updated and its URI built from _ID;
				// otherwise a new row is inserted with path, file name as title, size and MIME
				// type, and the insert returns the URI.
				if (cursor != null && cursor.getCount() > 0) { 
					getContentResolver().update(localUri, values, MediaStore.MediaColumns.DATA + "=?", new String[] { mp3_path });
					_id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
					myuri = ContentUris.withAppendedId(localUri,
							Long.valueOf(_id));
				} else {
					values.put(MediaStore.MediaColumns.DATA, mp3_path);
					File file = new File(mp3_path);
					values.put(MediaStore.MediaColumns.TITLE, file.getName());
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
					myuri = getContentResolver().insert(localUri, values);
				}
				// That media URI becomes the system default for this sound type.
				RingtoneManager.setActualDefaultRingtoneUri(MoreItemActivity.this,RingtoneManager.TYPE_RINGTONE, myuri);
				Toast.makeText(this, array[0], Toast.LENGTH_SHORT).show();
				break;
				
			case 1:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				if (cursor != null && cursor.getCount() > 0) { 
					getContentResolver().update(localUri, values, MediaStore.MediaColumns.DATA + "=?", new String[] { mp3_path });
					_id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
					myuri = ContentUris.withAppendedId(localUri,
							Long.valueOf(_id));
				} else {
					values.put(MediaStore.MediaColumns.DATA, mp3_path);
					File file = new File(mp3_path);
					values.put(MediaStore.MediaColumns.TITLE, file.getName());
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
					myuri = getContentResolver().insert(localUri, values);
				}
				// Same steps as the ringtone case, with only the notification flag set and the
				// notification default replaced.
				RingtoneManager.setActualDefaultRingtoneUri(MoreItemActivity.this,RingtoneManager.TYPE_NOTIFICATION, myuri);
				Toast.makeText(this, array[1], Toast.LENGTH_SHORT).show();
				break;
				
			case 2:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				if (cursor != null && cursor.getCount() > 0) { 
					getContentResolver().update(localUri, values, MediaStore.MediaColumns.DATA + "=?", new String[] { mp3_path });
					_id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
					myuri = ContentUris.withAppendedId(localUri,
							Long.valueOf(_id));
				} else {
					values.put(MediaStore.MediaColumns.DATA, mp3_path);
					File file = new File(mp3_path);
					values.put(MediaStore.MediaColumns.TITLE, file.getName());
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
					myuri = getContentResolver().insert(localUri, values);
				}
				// Same steps again for the alarm flag and default.
				RingtoneManager.setActualDefaultRingtoneUri(MoreItemActivity.this,RingtoneManager.TYPE_ALARM, myuri);
				Toast.makeText(this, array[2], Toast.LENGTH_SHORT).show();
				break;
				
			default:break;
			}
		}else{
			// Contact ringing needs a contact chosen first, so this only starts the picker and the
			// work finishes in onActivityResult.
			setContactRing(mp3_path, array[3]);
		}
	}
  
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
			
		// List clicks always preview, so DOWNLOAD_FINISH plays the file.
		ispreview = true;
		issave = false;
		isedit = false;
		if(issearch){
			// The row position is relative to the shown page: page 2 with itemsize 10 and row 3
			// gives index 23.
			int myposition = MyDefinition.MyIndex.searchitem_index* MyDefinition.SCREEN.itemsize+position;
			mp3_path = mp3infolist.get(myposition).getMp3_path();
			mp3_name = mp3infolist.get(myposition).getMp3_name();
			
			// Clicking the item already playing stops the service and clears the stored
			// name, so the next click on it loads and plays again.
			if(!MyDefinition.Mp3_Info.mp3_name.equals(mp3_name)){
				MyDefinition.Mp3_Info.mp3_name = mp3_name;
				tlm = new TempLoadMusic(mp3_name,mp3_path,handler);
				TempLoadThread t = new TempLoadThread();
				Thread thread = new Thread(t);
				thread.start();
			}else{
				sendService(PlayService.SERVICE_STOP);
				MyDefinition.Mp3_Info.mp3_name = "";
			}
			
		}else{
			// Same offset rule for the loaded list, using moreitem_index.
			int myposition = MyDefinition.MyIndex.moreitem_index* MyDefinition.SCREEN.itemsize+position;
			mp3_path = mp3infolist.get(myposition).getMp3_path();
			mp3_name = mp3infolist.get(myposition).getMp3_name();
			
			if(!MyDefinition.Mp3_Info.mp3_name.equals(mp3_name)){
				MyDefinition.Mp3_Info.mp3_name = mp3_name;
				tlm = new TempLoadMusic(mp3_name,mp3_path,handler);
				TempLoadThread t = new TempLoadThread();
				Thread thread = new Thread(t);
				thread.start();
			}else{
				sendService(PlayService.SERVICE_STOP);
				MyDefinition.Mp3_Info.mp3_name = "";
			}
		}	
	}
	
	/** send message to PlayService
	 * @param msg : the message*/
	private void sendService(int msg){
		Intent intent = new Intent().setClass(this, PlayService.class);
		// The "msg" extra is one of the PlayService command codes.
		intent.putExtra("path", mp3_path);
		intent.putExtra("msg", msg);
		startService(intent);
	}
	
	/** load index1.xml from path and parse it into mp3infolist */
    private void xmlparser() {  
		// Starting with an empty list means a failed fetch still leads LOAD_FINISH to build an
		// empty list rather than fail on null.
		mp3infolist = new ArrayList<Mp3Info>();
        XMLParser parser = new XMLParser();
        String strurl;
        URL url;
		try {
			strurl = path + "index1.xml";
			url = new URL(strurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("GET");
	        // The 6000 ms limit covers connecting only, not reading.
	        conn.setConnectTimeout(6000);
	        conn.connect();
	        
	        InputStream input = conn.getInputStream();
	        String content = parser.getXMLFileContent(input);
	        // The parser receives the base path along with the tag names name, Duration and
	        // FileSize used to read each entry.
	        mp3infolist = parser.getMp3InfoList(content, path, "name", "Duration", "FileSize");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /** Task to parse the XML file*/
    private class LoadAsyncTask extends AsyncTask{
    	/**
    	 * Runs off the UI thread; the network fetch must not block the screen.
    	 */
    	@Override
    	protected Object doInBackground(Object... params) {
    		xmlparser();
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		super.onPostExecute(result);
    		// onPreExecute and onPostExecute run on the UI thread, and both route through handler
    		// so all view changes share one path.
    		sendMessage(LOAD_FINISH);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		sendMessage(LOAD_START);
    	}
    	
    	@Override
    	protected void onProgressUpdate(Object... values) {
    		super.onProgressUpdate(values);
    	}
    }
    
    /** search operate*/
    private class SearchThread implements Runnable{
    	public SearchThread(){
    	}

		@Override
		public void run() {
			// A new parser per search, built from searchstr as it stands when the thread runs.
			txtparser = new TxtParser(searchstr);
			// This runs off the UI thread, so the result goes to the handler, which makes it
			// mp3infolist on SEARCH_FINISH or NO_RESOURCES. A null result from a search that a
			// newer one replaced sends nothing; a failed one ends like an empty one.
			List<Mp3Info> result = txtparser.getSearchResult();
			if(result!=null){
				if(result.size()>0){
					handler.obtainMessage(SEARCH_FINISH, result).sendToTarget();
				}
				else{
					 handler.obtainMessage(NO_RESOURCES, result).sendToTarget();
				}
			} else if (MyDefinition.StateJudge.lthreadid != (int) Thread.currentThread().getId()) {
				handler.obtainMessage(NO_RESOURCES, new ArrayList<Mp3Info>()).sendToTarget();
			}
		}
    	
    }
    
    /** send handler message*/
     private void sendMessage(int id){
    	// Posts a bare code with no arguments.
    	Message msg = handler.obtainMessage();
    	msg.what = id;
    	handler.sendMessage(msg);
    }
     
     /**
      * dismiss the progressBar
      * */
     private void dismissProgress(){
    	 progressBar.setVisibility(View.GONE);
    	 txtProgress.setVisibility(View.GONE);
    	 // Next is shown unconditionally here; setLayout and setLayoutForSearch hide it when the
    	 // list fits on one page.
    	 next_btn.setVisibility(Button.VISIBLE);
     }
     
     /** 
      * show the progressBar
      * */
     private void showProgress(){
    	 progressBar.setVisibility(View.VISIBLE);
    	 txtProgress.setVisibility(View.VISIBLE);
     }

     /**
      * show the DownLoad progress Dialog
      * */
     private void setProgressDialog(){
    	 // Kept in a field so DOWNLOAD_FINISH can dismiss it.
    	 load_dialog = new ProgressDialog(this);
    	 load_dialog.setMessage(getResources().getText(R.string.load_wait).toString());
    	 load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	 load_dialog.show();
     }
    
     private class UpdateBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes whichever adapter is on screen when PlayService broadcasts UPDATE_ADAPTER.
			if(issearch){
				sadapter.notifyDataSetChanged();
			}else{
				adapter.notifyDataSetChanged();
			}
		}
    }
    
    private class NextBtnOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(issearch){
				MyDefinition.MyIndex.searchitem_index++;
				// With itemsize 10 and 25 items, moving to page 1 gives 20 < 25 and next stays;
				// moving to page 2 gives 30 >= 25 and next hides.
				if((MyDefinition.MyIndex.searchitem_index+1)* MyDefinition.SCREEN.itemsize>=mp3infolist.size()){
					next_btn.setVisibility(Button.GONE);
				}
				// Any page after the first has a previous page.
				pre_btn.setVisibility(Button.VISIBLE);
				sadapter.notifyDataSetChanged();
			}else{
				MyDefinition.MyIndex.moreitem_index++;
				if((MyDefinition.MyIndex.moreitem_index+1)* MyDefinition.SCREEN.itemsize>=mp3infolist.size()){
					next_btn.setVisibility(Button.GONE);
				}
				pre_btn.setVisibility(Button.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		}
    }
    
    private class PreBtnOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(issearch){
				MyDefinition.MyIndex.searchitem_index--;
				// Back on page 0 there is nothing before it; a later page always exists after
				// stepping back, so next is shown.
				if(MyDefinition.MyIndex.searchitem_index==0){
					pre_btn.setVisibility(Button.GONE);
				}
				next_btn.setVisibility(Button.VISIBLE);
				sadapter.notifyDataSetChanged();
			}else{
				MyDefinition.MyIndex.moreitem_index--;
				if(MyDefinition.MyIndex.moreitem_index==0){
					pre_btn.setVisibility(Button.GONE);
				}
				next_btn.setVisibility(Button.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		}
	     
     }
     
     /** register broadcast*/
     private void registerBroadcast(){
    	 // A new receiver each time; onPause unregisters this same instance.
    	 ubr = new UpdateBroadcastReceiver();
 		IntentFilter intentfilter1 = new IntentFilter(PlayService.UPDATE_ADAPTER);
 		registerReceiver(ubr, intentfilter1);
     }
     
     /**
      * check whether a network is available
      * */
     private boolean JudgeNetwork(){
    	 ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	 NetworkInfo netinfo = manager.getActiveNetworkInfo();
    	 if(netinfo!=null&&netinfo.isAvailable()){
    		 // The result is also stored in MyDefinition for other code to read.
    		 MyDefinition.StateJudge.no_network = false;
    		 return true;
    	 }else{
    		 MyDefinition.StateJudge.no_network = true;
    		 return false;
    	 }
     }
     
     /**
      *Thread to download the mp3 file 
      * */
     class DownLoadThread implements Runnable{
		@Override
		public void run() {
			// Reads dlm when the thread runs, so dlm must be assigned before the thread starts, as
			// downloadFile does.
			dlm.downloadfile();
		}
     }
     
     /**
      * Thread to temp load the mp3 file
      * */
     class TempLoadThread implements Runnable{
		@Override
		public void run() {
			// Reads tlm at run time; callers assign tlm before starting the thread.
			tlm.temploadfile();
		}
     }
     
     /**
 	 * 得到铃声路径
 	 */
 	private String strFileLocation = "";
 	
 	/**
 	 * 取得特定成功失败消息
 	 */
 	private String strSuccMessage = "";
 	
 	/**
 	 * 将RingTone 指定給Contact
 	 * @param strFile 铃声路径
 	 * @param strMsg 成功失败消息
 	 */
 	private void setContactRing(String strFile,String strMsg) {
 		assingToContactInit(strFile, strMsg);
 		Log.v("MoreActivity", "setContactRing called");
 	}
 	
 	/**
 	 * 将RingTone 指定給Contact必要的 Class 初始化
 	 * @param strFile 铃声路径
 	 * @param strMsg 成功失败消息
 	 */
 	public void assingToContactInit(String strFile,String strMsg) {
 		strFileLocation = strFile;
 		strSuccMessage = strMsg;
 		MoreItemActivity.doPickRingtone(this);
 	}
 	
 	/**
 	 * 得到指定 Contact的结果
 	 */
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
 		// Request code 1 matches doPickRingtone; data is null when the picker returns nothing.
 		if (requestCode == 1 && data != null) {
 			Uri uri = data.getData();
 			
 			//去掉开头的‘/’
 			strFileLocation = strFileLocation.substring(1);
 			//处理掉指定的铃声所在目录
 			int iIndex = strFileLocation.indexOf("/");
 			strFileLocation = strFileLocation.substring(iIndex);
 			
 			Cursor cursor = getContentResolver().query(
 					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
 					"_data like ?", new String[] { "%" + strFileLocation},// 从此路径下去寻找资源
 					null);
 			
 			Log.v("Ming", "strFile = " + strFileLocation);
 			Log.v("Ming", "cursor.getCount() = " + cursor.getCount());
 			if (cursor.getCount() > 0) { //在铃声数据库中有这个资源。
 				cursor.moveToFirst();
 				// Column 0 of the first matching row is taken as the media id.
 				int id = cursor.getInt(0);
 				cursor.close();
 			
 				Uri localUri = Uri.withAppendedPath(
 						android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
 						id + "");
 				
 				//取得所选联系人的ID
 				Long lConstant = Long.parseLong(uri
 						.toString().substring(
 								uri.toString().lastIndexOf("/") + 1,
 								uri.toString().length()));
 				
                assignRingtone2Contact(this,localUri,Long.parseLong(
                		uri.toString().substring(
                				uri.toString().lastIndexOf("/") + 1,
                						uri.toString().length())));
                
 				Log.v("laolao", "lConstant = " + lConstant);
 				
 				Toast.makeText(this, strSuccMessage,
 						Toast.LENGTH_LONG).show();
 				
 			} else {
 				// Shown when the media table has no row for the file.
 				String strTmp = "Ringtone file can not allocated";
 				Log.v("Ming", strTmp);
 				Toast.makeText(
 						this,
 						strTmp,
 						1000).show();
 			}
 		}
 		super.onActivityResult(requestCode, resultCode, data);
 	}
 	
 	/*
 	 * 
 	 * 指定该RingTone给Contact
 	 */
 	private void assignRingtone2Contact(Context context, Uri mRingUri,
 			long strID) {
 		ContentValues localContentValues = new ContentValues();
 		// The contacts column custom_ringtone holds the ringtone as a media URI string.
 		localContentValues.put(
 				"custom_ringtone",
 				mRingUri.toString());
 		Uri localUri = null; 

 		//依Android OS判断所要指定の地址幷数据进行写入
 		if(isClairOrLater()){
 			localUri = Uri.parse("content://com.android.contacts/contacts");
 			getContentResolver().update(localUri, localContentValues, "_id="+strID, null);
 		}else{
 			localUri = Uri.withAppendedPath(getContactUri(), strID + "");
 			getContentResolver().update(localUri, localContentValues, null, null);
 		}

 	}
 	
 	/**
 	 * 依Android OS判断所要指定の地址
 	 */
 	private Uri getContactUri() {
 		Uri localUri = null; 
 		if(isClairOrLater()){
 			localUri = Uri.parse("content://com.android.contacts/contacts");
 		}else{
 			localUri = Uri.parse("content://contacts/people");

 		}
 		return localUri;
 	}
 	
 	/*
 	 *	 判断SDK版本，若为2.0以上则返回true。
 	 */
 	private boolean isClairOrLater(){
 		int iSDK = Build.VERSION.SDK_INT;	//取SDK版本
 		// ECLAIR is API level 5, so level 5 and above return true.
 		if( iSDK >= Build.VERSION_CODES.ECLAIR ){ 
 			return true;					//SDK版本为2.0以上
 		}
 		return false;
 	}

 	/**
 	 * Pick Ringtone
 	 * @param activity
 	 */
 	public static void doPickRingtone(Activity activity) {
 		// Opens a contact picker; the result comes back to the given activity's onActivityResult
 		// with request code 1.
 		final Intent ringtoneIntent = new Intent();
 		ringtoneIntent.setAction(Intent.ACTION_PICK);
 		ringtoneIntent.setData(ContactsContract.Contacts.CONTENT_URI);
 		activity.startActivityForResult(ringtoneIntent, 1);
 	}
}
