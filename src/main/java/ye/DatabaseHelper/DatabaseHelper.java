/*
 * Creates the SQLite schema for a single table of audio entries. The table and column names are
 * public constants so that queries elsewhere use the same spelling.
 */
package ye.DatabaseHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String My_Database = "my_database";

	public static final String Zip_Table = "zip_table";

	public static final String ID = "id";

	public static final String Mp3_Name = "mp3_name";

	public static final String Mp3_Path = "mp3_path";
	
	public static final String Mp3_Duration = "mp3_duration";

    public static final String Mp3_Size = "mp3_size";

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The unique name column rejects a second row with the same name. id is a plain int key
		// with no automatic numbering, and the other columns are stored as text.
		db
				.execSQL("create table if not exists " + Zip_Table
						+ "("
						+ ID
						+ " int primary key " 
						+ " ,"
						+ Mp3_Name
						+ " varchar(50) unique , "
						+ Mp3_Path
						+ " varchar(50), "
						+ Mp3_Duration
						+ " varchar(50), "
						+ Mp3_Size
						+ " varchar(50))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
