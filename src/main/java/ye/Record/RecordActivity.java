/*
 * Records microphone audio to a temporary file and shows the elapsed time and a live level on the
 * AdvView meter while recording. The start button toggles: the first press runs record() on a
 * worker thread and starts a 100 ms timer. Each tick posts UPDATE_TIMEER to the handler, which
 * updates the text and the meter from the recorder's amplitude. The second press cancels the
 * timer, stops the recorder and joins the thread. The menu saves the take under a random name and
 * registers it with MyContentProvider, then can set it as ringtone, notification or alarm through
 * MediaStore and RingtoneManager, assign it to a picked contact, or open it in EditActivity. The
 * fields path, strFilePath and strRecordPath carry the current take between these steps.
 */
package ye.Record;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.norneTra.R;
import com.daldaRel.MyContentProvider;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import ye.Edit.EditActivity;
import ye.Mp3Info.Mp3Info;
import ye.MyDefinition.MyDefinition;

public class RecordActivity extends Activity {
	private Button			mBtnStart;
	private Button			mBtnMenu;
	private Button			mBtnCancel;
	private Button			mBtnPlay;
	private AdvView         vView;
	
	public TextView tv_time;
	
	
	public Boolean isRecording; 
	private long lStartTime;
	private MediaRecorder mMediaRecorder = null;
	/**
	 * strFilePath is where the take is recorded before saving. strRecordPath is the saved file's
	 * path and is reset to "" when a new take starts.
	 */
	private String strFilePath;
	private String strRecordPath;
	private File home = null;
	/**
	 * path is the file the recorder writes to and the play button opens. save() repoints it to the
	 * saved file.
	 */
	File path = null;
	private String tempFName = "recaudio_";
	private String recordFName = "rec";
	/**
	 * Full scale of the meter. Amplitudes above it are clamped so the needle stops at 90.
	 */
	private float fMaxSound = 30000;
	
