/*
 * Keeps motor positions per memory slot in the SQLite table memdata. Rows are keyed by device
 * uuid, button id and group id. storeOrUpdate first updates matching rows and inserts only when
 * none changed, so repeated stores of one triple keep one row. dataFor reads back only rows marked
 * valid. Each call opens and closes the database, and both are synchronized on the single
 * instance.
 */
package com.rentebex.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Memory positions: one SQLite row per device, motor (button id) and memory slot (group id).
 */
public class MemDataSource {

	private static final String DATABASE_NAME = "memdata.db";
	private static final String MEM_DATA_TABLE = "memdata";
	private static final String WHERE_ITEM = "uuid=? and button_id=? and group_id=?";

	private static MemDataSource instance = null;
	private DatabaseHelper dbHelper = null;

	private MemDataSource(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * The first caller's context is kept, and later calls ignore their argument.
	 */
	public static synchronized MemDataSource defaultSrc(Context context) {
		if (instance == null) {
			instance = new MemDataSource(context);
		}
		return instance;
	}

	public synchronized boolean storeOrUpdate(String uuid, MemData data) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("button_id", data.getButtonId());
		values.put("group_id", data.getGroupId());
		values.put("pos_value", data.getPosValue());
		values.put("valid", data.isValid() ? 1 : 0);
		// update returns the number of rows changed. 0 means there is no row for this triple yet.
		boolean isOK = db.update(MEM_DATA_TABLE, values, WHERE_ITEM, whereArgs(uuid, data.getButtonId(), data.getGroupId())) > 0;
		if (!isOK) {
			// insert returns the new row id, or -1 on failure.
			isOK = db.insert(MEM_DATA_TABLE, null, values) > 0;
		}
		db.close();
		return isOK;
	}

	// the valid data of one motor in one memory slot, or null
	public synchronized MemData dataFor(String uuid, int buttonId, int groupId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The valid=1 filter makes a row stored with valid false read as absent, so the result is
		// null.
		Cursor cursor = db.query(MEM_DATA_TABLE, new String[] { "mem_data_id", "pos_value" },
				WHERE_ITEM + " and valid=1", whereArgs(uuid, buttonId, groupId), null, null, null);
		MemData data = null;
		// Only the first matching row is used.
		if (cursor.moveToFirst()) {
			data = new MemData();
			data.setDataId(cursor.getInt(0));
			data.setUuidString(uuid);
			data.setButtonId(buttonId);
			data.setGroupId(groupId);
			data.setPosValue(cursor.getInt(1));
			data.setValid(true);
		}
		cursor.close();
		db.close();
		return data;
	}

	private String[] whereArgs(String uuid, int buttonId, int groupId) {
		// Concatenation gives the text form SQLite binds, and a null uuid becomes "null".
		return new String[] { "" + uuid, "" + buttonId, "" + groupId };
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + MEM_DATA_TABLE
					+ " (mem_data_id integer primary key autoincrement, uuid text not null default '',"
					+ " button_id integer not null default 0, group_id integer not null default 0,"
					+ " pos_value integer not null default 0, valid integer not null default 0);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops every stored position.
			db.execSQL("DROP TABLE IF EXISTS " + MEM_DATA_TABLE);
			onCreate(db);
		}
	}
}
