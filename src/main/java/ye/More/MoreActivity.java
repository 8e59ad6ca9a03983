/*
 * Fetches a category index from a remote XML feed on a background AsyncTask, shows it as a paged
 * list, and runs free-text searches for remote audio on worker threads. Worker threads report back
 * by posting message codes to the handler, which makes every view change on the main thread. The
 * flags ispreview, issave and isedit and the int setchoose are set before a temporary load or
 * download starts, and are read when DOWNLOAD_FINISH arrives. Based on them the file is played
 * through PlayService, recorded in the content provider, opened in the editor, or set as ringtone,
 * notification, alarm or contact ringtone. Page positions live in static indexes in MyDefinition,
 * so paging buttons and item clicks must agree on them. A contact ringtone needs a round trip
 * through the contact picker, which ends in onActivityResult.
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
import ye.Mp3Info.CategoryInfo;
import ye.Mp3Info.Mp3Info;
import ye.MyDefinition.MyDefinition;
import ye.MyParser.TxtParser;
import ye.MyParser.XMLParser;
import ye.Recent.RecentActivity;
import ye.Record.RecordActivity;
import ye.adapter.CategoryInfoItemAdapter;
import ye.adapter.SMp3InfoItemAdapter;

/**
 * A single ListActivity list is reused for two views: setListAdapter swaps between the category
 * adapter and the search-result adapter, and issearch records which one is showing.
 */
public class MoreActivity extends ListActivity{

	
	/**
	 * Message codes dispatched by handler; each value only needs to be distinct from the others.
	 */
	public static final int                   LOAD_START = 1001;
	public static final int                  LOAD_FINISH = 1002;
	public static final int                SHOW_MENU_DIALOG = 1003;
	public static final int                 SHOW_SET_DIALOG = 1004;
	public static final int                DOWNLOAD_START = 1005;
	public static final int               DOWNLOAD_FINISH = 1006;
	public static final int                    SEARCH_START = 1008;
	public static final int                   SEARCH_FINISH = 1009;
	public static final int                    NO_RESOURCES = 1011;
	public static final int                      NO_NETWORK = 1012;
	public static final int			           UPDATE_ADAPTER = 1101;
	
	
	/**
	 * Starts empty so that setLayout can build an empty list when the XML fetch fails; xmlparser
	 * replaces it on the background thread.
	 */
	private List<CategoryInfo> categoryinfolist = new ArrayList<CategoryInfo>();
	
	private AdView                                     adview;
	
	private Button                                 recent_btn;
	private Button                                   more_btn;
	private Button                                 record_btn;
	private Button                                    pre_btn;
	private Button                                   next_btn;
	private EditText                               search_txt;
	private Button                                 search_btn;
	
	/**
	 * searchstr is the normalized query being searched; laststr is the last query that actually
	 * started a search, used to ignore resubmission of the same text.
	 */
	private String                                searchstr;
	private String                                  laststr;
	
	/**
	 * Index picked in the set dialog and read by dealSetChoose after the download: 0 ringtone, 1
	 * notification, 2 alarm, 3 contact ringtone.
	 */
	private int                                   setchoose;	
	
	private ProgressBar                          progressBar;
	private TextView                               txtProgress;
	
	/**
	 * Song currently being previewed or downloaded; mp3_path starts as the remote path and is
	 * replaced by the local file path when DOWNLOAD_FINISH arrives.
	 */
	private String                               mp3_name;
	private String                               mp3_path;
	/**
	 * At most one of these flags is set by each action; when all three are false, DOWNLOAD_FINISH
	 * applies setchoose instead.
	 */
	private boolean                                 issave;
	private boolean                               ispreview;
	private boolean                                 isedit;
	
	/**
	 * True while search results are shown; selects which list, page index and adapter
	 * onListItemClick and the paging buttons use.
	 */
	private boolean                                issearch;
	
	private CategoryInfoItemAdapter                 adapter;
	private SMp3InfoItemAdapter                    sadapter;
	
	private DownLoadMusic                              dlm;
	private TempLoadMusic                              tlm;
	
	private TxtParser                              txtparser;
	
	/**
	 * A new receiver is created on every onResume and unregistered on the matching onPause.
	 */
	private UpdateBroadcastReceiver                     ubr;
	
	/**
	 * Created on DOWNLOAD_START and dismissed on DOWNLOAD_FINISH; stays null until the first
	 * download.
	 */
	private ProgressDialog                    load_dialog = null;
	
	private List<Mp3Info>                        mp3infolist;
	
	private MyContentProvider mycp = new MyContentProvider(this);
	
