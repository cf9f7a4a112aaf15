/*
 * Drives DeviceListActivity through Flow, Phone and BedController objects, then checks what the
 * screen did through its ListView rows, started intents, toasts, the LE scan callbacks and the
 * runtime and config sources. Every row item is a device address string, so rows, name, tap and
 * longPress all find a device by its address. store saves addresses through DeviceConfigSource
 * before the list starts, and a test that opens the list keeps it in the list field so the @After
 * method can stop the scanner.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravel.pmcontrol.stubs.BedController;
import com.pelravel.pmcontrol.stubs.Phone;
import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.mainservice.MainService;
import com.rentebex.notify.ConnectionNotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher screen: start, the device list, connecting, long-press rename/delete.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last three constructor arguments are the key, vibrator and memory counts, as the
	 * KEY_NUM, VBR_NUM and MEM_NUM values read back for bed4 show.
	 */
	private final BedController bed4 = new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4);
	private final BedController bed8 = new BedController("00:11:22:33:44:08", "pelravel bed 8", 8, 2, 8);
	private final BedController bed6 = new BedController("00:11:22:33:44:06", "pelravel bed 6", 6, 0, 2);
	/**
	 * JUnit builds a new instance for each test, so this field stays null in a test that never
	 * assigns it, and stopScanner then does nothing.
	 */
	private ActivityController<DeviceListActivity> list;

	@After
	public void stopScanner() {
		// the scanner timer is a real thread: stop it so that it does not rescan in later tests
		if (list != null) {
			list.get().stopScannerTask();
		}
	}

	@Test
	public void startBindsServiceAndShowsScannedDevice() {
		list = Flow.start(bed4);
		// The list both starts MainService and binds to it, which leaves exactly one bound
		// connection.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// The row's item is the scanned bed's address, not its advertised name.
		assertEquals(Arrays.asList(bed4.address), rows(list.get()));
	}

	@Test
	public void bluetoothOffAsksToSwitchItOnAndRefusalClosesApp() {
		Phone.start();
		// With the adapter disabled, the list sends ACTION_REQUEST_ENABLE through
		// startActivityForResult.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		Flow.idle(500);
		ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertFalse(list.get().isFinishing());
		// The activity finishes only once RESULT_CANCELED is fed back for that same request.
		shadowOf(list.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(list.get().isFinishing());
	}

	@Test
	public void phoneWithoutBleGetsToastAndAppCloses() {
		Phone.start();
		// With the BLE feature off, create alone is enough to show the toast and start finishing.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// a finishing activity gets no onStart/onResume on a phone
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).create().get();
		assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listShowsNewAndStoredDevicesAndOfflineOnesCanNotBeTapped() {
		// bed4 and bed6 are stored, and bed4 and bed8 advertise. So bed4 is stored and online,
		// bed8 is new, and bed6 is stored but offline.
		store(bed4.address, bed6.address);
		list = Flow.start(bed4, bed8);
		DeviceListActivity screen = list.get();
		String pm = app.getString(R.string.pm_name);
		// Three rows, because the stored and advertising addresses are merged and bed4 is counted
		// once.
		assertEquals(3, rows(screen).size());
		assertEquals(pm, name(screen, bed4.address));
		// A device that is not stored gets new_device appended to the pm_name label.
		assertEquals(pm + app.getString(R.string.new_device), name(screen, bed8.address));
		assertEquals(pm, name(screen, bed6.address));
		assertTrue(Flow.row(screen, bed8.address).isEnabled());
		View offline = Flow.row(screen, bed6.address);
		// The offline row is disabled and grey. A tap on it still reaches the list's item click,
		// which answers with a toast and starts no remote.
		assertFalse(offline.isEnabled());
		assertEquals(Color.GRAY, ((TextView) offline.findViewById(R.id.device_name)).getCurrentTextColor());

		tap(screen, bed6.address);
		Flow.idle(500);
		assertEquals(app.getString(R.string.not_found_pelravel_device), ShadowToast.getTextOfLatestToast());
		assertFalse(startedRemote(screen));
	}

	@Test
	public void listGroupsStoredOnlineThenNewThenStoredOffline() {
		// The stored order is bed6 then bed4, but with bed6 offline the rows run stored online,
		// then new, then stored offline.
		store(bed6.address, bed4.address);
		list = Flow.start(bed4, bed8);
		assertEquals(Arrays.asList(bed4.address, bed8.address, bed6.address), rows(list.get()));
		// Once bed6 advertises it joins the stored online group and leads it, ahead of bed4, which
		// matches the stored order.
		bed6.switchOn();
		Flow.idle(1500);
		assertEquals(Arrays.asList(bed6.address, bed4.address, bed8.address), rows(list.get()));
	}

	@Test
	public void tapStoresDeviceConnectsAsksCountsAndVersionsAndOpensRemote() {
		list = Flow.start(bed4);
		tap(list.get(), bed4.address);
		Flow.idle(1500);
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(MainControlActivity2.class.getName(), next.getComponent().getClassName());
		assertEquals(bed4.address, next.getStringExtra(MainControlActivity2.EXTRAS_DEVICE_ADDRESS));
		// After the tap the bed gets three requests in this order: 0x02, answered with the counts
		// read below, then 0x00 and 0x01.
		assertEquals(Arrays.asList(0x02, 0x00, 0x01), codes(bed4));
		DeviceRuntimeSource runtime = DeviceRuntimeSource.defaultSrc();
		assertEquals("4", runtime.getValue(bed4.address, "KEY_NUM"));
		assertEquals("0", runtime.getValue(bed4.address, "VBR_NUM"));
		assertEquals("4", runtime.getValue(bed4.address, "MEM_NUM"));
		assertEquals("01.02", runtime.getValue(bed4.address, "HW"));
		assertEquals("02.07", runtime.getValue(bed4.address, "SW"));

		// The address is read back after Phone.newProcess and a fresh load, so the tap must have
		// saved it through DeviceConfigSource.
		Phone.newProcess();
		DeviceConfigSource stored = DeviceConfigSource.defaultSrc(app);
		stored.load();
		assertTrue(stored.existDevice(bed4.address));
	}

	@Test
	public void noAnswerGivesConnectFailedAndScanningResumes() {
		list = Flow.start(bed4);
		// The bed is switched off only after it was listed, so the tap targets a listed device
		// that never answers.
		bed4.switchOff();
		tap(list.get(), bed4.address);
		// The wait lets the connect attempt fail into the connect_failed toast.
		Flow.idle(3500);
		assertEquals(app.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(startedRemote(list.get()));
		// A registered LE scan callback shows that scanning was started again after the failure.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void keyCountAnswerFallsBackTo8KeysAndReadsTwoByteMemoryCount() {
		// No bed advertises here. The answers are posted straight on ConnectionNotificationCenter
		// as message 1012, with the bytes under the key data.
		list = Flow.start();
		DeviceRuntimeSource runtime = DeviceRuntimeSource.defaultSrc();
		runtime.addNewDevice(bed8.address);
		Bundle reply = new Bundle();
		// In {0x02, 5, 2, 0x01, 0x90}, the key byte 5 gives KEY_NUM 8, the vibrator byte gives 2,
		// and 0x01 0x90 give the two-byte memory count 0x0190 = 400.
		reply.putByteArray("data", new byte[] { 0x02, 5, 2, 0x01, (byte) 0x90 });
		ConnectionNotificationCenter.defaultCenter().notify(1012, 0, 0, bed8.address, reply);
		Flow.idle(100);
		assertEquals("8", runtime.getValue(bed8.address, "KEY_NUM"));
		assertEquals("2", runtime.getValue(bed8.address, "VBR_NUM"));
		assertEquals("400", runtime.getValue(bed8.address, "MEM_NUM"));

		// a version answer from a device the runtime source does not hold yet adds it
		reply.putByteArray("data", new byte[] { 0x00, 0, 1, 0, 2 });
		// The bytes 0, 1, 0, 2 after code 0x00 come out as HW 01.02.
		ConnectionNotificationCenter.defaultCenter().notify(1012, 0, 0, bed4.address, reply);
		Flow.idle(100);
		assertEquals("01.02", runtime.getValue(bed4.address, "HW"));
	}

	@Test
	public void longPressRenamesAndDeletesAndBothAreKeptAfterRestart() {
		store(bed6.address);
		list = Flow.start(bed4);
		DeviceListActivity screen = list.get();

		// The first long press opens the menu dialog, and Cancel closes it again.
		longPress(screen, bed4.address);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		menu.findViewById(R.id.buttonCancel).performClick();
		assertFalse(menu.isShowing());

		longPress(screen, bed4.address);
		// Each long press shows the same dialog object again, so menu still refers to the menu
		// shown now; the check on bed6 later relies on this.
		menu.findViewById(R.id.buttonRename).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) rename.findViewById(R.id.editTextNewName);
		// A name of only spaces counts as blank and is refused with the can_not_be_blank toast.
		name.setText("  ");
		rename.findViewById(R.id.buttonRename).performClick();
		assertEquals(app.getString(R.string.can_not_be_blank), ShadowToast.getTextOfLatestToast());
		name.setText("Guest bed");
		rename.findViewById(R.id.buttonRename).performClick();
		Flow.idle(200);
		assertEquals("Guest bed", name(screen, bed4.address));

		// bed6 is stored but offline, yet a long press on its disabled row still opens the menu.
		longPress(screen, bed6.address);
		assertTrue(menu.isShowing());
		menu.findViewById(R.id.buttonDelete).performClick();
		Flow.idle(200);
		// Deleting removes the stored offline bed6, which leaves only the advertising bed4.
		assertEquals(Arrays.asList(bed4.address), rows(screen));

		// The list is rebuilt after a new process, so the deletion and the new name must both have
		// been saved.
		list.pause().stop();
		Phone.newProcess();
		list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		Flow.idle(1000);
		assertEquals(Arrays.asList(bed4.address), rows(list.get()));
		assertEquals("Guest bed", name(list.get(), bed4.address));
	}

	// devices stored in an earlier session
	private void store(String... addresses) {
		// A new process comes first so that the list, started later, loads these addresses as
		// stored ones.
		Phone.newProcess();
		DeviceConfigSource src = DeviceConfigSource.defaultSrc(app);
		for (String address : addresses) {
			src.addDeviceInConfigSrc(address);
		}
		src.save();
	}

	private static List<String> rows(DeviceListActivity screen) {
		ListView view = (ListView) screen.findViewById(R.id.listViewDeviceList);
		List<String> rows = new ArrayList<String>();
		for (int n = 0; n < view.getCount(); n++) {
			rows.add((String) view.getItemAtPosition(n));
		}
		return rows;
	}

	private static String name(DeviceListActivity screen, String address) {
		return ((TextView) Flow.row(screen, address).findViewById(R.id.device_name)).getText().toString();
	}

	/**
	 * performItemClick calls the list's item click listener for the row at the address's position,
	 * and the position is also passed as the id.
	 */
	private static void tap(DeviceListActivity screen, String address) {
		ListView view = (ListView) screen.findViewById(R.id.listViewDeviceList);
		int position = Flow.rowOf(screen, address);
		view.performItemClick(Flow.row(screen, address), position, position);
	}

	// a finger held on the row until the long press fires
	private static void longPress(DeviceListActivity screen, String address) {
		ListView view = (ListView) screen.findViewById(R.id.listViewDeviceList);
		View row = Flow.row(screen, address);
		// The touch lands 10 px inside the row's top-left corner so that it falls on that row.
		float x = row.getLeft() + 10;
		float y = row.getTop() + 10;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// A second of looper time passes before ACTION_UP, whose event time is 1000, so the
		// long-press timeout runs out while the finger is still down.
		Flow.idle(1000);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		Flow.idle(100);
	}

	/**
	 * getNextStartedActivity takes each intent off the queue, so a second call sees only
	 * activities started after the first.
	 */
	private static boolean startedRemote(DeviceListActivity screen) {
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
			// Intents with no component are skipped.
			if (next.getComponent() != null && next.getComponent().getClassName().equals(MainControlActivity2.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first byte of each command is masked to 0 to 255, so codes of 0x80 and above compare as
	 * positive ints.
	 */
	private static List<Integer> codes(BedController bed) {
		List<Integer> codes = new ArrayList<Integer>();
		for (byte[] command : bed.commands()) {
			codes.add(command[0] & 0xff);
		}
		return codes;
	}
}
