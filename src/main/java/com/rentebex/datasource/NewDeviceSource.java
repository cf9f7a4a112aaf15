/*
 * Keeps one string map per found device, with address, name, serial and last-seen time, in the
 * order found. itemAtIndex follows that order. Each lookup goes through findItem, which compares
 * addresses case-insensitively. addUUIDWithName renames an existing entry rather than adding a
 * duplicate. Serial and seen time are set only on entries already present.
 */
package com.rentebex.datasource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Address, name, serial and the time last seen of each device the scan found.
 */
public class NewDeviceSource {

	private final static String KEY_UUID = "UUID";
	private final static String KEY_NAME = "NAME";
	private final static String KEY_SERIAL = "SERIAL";
	private final static String KEY_SEEN = "SEEN";

	private static NewDeviceSource instance = null;
	private final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

	private NewDeviceSource() {}

	public static synchronized NewDeviceSource defaultSrc() {
		if (instance == null) {
			instance = new NewDeviceSource();
		}
		return instance;
	}

	public synchronized void clear() {
		items.clear();
	}

	public synchronized void addUUIDWithName(String uuid, String name) {
		HashMap<String, String> item = findItem(uuid);
		if (item == null) {
			item = new HashMap<String, String>();
			item.put(KEY_UUID, uuid);
			items.add(item);
		}
		item.put(KEY_NAME, name);
	}

	// marks the device as seen now
	public synchronized void ReflashDeivce(String uuid) {
		HashMap<String, String> item = findItem(uuid);
		if (item != null) {
			// Milliseconds since the epoch, stored as decimal text.
			item.put(KEY_SEEN, "" + System.currentTimeMillis());
		}
	}

	public synchronized boolean checkUUID(String uuid) {
		return findItem(uuid) != null;
	}

	public synchronized int count() {
		return items.size();
	}

	public synchronized String itemAtIndex(int index) {
		// An index at or past the end returns null. A negative index throws.
		return index < items.size() ? items.get(index).get(KEY_UUID) : null;
	}

	public synchronized String itemNameFor(String uuid) {
		HashMap<String, String> item = findItem(uuid);
		return item != null ? item.get(KEY_NAME) : null;
	}

	public synchronized void setItemSerialFor(String uuid, String serial) {
		HashMap<String, String> item = findItem(uuid);
		if (item != null) {
			item.put(KEY_SERIAL, serial);
		}
	}

	private HashMap<String, String> findItem(String uuid) {
		for (HashMap<String, String> item : items) {
			// Every entry gets KEY_UUID when created, so this get is never null.
			if (item.get(KEY_UUID).equalsIgnoreCase(uuid)) {
				return item;
			}
		}
		return null;
	}
}
