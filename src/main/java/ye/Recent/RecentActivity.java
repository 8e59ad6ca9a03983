/*
 * Shows the app's audio clips as a paged list, newest first, built from the "zip_table" rows plus
 * files found in the download, record and edit folders. Tapping a row starts or stops playback
 * through PlayService. Long menus on each row offer preview, edit and delete, or setting the clip
 * as ringtone, notification, alarm or a contact's ringtone. Paging and the playing clip are held
 * in static fields of MyDefinition shared with other screens. onResume rebuilds the list and
 * registers two receivers that onPause unregisters, and deleting a clip broadcasts DELETE_FILE so
 * the page index is pulled back when the last page empties.
 */
package ye.Recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.norneTra.R;
import com.daldaRel.MyContentProvider;
import com.daldaRel.Service.PlayService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ye.DatabaseHelper.DatabaseHelper;
import ye.DatabaseHelper.GetTableInfo;
import ye.Edit.EditActivity;
import ye.More.MoreActivity;
import ye.Mp3Info.Mp3Info;
import ye.MyDefinition.MyDefinition;
import ye.Record.RecordActivity;
import ye.adapter.Mp3InfoItemAdapter;

/**
 * Keeps mp3infolist in load order (table rows, then folder files) while the adapter shows it
 * reversed, so every display position p maps back to index size - p - 1.
 */
public class RecentActivity extends ListActivity {
	private List<Mp3Info> mp3infolist = new ArrayList<Mp3Info>();
	/**
	 * Reads table rows through this activity as its context; setLayout calls it on every resume
	 * and after each delete.
	 */
	private GetTableInfo gettable = new GetTableInfo(this);
	/**
	 * Path of the clip last chosen; sendService reads this field, so it must be set before any
	 * play request.
	 */
	private String path;
	private Mp3InfoItemAdapter adapter;

	private Button recent_btn;
	private Button more_btn;
	private Button record_btn;
	private Button pre_btn;
	private Button next_btn;
	
	private UpdateBroadcastReceiver ubr;
	private ButtonBroadcastReceiver bbr;
	/**
	 * Index in mp3infolist of the row last tapped, worked out from the page index and the row
	 * position.
	 */
	private int myposition;
	/**
	 * Created fresh after each delete, with the handler passed in, to refresh the audio metadata.
	 */
	private MyContentProvider mycp = null;
	
