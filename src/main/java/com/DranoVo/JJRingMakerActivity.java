package com.DranoVo;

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

/**
 * This is the start activity of the application.
 * It unpacks the bundled ring archives and then opens the recent list.
 */
public class JJRingMakerActivity extends Activity {
	/**
	 * Values carried in Message.arg1 rather than Message.what by sendMessage and the handler.
	 */
	public static final int LOAD_BEGITN=101;
	public static final int LOAD_FINISH=102;
	private ProgressDialog load_dialog=null;
	private AssetManager  assetManager=null;
	private  MyContentProvider mycp=null;
	private  DatabaseHelper dbhelper=null;
	private  SQLiteDatabase db=null;
	Handler handler = new Handler() 
	{  
        @Override 
        public void handleMessage(Message msg) 
        { 
            super.handleMessage(msg); 
              switch(msg.arg1)
              {
              case LOAD_BEGITN:
            	  setProgressDialog();
            	  break;
              // Finishing this activity after starting the recent list keeps the unpack screen out
              // of the back stack.
              case LOAD_FINISH:
            	   if(load_dialog!=null)
            		   load_dialog.dismiss();
            	   Intent i=new Intent().setClass(JJRingMakerActivity.this,RecentActivity.class);
            	   startActivity(i);
            	   finish();
              }
        }  
	};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        dbhelper=new DatabaseHelper(JJRingMakerActivity.this, "my_database", null, 1);
        init();
        
