/*
 * Holds settings in an in-memory map that is written to the table only by save(). load() replaces
 * the map with the table's rows, and save() writes every entry with insert-or-replace on the key.
 * The background bitmap is derived from the path, width and height entries. Both load and
 * setBackgroundDraw re-decode it at once, and getBackgroundDrawable wraps the cached result. All
 * public methods synchronize on the single instance.
 */
package com.rentebex.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.rentebex.xlib.XLog;

import java.util.HashMap;
import java.util.Map;

/**
 * App settings as a key/value map, kept in memory until save() writes it to SQLite, and the
 * background picture, whose path and size are settings too.
 */
public class SysConfigSource {

	private final static String KEY_BACKGROUND_PATH = "BACKGROUND_PATH";
	private final static String KEY_BACKGROUND_WIDTH = "BACKGROUND_WIDTH";
	private final static String KEY_BACKGROUND_HEIGHT = "BACKGROUND_HEIGHT";
	private final static String VALUE_YES = "1";

	private static final String DATABASE_NAME = "sysconfig.db";
	private static final String SYS_CONFIG_TABLE = "sysconfig";

	private static SysConfigSource instance = null;

	private final Context context;
	private final DatabaseHelper dbHelper;
	private final HashMap<String, String> items = new HashMap<String, String>();
	/**
	 * null means the default background is shown.
	 */
	private Bitmap background = null;

	private SysConfigSource(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * The first caller's context is kept, and later calls ignore their argument.
	 */
	public static synchronized SysConfigSource defaultSrc(Context context) {
		if (instance == null) {
			instance = new SysConfigSource(context);
		}
		return instance;
	}

	public synchronized boolean load() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(SYS_CONFIG_TABLE, new String[] { "config_key", "config_value" }, null, null, null, null, null);
		// Cleared after the query, so keys changed only in memory and never saved are lost.
		items.clear();
		while (cursor.moveToNext()) {
			items.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		db.close();
		// Recomputed so the cached bitmap matches the loaded path and size.
		background = decodeBackground();
		return true;
	}

	public synchronized boolean save() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isSaved = true;
		for (Map.Entry<String, String> item : items.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("config_key", item.getKey());
			values.put("config_value", item.getValue());
			// config_key is the primary key, so a row with the same key is replaced. A -1 result
			// makes isSaved false through &=, yet the remaining entries are still written. A null
			// value fails here because config_value is not null.
			isSaved &= db.insertWithOnConflict(SYS_CONFIG_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
		}
		db.close();
		return isSaved;
	}

	public synchronized boolean getBooleanValueWithKey(String key) {
		// Only "1" reads as true. A missing key reads as false.
		return VALUE_YES.equals(items.get(key));
	}

	public synchronized void setValueWithKey(String key, String value) {
		items.put(key, value);
	}

	/**
	 * Stores the picture's path and the size it is shown at; an empty path means the default
	 * background.
	 */
	public synchronized void setBackgroundDraw(Context context, int width, int height, String path) {
		items.put(KEY_BACKGROUND_PATH, path);
		items.put(KEY_BACKGROUND_WIDTH, "" + width);
		items.put(KEY_BACKGROUND_HEIGHT, "" + height);
		// Decoded now, so screens see the new picture at once. The path persists only once save()
		// runs.
		background = decodeBackground();
	}

	// a new drawable each call, so that screens do not share one; null for the default
	public synchronized Drawable getBackgroundDrawable() {
		return background != null ? new BitmapDrawable(context.getResources(), background) : null;
	}

	private Bitmap decodeBackground() {
		String path = items.get(KEY_BACKGROUND_PATH);
		if (path == null || path.length() == 0) {
			return null;
		}
		// decodeFile returns null for a missing or undecodable file, which falls back to the
		// default.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			XLog.w("SysConfigSource", "background not readable:" + path);
			return null;
		}
		int width = intValue(KEY_BACKGROUND_WIDTH);
		int height = intValue(KEY_BACKGROUND_HEIGHT);
		// Scales only when both sizes are positive. For example, width 1080 with height 0 keeps
		// the file's own size.
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}

	private int intValue(String key) {
		try {
			// A missing entry (null) or non-numeric text makes parseInt throw, giving 0.
			return Integer.parseInt(items.get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + SYS_CONFIG_TABLE
					+ " (config_key text primary key, config_value text not null default '');");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + SYS_CONFIG_TABLE);
			onCreate(db);
		}
	}
}