	/**
	 * thread is the most recent search thread; its id is copied into
	 * MyDefinition.StateJudge.lthreadid when a newer search starts or the activity pauses.
	 * SearchThread.run compares against that id to silence an outdated search that returned null.
	 */
	private SearchThread st     =null;
	private Thread thread =null;
	
	
    /**
     * Shared by the recent, more, record and search buttons; more_btn has no case, so clicking it
     * does nothing here.
     */
    private View.OnClickListener onclicklistener = new View.OnClickListener(){

		public void onClick(View v) {
			
			switch(v.getId()){
			
			case R.id.recent_btn:
				
				Intent intent1 = new Intent()
				                     .setClass(MoreActivity.this, RecentActivity.class);
				MoreActivity.this.startActivity(intent1);
				break;
				
			case R.id.record_btn:
                     
				Intent intent3 = new Intent()
					                   .setClass(MoreActivity.this, RecordActivity.class);
				MoreActivity.this.startActivity(intent3);
				break;
				
			case R.id.search_btn:
				
			    searchStr();
				
				break;
			    
			}
			
			
		}	
    	
    };
    
	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and
	 * handleMessage may touch views. Worker threads only ever reach the UI through it.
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
				
			case  SHOW_MENU_DIALOG:
				
			    // arg1 is used directly as an index into mp3infolist.
			    int position = msg.arg1;
				
				showMenuDialog(position);
				break;
				
			case  SHOW_SET_DIALOG:
				
				 final int position2 = msg.arg1;
				 
				 showSetDialog(position2);
				
				break;
				
			case  DOWNLOAD_START:
				
				setProgressDialog();
				break;
				
			case  DOWNLOAD_FINISH:
				
				// obj carries the downloaded file path, so the service, the provider, the editor
				// and dealSetChoose all work on the local copy from here on.
				mp3_path = (String)msg.obj;
				
				if(load_dialog != null){
					
					load_dialog.dismiss();
				}
				
