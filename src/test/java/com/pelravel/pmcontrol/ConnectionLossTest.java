package com.pelravel.pmcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelravel.pmcontrol.stubs.BedController;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.xlib.XBaseServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote gets a dropped link back by itself, the home key lets it go, a closed
 * remote stops reconnecting, and the list leaving the service drops the links.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLossTest {

	@Test
	public void droppedLinkIsReconnectedAndHomeKeyDisconnects() throws InterruptedException {
		BedController bed = new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4);
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		ActivityController<MainControlActivity2> remote = Flow.connect(list, bed);
		DeviceRuntimeSource runtime = DeviceRuntimeSource.defaultSrc();
		assertTrue(bed.isConnected());

		bed.switchOff();
		Flow.idle(500);
		assertFalse(runtime.existDevice(bed.address));

		bed.switchOn();
		// the reconnect timer ticks every 8 s of real time
		for (int n = 0; n < 100 && !bed.isConnected(); n++) {
			Thread.sleep(100);
			Flow.idle(100);
		}
		assertTrue(bed.isConnected());
		assertTrue(runtime.existDevice(bed.address));

		remote.userLeaving();
		Flow.idle(500);
		assertFalse(bed.isConnected());
		remote.pause().stop();

		// the remote back in front reconnects by its timer; closed, it sends no more reconnects
		bed.switchOff();
		remote.restart().resume();
		Flow.idle(500);
		remote.pause().stop().destroy();
		List<Message> connects = new ArrayList<Message>();
		ControlNotificationCenter.defaultCenter().addObserver(connects, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 161 && msg.arg1 == 1) {
					connects.add(msg);
				}
			}
		});
		// the timer ticks every 8 s
		for (int n = 0; n < 85; n++) {
			Thread.sleep(100);
			Flow.idle(100);
		}
		assertTrue(connects.isEmpty());
		list.get().stopScannerTask();
	}

	@Test
	public void theListLeavingTheServiceDropsItsLinks() throws Exception {
		BedController bed = new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4);
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		Flow.connect(list, bed).pause().stop();
		assertTrue(bed.isConnected());
		// what the list's onDestroy does before the app exits
		Method unbind = XBaseServiceActivity.class.getDeclaredMethod("doUnbindService");
		unbind.setAccessible(true);
		unbind.invoke(list.get());
		Flow.idle(500);
		assertFalse(bed.isConnected());
		list.get().stopScannerTask();
	}
}
