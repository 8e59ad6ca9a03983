/*
 * Reads every row of a given table into Mp3Info objects and drops rows whose stored path no longer
 * names an existing file. The database is opened through DatabaseHelper at version 1 and closed
 * after each read.
 */
package ye.DatabaseHelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ye.Mp3Info.Mp3Info;

public class GetTableInfo {
	private DatabaseHelper dbhelper;

	private Context context;

	public GetTableInfo(Context context)// 构造函数
	{
		this.context = context;
		dbhelper = new DatabaseHelper(context, DatabaseHelper.My_Database,
				null, 1);
	}

	/**
	 * 获得指定表内的信息 return list
	 * 
	 * @param table_name
	 *            需要查询的表
	 */
	public List<Mp3Info> gettableinfo(String table_name) // 显示表的内容
	{
		List<Mp3Info> list = new ArrayList<Mp3Info>();

		SQLiteDatabase db = dbhelper.getReadableDatabase();

		// Columns are requested in the order name, path, duration, size, and the indexes 0 to 3
		// below depend on this order.
		Cursor cursor = db.query(table_name, new String[] { DatabaseHelper.Mp3_Name, DatabaseHelper.Mp3_Path,
				DatabaseHelper.Mp3_Duration, DatabaseHelper.Mp3_Size }, null, null, null, null, null);

		if (cursor.getCount() != 0) 
		{
			// 逐行遍历游标
			while (cursor.moveToNext()) 
			{
				//判断文件是否存在，不存在直接不添加
				if(fileExist(cursor.getString(1))==true)
				{
				Mp3Info mp3info = new Mp3Info();
				// 获得指定游标1列的内容
				mp3info.setMp3_name(cursor.getString(0));
				// 获得指定游标2列的内容
				mp3info.setMp3_path(cursor.getString(1));
				// 获得指定游标3列的内容
				mp3info.setMp3_duration(cursor.getString(2));
				// 获得指定游标4列的内容
				mp3info.setMp3_size(cursor.getString(3));
			
				list.add(mp3info);
				}
				
			}
		}
		// An empty table yields an empty list, never null.
		db.close();
		return list;
	}
	
	/**
	 * 判断文件是否存在
	 */
		private boolean fileExist(String address)
	    {
	        File myFile = new File(address);
	        return myFile.exists();
	    }
}
