/*
 * Keeps per-device configuration as string maps in memory, keyed by a device uuid, and mirrors
 * them to one SQLite table row per device. load replaces the in-memory list with the table's rows,
 * the getters and setValueWithKey work only on that list, and save writes back each item flagged
 * dirty: by update when its uuid already has a row, by insert otherwise. A key maps to a column by
 * its position in columnKeys, so that one array drives table creation, reading and writing.
 * Removing a device is written to the table at once rather than on save.
 */
package com.rentebex.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentebex.xlib.XLog;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceConfigSource {

	/**
	 * Not in columnKeys: the uuid lives in its own sysconfig_uuid column and is the lookup key for
	 * every map.
	 */
	public final static String PELRAVEL_CONFIG_KEYNAME_UUID = "PELRAVEL_CONFIG_KEYNAME_UUID";
	public final static String PELRAVEL_CONFIG_KEYNAME_IS_NEW_DEVICE = "PELRAVEL_CONFIG_KEYNAME_IS_NEW_DEVICE";
	public final static String PELRAVEL_CONFIG_KEYNAME_CODE = "PELRAVEL_CONFIG_KEYNAME_CODE";
	public final static String PELRAVEL_CONFIG_KEYNAME_NAME = "PELRAVEL_CONFIG_KEYNAME_NAME";
	public final static String PELRAVEL_CONFIG_KEYNAME_KEY_NUM = "PELRAVEL_CONFIG_KEYNAME_KEY_NUM";
	public final static String PELRAVEL_CONFIG_KEYNAME_VBR_NUM = "PELRAVEL_CONFIG_KEYNAME_VBR_NUM";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_NUM = "PELRAVEL_CONFIG_KEYNAME_MEM_NUM";
	
	public final static String PELRAVEL_CONFIG_KEYNAME_PAIRED = "PELRAVEL_CONFIG_KEYNAME_PAIRED";
	public final static String PELRAVEL_CONFIG_KEYNAME_ENTRY = "PELRAVEL_CONFIG_KEYNAME_ENTRY";
	
	/**
	 * These keys carry no prefix, but only their position in columnKeys decides which column holds
	 * them; moving an entry makes existing rows map to a different key.
	 */
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_0 = "MEM_BUTTON_NAME_0";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_0 = "MEM_BUTTON_ICON_0";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_1 = "MEM_BUTTON_NAME_1";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_1 = "MEM_BUTTON_ICON_1";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_2 = "MEM_BUTTON_NAME_2";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_2 = "MEM_BUTTON_ICON_2";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_3 = "MEM_BUTTON_NAME_3";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_3 = "MEM_BUTTON_ICON_3";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_4 = "MEM_BUTTON_NAME_4";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_4 = "MEM_BUTTON_ICON_4";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_5 = "MEM_BUTTON_NAME_5";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_5 = "MEM_BUTTON_ICON_5";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_6 = "MEM_BUTTON_NAME_6";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_6 = "MEM_BUTTON_ICON_6";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_7 = "MEM_BUTTON_NAME_7";
	public final static String PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_7 = "MEM_BUTTON_ICON_7";
	
	public final static String PELRAVEL_CONFIG_KEYNAME_MOTO_1_REVERSE = "PELRAVEL_CONFIG_KEYNAME_MOTO_1_REVERSE";
	public final static String PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE = "PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE";
	public final static String PELRAVEL_CONFIG_KEYNAME_MOTO_3_REVERSE = "PELRAVEL_CONFIG_KEYNAME_MOTO_3_REVERSE";
	public final static String PELRAVEL_CONFIG_KEYNAME_MOTO_4_REVERSE = "PELRAVEL_CONFIG_KEYNAME_MOTO_4_REVERSE";
	
	// marks an item that has changed since it was loaded or saved
	private final static String DEVICE_CONFIG_KEYNAME_IS_DIRT = "DEVICE_CONFIG_KEYNAME_IS_DIRT";
	/**
	 * Flags are stored as the strings "1" and "0"; getBooleanValueWithKey treats only "1" as true.
	 */
	private final static String VALUE_YES = "1";
	private final static String VALUE_NO = "0";
	
	// key at index i is stored in column sysconfig_%02x(i); empty entries are reserved columns
	private final static String[] columnKeys = new String[] { 
			PELRAVEL_CONFIG_KEYNAME_IS_NEW_DEVICE,
			PELRAVEL_CONFIG_KEYNAME_CODE,
			PELRAVEL_CONFIG_KEYNAME_NAME,
			PELRAVEL_CONFIG_KEYNAME_KEY_NUM,
			PELRAVEL_CONFIG_KEYNAME_VBR_NUM,
			PELRAVEL_CONFIG_KEYNAME_MEM_NUM,
			PELRAVEL_CONFIG_KEYNAME_PAIRED,
			PELRAVEL_CONFIG_KEYNAME_ENTRY,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_0,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_1,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_2,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_3,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_4,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_5,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_6,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_NAME_7,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_0,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_1,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_2,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_3,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_4,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_5,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_6,
			PELRAVEL_CONFIG_KEYNAME_MEM_BUTTON_ICON_7,
			PELRAVEL_CONFIG_KEYNAME_MOTO_1_REVERSE,
			PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE,
			PELRAVEL_CONFIG_KEYNAME_MOTO_3_REVERSE,
			PELRAVEL_CONFIG_KEYNAME_MOTO_4_REVERSE,
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
	};
	
	//singleton
	private static DeviceConfigSource instance = null;
	/**
	 * Creates the one instance lazily, and the context given on that first call is the one the
	 * helper keeps; later contexts are ignored. The list stays empty until load is called.
	 */
	public static DeviceConfigSource defaultSrc(Context context){
		if (instance == null) {
			instance = new DeviceConfigSource(context);
		}
		return instance;
	}
	
	// returns the result of the last dirty item written, false if none was written
	public boolean save(){
		// A fresh handle is opened on each call and closed before returning, so the database field
		// holds a closed handle between calls.
		database = dbHelper.getWritableDatabase();
		if (database != null) {
			boolean isSaved = false;
			HashMap<String,String> item;
			String uuid;
			for (int i = 0, size = items.size(); i < size; i++) {
				item = items.get(i);
				uuid = item.get(PELRAVEL_CONFIG_KEYNAME_UUID);
				String isDirty = item.get(DEVICE_CONFIG_KEYNAME_IS_DIRT);
				// Items that were loaded and not changed are skipped; only items marked by
				// addDeviceInConfigSrc or setValueWithKey are written.
				if(isDirty != null && isDirty.equals(VALUE_YES)){
					boolean isOK = false;
					// Existence is checked against the table on every save, so a device added
					// after load is inserted the first time and updated on later saves.
					if(existsInDatabase(database, uuid)){
						isOK = updateRow(database, uuid, item);
						if(!isOK){
							XLog.e("DeviceConfigSource", "save update item fail for uuid:" + uuid);
						}
					} else {
						isOK = insertRow(database, uuid, item);
						if(!isOK){
							XLog.e("DeviceConfigSource", "save insert item fail for uuid:" + uuid);
						}
					}
					isSaved = isOK;
				}
			}
			database.close();
			return isSaved;
		} else {
			return false;
		}
	}
	
	public boolean load(){
		database = dbHelper.getWritableDatabase();
		if (database != null) {
			
			// Only the named keys are read. With 28 named keys, keyCount is 29 and the columns are
			// sysconfig_uuid plus sysconfig_00 to sysconfig_1b. This relies on every named key
			// coming before the empty entries in columnKeys.
			int keyCount = countNonEmptyKeys(columnKeys) + 1;
			String[] columns = new String[keyCount];
			columns[0] = "sysconfig_uuid";
			
			for (int i = 1; i < keyCount; ++i) {
				// The offset is needed because slot 0 holds the uuid column; for example i = 12
				// gives index 11, formatted in hex as sysconfig_0b.
				columns[i] = String.format("sysconfig_%02x", i-1);
			}
			Cursor cursor = database.query(DEVICE_CONFIG_TABLE, columns,
					null, null, null, null, null);
			
			// Clearing before reading drops any dirty items not yet saved, so call save first to
			// keep them.
			items.clear();
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					HashMap<String, String> item = new HashMap<String, String>();
					String str = cursor.getString(cursor
							.getColumnIndex("sysconfig_uuid"));
					item.put(PELRAVEL_CONFIG_KEYNAME_UUID, str);
					int columnIndex;
					for (int i = 0; i < keyCount - 1; ++i) {
						columnIndex = cursor.getColumnIndex(String.format(
								"sysconfig_%02x", i));
						if (columnIndex >= 0) {
							str = cursor.getString(columnIndex);
						}
						// NULL cells become an empty string, so a loaded key never reads as null.
						if(str == null){
							str = "";
						}
						item.put(columnKeys[i], str);
					}
					// Freshly loaded rows match the table, so they start clean and save skips them
					// until they change.
					item.put(DEVICE_CONFIG_KEYNAME_IS_DIRT, VALUE_NO);
					items.add(item);
					cursor.moveToNext();
				}
			}
			cursor.close();
			database.close();
			// Returns true also when the table has no rows.
			return true;
		} else {
			return false;
		}
	}
	
	public boolean existDevice(String uuid){
		return findItem(uuid) != null;
	}
	
	public boolean addDeviceInConfigSrc(String uuid){
		// Adds only when no item matches, ignoring case. The new item gets every named key as ""
		// and is dirty, so the next save inserts its row.
		if(!existDevice(uuid)){
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(PELRAVEL_CONFIG_KEYNAME_UUID, uuid);
			fillDefaults(item);
			item.put(DEVICE_CONFIG_KEYNAME_IS_DIRT, VALUE_YES);
			items.add(item);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes the first matching item from memory. Only if one was found does it delete every row
	 * whose stored uuid equals the given uuid exactly; this delete happens at once, not on save.
	 */
	public boolean removeDeviceInConfigSrc(String uuid){
		HashMap<String,String> item;
		boolean foundIt = false;
		HashMap<String,String> found = null;
		for (int i = 0, size = items.size(); i < size; i++) {
			item = items.get(i);
			String loopUuid = item.get(PELRAVEL_CONFIG_KEYNAME_UUID);
			if(loopUuid.equalsIgnoreCase(uuid)){
				found = item;
				foundIt = true;
				break;
			}
		}
		if(foundIt){
			items.remove(found);
			database = dbHelper.getWritableDatabase();
			if (database != null) {
				database.delete(DEVICE_CONFIG_TABLE, "sysconfig_uuid=?", new String[]{"" + uuid});
				database.close();
			}
		}
		return foundIt;
	}
	
	public int itemCount(){
		return items.size();
	}
	
	/**
	 * Returns "" for an unknown device, but null for a known device whose map lacks the key.
	 */
	public String getValueWithKey(String key,String uuid){
		HashMap<String, String> item = findItem(uuid);
		if(item != null){
			return item.get(key);
		} else {
			return "";
		}
	}
	/**
	 * Only "1" gives true; an unknown device, a missing or empty value and any other string give
	 * false.
	 */
	public boolean getBooleanValueWithKey(String key,String uuid){
		HashMap<String, String> item = findItem(uuid);
		if(item != null){
			String value = item.get(key);
			if(value != null && value.length() > 0){
				return value.equals(VALUE_YES);
			}
		}
		return false;
	}
	/**
	 * Falls back to 0 for an unknown device, an empty value or text that does not parse: "12"
	 * gives 12, while "1.5" gives 0.
	 */
	public int getIntValueWithKey(String key, String uuid){
		HashMap<String, String> item = findItem(uuid);
		if(item != null){
			String value = item.get(key);
			if(value != null && value.length() > 0){
				int intVal = 0;
				try {
					intVal = Integer.parseInt(value);
				} catch (Exception e) {
					
				}
				return intVal;
			}
		}
		return 0;
	}
	/**
	 * Uses the same fallbacks as the int getter, with 0.0f: "2.5" gives 2.5f, while "x" gives
	 * 0.0f.
	 */
	public float getFloatValueWithKey(String key, String uuid){
		HashMap<String, String> item = findItem(uuid);
		if(item != null){
			String value = item.get(key);
			if(value != null && value.length() > 0){
				float floatVal = 0.0f;
				try {
					floatVal = Float.parseFloat(value);
				} catch (Exception e) {
					
				}
				return floatVal;
			}
		}
		return 0.0f;
	}
	
	/**
	 * Creates the device on first use, then stores the value and marks the item dirty; nothing
	 * reaches the table until save. Any key is accepted, but only keys in columnKeys are written
	 * to columns.
	 */
	public boolean setValueWithKey(String key, String value, String uuid){
		HashMap<String, String> item = findItem(uuid);
		if(item == null){
			addDeviceInConfigSrc(uuid);
			item = findItem(uuid);
		}
		if(item != null){
			item.put(key, value);
			item.put(DEVICE_CONFIG_KEYNAME_IS_DIRT, VALUE_YES);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the live map, so a value put directly into it does not set the dirty flag and is not
	 * saved unless a setter also marks the item. An index at or past the end gives null.
	 */
	public HashMap<String, String> itemAtIndex(int index){
		if(index < items.size()){
			return items.get(index);
		} else {
			return null;
		}
	}
	public String itemUUIDAtIndex(int index){
		HashMap<String, String> item = itemAtIndex(index);
		if(item != null){
			return item.get(PELRAVEL_CONFIG_KEYNAME_UUID);
		} else {
			return null;
		}
	}
	
	// returns the last item whose uuid matches, ignoring case
	private HashMap<String, String> findItem(String uuid) {
		HashMap<String,String> item;
		HashMap<String,String> found = null;
		// A null uuid finds nothing, and items whose stored uuid is null are skipped.
		if(uuid != null){
			for (int i = 0, size = items.size(); i < size; i++) {
				item = items.get(i);
				String loopUuid = item.get(PELRAVEL_CONFIG_KEYNAME_UUID);
				if(loopUuid != null && loopUuid.equalsIgnoreCase(uuid)){
					found = item;
				}
			}
		}
		return found;
	}
	/**
	 * Empty entries are skipped, so the map gets only the 28 named keys, each as "", and no ""
	 * key.
	 */
	private void fillDefaults(HashMap<String, String> item){
		String key;
		for (int i = 0, size = columnKeys.length; i < size; i++) {
			key = columnKeys[i];
			if(key.length() > 0){
				item.put(key, "");
			}
		}
	}
	
	//database
	private static final String DATABASE_NAME = "deviceconfig.db";
	private static final String DEVICE_CONFIG_TABLE = "deviceconfig";

	private Context context = null;
	
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	/**
	 * Each map holds the uuid under PELRAVEL_CONFIG_KEYNAME_UUID, the named keys and the dirty
	 * flag; the flag is never written to a column.
	 */
	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private DeviceConfigSource(Context context) {
		this.context = context;
		// Version 1: changing it runs onUpgrade, which drops all stored configuration.
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, 1);
	}

	private int countNonEmptyKeys(String[] names) {
		int count = 0;
		for (int i = 0, size = names.length; i < size; i++) {
			if (names[i].length() > 0) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * The SQL '=' compares text with SQLite's default case-sensitive collation, unlike the
	 * in-memory lookups, which ignore case.
	 */
	private boolean existsInDatabase(SQLiteDatabase db, String uuid){
		Cursor cursor = db.query(DEVICE_CONFIG_TABLE, new String[] { "device_config_id" }, "sysconfig_uuid=?",
				new String[] { "" + uuid }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Writes every columnKeys slot from sysconfig_00 upward, reserved ones included; absent keys
	 * and empty entries are written as "". The uuid column is left unchanged. Returns true only
	 * when at least one row changed.
	 */
	private boolean updateRow(SQLiteDatabase db, String uuid, HashMap<String, String> item){
		String table = DEVICE_CONFIG_TABLE;
		String whereClause = "sysconfig_uuid=?";
		String[] whereArgs = new String[] { "" + uuid };
		
		ContentValues values = new ContentValues();
		String value;
				
		int i = 0;
		for (String key : columnKeys) {
			value = item.get(key);
			if(value == null){
				value = "";
			}
			values.put(String.format("sysconfig_%02x", i), value);
			i++;
		}
		int aff = db.update(table, values, whereClause, whereArgs);
		if (aff > 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Uses the same column layout as updateRow plus sysconfig_uuid; insert returns -1 on failure,
	 * so only a positive row id counts as success.
	 */
	private boolean insertRow(SQLiteDatabase db, String uuid, HashMap<String, String> item){
		ContentValues values = new ContentValues();
		values.put("sysconfig_uuid", uuid);
		String value;
		int i = 0;
		for (String key : columnKeys) {
			value = item.get(key);
			if(value == null){
				value = "";
			}
			values.put(String.format("sysconfig_%02x", i), value);
			++i;
		}
		long rowId = db.insert(DEVICE_CONFIG_TABLE, null, values);
		if (rowId > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates one text column per columnKeys entry, empty entries included, so reserved
			// columns already exist for keys added later; for example, index 27 becomes
			// sysconfig_1b. Every column rejects NULL and defaults to ''.
			int length = columnKeys.length;
			String sql = "create table " + DEVICE_CONFIG_TABLE
					+ " (device_config_id integer primary key autoincrement,"
					+ " sysconfig_uuid text not null default ''";

			StringBuilder sb = new StringBuilder(sql);

			for (int i = 0; i < length; ++i) {
				sb.append(", ");
				sb.append(String.format("sysconfig_%02x", i));
				sb.append(" text not null default ''");
			}
			sb.append(");");
			
			XLog.v("DeviceConfigDatabaseHelper",
					"onCreate to create the device cfg table:" + sb.toString());
			db.execSQL(sb.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored row and rebuilds the table empty.
			db.execSQL("DROP TABLE IF EXISTS " + DEVICE_CONFIG_TABLE);
			onCreate(db);
		}
	}
}