	/**
	 * Timer period in milliseconds. The tick count times this, divided by 1000, gives whole
	 * seconds.
	 */
	int iTimerUnit = 100;
	private MyContentProvider mycp;
	private static final String TAG = "Compass";
	private boolean  mAnimate;
	private float    mValues = 0.0f;
	private Paint    mPaint = new Paint();
	private Path     mPath = new Path();
	private Thread thread;
	/**
	 * True between the first and second press of the start button.
	 */
	private boolean isplay = false;
	Timer timer;
	public static final int UPDATE_TIMEER = 1001;
	public static final int SAVE_SUCCESS = 1002;
	/**
	 * Created during construction on the UI thread, so messages sent from the timer thread run
	 * where views may be touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
	
			case UPDATE_TIMEER:
				{
					int iTime = msg.arg1;
					// Tick 25 gives 100 * 25 / 1000 = 2 by integer division, shown as "00:02".
					String strMsg = FormatDuration(iTimerUnit * iTime / 1000);
					tv_time.setText(strMsg);
					try
					{
						// getMaxAmplitude gives the peak since the previous call. record() runs on
						// another thread, so on ticks before the recorder has started, or after it
						// is gone, the call fails. The empty catch then leaves the meter as it was
						// while the time still updates.
						float fSound = mMediaRecorder.getMaxAmplitude();
						if(fSound > fMaxSound)
							fSound = fMaxSound;
						// 0 maps to -90, 15000 gives 15000 * 180 / 30000 - 90 = 0, and 30000 or
						// more gives 90.
						float fAngle = (fSound * 180 / fMaxSound) - 90;
						vView.setAngle(fAngle);
						vView.invalidate();
						Log.v("myring","----> sound output = "+fSound +" "+fMaxSound+" "+fAngle);
					}
					catch(Exception e)
					{
					}
				}
				break; 
			case SAVE_SUCCESS:
			{
				Toast.makeText(RecordActivity.this, R.string.save_success, 2000).show();
			}
			break;
			default:
				break;
			}
		}

	};
	private String strFileLocation = "";
	private String strSuccMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record);
		isRecording = false;
		lStartTime = 0;
		strFilePath = "";
		strRecordPath = "";

		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnPlay = (Button) findViewById(R.id.btn_play);
		mBtnMenu = (Button) findViewById(R.id.btn_menu);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		vView = (AdvView)findViewById(R.id.v_view);
		tv_time = (TextView)findViewById(R.id.tv_timer);
		tv_time.setText(FormatDuration(0));
		
		// Both the save folder and the temporary folder are created up front, so the recorder and
		// the rename have somewhere to write.
		File dirfile = new File(MyDefinition.SaveDir.RecordPath);// 创建该目录
		if (!dirfile.exists()) {
			dirfile.mkdirs();
		}
		dirfile = new File(MyDefinition.SaveDir.TempPath);// 创建该目录
		if (!dirfile.exists()) {
			dirfile.mkdirs();
		}
		
		// Any leftover temporary file in RecordPath is removed here. The start button later
		// repoints strFilePath into TempPath.
		strFilePath = MyDefinition.SaveDir.RecordPath + "/" + tempFName;// 录制好的文件路径
		path = new File(strFilePath);
		if (path.exists()) {
			path.delete();
		}
		if (!path.getParentFile().exists()) {
			path.getParentFile().mkdirs(); // 创建父文件夹
		}
		// Play and Menu stay disabled until a take is stopped.
		setButtons(false);
		mBtnStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Resources res = getResources();
				String strStart =  (String)res.getText(R.string.btn_start);
				String strStop =  (String)res.getText(R.string.btn_stop);
				if (!isplay) {
					setButtons(false);
					// The previous temporary recording is deleted, so each take starts from an
					// empty file.
					strFilePath = MyDefinition.SaveDir.TempPath  + "/" + tempFName;// 录制好的文件路径
					path = new File(strFilePath);
					if (path.exists()) {
						path.delete();
					}
					strRecordPath = "";
					mBtnStart.setBackgroundResource(R.drawable.stop);
					isplay = true;

					// record() only configures and starts the recorder and then returns. The timer
					// starts right away, so the first ticks may come before recording begins.
					thread = new Thread(new Runnable() {

						@Override
						public void run() {
							record();
						}
					});
					thread.start();
					startTimer();

				} else {
					isplay = false;
					setButtons(true);
					// The timer must be cancelled before the recorder is released, or later ticks
					// would keep reading the meter.
					timer.cancel();
					mBtnStart.setBackgroundResource(R.drawable.start);
					if (mMediaRecorder != null) {
						try {
							// If stop throws, for example when pressed right after starting,
							// releaseRecorder still frees the microphone and clears the field.
							mMediaRecorder.stop();
							mMediaRecorder.release();
							mMediaRecorder = null;
						} catch (Exception e) {
							releaseRecorder();
						}
					}
					try {
						// This waits for the worker, so a new press cannot overlap a record() call
						// that is still setting up.
						thread.join();
					} catch (InterruptedException e) {

					}
					
				}
			}
		});
		mBtnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("RecordActPage","mp3="+String.valueOf(path));
				// This opens the temporary take, or the saved file once save() has run.
				PlayMusic(path);
			}
		});

		mBtnMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenuDialog();
			}
		});
		mBtnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

        // Create an ad.
        AdView mAdView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");

        // Add the ad to an existing view or layout.
        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
        layout.addView(mAdView);
        // Load the ad.
        mAdView.loadAd(new AdRequest());
	}

	/**
	 * A new Timer is made for each take, and its counter starts again at 0. The first run has no
	 * delay, and later runs follow every iTimerUnit ms on the timer's own thread.
	 */
	public void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			int i = 0;