	private AdView adview;
	/**
	 * Handler codes: the first two open a row's menu dialogs and NO_RESOURCES shows a toast when a
	 * clip's file is gone.
	 */
	public static final int SHOW_MENU_DIALOG = 1003;
	public static final int SHOW_SET_DIALOG = 1004;
	/**
	 * Broadcast action sent after a delete and caught by ButtonBroadcastReceiver to fix the paging
	 * buttons.
	 */
	public static final String DELETE_FILE = "delete_file";
	public static final int NO_RESOURCES = 1011;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recentview);
        
        // A banner ad is built in code and added into the adslayout container of the recent view
        // layout.
        adview= new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        if (adview != null) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.adslayout);
            layout.addView(adview);

            // Initiate a generic request to load it with an ad
            AdRequest request = new AdRequest();
            adview.loadAd(request);
        }
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// init runs on every resume, so the list is reloaded from the table and folders and the
    	// page index goes back to zero each time the screen returns.
    	init();
    	// Receivers are registered here and unregistered in onPause, so they live only while the
    	// screen is in front; the two calls must stay paired.
    	registerBroadcast();
    	// setLayout replaced mp3infolist with a new list, so the shared copy is pointed at it
    	// again.
    	MyDefinition.Mp3InfoList.mp3infolist = mp3infolist;
    	adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	unregisterReceiver(ubr);
    	unregisterReceiver(bbr);
    	// Leaving the screen always stops PlayService's playback.
    	sendService(PlayService.SERVICE_STOP);
    }
    
    private void init(){
    	// Start on the first page; the next button is shown and the previous one hidden to match.
    	MyDefinition.MyIndex.recent_index = 0;
    	recent_btn = (Button)findViewById(R.id.recent_btn);
    	more_btn = (Button)findViewById(R.id.more_btn);
    	record_btn = (Button)findViewById(R.id.record_btn);
    	recent_btn.setOnClickListener(onclicklistener);
    	more_btn.setOnClickListener(onclicklistener);
    	record_btn.setOnClickListener(onclicklistener);
    	
    	pre_btn = (Button)findViewById(R.id.previous_btn);
    	pre_btn.setVisibility(View.GONE);
    	pre_btn.setOnClickListener(new PreBtnOnClickListener());
    	
    	next_btn = (Button)findViewById(R.id.next_btn);
    	next_btn.setOnClickListener(new NextBtnOnClickListener());
    	next_btn.setVisibility(View.VISIBLE);
    	
    	recent_btn.setBackgroundResource(R.drawable.button_select);
		recent_btn.setClickable(false);
		setLayout();
		// With itemsize 10 and 10 or fewer clips everything fits on one page, so neither paging
		// button is shown.
		if (mp3infolist.size() <= MyDefinition.SCREEN.itemsize){
			pre_btn.setVisibility(View.GONE);
			next_btn.setVisibility(View.GONE);
		}
    }
    
    
    private void setLayout(){
    	// Replaces the whole list, so any Mp3Info objects held from before are no longer the ones
    	// the handler indexes.
    	mp3infolist = gettable.gettableinfo("zip_table");
    	
    	getExtraFile(MyDefinition.SaveDir.DownLoadPath);
    	getExtraFile(MyDefinition.SaveDir.RecordPath);
    	getExtraFile(MyDefinition.SaveDir.EditPath);
    	
    	MyDefinition.Mp3InfoList.mp3infolist = mp3infolist;
    	
    	// Newest entries first
    	List<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
    	for (int i = mp3infolist.size() - 1; i >= 0; i--){
    		Mp3Info mp3info=mp3infolist.get(i);
    		HashMap<String,Object> map=new HashMap<String, Object>();
    		map.put("status_view", R.drawable.category_song);
    		map.put("mp3_name", mp3info.getMp3_name());
    		map.put("mp3_duration", mp3info.getMp3_duration());
    		// The "mp3_path" key carries the size string (bytes) and is bound to the size text
    		// view below.
    		map.put("mp3_path", mp3info.getMp3_size());
    		map.put("menu_btn", R.drawable.category_item);
    		map.put("set_btn", R.drawable.category_item2);
    		list.add(map);
    	}
    
    	
    	// Creating a new list adapter from the list and defined views
    	 adapter =new Mp3InfoItemAdapter(this, list ,R.layout.recentview_item,
    			new String[] { "status_view", "mp3_name" , "mp3_duration", "mp3_path", "menu_btn", "set_btn"},
    			new int[] {R.id.status_view, R.id.mp3name_txt, R.id.mp3duration_txt, R.id.mp3size_txt, R.id.menu_btn, R.id.set_btn }, handler);
    	
    	setListAdapter(adapter);
    }
    
    
    
    /**
     * Appends one entry per file in the folder to mp3infolist, walking listFiles from the end; a
     * missing folder adds nothing.
     */
    private void getExtraFile(String path){
    	File downdir = new File(path);
    	
    	if (downdir.exists()){
    		File[] files = downdir.listFiles();
    		for(int i = files.length - 1; i >= 0; i--){
    			Mp3Info mp3info = new Mp3Info();
    			mp3info.setMp3_name(files[i].getName());
        		mp3info.setMp3_path(files[i].getPath());
        		// Size is the file length in bytes as a string, e.g. a 48,000 byte file gives
        		// "48000".
        		mp3info.setMp3_size(String.valueOf((files[i].length())));
        		
        		// Prepare a player only to read the file's duration
        		MediaPlayer mediaplayer = new MediaPlayer();
            	FileInputStream fis = null;
        		// If opening or preparing throws, the exception is printed and the entry is still
        		// added with whatever duration the player reports.
        		try {
        			fis = new FileInputStream(files[i].getPath());
					mediaplayer.setDataSource(fis.getFD());
					mediaplayer.prepare();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	// getDuration is in milliseconds, so a three second clip is stored as "3000"; the
            	// player is released right after to free it.
            	mp3info.setMp3_duration(String.valueOf(mediaplayer.getDuration()));
            	mediaplayer.release();
           
        		mp3infolist.add(mp3info);
    		}
    	}
    
    	
    }
    
	/**
	 * Tab buttons for the other screens; the recent button is made unclickable in init, so it has
	 * no case here.
	 */
	private View.OnClickListener onclicklistener=new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.more_btn:
				Log.v("MoreActivity", "calling MoreActivity ");
				Intent intent2= new Intent().setClass(RecentActivity.this, MoreActivity.class);
				startActivity(intent2);
				break;
			case R.id.record_btn:
				Intent intent3 = new Intent(). setClass(RecentActivity.this, RecordActivity.class);
				startActivity(intent3);
				break;
			
			}
		}
		
	};
	
	/**
	 * Runs on the main thread; arg1 holds a row position in the reversed display list, turned back
	 * into a list index, e.g. size 10 and arg1 0 gives index 9, the newest clip.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case SHOW_MENU_DIALOG:
				showMenuDialog(mp3infolist.size() - msg.arg1 - 1);
				System.out.println(mp3infolist.get(mp3infolist.size() - msg.arg1 - 1).getMp3_name());
				break;
			case SHOW_SET_DIALOG:
				showSetDialog(mp3infolist.size() - msg.arg1 - 1);
				System.out.println(mp3infolist.get(mp3infolist.size() - msg.arg1 - 1).getMp3_name());
				break;
			case NO_RESOURCES:
				Toast.makeText(RecentActivity.this, R.string.no_resources, Toast.LENGTH_SHORT).show();
				break;
			
			}
		}
		
	};
	
	/**
	 * Lists the menu_dialog items for one clip; the chosen item index goes to dealMenuChoose with
	 * the list index captured.
	 */
	private void showMenuDialog(final int position){
		new AlertDialog.Builder(RecentActivity.this)
			.setTitle(mp3infolist.get(position).getMp3_name())
			.setItems(R.array.menu_dialog, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dealMenuChoose(which, position);
					
				}
			})
			.show();
	}
	
	
	/**
	 * Item 0 previews, 1 edits, 2 asks to delete; any other index does nothing.
	 */
	private void dealMenuChoose(int which, int position){
		switch(which){
			case 0:
				preview(position);
				break;
			case 1:
				edit(position);
				break;
			case 2:
				delete(position);
				break;
		
		
		}
	
	}
	
	
	/**
	 * Starts playback and records the clip name as playing only when the file is still on disk;
	 * otherwise the handler shows the no resources toast.
	 */
	private void preview(int position){
		path = mp3infolist.get(position).getMp3_path();
		String name = mp3infolist.get(position).getMp3_name();
		if (fileExist(path)){
			sendService(PlayService.SERVICE_PLAY);
			MyDefinition.Mp3_Info.mp3_name = name;
		} else {
			sendMessage(NO_RESOURCES);
		}
		
	}
	
	
	private void edit(int position){
		Intent editintent = new Intent().setClass(RecentActivity.this, EditActivity.class);
		// EditActivity gets the full file path under the "filename" extra.
		editintent.putExtra("filename",mp3infolist.get(position).getMp3_path());
		startActivity(editintent);
	}
	
	
	private void delete(int position){
		showDeleteDialog(position);
		
	}
	
	/**
	 * Confirms before deleting; only the positive button removes anything.
	 */
	private void showDeleteDialog(final int position){
		new AlertDialog.Builder(RecentActivity.this)
		.setTitle(R.string.txt_del_title)
		.setMessage(R.string.txt_del_body)
		.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	          	path = mp3infolist.get(position).getMp3_path();
	    		String name = mp3infolist.get(position).getMp3_name();
	    		// If the clip being deleted is the one recorded as playing, playback is stopped
	    		// first, with path already set to that clip.
	    		if (MyDefinition.Mp3_Info.mp3_name.equals(name)){
	    			sendService(PlayService.SERVICE_STOP);
	    		}
	    		File delfile = new File(path);
	    		if (delfile.exists()){
	    			delfile.delete();
	    		}
	    		DatabaseHelper dbhelper = new DatabaseHelper(RecentActivity.this, 
						DatabaseHelper.My_Database, null, 1);
	    		SQLiteDatabase db = dbhelper.getWritableDatabase();
	    	
	    		// Rows are matched by name, so every table row with that name is removed, not only
	    		// the one shown.
	    		db.execSQL("delete  from zip_table where mp3_name = ?;", new Object[]{name});
	    		
	    		db.close();
	    		
	    		mycp = new MyContentProvider(RecentActivity.this, handler);
	    		mycp.update_audio_meta();
	    		// Broadcast delivery is asynchronous, so ButtonBroadcastReceiver runs after
	    		// setLayout below has rebuilt the list and adapter and sees the new size.
	    		Intent intent = new Intent().setAction(DELETE_FILE);
	    		sendBroadcast(intent);
	    		setLayout();
	    		
	          }
	      })
	      .setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	              // User clicked Cancel button.
	          }
	      })
		.show();
		
	}
	
	
	/**
	 * Lists the set_dialog items for one clip; the chosen index goes to dealSetChoose.
	 */
	private void showSetDialog(final int position){
		new AlertDialog.Builder(RecentActivity.this)
			.setTitle(mp3infolist.get(position).getMp3_name())
			.setItems(R.array.set_dialog, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dealSetChoose(which, position);
					
				}
			})
			.show();
	}

	/**
	 * Items 0, 1 and 2 make the clip the default ringtone, notification or alarm; item 3 starts
	 * assigning it to a contact. The set_success string at the same index is the toast text.
	 */
	private void dealSetChoose(int which, int position){
		String[] array = getResources().getStringArray(R.array.set_success);
		
		
		String path = mp3infolist.get(position).getMp3_path();
		
		if (fileExist(path)){
			if (which != 3){
				ContentValues values = new ContentValues();
	        	Uri newUri = null;
	   		    Uri content_uri = MediaStore.Audio.Media.getContentUriForPath(path);
	   		    
	   		    // Looks up the media store row whose DATA equals the file path, to decide between
	   		    // updating that row and inserting a new one.
	   		    Cursor cursor = getContentResolver().query(content_uri, null , MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
	     		cursor.moveToFirst();
	     	
				switch (which){
					case 0:
						// Only the ringtone flag is set, so the clip is listed as a ringtone and
						// not as music, notification or alarm.
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						if(cursor != null && cursor.getCount()>0){
							String _id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
     					 
							getContentResolver().update(content_uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                        
							// The default is set to the existing row's URI, e.g. _id 57 gives the
							// content URI with /57 appended.
							newUri = ContentUris.withAppendedId(content_uri, Long.valueOf(_id));
						} else{
							// No row yet: a new one is inserted with path, file name as title,
							// byte size and an audio MIME type, and its returned URI becomes the
							// default.
							values.put(MediaStore.MediaColumns.DATA, path);
							File file = new File(path);
							values.put(MediaStore.MediaColumns.TITLE,file.getName());
							values.put(MediaStore.MediaColumns.SIZE,file.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
					
							newUri = getContentResolver().insert(content_uri, values);
						}
			       
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager. TYPE_RINGTONE, newUri);
						Toast.makeText(this,array[0], Toast.LENGTH_SHORT).show();
						break;
					case 1:
						// Same update-or-insert as the ringtone case, with only the notification
						// flag set.
						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						if(cursor != null && cursor.getCount()>0) {
							getContentResolver().update(content_uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
							String _id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
							newUri = ContentUris.withAppendedId(content_uri, Long.valueOf(_id));                
                    
						} else{
							values.put(MediaStore.MediaColumns.DATA, path);
							File file = new File(path);
							values.put(MediaStore.MediaColumns.TITLE,file.getName());
							values.put(MediaStore.MediaColumns.SIZE,file.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
					
							newUri = getContentResolver().insert(content_uri, values);
						}
                
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager. TYPE_NOTIFICATION, newUri);
						Toast.makeText(this, array[1], Toast.LENGTH_SHORT).show();
		                break;
					case 2:
						// Same update-or-insert again, with only the alarm flag set.
						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						values.put(MediaStore.Audio.Media.IS_ALARM, true);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						if(cursor != null && cursor.getCount() > 0){
							getContentResolver().update(content_uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
							String _id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
		                
							newUri = ContentUris.withAppendedId(content_uri, Long.valueOf(_id));                
                    
						} else{
							values.put(MediaStore.MediaColumns.DATA, path);
							File file = new File(path);
							values.put(MediaStore.MediaColumns.TITLE,file.getName());
							values.put(MediaStore.MediaColumns.SIZE,file.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		      			 
							newUri = getContentResolver().insert(content_uri, values);
						}
				
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager. TYPE_ALARM, newUri);
						Toast.makeText(this, array[2], Toast.LENGTH_SHORT).show();
		                break;
				}
			} else{
				// Contact assignment needs a contact picked first, so it is finished later in
				// onActivityResult.
				setContactRing(path, array[3]);
			}
		} else{
			sendMessage(NO_RESOURCES);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		// Maps the tapped row back to the list, e.g. size 25, itemsize 10, page 1 and row 3 give
		// 25 - (10 + 3) - 1 = 11.
		myposition = mp3infolist.size() - (MyDefinition.MyIndex.recent_index * MyDefinition.SCREEN.itemsize + position) - 1;
		System.out.println(mp3infolist.get(myposition).getMp3_name());
		path = mp3infolist.get(myposition).getMp3_path();
		String name = mp3infolist.get(myposition).getMp3_name();
		// Tapping the item that is already recorded as playing stops it and clears the name.
		// Tapping any other item starts it, but only if its file still exists.
		if (!MyDefinition.Mp3_Info.mp3_name.equals(name)){
			if (fileExist(path)){
				sendService(PlayService.SERVICE_PLAY);
				MyDefinition.Mp3_Info.mp3_name = name;
			} else{
				sendMessage(NO_RESOURCES);
			}
			
		} else{
			sendService(PlayService.SERVICE_STOP);
			MyDefinition.Mp3_Info.mp3_name = "";
		}
		
	}
	
	
	/**
	 * Every play or stop goes through startService with the path field and a command code; stop
	 * requests carry whichever path was set last.
	 */
	private void sendService(int msg){
		Intent intent = new Intent().setClass(RecentActivity.this, PlayService.class);
		intent.putExtra("path", path);
		intent.putExtra("msg", msg);
		startService(intent);
	}
	
	private boolean fileExist(String path){
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Posting through the handler shows the toast on a later pass of the main loop rather than
	 * inside the caller.
	 */
	private void sendMessage(int id){
		Message msg = handler.obtainMessage();
		msg.what = id;
		handler.sendMessage(msg);
	}
	
	private void registerBroadcast(){
		
		ubr = new UpdateBroadcastReceiver();
		IntentFilter intentfilter1 = new IntentFilter(PlayService.UPDATE_ADAPTER);
		registerReceiver(ubr, intentfilter1);
		
		bbr = new ButtonBroadcastReceiver();
		IntentFilter intentfilter2 = new IntentFilter(DELETE_FILE);
		registerReceiver(bbr, intentfilter2);
		
	}
	
	
	/**
	 * PlayService broadcasts UPDATE_ADAPTER; the list is redrawn so rows can reflect the new play
	 * state.
	 */
	private class UpdateBroadcastReceiver extends BroadcastReceiver{
		
		
		public void onReceive(Context context, Intent intent){
			adapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Runs after a delete. When the new size is a whole number of pages and the current page now
	 * starts past the end, the index steps back, e.g. itemsize 10, size 20 and page 2 gives 30 >
	 * 20, so page 1.
	 */
	private class ButtonBroadcastReceiver extends BroadcastReceiver{

		public void onReceive(Context context, Intent intent){
			if (mp3infolist.size()  % MyDefinition.SCREEN.itemsize == 0 && mp3infolist.size() > 0){
				if ((MyDefinition.MyIndex.recent_index + 1) * MyDefinition.SCREEN.itemsize > mp3infolist.size()){
					MyDefinition.MyIndex.recent_index--;
				}
				adapter.notifyDataSetChanged();
				
			}
			if (mp3infolist.size() <= MyDefinition.SCREEN.itemsize){
				pre_btn.setVisibility(View.GONE);
				next_btn.setVisibility(View.GONE);
			}
			
			// Next is hidden once the current page reaches the end, e.g. page 1 with itemsize 10
			// and 20 clips: 20 >= 20.
			if ((MyDefinition.MyIndex.recent_index + 1) * MyDefinition.SCREEN.itemsize >= mp3infolist.size()){
				next_btn.setVisibility(View.GONE);
			}
			
			if (MyDefinition.MyIndex.recent_index == 0){
				pre_btn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Moves back one page; the button is only visible when the index is above zero, so it does not
	 * go below zero.
	 */
	private class PreBtnOnClickListener implements View.OnClickListener{

		public void onClick(View v) {
			MyDefinition.MyIndex.recent_index--;
			if (MyDefinition.MyIndex.recent_index == 0){
				pre_btn.setVisibility(View.GONE);
			}
			
			
			next_btn.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		
		}
	}
	
	private class NextBtnOnClickListener implements View.OnClickListener{

		public void onClick(View v) {
			// Moves forward one page; with itemsize 10 and 25 clips, reaching page 2 gives 30 >=
			// 25 and next is hidden.
			MyDefinition.MyIndex.recent_index++;
			if ((MyDefinition.MyIndex.recent_index + 1) * MyDefinition.SCREEN.itemsize >= mp3infolist.size()){
				next_btn.setVisibility(View.GONE);
			}
			pre_btn.setVisibility(View.VISIBLE);
			
			
			adapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * Kept between picking a contact and onActivityResult, which reads both to find the media row
	 * and pick the toast text.
	 */
	private String strFileLocation = "";
	private String strSuccMessage = "";
	  
	
	@Override
	public void onBackPressed() {
		
		// The b_crate_on string compared case-insensitively with "Y" chooses between the exit
		// dialog with a rating button and the plain one.
		String strRateYes = getResources().getString(R.string.b_crate_on);
		if (strRateYes.toUpperCase().equals("Y"))
		{
			quitSystem();
		}
		else
		{
			
			quitSystemNoRate();
			
		}
		
	}
		
	/**
	 * Both buttons stop PlayService and then kill the process; the negative one first opens the
	 * app's store details page with a view intent.
	 */
	public void quitSystem()
	{
	    getPackageManager();
	    final String packagename = getPackageName();
	        
        new AlertDialog.Builder(RecentActivity.this)
        .setTitle(getResources().getString(R.string.txt_cquit_title))
        .setMessage(getResources().getString(R.string.txt_crate))
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton(getResources().getString(R.string.btn_crate_quit), new DialogInterface.OnClickListener()      {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	stopMyService();
			    android.os.Process.killProcess(android.os.Process.myPid());
            }
        })
        .setNegativeButton(getResources().getString(R.string.btn_crate), new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int whichButton)  {
                Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));
                RecentActivity.this.startActivity(localIntent);
                stopMyService();
			    android.os.Process.killProcess(android.os.Process.myPid());
            }
        })
        .show();
		
	}
	
	/**
	 * Yes stops PlayService and kills the process; No only closes the dialog.
	 */
	public void quitSystemNoRate()
	{
		new AlertDialog.Builder(RecentActivity.this)
        .setTitle(getResources().getString(R.string.txt_cquit_title))
        .setMessage(getResources().getString(R.string.txt_cquit_body))
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener()      {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	stopMyService();
			    android.os.Process.killProcess(android.os.Process.myPid());
            }
        })
        .setNegativeButton(getResources().getString(R.string.txt_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            }
        })
        .show();
	}
	
	private void stopMyService(){
	 	Intent intent = new Intent().setClass(this, PlayService.class);
	 	stopService(intent);	
	}
	
	
	private void setContactRing(String path, String msg){
		assingToContactInit(path, msg);
	}
	
	
	public void assingToContactInit(String strFile, String strSuccMessage) {
		strFileLocation = strFile;
		this.strSuccMessage = strSuccMessage;
		doPickRingtone(this);
	}
	
	/**
	 * Opens the contact picker with request code 1, which onActivityResult checks.
	 */
	public static void doPickRingtone(Activity activity) {
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_PICK);  
		intent.setData(ContactsContract.Contacts.CONTENT_URI);  
		activity.startActivityForResult(intent,1);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick returns no data, so nothing is assigned.
		if (requestCode == 1 && data != null)
		{
			Uri uri = data.getData();
			
			// Drop the leading path segment and match the rest against the media store
			strFileLocation = strFileLocation.substring(1);
			// Example: "/sdcard/ring/a.mp3" becomes "sdcard/ring/a.mp3", the slash is at index 6,
			// and "/ring/a.mp3" remains, so the LIKE pattern matches any path ending that way.
			int iIndex = strFileLocation.indexOf("/");
			strFileLocation = strFileLocation.substring(iIndex);
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.DATA + " like ?",
					new String[] { "%" + strFileLocation }, null);

			Log.v("Tavo", "strFile = " + strFileLocation);
			Log.v("Tavo", "cursor.getCount() = " + cursor.getCount());

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Column 0 of the media row is read as its id and appended to the external audio
				// URI.
				int id = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

				// The contact id is the last segment of the picked URI, e.g. a URI ending "/42"
				// gives 42; it is parsed again below for the actual call.
				Long lConstant = Long.parseLong(uri.toString().substring(
						uri.toString().lastIndexOf("/") + 1,
						uri.toString().length()));

				assignRingtone2Contact(
						this,
						localUri,
						Long.parseLong(uri
								.toString()
								.substring(uri.toString().lastIndexOf("/") + 1,
										uri.toString().length())));

				Log.v("nana", "lConstant = " + lConstant);
				Toast.makeText(this, strSuccMessage, Toast.LENGTH_LONG).show();
			} else {
				String strTmp = "Ringtone file can not allocated";
				Log.v("Tavo", strTmp);
				// Shown when no media store row ends with the trimmed path, so the contact is left
				// unchanged.
				Toast.makeText(this, strTmp, 1000).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Writes the clip URI into the contact's custom_ringtone column, on the contacts table
	 * filtered by _id from Eclair on, or on the older people URI with the id appended.
	 */
	private void assignRingtone2Contact(Context context, Uri mRingUri, long strID)
	{
		ContentValues localContentValues = new ContentValues();
		localContentValues.put("custom_ringtone", mRingUri.toString());
		if (isClairOrLater())
		{
			Uri localUri = Uri.parse("content://com.android.contacts/contacts");
			getContentResolver().update(localUri, localContentValues, "_id=" + strID, null);
		}
		else
		{
			
			Uri localUri = Uri.withAppendedPath(getContactUri(), "" + strID);
			getContentResolver().update(localUri, localContentValues, null, null);
		}
	}
	
	
	
	/**
	 * Contacts URI for Eclair and later, otherwise the older people URI.
	 */
	private Uri getContactUri()
	{
		Uri localUri = null;
		if (isClairOrLater())
		{
			localUri = Uri.parse("content://com.android.contacts/contacts");
			return localUri;
		}
		localUri = Uri.parse("content://contacts/people");
		return localUri;
	}

	
		
		
	private boolean isClairOrLater()
	{
		// Compares the running API level with Eclair, which chooses between the two contacts
		// layouts above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}


}
