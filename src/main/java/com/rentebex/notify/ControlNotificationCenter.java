package com.rentebex.notify;

/**
 * Screens to service: 150 check Bluetooth, 160 scan, 161 connect/disconnect, 162 write, 163 user
 * left.
 */
public class ControlNotificationCenter extends NotificationCenter {

	private static ControlNotificationCenter instance = null;

	public static synchronized ControlNotificationCenter defaultCenter() {
		if (instance == null) {
			instance = new ControlNotificationCenter();
		}
		return instance;
	}
}