        //Here begins the main programing...
        new UnzipFileTask().execute();
        
    }
    /**
     * Closing at destroy, not on pause, leaves a paused screen's handle to the background unpack;
     * it is reopened only by getZipFile.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(db!=null)
		db.close();
    }
    
    private void init()
    {
    	getScreenSize();
    	createFolder();
    }
    
    /**
     * Create the resource folders
     */
    private void createFolder() {
    	String packagename=getPackageName();
        MyDefinition.ZipMp3.Save_Dir=packagename+File.separator+"zip";
        // Appending the version code gives each installed version its own marker folder, so an
        // update unpacks the archives again.
        MyDefinition.ZipMp3.Judge_Dir=packagename+File.separator+"judge"+getVersionCode();
    	MyDefinition.SaveDir.DownLoadPath="/sdcard/JJRingMaker/"+packagename+File.separator+"download";
    	MyDefinition.SaveDir.TempPath="/sdcard/JJRingMaker/"+packagename+File.separator+"temp";
    	MyDefinition.SaveDir.RecordPath="/sdcard/JJRingMaker/"+packagename+File.separator+"record";
    	MyDefinition.SaveDir.EditPath="/sdcard/JJRingMaker/"+packagename+File.separator+"edit";
    	
    	File file=new File("/sdcard/JJRingMaker/");
    	if(!file.exists())
    	{
    		file.mkdirs();
    	}
	}
    /**
     * delete any folders
     * @param folderPath
     * @throws Exception
     */
    public void deleteFolder(String folderPath) throws Exception{   
       try{  
    	   //delete all files in the folder
    	  delAllFile(folderPath);   
          File myFilePath = new File(folderPath);  
          boolean result=myFilePath.delete() || !myFilePath.exists(); 
          if(result==false)
          {
          	throw new IOException("Folder:"+folderPath+",delete failed");
          }      
       }catch (IOException e){  
         throw new Exception("delete folder wrong",e);  
       }  
     }  
     /**
      * Deleting the path directly succeeds for a file or an empty folder; only if that fails are
      * the children removed. The folder itself is left in place, and deleteFolder removes it
      * afterwards.
      */
     public static boolean delAllFile(String filePath) throws IOException{  
    	 //check if this file exists
         File file = new File(filePath);
         if (!file.exists()) {
             throw new IOException("Folder not exist:"+file.getName());
         }
         boolean rslt=file.delete(); 
         if(!rslt)
         {
        	 //delete all the files in the folder
        	 File[] subs=file.listFiles();
        	 // rslt holds only the result of the last child's delete, so an earlier failed delete
        	 // is not reported.
        	 for(int i=0;i<=subs.length-1;i++)
        	 {
        		 if(subs[i].isDirectory())
        		 {
        			 delAllFile(subs[i].toString());
        		 }
        		 rslt=subs[i].delete() || !subs[i].exists();
        	 }        	 
         }
       if(!rslt)
       {
      	 throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+file.getName());
       }
       return true;
     }
    /**
     * Get version code.
     * @return
     */
    private int getVersionCode()
    {
    	// Stays 0 if the package lookup throws, which gives the marker folder the suffix 0.
    	int versioncode=0;
    	try{
    		PackageManager pm=getPackageManager();
    		PackageInfo pi=pm.getPackageInfo(getPackageName(), 0);
    		versioncode=pi.versionCode;
    		
    	}catch(Exception e){}
    	return versioncode;
    }
    /**
     * Adapte for different ads.
     */
	private void getScreenSize()
    {
    	DisplayMetrics dm=new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	double density=dm.density;
    	double width=dm.widthPixels;
    	double height=dm.heightPixels;
    	MyDefinition.SCREEN.density=density;
    	MyDefinition.SCREEN.width=(int)width;
    	MyDefinition.SCREEN.height=(int)height;
    	MyDefinition.ADTYPE.adsize=AdSize.BANNER;
    	// The width in pixels picks a per-row count, but the value is overwritten with 10000
    	// straight after.
    	switch ((int)width) {
		case 240:
			MyDefinition.SCREEN.itemsize=4;
			break;
		case 320:
			MyDefinition.SCREEN.itemsize=5;
			break;
		case 480:
			MyDefinition.SCREEN.itemsize=6;
			break;
		default:
			MyDefinition.SCREEN.itemsize=10;
			break;
		}
    	MyDefinition.SCREEN.itemsize=10000;
    }
	private void setProgressDialog()
	{
		load_dialog=new ProgressDialog(JJRingMakerActivity.this);
		 load_dialog.setMessage(getResources().getText(R.string.loading).toString());
		 load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 load_dialog.show();
	}
	private void sendMessage(int choose)
	{
		Message msg=handler.obtainMessage();
		msg.arg1=choose;
		handler.sendMessage(msg);
	}
	
	private void getZipFile() {
		assetManager=getAssets();
		String[] ziparray=null;
		//get file names undre asset
		try{
			// Lists only the top level of assets; only names ending in ".zip" are unpacked below.
			ziparray=assetManager.list("");
			
		}catch(IOException e1)
		{
			e1.printStackTrace();
		}
		String zippath="/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Save_Dir+File.separator;
		String judgepath="/sdcard/JJRingMaker/"+MyDefinition.ZipMp3.Judge_Dir+File.separator;
		File zipdir=new File(zippath);
		File judgedir=new File(judgepath);
		db=dbhelper.getWritableDatabase();
		// A missing marker folder means this version has not unpacked yet, so the table is emptied
		// and every archive is unpacked again.
		if(!judgedir.exists())
		{
			//If judge folder is not exist,it means it is the first time for users to use this APK
			//When users use the apk for the second time,it will not decompress the .zip files.
			db.execSQL("delete from zip_table ;");
			//The delete_old string resource decides whether old unpacked files are removed ("y").
			String ifdelete=getResources().getText(R.string.delete_old).toString();
			//delete the previous .zip files
			if(ifdelete.equals("y"))
			{
				if(zipdir.exists())
				{
					try {
						deleteFolder(zippath);
						db.execSQL("delete from zip_table ;");
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
			//recreate the .zip folder
			zipdir.mkdirs();
			//unzip the .zip files
			for(int i=0;i<ziparray.length;i++)
			{
				String part=ziparray[i];
				if(part.endsWith(".zip"))
				{
					// Each archive gets a folder named after it without the extension, e.g.
					// "rings.zip" becomes "<zip dir>/rings/".
					String unzippath=zippath+part.substring(0, part.lastIndexOf("."))+File.separator;
					db = dbhelper.getWritableDatabase();
					unzipFile(part,unzippath,zippath);
				}
			}
		}
		else
		{
			//If the judge folder is exist, we don't need to unzip the .zip files
			//But we also need to judge if the .zip folder is empty.
			//If the .zip folder is not empty, we will insert all thems into database
			//determine whether the .zip folder is empty
			String ringPath=zippath+"rings"+File.separator;
			File ringDir=new File(ringPath);
			// When the marker already exists, only ring files not yet in the table are added,
			// matched by file name.
			if(ringDir.exists())
			{
				//Get the size of files in the .zip(bin)/rings folder 
				File[] files=ringDir.listFiles();
				for(int i=files.length-1;i>=0;i--)
				{   
					//make sure if  the mp3 file has already existed
					//if not, add its information into the database
					ContentValues values=new ContentValues();
					String name=files[i].getName();
					Cursor c=db.rawQuery("select * from zip_table where mp3_name = ?",new String[]{name});
					if(c.getCount()==0)
					{
						values.put("mp3_name", files[i].getName());
						values.put("mp3_path", files[i].getPath());
						values.put("mp3_size", String.valueOf(files[i].length()));
						
						MediaPlayer mediaplayer=new MediaPlayer();
						try{
							FileInputStream fis=new FileInputStream(files[i]);
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						}catch(Exception e){
							e.printStackTrace();
						}
						// getDuration is read even when prepare threw, so a file that fails to
						// prepare is still stored with whatever value the player returns.
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);
					}
					else
					{
						System.out.println(c.getCount()+" "+files[i].getName());
					}	        	
					c.close();
				}
				db.close();
			}
		}
		//Make a judge folder
		judgedir.mkdirs();
	}
	
	
	private void unzipFile(String strZipPath,String strTargetPath,String strTargetPathUpper)
    {
    	final int BUFFER_SIZE = 4096; 
		File dirfile=new File(strTargetPath);
		dirfile.mkdirs();
		InputStream input=null;
		try {
			input = assetManager.open(strZipPath);
			ZipInputStream zipinput=new ZipInputStream(input);
			FileOutputStream output=null;
			BufferedOutputStream boutput=null;
			ZipEntry zipentry=null;
			String strentry=null;
			int count = 0; 
			byte[] buffer=null;
			File file=null;
			String path;
			String filename="filename";
			while((zipentry=zipinput.getNextEntry())!=null)
			{	
				try{
					buffer = new byte[BUFFER_SIZE];
					// Underscores in entry names become spaces, so the stored file names differ
					// from the names in the archive.
					strentry=zipentry.getName().replace("_", " ");
					path= strTargetPath+strentry;
					file=new File(path);
					filename=file.getName();
					// Only ".mp3" entries are written to disk, but the database insert below runs
					// for every entry; for other entries the open of the unwritten file usually
					// throws and is only logged.
					if(filename.endsWith(".mp3"))
					{
						output=new FileOutputStream(file);
						boutput=new BufferedOutputStream(output,BUFFER_SIZE);
	
						try 
						{ 
							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this copies one entry at a time.
							while ((count = zipinput.read(buffer, 0, BUFFER_SIZE)) != -1) 
							{ 
								boutput.write(buffer, 0, count); 
							} 
							boutput.flush();
							boutput.close(); 
						} 
						catch (Exception ex) { throw ex; } 
					}
					
					try{
						ContentValues values=new ContentValues();
						values.put("mp3_name", filename);
						values.put("mp3_path", file.getPath());
						values.put("mp3_size", String.valueOf(file.length()));
						
						FileInputStream fis=new FileInputStream(file);
						MediaPlayer mediaplayer=new MediaPlayer();
						try{
							
							mediaplayer.setDataSource(fis.getFD());
							mediaplayer.prepare();
							fis.close();
						}catch(Exception e){
							e.printStackTrace();
						}
						values.put("mp3_duration", mediaplayer.getDuration());
						mediaplayer.release();
						db.insert("zip_table", null, values);	
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				catch(Exception e)
				{ 
					e.printStackTrace();
				} 					
			}
			input.close();
			// The database is closed after each archive; getZipFile reopens it before the next one.
			db.close();
			mycp=new MyContentProvider(this);
			mycp.update_audio_meta();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }
	//delete this version's marker folder before exiting this App
    @Override
    public void onBackPressed() {
    	// Back removes only this version's marker folder, so the next launch unpacks again;
    	// downloads, recordings and edits stay.
    	try {
			deleteFolder("/sdcard/JJRingMaker/" + MyDefinition.ZipMp3.Judge_Dir);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
    	super.onBackPressed();
    };
    
	 private class UnzipFileTask extends AsyncTask
	 {

		@Override
		protected Object doInBackground(Object... params) {
			getZipFile();
			try {
				// The one-second pause keeps the loading dialog on screen even when nothing needs
				// unpacking.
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