				// A preview only plays the file; nothing is recorded in the content provider.
				if(ispreview){
					
					sendService(PlayService.SERVICE_PLAY);
					
				}
				else{
					
					Mp3Info mp3info = new Mp3Info();
			 	    // Requires mp3_name to contain a '.'; the name is cut at the first one, e.g.
			 	    // "song.mp3" gives "song" and "a.b.mp3" gives "a".
			 	    mp3info.setMp3_name(mp3_name.substring(0, mp3_name.indexOf(".")));
			 	    mp3info.setMp3_path(mp3_path);
			 	    mycp.insert_audio_meta(mp3info);
					
			 	    // After the metadata row is inserted, exactly one follow-up runs: a toast for
			 	    // save, the editor (given the path as "filename") for edit, otherwise the
			 	    // setchoose action.
			 	    if(issave){
						 
						 Toast.makeText(MoreActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
							
					 }
					 else if(isedit){
						 
						 Intent editintent = new Intent ()
						 	    		              .setClass(MoreActivity.this, EditActivity.class);
						 editintent.putExtra("filename", mp3_path);
						 MoreActivity.this.startActivity(editintent); 
						 
					 }
					 else{
			 	    
			 	        dealSetChoose();
					 }
				 }
				
				break; 
				
			case SEARCH_START:
				
				showProgress();
				
				break;
				
			case  SEARCH_FINISH:
				
				// SEARCH_FINISH always carries a non-empty result list from SearchThread.
				mp3infolist = (List<Mp3Info>) msg.obj;
				dismissProgress();
				setLayoutForSearch();
				
				break;
				
			case NO_RESOURCES:
				
				// The list is still rebuilt with the empty result, so results from an earlier
				// search are cleared before the toast.
				mp3infolist = (List<Mp3Info>) msg.obj;
				dismissProgress();
				setLayoutForSearch();
				
				Toast.makeText(MoreActivity.this, R.string.no_resources,Toast.LENGTH_SHORT).show();
				
				break;
				
			case NO_NETWORK:
				
				Toast.makeText(MoreActivity.this, R.string.no_network,Toast.LENGTH_SHORT).show();
				
				break;
				
			}
			
		}
		
	};
	
	
    /**
     * init must run before the AsyncTask starts, because LOAD_START and LOAD_FINISH touch the
     * progress views and buttons that init looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.categoryview);
 
        Log.v("MoreActivity", "MoreActivity called");

        init();
        
        
        new LoadAsyncTask().execute();
        
	}
    

    protected void onResume() {
        super.onResume();
        
        // Paired with unregisterReceiver in onPause, so the receiver is active only while the
        // activity is in the foreground.
        this.registerBroadcast();
    }


    @Override
    protected void onPause() {
    	super.onPause();
    	
    	this.unregisterReceiver(ubr);
    	
    	if(thread != null){
    		
            // Marks the running search as outdated, so that a null result from it posts nothing
            // after the user leaves; the same int cast is used in SearchThread for the comparison.
            MyDefinition.StateJudge.lthreadid = (int)thread.getId();
    	
    	}
        
    	// Leaving the screen always stops any preview playback.
    	sendService(PlayService.SERVICE_STOP);
    }





	//初始化
	private void init(){

		// The static page index survives between activity instances, so each new instance starts
		// again from the first category page.
		MyDefinition.MyIndex.category_index = 0;
    	
		recent_btn = (Button)findViewById(R.id.recent_btn);
		more_btn    = (Button)findViewById(R.id.more_btn);
		record_btn = (Button)findViewById(R.id.record_btn);
		
		pre_btn     = (Button)findViewById(R.id.previous_btn);
		next_btn    = (Button)findViewById(R.id.next_btn);
		
		recent_btn.setOnClickListener(onclicklistener);
		more_btn.setOnClickListener(onclicklistener);
		record_btn.setOnClickListener(onclicklistener);
		
		// Both paging buttons start hidden; dismissProgress reveals next_btn after loading, and
		// setLayout hides it again when everything fits on one page.
		pre_btn.setVisibility(View.GONE);
		next_btn.setVisibility(View.GONE);
					
		pre_btn.setOnClickListener(new PreBtnOnClickListener());
		
		next_btn.setOnClickListener(new NextBtnOnClickListener());
		
		search_txt = (EditText)findViewById(R.id.search_txt);
		
		search_btn = (Button)findViewById(R.id.search_btn);
		
		search_btn.setOnClickListener(onclicklistener);
		
		adview = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		
		if(adview != null){
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.adslayout);
			layout.addView(adview);
			adview.loadAd(new AdRequest());
		}
		
		progressBar       = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress        = (TextView)findViewById(R.id.txt_progress);
		
		// Marks the current tab: the more button is highlighted and cannot be clicked.
		more_btn.setBackgroundResource(R.drawable.button_select);
		
	    more_btn.setClickable(false);
		
	}
	
	
	//解析xml
	private void xmlparser(){
		
		// Runs inside doInBackground, so the blocking HTTP fetch stays off the main thread.
		XMLParser parser = new XMLParser();
		
		try {
			URL url = new URL("http://www.media-host.example/ringtone_lib/index1.xml");
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			// Connect timeout of 10 seconds; on any IOException the stack trace is printed and
			// categoryinfolist keeps its previous contents.
			conn.setConnectTimeout(10000);
			conn.connect();
			InputStream input = conn.getInputStream();
			
			
			String content = parser.getXMLFileContent(input);
			
		    // Category entries are read from the XML content using the "name" and "FileSum" keys.
		    categoryinfolist = parser.getCaregoryInfoList(content, "name", "FileSum");
		    
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	//设置页面
	private void setLayout() {
		
	
		// Each category becomes one row labeled "name (count)", e.g. a category "Pop" with 25
		// files shows "Pop (25)".
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		
		for(int i = 0 ; i < categoryinfolist.size() ; i++){
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			CategoryInfo categoryinfo =  categoryinfolist.get(i);
			String txt = categoryinfo.getCategory_name() + " ("+categoryinfo.getCategory_count()+")";
			map.put("category_txt", txt);
			list.add(map);
		}

		
		// onListItemClick adds category_index * itemsize to the clicked row, so it assumes this
		// adapter shows one page of itemsize rows chosen by that static index.
		adapter = new CategoryInfoItemAdapter(this, 
				                               list, 
				                     R.layout.categoryview_item, 
				                     new String[] { "category_txt" }, 
				                     new int[] { R.id.category_txt },
				                     handler);

		setListAdapter(adapter);
		
		issearch =false;
		
        // For one page or less both buttons are hidden; otherwise next_btn stays visible as
        // dismissProgress left it just before in LOAD_FINISH.
        if(categoryinfolist.size() <= MyDefinition.SCREEN.itemsize ){
			
			pre_btn.setVisibility(View.GONE);
			next_btn.setVisibility(View.GONE);
		}
        
	}

	
	//搜索回调方法
	private void setLayoutForSearch(){
		
		// A new result set always opens at page 0 and is published through
		// MyDefinition.Mp3InfoList.mp3infolist for code outside this class.
		MyDefinition.MyIndex.searchitem_index = 0;
		pre_btn.setVisibility(View.GONE);
		MyDefinition.Mp3InfoList.mp3infolist = mp3infolist;
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		
		
		for(int i = 0 ; i < mp3infolist.size() ; i++){
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			Mp3Info mp3info =  mp3infolist.get(i);
			
			// Each result row gets a status icon, the song name and drawables for its two per-row
			// buttons.
			map.put("status_view",R.drawable.category_song);
			map.put("mp3_name", mp3info.getMp3_name());
			map.put("menu_btn", R.drawable.category_item);
			map.put("set_btn", R.drawable.category_item2);
			
			list.add(map);
		}
		
		sadapter = new SMp3InfoItemAdapter(this, 
                list, 
      R.layout.searchview_item, 
      new String[] { "status_view","mp3_name", "menu_btn","set_btn" }, 
      new int[] { R.id.status_view,R.id.mp3name_txt, R.id.menu_btn ,R.id.set_btn},
      handler);
		
	
		setListAdapter(sadapter);
		
		issearch = true;
		
		if(mp3infolist.size() <= MyDefinition.SCREEN.itemsize ){
			
			pre_btn.setVisibility(View.GONE);
			next_btn.setVisibility(View.GONE);
		}
		
	}
	
	

	
	//搜索
	private void searchStr(){
		
		// Without an active network no search starts, and only the NO_NETWORK toast is posted.
		if(JudgeNetwork()){
			
	    	
	    	// The previous search thread is marked outdated before a new one may replace it.
	    	if(thread != null){
	    		
	            MyDefinition.StateJudge.lthreadid = (int)thread.getId();
	    	
	    	}
			
		// Underscores become spaces and runs of spaces collapse to one, e.g. "love__song" becomes
		// "love  song" and then "love song"; a query of only spaces ends up as " ".
		searchstr = search_txt.getText().toString().replaceAll("_", " ").replaceAll("( )+", " ");
		
		// Empty, single-space and unchanged queries are ignored, so resubmitting the same text
		// does not search again.
		if(searchstr !=null && !searchstr.equals("") && !searchstr.equals(" ") && !searchstr.equals(laststr)){
		
		    st = new SearchThread();
		    
		    thread = new Thread(st);
		
		    thread.start();
		    
		    sendMessage(SEARCH_START);
		    
			// laststr is updated only when a search actually starts.
			laststr = searchstr;
		}
		
		}
		
		else{
			
			sendMessage(NO_NETWORK);
		}
	 
		
	}
	
	
	//列表项点击
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
	
	    // Tapping a row always means preview, never save, edit or set.
	    ispreview    = true;
	    issave       = false;
	    isedit       = false;
	    
	    
		if(issearch){
			
		    // Absolute index = page * itemsize + row, e.g. with itemsize 10, page 2 and row 3 the
		    // item is 23.
		    int myposition = MyDefinition.MyIndex.searchitem_index * MyDefinition.SCREEN.itemsize +position;
			
			mp3_path = mp3infolist.get(myposition).getMp3_path();
			
			mp3_name = mp3infolist.get(myposition).getMp3_name();
			
			// Tapping the song marked as current toggles it off: playback stops and the mark is
			// cleared. Any other song is loaded temporarily and becomes current. Requires
			// MyDefinition.Mp3_Info.mp3_name to be non-null.
			if(!MyDefinition.Mp3_Info.mp3_name.equals(mp3_name)){
				
				   MyDefinition.Mp3_Info.mp3_name = mp3_name;
			
				   tlm = new TempLoadMusic(mp3_name, mp3_path,handler);
				   
				   TempLoadThread t = new TempLoadThread();
				   
				   // This local Thread shadows the field thread, so preview loads are not tracked
				   // by the lthreadid check used for searches.
				   Thread thread = new Thread(t);
					
				   thread.start();
				   
			}
			else {
				
				sendService(PlayService.SERVICE_STOP);
				MyDefinition.Mp3_Info.mp3_name = "";
				
			}
			
		
		}
		else {
			
		    // In category mode the click opens MoreItemActivity, passing the category URL as
		    // "path".
		    int myposition = MyDefinition.MyIndex.category_index * MyDefinition.SCREEN.itemsize +position;
				
			String path = categoryinfolist.get(myposition).getCategory_url();
			
		    Intent intent = new Intent ()
		    		              .setClass(this, MoreItemActivity.class);
		    intent.putExtra("path", path);
		    
		    this.startActivity(intent);
			
		}
		
	}
	

	
	//显示选择菜单的对话框
	private void showMenuDialog(int position){
		
		// The dialog title is the song name, and the chosen item index is passed with the position
		// to dealMenuChoose.
		new AlertDialog.Builder(MoreActivity.this)
		.setTitle(mp3infolist.get(position).getMp3_name())
		.setItems(R.array.net_menu_dialog, 
				new DialogInterface.OnClickListener() {
					
			         public void onClick(DialogInterface dialog, int which) {
					
					
			        	 dealMenuChoose(which, position);
			        	
			        }
		}).show();
		
	}
	
	
	//处理选择菜单的对话框
	private void dealMenuChoose(int which,int position){
		
		// Cases 0, 1 and 2 must match the order of the entries in R.array.net_menu_dialog.
		switch(which){
		
		case 0:
			
			preview(position);
			
			break;
			
		case 1:
			
			edit(position);
			
			break;
			
		case 2:
			
			save(position);

			break;	
			
		}		
	
		
	}
	
	
	//预览
    private void preview(int position){
		
    	
    	// Unlike onListItemClick, position is used without a page offset, and the song is marked
    	// current, so a later tap on the same row stops it.
    	ispreview    = true;
    	issave       = false;
    	isedit       = false;
    	
		mp3_path = mp3infolist.get(position).getMp3_path();
		
		mp3_name = mp3infolist.get(position).getMp3_name();
		
        tlm = new TempLoadMusic(mp3_name, mp3_path, handler);
		
		TempLoadThread t = new TempLoadThread();
		   
		Thread thread = new Thread(t);
			
		thread.start();
		   
		MyDefinition.Mp3_Info.mp3_name = mp3_name;
		
	}
	
    
    //编辑
    private void edit(int position){
		
    	// The flags tell the DOWNLOAD_FINISH case to open the editor once the file is local.
    	ispreview    = false;
    	issave       = false;
    	isedit       = true;
    	
    	downloadFile(position);
		
	    
		
	}
    
    
    //保存
    private void save(int position){
		
    	// The flags tell the DOWNLOAD_FINISH case to show the save toast once the file is local.
    	issave       = true;
    	ispreview    = false;
    	isedit       = false;
    	
    	downloadFile(position);
		
	}
   
    
    //显示设置菜单的对话框
    private void showSetDialog(final int position){
    	
    	
		new AlertDialog.Builder(MoreActivity.this)
		                    .setTitle(mp3infolist.get(position).getMp3_name())
		                    .setItems(R.array.set_dialog, 
				                                   new DialogInterface.OnClickListener() {
					
			         public void onClick(DialogInterface dialog, int which) {
					
					
			        	  // setchoose is stored now and read by dealSetChoose only after
			        	  // DOWNLOAD_FINISH; clearing all three flags is what routes the finish to
			        	  // it.
			        	  setchoose = which;
			        	  
			        	  ispreview    = false;
					      issave       = false;
					      isedit       = false;
			        	  
			        	  downloadFile(position);							   
			        	
			        }
		}).show();
		
	}
    

	
	//下载音频文件
    private void downloadFile(int position){
		
		// DownLoadMusic gets the handler, and the DOWNLOAD_FINISH case expects the local file path
		// in msg.obj.
		mp3_path = mp3infolist.get(position).getMp3_path();
		
		mp3_name = mp3infolist.get(position).getMp3_name();
		
	 	dlm =new DownLoadMusic(mp3_name, mp3_path, handler);
		   
		DownLoadThread t = new DownLoadThread();
			   
		Thread thread = new Thread(t);
				
	    thread.start();	
	    
	}
	
	
    //音频文件下载线程
	class DownLoadThread implements Runnable{

		/**
		 * Reads the dlm field when the thread runs, so it downloads whatever request was set up
		 * last.
		 */
		public void run() {
			
			dlm.downloadfile();
		}
		
	}

	
	//预加载音频文件线程
	class TempLoadThread implements Runnable{

		/**
		 * Reads the tlm field when the thread runs, off the main thread.
		 */
		public void run() {
					
			tlm.temploadfile();
				
		}
		
	}
	

	
	//处理音频文件的设置(铃声，来电铃声等等)
	private void dealSetChoose(){
		
		// Entries 0 to 3 of set_success are the toast texts for setchoose 0 to 3.
		String[] array = getResources().getStringArray(R.array.set_success);
		
		// Choices 0 to 2 go through MediaStore and RingtoneManager; choice 3 goes through the
		// contact picker.
		if(setchoose != 3){
			
			ContentValues values = new ContentValues();
         
			// getContentUriForPath picks the internal or external MediaStore audio table that
			// matches where the file lives.
			Uri content_uri = MediaStore.Audio.Media.getContentUriForPath(mp3_path);
        
			// Looks for an existing MediaStore row whose DATA column equals the local path.
			Cursor cursor = this.getContentResolver().query(content_uri, 
					                                        null,
                                                            MediaStore.Audio.Media.DATA+"=?", 
                                                            new String[]{mp3_path}, 
                                                            null);
			
			cursor.moveToFirst();
			
			Uri myuri ;
			
		    switch(setchoose){
		    
		    case 0:   
		    	
		    	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
				values.put(MediaStore.Audio.Media.IS_ALARM,false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				
				// If the file is already indexed, its flags are updated and its _ID builds the
				// item URI. Otherwise a new row is inserted with path, file name as title, size
				// and MIME type, and insert returns the new URI.
				if ( cursor != null && cursor.getCount() > 0) {
					
						  this.getContentResolver().update(content_uri, 
						                         values, 
						                         MediaStore.Audio.Media.DATA+"=?", 
						                         new String[]{mp3_path}); 
				    	  String _id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				    	  myuri = ContentUris.withAppendedId(content_uri, 
				                 Long.valueOf(_id));
				    	
				} 
				else {
					
			    	  values.put(MediaStore.MediaColumns.DATA, mp3_path);
			    	  File file = new File(mp3_path);
			    	  values.put(MediaStore.MediaColumns.TITLE, file.getName());
			    	  values.put(MediaStore.MediaColumns.SIZE, file.length());
			    	  values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                      myuri = this.getContentResolver().insert(content_uri,values);
                      
                }
				
				// Makes the row the system default ringtone.
				RingtoneManager.setActualDefaultRingtoneUri(
                     this, RingtoneManager.TYPE_RINGTONE,myuri);
				
				Toast.makeText(this, array[0], Toast.LENGTH_SHORT).show();
				
				
		    	break;
		    	
		    // Same steps as case 0, but flagged as a notification and set as the default
		    // notification sound.
		    case 1:
		    	
		    	
	 			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	 			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,true);
	 			values.put(MediaStore.Audio.Media.IS_ALARM,false);
	 			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	 			 
	 			if ( cursor != null && cursor.getCount() > 0) {
	  			  
	 				  cursor.moveToFirst();
	 				  this.getContentResolver().update(content_uri, 
	 					                          values, 
	                                                  MediaStore.Audio.Media.DATA+"=?", 
	                                                  new String[]{mp3_path}); 
	 				  String _id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
	 				  myuri = ContentUris.withAppendedId(content_uri, 
	 	                 Long.valueOf(_id));
	  			 } 
	 			 else {
					  
			    	  values.put(MediaStore.MediaColumns.DATA, mp3_path);
			    	  File file = new File(mp3_path);
			    	  values.put(MediaStore.MediaColumns.TITLE, file.getName());
			    	  values.put(MediaStore.MediaColumns.SIZE, file.length());
			    	  values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	    			  myuri = this.getContentResolver().insert(content_uri,values);
	  			}
	 			 
	 			RingtoneManager.setActualDefaultRingtoneUri(
	                     this, RingtoneManager.TYPE_NOTIFICATION,myuri);
	 			Toast.makeText(this, array[1], Toast.LENGTH_SHORT).show();
				
		    	break;
		    	
		    // Same steps as case 0, but flagged as an alarm and set as the default alarm sound.
		    case 2:
		    	

	 			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	 			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
	 			values.put(MediaStore.Audio.Media.IS_ALARM,true);
	 			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	 			if ( cursor != null && cursor.getCount() > 0){
	 				
	 				 cursor.moveToFirst();
	 				 this.getContentResolver().update(content_uri, 
	                                                 values, 
	                                                 MediaStore.Audio.Media.DATA+"=?", 
                                                     new String[]{mp3_path});
	 				 String _id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
	 				 myuri=ContentUris.withAppendedId(content_uri, 
	 						 Long.valueOf(_id));
	 			  } 
	 			else{
	 				  
			    	 values.put(MediaStore.MediaColumns.DATA, mp3_path);
			    	 File file = new File(mp3_path);
			    	 values.put(MediaStore.MediaColumns.TITLE, file.getName());
			    	 values.put(MediaStore.MediaColumns.SIZE, file.length());
			    	 values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	 				 myuri = this.getContentResolver().insert(content_uri,values);
	 			}
	 			 
	 			RingtoneManager.setActualDefaultRingtoneUri(
	                     this, RingtoneManager.TYPE_ALARM,myuri);
	 			Toast.makeText(this, array[2], Toast.LENGTH_SHORT).show();
				
		    	break;
		    
		    }
			
			
		}
		
		else{
			
			// The success text is stored and shown only after a contact is picked and updated in
			// onActivityResult.
			setContactRing(mp3_path, array[3]);
			
		    
		}
	   

}
	
	
	//发送service
	private void sendService(int msg){

		// PlayService receives the file path and a command code in the extras; each startService
		// call delivers one command.
		Intent intent = new Intent().setClass(this, PlayService.class);
		intent.putExtra("path", mp3_path);
		intent.putExtra("msg", msg);
		this.startService(intent);

	}


	//发消息
	private void sendMessage(int id){

		// Posts a bare code with no arguments; it is handled later on the main thread, even when
		// called from it.
		Message msg = handler.obtainMessage();
		msg.what = id;
		handler.sendMessage(msg);

	}

	//等待界面的隐藏
	private void dismissProgress() {

		// Also reveals next_btn; setLayout and setLayoutForSearch run right after and hide it
		// again when one page is enough.
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
		next_btn.setVisibility(View.VISIBLE);
	}


	//显示等待界面
	private void showProgress() {

		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}
	
	
    //设置下载线程对话框
	private void setProgressDialog(){
		
		// A fresh spinner dialog is created for every download and replaces the previous
		// reference.
		load_dialog = new ProgressDialog(this);
		load_dialog.setMessage(this.getResources().getText(R.string.load_wait).toString());
		load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_dialog.show();
	}
	
	
	//注册广播接收器
	private void registerBroadcast(){
    	

		// Listens for PlayService.UPDATE_ADAPTER broadcasts so the search list can redraw.
		ubr = new UpdateBroadcastReceiver();


		IntentFilter intentfilter1 = new IntentFilter(PlayService.UPDATE_ADAPTER);


		this.registerReceiver( ubr, intentfilter1);


    }
	
	
	//判断网络是否畅通
	private boolean JudgeNetwork(){
    	   	
		// Besides returning the result, stores it in MyDefinition.StateJudge.no_network for other
		// code to read.
		boolean havenetwork = true;
		
    	ConnectivityManager mg= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo netinfo = mg.getActiveNetworkInfo();
    	
    	if(netinfo != null && netinfo.isAvailable() ){
    		
    		MyDefinition.StateJudge.no_network = false;
    		
    		havenetwork = true;
    	}
    	else{
    		MyDefinition.StateJudge.no_network = true;
    		
    		havenetwork = false;		
    	}
		
		return havenetwork;
		
	}

 	
	//异步加载
	private class LoadAsyncTask extends AsyncTask{

		/**
		 * Writes categoryinfolist on the worker thread; setLayout reads it on the main thread only
		 * after LOAD_FINISH.
		 */
		protected Object doInBackground(Object... params) {

			xmlparser();

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

			// The network is checked after the fetch to explain an empty list; LOAD_FINISH is
			// posted either way, so the list is always built from whatever was loaded.
			if(!JudgeNetwork()){

				Toast.makeText(MoreActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();

			}

			sendMessage(LOAD_FINISH);

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Runs on the main thread before doInBackground, so the spinner appears before the
			// fetch begins.
			sendMessage(LOAD_START);

		}

		@Override
		protected void onProgressUpdate(Object... values) {

			super.onProgressUpdate(values);
		}

	}


    //ListView的下一页按钮
	private class NextBtnOnClickListener implements View.OnClickListener{

		public void onClick(View v) {

			if(issearch){

				// The next button hides when the new page is the last one, i.e. (index+1) *
				// itemsize >= size. With 25 items and itemsize 10: page 1 gives 20 < 25 and stays
				// visible; page 2 gives 30 >= 25 and hides.
				MyDefinition.MyIndex.searchitem_index += 1;

				if((MyDefinition.MyIndex.searchitem_index+1) * MyDefinition.SCREEN.itemsize >= mp3infolist.size()){

					next_btn.setVisibility(View.GONE);
				}

				pre_btn.setVisibility(View.VISIBLE);
				// Only the shared page index changes; the adapter is notified so the list is
				// redrawn for the new page.
				sadapter.notifyDataSetChanged();

			} 
			else{

				MyDefinition.MyIndex.category_index += 1;

				if((MyDefinition.MyIndex.category_index+1) * MyDefinition.SCREEN.itemsize >= categoryinfolist.size()){

					next_btn.setVisibility(View.GONE);
				}

				pre_btn.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();

			}


		}
	}



    //Listview上一页按钮
	private class PreBtnOnClickListener implements View.OnClickListener{

		public void onClick(View v) {

			if(issearch){

				// Going back always makes next available again; the previous button hides on
				// reaching page 0.
				MyDefinition.MyIndex.searchitem_index -= 1;

				if(MyDefinition.MyIndex.searchitem_index == 0){

					pre_btn.setVisibility(View.GONE);
				}

				next_btn.setVisibility(View.VISIBLE);
				sadapter.notifyDataSetChanged();

			}
			else{

				MyDefinition.MyIndex.category_index -= 1;

				if(MyDefinition.MyIndex.category_index == 0){

					pre_btn.setVisibility(View.GONE);
				}

				next_btn.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();

			}

		}
	}


    //更新adapter的广播接收器
	private class UpdateBroadcastReceiver extends BroadcastReceiver{

		public void onReceive(Context context, Intent intent) {
			
			   // sadapter stays null until the first search result has been shown, so broadcasts
			   // before that are ignored.
			   if(sadapter != null){
			             	   
			         sadapter.notifyDataSetChanged(); 
			   }

		}
		
	}


	//搜索线程
    private class SearchThread implements Runnable{

	   public SearchThread() {
		
	    }
    
        public void run() {
		
		   // Reads the searchstr field when the thread runs, not when the thread was created.
		   txtparser = new TxtParser(searchstr);
	   
		   List<Mp3Info> result = txtparser.getSearchResult();
	   
		   // Non-empty results post SEARCH_FINISH and empty ones post NO_RESOURCES, even from an
		   // outdated search. A null result posts NO_RESOURCES with a new empty list only if this
		   // thread is not the one marked in lthreadid. E.g. search A on thread 12, then search B
		   // sets lthreadid to 12, so a null from A posts nothing.
		   if(result != null){

			   System.out.println("over");

			   if(result.size() > 0 ){

				   handler.obtainMessage(SEARCH_FINISH, result).sendToTarget();
				   
			   }
			   else{
				   
				   handler.obtainMessage(NO_RESOURCES, result).sendToTarget();
				   
			   }

		     }

            else{
			
			    System.out.println("null");					
			    if(MyDefinition.StateJudge.lthreadid != (int)Thread.currentThread().getId()){
				    handler.obtainMessage(NO_RESOURCES, new ArrayList<Mp3Info>()).sendToTarget();
			    }
		    }		
	    }
    }


    //设置联系人铃声
 	 private String strFileLocation = "";

 	 private String strSuccMessage = "";

 	
 	 private void setContactRing(final String strFile, final String strSuccMessage){

          assingToContactInit(strFile, strSuccMessage);	

          Log.v("MoreActivity", "setContactRing called");
 	 }


 	 /**
 	  * Stores the request, then launches the picker; the work continues in onActivityResult.
 	  */
 	 public void assingToContactInit(final String strFile,final String strSuccMessage){

              strFileLocation = strFile;

              this.strSuccMessage = strSuccMessage;

              doPickRingtone(MoreActivity.this);
    }


 	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		
 		// Request code 1 matches REQUEST_CODE in doPickRingtone; a null data intent means no
 		// contact was returned, and nothing is changed.
 		if ( requestCode == 1 && data != null) {
 			    	
 			 Uri uri = data.getData();
            			 
	         Cursor cursor;

             int iIndex = -1;

               // Remove the first "/"
             strFileLocation = strFileLocation.substring(1);

             iIndex = strFileLocation.indexOf("/");

             strFileLocation = strFileLocation.substring(iIndex);

             // A LIKE pattern "%" + tail matches external audio rows whose DATA ends with that
             // tail, whatever mount prefix they carry.
             cursor = this.getContentResolver().query(
            		 MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,
                     MediaStore.Audio.Media.DATA+" like ?", new String[]{"%"+strFileLocation},null);
             
             Log.v("Tester", "strFile = " + strFileLocation);
             Log.v("Tester", "cursor.getCount() = " + cursor.getCount());
            			
             if ( cursor.getCount() > 0) {

                 cursor.moveToFirst();
                 
                 // Column 0 of the matched row is used as the media id, giving a URI such as
                 // EXTERNAL_CONTENT_URI + "/" + id.
                 int id = cursor.getInt(0);
                 
                 cursor.close();
                 
                 Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
                 				       
                 // The contact id is the last path segment of the picked contact URI, e.g.
                 // ".../contacts/42" gives 42; it is parsed again in the next call.
                 Long lConstant =  Long.parseLong(uri.toString().substring(uri.toString().lastIndexOf("/")+1,uri.toString().length()));
                 
                 assignRingtone2Contact(MoreActivity.this, localUri,Long.parseLong(uri.toString().substring(uri.toString().lastIndexOf("/")+1,uri.toString().length())));
                 
                 Log.v("Checker", "lConstant = " + lConstant);
                 
                 Toast.makeText(MoreActivity.this, strSuccMessage, Toast.LENGTH_LONG).show();
 			     				
             } 
             else { 
            	 
            	 String strTmp = "Ringtone file can not allocated";

            	 Log.v("Tester", strTmp);
            	 
                 Toast.makeText(MoreActivity.this, strTmp, 1000).show();
                 
             }

 		}
 		
 		// The superclass is called for every request code, whether or not it was handled above.
 		super.onActivityResult(requestCode, resultCode, data);
 	}
 	

 	/**
 	 * Writes the ringtone URI string into the contact's custom_ringtone column. On Eclair or later
 	 * the contacts table is updated with an _id selection; earlier releases update the per-person
 	 * URI directly.
 	 */
 	private void assignRingtone2Contact(Context context, Uri mRingUri, long strID){
 		
        

         ContentValues localContentValues = new ContentValues();
         
         localContentValues.put("custom_ringtone",mRingUri.toString());

         if (isClairOrLater()){	
          Uri localUri = Uri.parse("content://com.android.contacts/contacts");
          
          getContentResolver().update(localUri, localContentValues,"_id="+strID, null);
         }
         
         else{
        	 
          Uri localUri =Uri.withAppendedPath(getContactUri(), ""+strID);
          
          getContentResolver().update(localUri, localContentValues,null, null);
          
         }
 		
 	}

 	/**
 	 * Chooses the ContactsContract contacts URI on Eclair or later and the legacy people URI
 	 * before that.
 	 */
 	private Uri getContactUri(){
 		
 		Uri localUri ;

         if (isClairOrLater())
 			
          localUri = Uri.parse("content://com.android.contacts/contacts");
         else
          localUri = Uri.parse("content://contacts/people");
         
         return localUri;
 	}

 	private boolean isClairOrLater(){

         // True from API level 5 (Eclair) upward.
         return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
        
 	}


 	/**
 	 * Opens the system contact picker with request code 1, which onActivityResult checks; the
 	 * chosen contact comes back as the data URI.
 	 */
 	public static void doPickRingtone( Activity activity) {
 		
        final int REQUEST_CODE = 1;

        // Launch the contact picker
        Intent localIntent = new Intent();
        
        localIntent.setAction(Intent.ACTION_PICK);

        localIntent.setData(ContactsContract.Contacts.CONTENT_URI);
        
        activity.startActivityForResult(localIntent, REQUEST_CODE);
        
 	}

}
