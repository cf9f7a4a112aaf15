package com.rentebex.notify;

/**
 * Service to screens: 1000 Bluetooth state, 1010 scan results, 1011 connection, 1012 a reply,
 * 1014, 1016, 1017 and 1019.
 */
public class ConnectionNotificationCenter extends NotificationCenter {

	private static ConnectionNotificationCenter instance = null;

	public static synchronized ConnectionNotificationCenter defaultCenter() {
		if (instance == null) {
			instance = new ConnectionNotificationCenter();
		}
		return instance;
	}
}
