/*
 * Maps device address to its XBluetoothGatt wrapper for the whole process, through one lazily
 * created instance. Every method synchronizes on it, so callers on different threads can share the
 * map. allKeys and allItems return new lists, so callers can iterate while the map changes. Keys
 * match exactly, unlike the case-insensitive lookups of NewDeviceSource. Adding an address again
 * replaces its wrapper.
 */
package com.rentebex.datasource;

import android.bluetooth.BluetoothGatt;

import com.rentebex.xbluetooth.XBluetoothGatt;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Open GATT links by device address.
 */
public class GattDataSource {

	private static GattDataSource instance = null;
	private final HashMap<String, XBluetoothGatt> items = new HashMap<String, XBluetoothGatt>();

	private GattDataSource() {}

	public static synchronized GattDataSource defaultSrc() {
		if (instance == null) {
			instance = new GattDataSource();
		}
		return instance;
	}

	public synchronized void addItem(String address, XBluetoothGatt gatt) {
		items.put(address, gatt);
	}

	public synchronized XBluetoothGatt itemFor(String address) {
		return items.get(address);
	}

	public synchronized BluetoothGatt itemForCore(String address) {
		XBluetoothGatt item = items.get(address);
		// Null both for an unknown address and for a wrapper holding no gatt.
		return item != null ? item.getGatt() : null;
	}

	public synchronized void removeItem(String address) {
		items.remove(address);
	}

	public synchronized ArrayList<String> allKeys() {
		return new ArrayList<String>(items.keySet());
	}

	public synchronized ArrayList<XBluetoothGatt> allItems() {
		return new ArrayList<XBluetoothGatt>(items.values());
	}

	public synchronized void clear() {
		items.clear();
	}
}
