/*
 * Keeps one SQLite table of video names in videos.db, created when the database is first opened.
 * open must be called before getAllTitles or insert, because both use the database handle that
 * open stores.
 */
package com.sky.alivewallpapers.paid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The names of the free (active) videos seen on the server, one table of names.
 */
public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "videos.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "videos";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";

	private SQLiteDatabase db;

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The name column rejects null, so a row without a name is refused rather than stored, and
		// AUTOINCREMENT keeps row ids from being reused.
		database.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_NAME + " TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public Database open() {
		db = getWritableDatabase();
		return this;
	}

	/** Column 0 is the row id, column 1 the name. */
	public Cursor getAllTitles() {
		return db.query(TABLE, new String[] { KEY_ROWID, KEY_NAME }, null, null, null, null, null);
	}

	/**
	 * Returns the new row id, or -1 when SQLite refuses the row. Nothing makes names unique, so
	 * the same name can be stored more than once.
	 */
	public long insert(String name) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		return db.insert(TABLE, null, values);
	}
}
