package com.pelravel.pmcontrol.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.pelravel.pmcontrol.BasicActivity;
import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.GattDataSource;
import com.rentebex.datasource.MemDataSource;
import com.rentebex.datasource.NewDeviceDataSource;
import com.rentebex.datasource.NewDeviceSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.mainservice.MainService;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The phone's part that Robolectric lacks: the BLE feature and the adapter switched on, MainService
 * created (Robolectric creates no service on startService or bindService) and its binder handed to
 * bind requests; and a new process, which forgets every singleton, for a restart of the app.
 */
public class Phone {

	public static MainService start() {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainService service = Robolectric.buildService(MainService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
		return service;
	}

	// what a new process starts from: no singletons, no live activities
	public static void newProcess() {
		ControlNotificationCenter.defaultCenter().reset();
		ConnectionNotificationCenter.defaultCenter().reset();
		GattDataSource.defaultSrc().clear();
		NewDeviceSource.defaultSrc().clear();
		NewDeviceDataSource.defaultSrc().clear();
		DeviceRuntimeSource.defaultSrc().clear();
		BasicActivity.mBufActivites.clear();
		forget(DeviceConfigSource.class, "instance");
		forget(SysConfigSource.class, "instance");
		forget(MemDataSource.class, "instance");
	}

	private static void forget(Class<?> type, String field) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
