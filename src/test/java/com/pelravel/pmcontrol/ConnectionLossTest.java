package com.pelravel.pmcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelravel.pmcontrol.stubs.BedController;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.xlib.XBaseServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * Job 10: the remote gets a dropped link back by itself, and the home key lets it go.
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
