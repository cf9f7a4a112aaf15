/*
 * Holds the BluetoothDevice objects a scan has found, in a single lazily created instance. addItem
 * skips a device whose address already appears in the list, comparing addresses
 * case-insensitively, so repeated scan results keep one entry each.
 */
package com.rentebex.datasource;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * The devices the running scan has found.
 */
public class NewDeviceDataSource {

	private static NewDeviceDataSource instance = null;
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private NewDeviceDataSource() {}

	public static synchronized NewDeviceDataSource defaultSrc() {
		if (instance == null) {
			instance = new NewDeviceDataSource();
		}
		return instance;
	}

	public synchronized void clear() {
		devices.clear();
	}

	public synchronized boolean contain(BluetoothDevice device) {
		for (BluetoothDevice item : devices) {
			// Compares addresses, not objects, so two BluetoothDevice instances for one address
			// count as the same.
			if (item.getAddress().equalsIgnoreCase(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	public synchronized void addItem(BluetoothDevice device) {
		if (!contain(device)) {
			devices.add(device);
		}
	}
}
