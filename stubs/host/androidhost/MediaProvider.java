/*
 * Stand-in for the Android system's media provider (authority "media") and its media scanner.
 * Robolectric's own provider refuses the _data column, which the devices this app was written for
 * accept. One SQLite audio table answers both content://media/internal/audio/media and
 * content://media/external/audio/media, with or without a row id. The scanner does what the
 * system does on an app's ACTION_MEDIA_SCANNER_SCAN_FILE (ACTION_MEDIA_MOUNTED is the system's
 * own, and an app may not send it): it adds a row for each .mp3 and .amr file at or under the
 * given path that has none yet.
 */
package androidhost;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaProvider extends ContentProvider {
	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("media", "*/audio/media", AUDIO);
		MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database, so rows last only as long as this provider
		// object, unlike the system's stored media table.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table audio (_id integer primary key autoincrement, _data text, title text,"
						+ " _size integer, mime_type text, duration integer, is_ringtone integer, is_notification integer,"
						+ " is_alarm integer, is_music integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The selection with the row id of an item URI added to it. */
	private static String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case AUDIO:
			return selection;
		case AUDIO_ID:
			String byId = "_id=" + ContentUris.parseId(uri);
			return selection == null ? byId : "(" + selection + ") and " + byId;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query("audio", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		if (MATCHER.match(uri) != AUDIO_ID) {
			return "vnd.android.cursor.dir/audio";
		}
		Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != AUDIO) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = helper.getWritableDatabase().insert("audio", null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update("audio", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("audio", where(uri, selection), selectionArgs);
	}

	/** The system's media scanner, started by ACTION_MEDIA_SCANNER_SCAN_FILE for a file: path. */
	public static class Scanner extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			scan(context, new File(intent.getData().getPath()));
		}

		private static void scan(Context context, File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					scan(context, child);
				}
				return;
			}
			String name = file.getName();
			String mime = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".amr") ? "audio/amr" : null;
			if (mime == null) {
				return;
			}
			Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(media, null, MediaStore.MediaColumns.DATA + "=?",
					new String[] {file.getPath()}, null);
			boolean known = cursor.getCount() > 0;
			cursor.close();
			if (!known) {
				// Only path, title, size and type are filled in, so duration stays null, whereas
				// the system's scanner reads it from the file.
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
				context.getContentResolver().insert(media, values);
			}
		}
	}
}
