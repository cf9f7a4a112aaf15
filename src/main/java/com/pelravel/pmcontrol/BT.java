/*
 * Creates a BleService from the stored Context into a static field shared across the app.
 */
package com.pelravel.pmcontrol;

import android.content.Context;

public class BT {
	private Context context;
	public static BleService bleService;

	public BT() {}

	BT(Context context) {
		this.context = context;
	}

	public void createBleService() {
		bleService = new BleService(context);
	}
}
