package com.pelravel.pmcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelravel.pmcontrol.stubs.BedController;
import com.pelravel.pmcontrol.stubs.Phone;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.NotificationCenter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Steps a person takes, run through the app's own screens: start, wait, tap a device.
 */
public class Flow {

	// lets time pass on the main looper and gives the app's timer threads real time to post
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static ActivityController<DeviceListActivity> start(BedController... beds) {
		Phone.start();
		for (BedController bed : beds) {
			bed.switchOn();
		}
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		idle(3000);
		// a rescan posted late by the app's scan timer empties the list until the stand-ins advertise again
		for (int n = 0; n < 50 && !listed(list.get(), beds); n++) {
			idle(100);
		}
		return list;
	}

	private static boolean listed(DeviceListActivity list, BedController... beds) {
		for (BedController bed : beds) {
			if (rowOf(list, bed.address) < 0 || row(list, bed.address) == null) {
				return false;
			}
		}
		return true;
	}

	public static int rowOf(DeviceListActivity list, String address) {
		ListView view = (ListView) list.findViewById(R.id.listViewDeviceList);
		for (int n = 0; n < view.getCount(); n++) {
			if (address.equals(view.getItemAtPosition(n))) {
				return n;
			}
		}
		return -1;
	}

	public static View row(DeviceListActivity list, String address) {
		ListView view = (ListView) list.findViewById(R.id.listViewDeviceList);
		return view.getChildAt(rowOf(list, address) - view.getFirstVisiblePosition());
	}

	// taps the device in the list and opens the screen the app starts for it
	public static ActivityController<MainControlActivity2> connect(ActivityController<DeviceListActivity> list, BedController bed) {
		ListView view = (ListView) list.get().findViewById(R.id.listViewDeviceList);
		int position = rowOf(list.get(), bed.address);
		view.performItemClick(row(list.get(), bed.address), position, position);
		idle(1500);
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		list.pause().stop();
		return Robolectric.buildActivity(MainControlActivity2.class, next).setup();
	}

	// whether the service's bus to the screens still holds the screen as an observer
	public static boolean observing(Activity screen) throws ReflectiveOperationException {
		Field observers = NotificationCenter.class.getDeclaredField("observers");
		observers.setAccessible(true);
		return ((Map<?, ?>) observers.get(ConnectionNotificationCenter.defaultCenter())).containsKey(screen);
	}

	public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, next).setup();
	}
}