			@Override
			public void run() {
				Log.i("yao", Thread.currentThread().getName());
				Message msg = handler.obtainMessage();
				msg.arg1 = i;
				i++;
				msg.what = UPDATE_TIMEER;
				handler.sendMessage(msg);
			}
	
		}, 0, iTimerUnit);
	}

	/**
	 * A recorder left from an earlier run is stopped and released first, because only one may hold
	 * the microphone. Errors are only logged; a recorder that failed is released and the field
	 * cleared.
	 */
	public void record() {

		try {
			if (mMediaRecorder != null) {
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
			}

			// MediaRecorder requires this order: source, format, encoder, output file, prepare,
			// then start.
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mMediaRecorder.setAudioEncoder(MediaRecorder.OutputFormat.DEFAULT);
			// The output goes to the file that the start button pointed path at, in TempPath.
			mMediaRecorder.setOutputFile(path.getAbsolutePath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (Exception e) {
			Log.v("myring","e.toString() = " + e.toString());
			releaseRecorder();
		}

	}

	/** Frees the microphone after a failed start or stop, or when the screen closes. */
	private void releaseRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * Reads 16-bit big-endian samples from test.pcm on external storage and plays them as mono
	 * 11025 Hz through a streaming AudioTrack.
	 */
	public void play() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/test.pcm");
		// Two bytes make one sample: a 4-byte file gives 2 samples.
		int musicLength = (int) (file.length() / 2);
		short[] music = new short[musicLength];
		InputStream is;
		try {
			is = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			int i = 0;
			// Samples fill the array from the end, so the first sample read lands in music[1] of a
			// 2-sample array and the sound plays reversed. With an odd trailing byte, readShort
			// throws, control goes to the catch, and nothing plays.
			while (dis.available() > 0) {
				music[musicLength - 1 - i] = dis.readShort();
				i++;
			}
			dis.close();

			AudioTrack audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, 11025,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, musicLength,
					AudioTrack.MODE_STREAM);
			audioTrack.play();
			audioTrack.write(music, 0, musicLength);
		} catch (Throwable t) {
			Log.e("AudioTrack", "Playback Failed");
		}
	}
	
	/**
	 * Turns whole seconds into minutes and seconds, adding hours only when there is at least one:
	 * 125 gives "02:05", and 3725 gives 1 h, 2 min, 5 s, shown as "01:02:05".
	 */
	public static String FormatDuration(int iDuration)
    {
    	int iHour;
    	int iMinute;
    	int iSecond;
    	iHour = iDuration/3600;
    	iMinute = (iDuration%3600)/60;
    	iSecond = iDuration%60;    	
    	String strDuration;
    	if(iHour > 0)
    	{
    		strDuration = GetFormatted(iHour) + ":"+GetFormatted(iMinute) +":"+ GetFormatted(iSecond);
    	}
    	else
    	{
    		strDuration = GetFormatted(iMinute) +":"+ GetFormatted(iSecond);
    	}
    	return strDuration;
    }
	
	/**
	 * Pads values below 10 with a leading zero: 7 gives "07", 12 stays "12".
	 */
	public static String GetFormatted(int i)
	{
		String strTmp = ""+i;
		if(i<10)
			strTmp = "0"+strTmp;
		return strTmp;
	}

    /**
     * Does nothing when the file is missing, and ignores the result of delete.
     */
    public static void delFile(String filePathAndName) { 
        String filePath = filePathAndName;
        File myDelFile = new File(filePath);
        if (myDelFile.exists()) {
        	myDelFile.delete();
        }
    }
    
    /**
     * Hands the file to whichever app handles ACTION_VIEW for audio/amr, or shows a toast when the
     * file does not exist.
     */
    public void PlayMusic(File file)
    {
    	 if (!file.exists()) {
	      		Toast.makeText(RecordActivity.this, getString(R.string.no_resources), 2000).show();
	       } else {
	           Intent intent = new Intent();
	           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           intent.setAction(android.content.Intent.ACTION_VIEW);
	           intent.setDataAndType(Uri.fromFile(file), "audio/amr");
	           startActivity(intent);
	       }
    }


	/**
	 * Start and Cancel are never changed here, so they stay usable.
	 */
	public void setButtons(Boolean b) {
		mBtnPlay.setEnabled(b);
		mBtnMenu.setEnabled(b);
	}

	/**
	 * renameTo returns false instead of throwing. The result is not checked, so after a failed
	 * rename the take stays at strIn.
	 */
	public void fileRename(String strIn,String strOut) { 

            File fileIn = new File(strIn);
            File fileOut = new File(strOut);
            Log.v("myring","fileRename strIn = "+ strIn);
            Log.v("myring","fileRename strOut = "+ strOut);
            fileIn.renameTo(fileOut);
   
    } 
	
	private Canvas getDrawCanvas(int iWidth, int iHeight) {

		Canvas canvas =new Canvas();
		Paint paint = mPaint;
		canvas.drawColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int cx = w / 2;
		int cy = h / 2;

		
		return canvas;
	}
	
	/**
	 * The recorder is stopped if it is still running. releaseRecorder then runs after any failure
	 * so the microphone is not kept. Cancelling the timer stops ticks from reaching a finished
	 * activity.
	 */
	@Override 
	protected void onDestroy() { 
        try { 
            if (mMediaRecorder != null) { 
               mMediaRecorder.stop(); 
               mMediaRecorder.release(); 
               mMediaRecorder = null;
            }
        } catch(IllegalStateException ex) {
           ex.printStackTrace();
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
        releaseRecorder();
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();

	} 
	 /**
	  * Copies in 1024-byte chunks. A missing source copies nothing and raises no error, while read
	  * and write errors are passed to the caller.
	  */
	 public static void copyFile(String oldPathFile, String newPathFile) throws Exception {
	  try { 
	   int bytesum = 0; 
	   int byteread = 0; 
	   File oldfile = new File(oldPathFile); 
	   if (oldfile.exists()) { //文件存在时 
	    InputStream inStream = new FileInputStream(oldPathFile); //读入原文件 
	    FileOutputStream fs = new FileOutputStream(newPathFile); 
	    byte[] buffer = new byte[1024]; 
	    while ( (byteread = inStream.read(buffer)) != -1) { 
	     bytesum += byteread; //字节数 文件大小 
	     fs.write(buffer, 0, byteread); 
	    } 
	    inStream.close(); 
	    fs.close(); 
	   } 
	  }
	  catch (Exception e) {
	    throw e;  
	  } 
	 }
	 
	 
	 private void showMenuDialog() {
		new AlertDialog.Builder(RecordActivity.this).setItems(
				R.array.record_menu_dialog,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dealMenuChoose(which);
					}
				}).show();

	}
	 
	 /**
	  * The positions follow the order of R.array.record_menu_dialog. strRecordPath is "" until the
	  * current take is saved, so choices 1 and 2 call save() first when it has not been saved yet.
	  */
	 private void dealMenuChoose(int which) {
			// 0 saves, 1 opens the ringtone choices, and 2 opens the editor, following the order
			// of R.array.record_menu_dialog.
			switch (which) {
			case 0:
				save();
				// The toast is queued after save() returns, whether or not a temporary file was
				// moved.
				sendMessage(SAVE_SUCCESS);
				break;
			case 1:		
				if (!fileExist(strRecordPath)) {
					save();
				}
				showSetDialog();
				break;
			case 2:
				if (!fileExist(strRecordPath)) {
					save();
				}
				edit();
				break;
			}

		}
	 
		/**
		 * Moves the take to RecordPath under a random name and records its metadata. A draw of 42,
		 * for example, gives "rec42.amr".
		 */
		private void save(){
			Log.v("myring","strFilePath = "+strFilePath);
			String strPrefix = ".amr";
			int iRan = (int) (Math.random() * 1000000);
			String filename = recordFName + iRan + strPrefix;
			
			strRecordPath =
					MyDefinition.SaveDir.RecordPath + "/" + filename;
			Log.v("myring","strFilePath = "+strFilePath);
			Log.v("myring","strRecordPath = "+strRecordPath);
			File  fCur = new File(strFilePath);
			Log.v("myring","fCur.exists() = "+fCur.exists());
			
			// The file is moved and path repointed only when the temporary file exists. The
			// metadata row below is inserted in either case.
			if(fCur.exists())
			{
				this.fileRename(strFilePath, strRecordPath);
				path = new File(strRecordPath);
			}
			
			Mp3Info mp3info = new Mp3Info();
			// Everything from the first dot is cut off, so "rec42.amr" is stored as "rec42".
			mp3info.setMp3_name(filename.substring(0, filename.indexOf(".")));
			mp3info.setMp3_path(strRecordPath);

			mycp = new MyContentProvider(RecordActivity.this, handler);
			mycp.insert_audio_meta(mp3info);
		}
		private void edit() {
			Intent editintent = new Intent()
					.setClass(RecordActivity.this, EditActivity.class);
			editintent.putExtra("filename", strRecordPath);
			startActivity(editintent);
		}
		private void sendMessage(int id)
		{
			Message msg = handler.obtainMessage();
			msg.what = id;
			handler.sendMessage(msg);
		}
		
		private void showSetDialog() {

			new AlertDialog.Builder(RecordActivity.this).setItems(
					R.array.set_dialog,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dealSetChoose(which);
						}
					}).show();

		}

		/**
		 * Choices 0 to 2 set the system ringtone, notification or alarm sound. Choice 3 assigns
		 * the file to a contact. The success messages in R.array.set_success use the same index.
		 */
		private void dealSetChoose(int setchoose) {

			String[] array = getResources().getStringArray(
					R.array.set_success);
			if (setchoose != 3) {
				ContentValues values = new ContentValues();
				// The platform picks the internal or external audio table from the path's prefix.
				Uri content_uri = MediaStore.Audio.Media.getContentUriForPath(strRecordPath);
				Cursor cursor = RecordActivity.this
						.getContentResolver().query(
								content_uri, null,
								MediaStore.MediaColumns.DATA + "=?",
								new String[] { strRecordPath }, null);
				// The id is taken from the first column of the row whose DATA equals the saved
				// path. If no row matches, no flag changes and no message appears.
				if(cursor.moveToFirst()&&cursor.getCount()>0){
					String _id = cursor.getString(0);
					Uri myuri;
					switch (setchoose) {
					case 0:
						// Only the chosen category flag is set, and the others are cleared so the
						// file is listed in one category only.
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
								false);
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						getContentResolver().update(content_uri, values,
								MediaStore.MediaColumns.DATA + "=?",

								new String[] { strRecordPath });
						// Appending the row id to the table Uri gives the item Uri that
						// RingtoneManager stores as the default.
						myuri=ContentUris.withAppendedId(content_uri,
								Long.valueOf(_id));
						RingtoneManager.setActualDefaultRingtoneUri(
								RecordActivity.this,
								RingtoneManager.TYPE_RINGTONE,
								myuri);
						Toast.makeText(RecordActivity.this, array[0],
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						values.put(MediaStore.Audio.Media.IS_RINGTONE,
								false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
								true);
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						getContentResolver().update(content_uri, values,
								MediaStore.MediaColumns.DATA + "=?",
								new String[] { strRecordPath });
						myuri=ContentUris.withAppendedId(content_uri,
								Long.valueOf(_id));
						RingtoneManager.setActualDefaultRingtoneUri(
								RecordActivity.this,
								RingtoneManager.TYPE_NOTIFICATION,
								myuri);

						Toast.makeText(RecordActivity.this, array[1],
								Toast.LENGTH_SHORT).show();
						break;
					case 2:
						values.put(MediaStore.Audio.Media.IS_RINGTONE,
								false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
								false);
						values.put(MediaStore.Audio.Media.IS_ALARM, true);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						getContentResolver().update(content_uri, values,
								MediaStore.MediaColumns.DATA + "=?",
								new String[] { strRecordPath });
						myuri=ContentUris.withAppendedId(content_uri,
								Long.valueOf(_id));
						RingtoneManager.setActualDefaultRingtoneUri(
								RecordActivity.this,
								RingtoneManager.TYPE_ALARM, myuri);
						Toast.makeText(RecordActivity.this, array[2],
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			} else {
				setContactRing(strRecordPath, array[3]);
			}

		}
		
		private boolean fileExist(String path) {
			File f = new File(path);
			return f.exists();
		}
		
		private void setContactRing(String path, String msg) {
			this.assingToContactInit(path,msg);
		}

		
		 /**
		  * The path and message are kept in fields because they are needed in onActivityResult,
		  * after the contact picker returns.
		  */
		 public void assingToContactInit(String strFile, String strSuccMessage)
		    {
		    	strFileLocation = strFile;
		    	this.strSuccMessage = strSuccMessage;
		    	doPickRingtone(this);
		    }

		    protected void onActivityResult(int requestCode, int resultCode, Intent data)
		    {
		      // The result is handled only when the request matches the request code 1 used by
		      // doPickRingtone and the picker returned data.
		      if ((requestCode == 1) && (data != null)) {
		        Uri uri = data.getData();
		        // The first path segment is removed: "/a/b/c.amr" becomes "a/b/c.amr", then
		        // "/b/c.amr". The LIKE query then matches any row whose data ends with that
		        // remainder.
		        strFileLocation = strFileLocation.substring(1);
		        int iIndex = strFileLocation.indexOf("/");
		        strFileLocation = strFileLocation.substring(iIndex);

		        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[] { "%" + strFileLocation }, null);
		        Log.v("Ming", ("strFile = " + strFileLocation));
		        Log.v("Ming", ("cursor.getCount() = " + cursor.getCount()));
		        if (cursor.getCount() > 0)
		        {
		          cursor.moveToFirst();
		          int id = cursor.getInt(0);
		          cursor.close();

		          Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
		          // The contact id is the last path segment of the picked Uri: ".../contacts/15"
		          // gives 15.
		          Long lConstant = Long.parseLong(uri.toString().substring(uri.toString().lastIndexOf("/") + 1, uri.toString().length()));
		          assignRingtone2Contact(this, localUri, Long.parseLong(uri.toString().substring(uri.toString().lastIndexOf("/") + 1, uri.toString().length())));
		          Log.v("laolao", ("lConstant = " + lConstant.toString()));
		          Toast.makeText(this, strSuccMessage, 1).show();
		        }
		        else
		        {
		          String strTmp = "Ringtone file can not allocated";
		          Log.v("Ming", strTmp);
		          Toast.makeText(this, strTmp, 1000).show();
		        }
		      }

		      super.onActivityResult(requestCode, resultCode, data);
		    }
		    
		    /**
		     * Stores the audio item Uri in the contact's custom_ringtone column. On Eclair and
		     * later the contacts table row is chosen with an _id selection, and earlier systems
		     * update people/<id> directly.
		     */
		    private void assignRingtone2Contact(Context context, Uri mRingUri, long strID)
		    {
		      ContentValues localContentValues = new ContentValues();
		      localContentValues.put("custom_ringtone", mRingUri.toString());

		      if (isClairOrLater()) {
		        Uri localUri = Uri.parse("content://com.android.contacts/contacts");
		        getContentResolver().update(localUri, localContentValues, "_id=" + strID, null);
		      }
		      else {
		        Uri localUri = Uri.withAppendedPath(getContactUri(), "" + strID);
		        getContentResolver().update(localUri, localContentValues, null, null);
		      }
		    }
		    
		    private Uri getContactUri()
		    {
		      Uri localUri;
		      if (isClairOrLater())
		        localUri = Uri.parse("content://com.android.contacts/contacts");
		      else
		        localUri = Uri.parse("content://contacts/people");
		      return localUri;
		    }
		    
		    private boolean isClairOrLater()
		    {
		      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
		    }
		    
		    
		    /**
		     * Despite its name, this opens a contact picker, not a ringtone picker. Request code 1
		     * ties the result to onActivityResult.
		     */
		    public static void doPickRingtone(Activity activity)
		    {
		      Intent intent = new Intent();
		      intent.setAction(Intent.ACTION_PICK);
		      intent.setData(ContactsContract.Contacts.CONTENT_URI);
		      activity.startActivityForResult(intent, 1);
		    }
}
