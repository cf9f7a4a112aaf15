package com.rentebex.datasource;

import java.util.ArrayList;

/**
 * Unnamed devices connected only to be detected. Nothing fills the list, so checkUUID is false
 * for every address.
 */
public class DeviceListSource {

	private static DeviceListSource instance = null;
	private final ArrayList<String> uuids = new ArrayList<String>();

	private DeviceListSource() {}

	public static synchronized DeviceListSource defaultSrc() {
		if (instance == null) {
			instance = new DeviceListSource();
		}
		return instance;
	}

	public synchronized boolean checkUUID(String uuid) {
		for (String item : uuids) {
			if (item.equalsIgnoreCase(uuid)) {
				return true;
			}
		}
		return false;
	}
}
