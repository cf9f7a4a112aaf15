/*
 * Holds the live state of connected devices in memory only, one string map per device keyed by its
 * uuid; nothing is persisted. addNewDevice seeds every known key, and devices are found by uuid
 * ignoring case. setValue and the typed getters then read and write single keys, and the named
 * helpers wrap those getters for specific keys. The mem handling key selects a read or write
 * procedure by holding "r" or "w", and the current group and button ids are kept in separate read
 * and write keys.
 */
package com.rentebex.datasource;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceRuntimeSource {
	
	public final static String PELRAVEL_DEVICE_KEYNAME_UUID = "UUID";
	public final static String PELRAVEL_DEVICE_KEYNAME_HW = "HW";
	public final static String PELRAVEL_DEVICE_KEYNAME_SW = "SW";
	public final static String PELRAVEL_DEVICE_KEYNAME_COMMUNICATION_OK = "COMMUNICATION_OK";
	public final static String PELRAVEL_DEVICE_KEYNAME_KEY_NUM = "KEY_NUM";
	public final static String PELRAVEL_DEVICE_KEYNAME_VBR_NUM = "VBR_NUM";
	public final static String PELRAVEL_DEVICE_KEYNAME_MEM_NUM = "MEM_NUM";
	public final static String PELRAVEL_DEVICE_KEYNAME_MEM_CUR_GROUP_ID_READ = "MEM_CUR_GROUP_ID_READ"; //M group id save variable for read mem
	public final static String PELRAVEL_DEVICE_KEYNAME_MEM_CUR_BUTTON_ID_READ = "MEM_CUR_BUTTON_ID_READ"; //M button id save variable for read mem
	public final static String PELRAVEL_DEVICE_KEYNAME_MEM_HANDLING = "MEM_HANDLEING"; //choice between no mem handling, write mem or reading mem procedure...
	public final static String PELRAVEL_DEVICE_KEYNAME_ON_CALIBRATION = "ON_CALIBRATION";
	public final static String PELRAVEL_DEVICE_KEYNAME_ASK_KEY_NUM_RETRY_COUNT = "ASK_KEY_NUM_RETRY_COUNT";
	public final static String PELRAVEL_DEVICE_KEYNAME_MEM_CUR_GROUP_ID_WRITE = "MEM_CUR_GROUP_ID_WRITE"; //M group id save variable for write mem
	public final static String PELRAVEL_DEVICE_KEYNAME_MEM_CUR_BUTTON_ID_WRITE = "MEM_CUR_BUTTON_ID_WRITE"; //M button id save variable for write mem
	
	private static DeviceRuntimeSource instance = null;
	/**
	 * Keeps insertion order; later indexes shift down by one when a device is removed.
	 */
	private ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
	private DeviceRuntimeSource(){}
	
	//singleton...
	public static DeviceRuntimeSource defaultSrc(){
		// Created on the first call and then shared through the static field; it starts with no
		// devices.
		if(instance == null){
			instance = new DeviceRuntimeSource();
		}
		return instance;
	}
	
	//count
	public int count(){
		return devices.size();
	}
	//item at index
	public HashMap<String,String> itemAtIndex(int index){
		// An index past the end gives null here, while itemUUIDAtIndex gives "" instead.
		if(index < devices.size()){
			return devices.get(index);
		} else {
			return null;
		}
	}
	//get the item's value
	public String getValue(String uuid, String itemName){
		// Returns "" for an unknown device, and null for a known device whose map lacks the key.
		HashMap<String,String> item = findDevice(uuid);
		if(item != null){
			return item.get(itemName);
		} else {
			return "";
		}
	}
	/**
	 * An empty value (the fillDefaults default, or a cleared mem id) reads as 0, like a missing
	 * one; a non-numeric value throws NumberFormatException. The retry count starts at "1" and
	 * reads as 1.
	 */
	public int getIntValue(String uuid, String itemName) {
		HashMap<String, String> item = findDevice(uuid);
		if (item != null) {
			String value = item.get(itemName);
			if (value != null && value.length() > 0) {
				return Integer.parseInt(value);
			}
		}
		return 0;
	}
	/**
	 * Only "1" is true. ON_CALIBRATION starts as "0" and every other seeded key as "", so they
	 * read false until set to "1".
	 */
	public boolean getBooleanValue(String uuid, String itemName){
		HashMap<String, String> item = findDevice(uuid);
		if(item != null){
			String value = item.get(itemName);
			if(value != null){
				return value.equals("1");
			}
		}
		return false;
	}
	//set the item's value
	public void setValue(String uuid, String itemName, String itemValue){
		// Unknown devices are ignored rather than created, so addNewDevice must run first.
		HashMap<String, String> item = findDevice(uuid);
		if(item != null){
			item.put(itemName, itemValue);
		}
	}
	
	//add
	public void addNewDevice(String uuid){
		// A uuid already present, ignoring case, is ignored, and the first device's state is kept.
		if(!existDevice(uuid)){
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(PELRAVEL_DEVICE_KEYNAME_UUID, uuid);
			fillDefaults(item);
			devices.add(item);
		}
	}
	//remove
	public void removeDevice(String uuid){
		// Removes only the first device whose uuid matches ignoring case; an unknown uuid changes
		// nothing.
		HashMap<String, String> item;
		boolean foundIt = false;
		HashMap<String, String> found = null;
		for (int i = 0, size = devices.size(); i < size; i++) {
			item = devices.get(i);
			if(item.get(PELRAVEL_DEVICE_KEYNAME_UUID).equalsIgnoreCase(uuid)){
				found = item;
				foundIt = true;
				break;
			}
		}
		if(foundIt){
			devices.remove(found);
		}
	}
	
	//clear
	public void clear() {
		devices.clear();
	}
	
	
	
	//exist device
	public boolean existDevice(String uuid){
		return findDevice(uuid) != null;
	}
	
	public String itemUUIDAtIndex(int index){
		// An index past the end returns "" rather than null.
		return index < devices.size() ? devices.get(index).get(PELRAVEL_DEVICE_KEYNAME_UUID) : "";
	}
	
	//KEY_NUM value
	public int keyNumFor(String uuid){
		return getIntValue(uuid, PELRAVEL_DEVICE_KEYNAME_KEY_NUM);
	}
	//MEM_NUM value
	public int memNumFor(String uuid){
		return getIntValue(uuid, PELRAVEL_DEVICE_KEYNAME_MEM_NUM);
	}
	//MEM_CUR_BUTTON_ID_READ
	public int curMemButtonIdForRead(String uuid){
		return getIntValue(uuid, PELRAVEL_DEVICE_KEYNAME_MEM_CUR_BUTTON_ID_READ);
	}
	//MEM_CUR_GROUP_ID_READ
	public int curMemGroupIdForRead(String uuid){
		return getIntValue(uuid, PELRAVEL_DEVICE_KEYNAME_MEM_CUR_GROUP_ID_READ);
	}
	//MEM_CUR_BUTTON_ID_WRITE
	public int curMemButtonIdForWrite(String uuid){
		return getIntValue(uuid, PELRAVEL_DEVICE_KEYNAME_MEM_CUR_BUTTON_ID_WRITE);
	}
	//MEM_CUR_GROUP_ID_WRITE
	public int curMemGroupIdForWrite(String uuid){
		return getIntValue(uuid, PELRAVEL_DEVICE_KEYNAME_MEM_CUR_GROUP_ID_WRITE);
	}
	
	//IS_MEM_WRITING
	public boolean isMemWrting(String uuid){
		// MEM_HANDLING starts empty, so a new device is neither writing nor reading. "W" also
		// counts because the match ignores case, and an unknown device gives "" and so false.
		String value = getValue(uuid, PELRAVEL_DEVICE_KEYNAME_MEM_HANDLING);
		return value != null ? value.equalsIgnoreCase("w") : false;
	}
	//IS_MEM_READING
	public boolean isMemReading(String uuid){
		String value = getValue(uuid, PELRAVEL_DEVICE_KEYNAME_MEM_HANDLING);
		return value != null ? value.equalsIgnoreCase("r") : false;
	}
	//PELRAVEL_DEVICE_KEYNAME_ON_CALIBRATION
	public boolean isOnCalibration(String uuid){
		return getBooleanValue(uuid, PELRAVEL_DEVICE_KEYNAME_ON_CALIBRATION);
	}
	//PELRAVEL_DEVICE_KEYNAME_ASK_KEY_NUM_RETRY_COUNT
	public int getAskKeyRetryCount(String uuid){
		return getIntValue(uuid, PELRAVEL_DEVICE_KEYNAME_ASK_KEY_NUM_RETRY_COUNT);
	}
	
	
	/**
	 * Uses the same lookup as existDevice.
	 */
	public boolean existDeviceWithUUID(String uuid){
		return findDevice(uuid) != null;
	}

	// returns the last device whose uuid matches, ignoring case
	private HashMap<String,String> findDevice(String uuid){
		HashMap<String,String> item;
		HashMap<String,String> found = null;
		// A null uuid matches nothing, because equalsIgnoreCase returns false for null.
		for (int i = 0, size = devices.size(); i < size; i++) {
			item = devices.get(i);
			if(item.get(PELRAVEL_DEVICE_KEYNAME_UUID).equalsIgnoreCase(uuid)){
				found = item;
			}
		}
		return found;
	}
	
	/**
	 * Seeds every key with "" except ON_CALIBRATION as "0" and the retry count as "1", so getValue
	 * on a new device never returns null for these keys.
	 */
	private void fillDefaults(HashMap<String, String> item){
		item.put(PELRAVEL_DEVICE_KEYNAME_HW, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_SW, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_COMMUNICATION_OK, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_KEY_NUM, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_VBR_NUM, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_MEM_NUM, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_MEM_CUR_GROUP_ID_READ, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_MEM_CUR_BUTTON_ID_READ, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_MEM_HANDLING, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_ON_CALIBRATION, "0");
		item.put(PELRAVEL_DEVICE_KEYNAME_ASK_KEY_NUM_RETRY_COUNT, "1");
		item.put(PELRAVEL_DEVICE_KEYNAME_MEM_CUR_GROUP_ID_WRITE, "");
		item.put(PELRAVEL_DEVICE_KEYNAME_MEM_CUR_BUTTON_ID_WRITE, "");
	}
}
