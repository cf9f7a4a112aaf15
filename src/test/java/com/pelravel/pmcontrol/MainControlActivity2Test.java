/*
 * Runs MainControlActivity2 end to end. Each test starts the list with a BedController through
 * Flow and taps the device so the list launches the remote. It then drives the keys, the memory
 * grid and its dialogs with touches and clicks. It checks the frames the bed recorded, the motor
 * positions, the toasts, and what DeviceConfigSource and MemDataSource keep. hold mixes real
 * sleeps with looper time and waits until the recorded commands stop changing, while tick moves
 * only the main looper so frame timing can be checked one millisecond at a time.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelravel.pmcontrol.stubs.BedController;
import com.pelravel.pmcontrol.stubs.Phone;
import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.MemDataSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.mainservice.CmdFormater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote (MainControlActivity2): entry, keys, memories, slot icons and names, reached from the
 * app's start, against a stand-in controller with 4 keys, no vibrators and 4 memories; then the
 * rules the memories rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainControlActivity2Test {

	private final BedController bed = new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4);
	/**
	 * The remote opened last; a test replaces it when it builds a new screen.
	 */
	private ActivityController<MainControlActivity2> remote;
	private final List<ActivityController<MainControlActivity2>> remotes = new ArrayList<ActivityController<MainControlActivity2>>();

	// the remotes' sender timers are real threads: pause them, or a later test hears them
	@After
	public void pauseRemotes() {
		for (ActivityController<MainControlActivity2> controller : remotes) {
			controller.pause();
		}
	}

	// 5 Entry
	@Test
	public void firstUseAsksBedOrChairAndBuildsTheBedKeypad() {
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		// The under-bed light is switched on before connecting, which gives the bed keypad six
		// keys with 0x70 at index 4.
		SysConfigSource.defaultSrc(list.get()).setValueWithKey("UNDER_BED_LIGHT_ONOFF", "1");
		MainControlActivity2 screen = connect(list, bed);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutEntrySelection).getVisibility());
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.tableLayoutKeyBoard).getVisibility());

		screen.findViewById(R.id.buttonBedEntry).performClick();
		// Choosing the bed stores entry 1 for this address, and the chair stores 2.
		assertEquals(1, DeviceConfigSource.defaultSrc(screen).getIntValueWithKey(DeviceConfigSource.PELRAVEL_CONFIG_KEYNAME_ENTRY, bed.address));
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutEntrySelection).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tableLayoutKeyBoard).getVisibility());
		// 4 keys with the under-bed light: a 2 x 3 grid whose fifth key is the light (0x70)
		List<Button> keys = keys(screen);
		assertEquals(6, keys.size());
		// Three table rows of two keys each.
		assertEquals(3, ((TableLayout) screen.findViewById(R.id.tableLayoutKeyBoard)).getChildCount());
		// Commands are cleared so that codes() starts with the light key's first frame.
		bed.clearCommands();
		hold(150, keys.get(4));
		assertEquals(0x70, codes().get(0).intValue());

		// the choice is kept for the device: the next remote for it shows the keypad at once
		remotes.remove(remote.pause());
		// Built from the first screen's intent, so the new remote carries the same device address.
		remote = Robolectric.buildActivity(MainControlActivity2.class, screen.getIntent()).setup();
		remotes.add(remote);
		MainControlActivity2 again = remote.get();
		assertNotEquals(View.VISIBLE, again.findViewById(R.id.linearLayoutEntrySelection).getVisibility());
		assertEquals(6, keys(again).size());
	}

	// 5 Entry, chair: the fixed chair list, whatever the bed settings
	@Test
	public void chairEntryBuildsTheChairKeypad() {
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		// The light is on here too, yet the chair keypad's key at index 4 sends 0x50, not 0x70.
		SysConfigSource.defaultSrc(list.get()).setValueWithKey("UNDER_BED_LIGHT_ONOFF", "1");
		MainControlActivity2 screen = connect(list, bed);
		screen.findViewById(R.id.buttonChairEntry).performClick();
		assertEquals(2, DeviceConfigSource.defaultSrc(screen).getIntValueWithKey(DeviceConfigSource.PELRAVEL_CONFIG_KEYNAME_ENTRY, bed.address));
		List<Button> keys = keys(screen);
		assertEquals(6, keys.size());
		bed.clearCommands();
		hold(150, keys.get(4));
		assertEquals(0x50, codes().get(0).intValue());

		// a remote for a device whose key count is not known yet shows no keys, for chair or bed
		Intent unknown = new Intent(screen, MainControlActivity2.class).putExtra(MainControlActivity2.EXTRAS_DEVICE_ADDRESS, "00:11:22:33:44:99");
		// No KEY_NUM was ever stored for this address, so both entries build an empty table.
		remotes.add(remote = Robolectric.buildActivity(MainControlActivity2.class, unknown).setup());
		remote.get().findViewById(R.id.buttonChairEntry).performClick();
		assertEquals(0, keys(remote.get()).size());
		remote.get().findViewById(R.id.buttonBedEntry).performClick();
		assertEquals(0, keys(remote.get()).size());
	}

	// 6 Drive
	@Test
	public void holdingAKeyDrivesTheMotorAndLettingGoStopsIt() {
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		// Only motor 2 is reversed for this device. Key 0 below drives motor 1, and its frames
		// stay 0x12.
		DeviceConfigSource.defaultSrc(list.get()).setValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE", "1", bed.address);
		MainControlActivity2 screen = connect(list, bed);
		screen.findViewById(R.id.buttonBedEntry).performClick();
		List<Button> keys = keys(screen);
		bed.clearCommands();

		// A hold sends one 0x12 frame per 60 ms while the key is down, then five 0x80 frames after
		// release. So for 400 ms held there are at most 400 / 60 + 2 = 8 drive frames, with
		// integer division.
		long held = hold(400, keys.get(0));
		List<byte[]> sent = bed.commands();
		int frames = sent.size() - 5;
		assertTrue("frames " + frames + " in " + held + " ms", frames >= 2 && frames <= held / 60 + 2);
		for (int n = 0; n < sent.size(); n++) {
			// Every frame is the code followed by 0, 1, 0, 0.
			assertArrayEquals(new byte[] { (byte) (n < frames ? 0x12 : 0x80), 0, 1, 0, 0 }, sent.get(n));
		}
		// Each drive frame moves motor 1 by BedController.STEP and the stop frames move nothing,
		// so the position counts the drive frames.
		assertEquals(frames * BedController.STEP, bed.position(1));

		// two keys at once send nothing
		touch(keys.get(0), MotionEvent.ACTION_DOWN);
		// With two keys down, nothing is sent once the commands are cleared, not even during 300
		// ms of real time.
		touch(keys.get(2), MotionEvent.ACTION_DOWN);
		Flow.idle(100);
		bed.clearCommands();
		sleep(300);
		Flow.idle(100);
		assertEquals(0, bed.commands().size());
		touch(keys.get(0), MotionEvent.ACTION_UP);
		touch(keys.get(2), MotionEvent.ACTION_UP);
	}

	// 7 Save a memory
	@Test
	public void savingSlotM2StoresBothMotorPositions() {
		MainControlActivity2 screen = remote();
		List<Button> keys = keys(screen);
		// Key 0 moves motor 1 up and key 3 moves motor 2 down, so the saved positions differ in
		// sign, as checked below.
		hold(200, keys.get(0));
		hold(200, keys.get(3));
		bed.clearCommands();

		// Slot index 1 is M2. Tapping it opens the slot dialog, which has the save button.
		tapSlot(screen, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave2Memory).performClick();
		Flow.idle(300);
		// The save asks each motor for its position, 0x10 for motor 1 and then 0x20 for motor 2.
		assertEquals(list(0x10, 0x20), codes());
		assertEquals(screen.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());

		Phone.newProcess();
		MemDataSource memories = MemDataSource.defaultSrc(RuntimeEnvironment.getApplication());
		// dataFor takes the address, a zero-based motor index and the slot.
		assertEquals(bed.position(1), memories.dataFor(bed.address, 0, 1).getPosValue());
		assertEquals(bed.position(2), memories.dataFor(bed.address, 1, 1).getPosValue());
		assertTrue(bed.position(1) > 0 && bed.position(2) < 0);
		// Slot 0 was never saved, so it has no entry.
		assertNull(memories.dataFor(bed.address, 0, 0));
	}

	// 8 Restore a memory
	@Test
	public void longPressingAStoredSlotRestoresItAndAnEmptyOneOffersToSave() {
		MainControlActivity2 screen = remote();
		List<Button> keys = keys(screen);
		hold(200, keys.get(0));
		hold(200, keys.get(3));
		int m1 = bed.position(1);
		int m2 = bed.position(2);
		save(screen, 1);
		hold(200, keys.get(1));
		hold(200, keys.get(2));
		// Keys 1 and 2 move both motors away from the saved positions, so the restore must bring
		// them back.
		assertNotEquals(m1, bed.position(1));
		bed.clearCommands();

		GridView grid = (GridView) screen.findViewById(R.id.gridViewMemory);
		longPressSlot(screen, 1);
		// The reading_memory toast shows at once, and the frames follow on the sender's ticks.
		assertEquals(screen.getString(R.string.reading_memory), ShadowToast.getTextOfLatestToast());
		Flow.idle(150);
		List<byte[]> sent = bed.commands();
		assertEquals(2, sent.size());
		// A restore frame carries the saved position big-endian in bytes 1 to 4, 0x11 for motor 1
		// and 0x21 for motor 2. A position of 0x190 goes out as 0, 0, 1, 0x90.
		assertArrayEquals(new byte[] { 0x11, (byte) (m1 >> 24), (byte) (m1 >> 16), (byte) (m1 >> 8), (byte) m1 }, sent.get(0));
		assertArrayEquals(new byte[] { 0x21, (byte) (m2 >> 24), (byte) (m2 >> 16), (byte) (m2 >> 8), (byte) m2 }, sent.get(1));
		// These two frames alone bring the bed back to the saved positions.
		assertEquals(m1, bed.position(1));
		assertEquals(m2, bed.position(2));

		// Lifting the finger from the grid queues five 0x03 frames behind the two restore frames,
		// seven in all.
		touch(grid, MotionEvent.ACTION_UP);
		Flow.idle(400);
		sent = bed.commands();
		assertEquals(7, sent.size());
		for (int n = 2; n < 7; n++) {
			assertArrayEquals(new byte[] { 0x03, 0, 0, 0, 0 }, sent.get(n));
		}

		// an empty slot offers to save instead, and OK saves
		bed.clearCommands();
		longPressSlot(screen, 2);
		Dialog offer = ShadowDialog.getLatestDialog();
		// A slot with nothing saved answers a long press with a CustomDialog offering to save, not
		// a restore.
		assertTrue(offer instanceof CustomDialog);
		// The finger is lifted first; confirm then runs the same save as the slot dialog, 0x10 and
		// then 0x20.
		touch(grid, MotionEvent.ACTION_UP);
		offer.findViewById(R.id.confirm_btn).performClick();
		Flow.idle(400);
		assertEquals(list(0x10, 0x20), codes());
		// Slot 2 holds m1 for motor 1 because the restore above moved the bed back to the saved
		// positions.
		assertEquals(m1, MemDataSource.defaultSrc(screen).dataFor(bed.address, 0, 2).getPosValue());
	}

	// 9 Slot icon and name
	@Test
	public void aSlotTakesTheChosenIconAndNameAndKeepsThem() {
		MainControlActivity2 screen = remote();
		tapSlot(screen, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonChangeIcon).performClick();
		// buttonChangeIcon starts ChangeIconActivity for a result.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ChangeIconActivity.class.getName(), request.intent.getComponent().getClassName());
		ChangeIconActivity icons = Robolectric.buildActivity(ChangeIconActivity.class, request.intent).setup().get();
		ListView themes = (ListView) icons.findViewById(R.id.listViewTheme);
		// Seven icon themes are listed.
		assertEquals(7, themes.getCount());
		// Picking item 4 finishes the picker. Its result code and intent are handed to the remote
		// by hand, because Robolectric does not pass results between activities built on their
		// own.
		themes.performItemClick(themes.getChildAt(4), 4, 4);
		assertTrue(icons.isFinishing());
		shadowOf(screen).receiveResult(request.intent, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());

		tapSlot(screen, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonRename).performClick();
		Dialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.editTextNewName)).setText("Nap");
		rename.findViewById(R.id.buttonRename).performClick();
		Flow.idle(100);
		// The theme at index 4 shows as mem_05_movie.
		assertSlot(screen, 0, R.drawable.mem_05_movie, "Nap");

		// a restart: the remote left, a new process, the list, the device and a new remote for it
		remotes.remove(remote.pause().stop());
		assertSlot(remote(), 0, R.drawable.mem_05_movie, "Nap");
	}

	// the save asks each motor in turn: KEY_NUM 8 means 4 motors, and it ends after the last
	@Test
	public void aSaveAsksEveryMotorOfTheDeviceAndEndsAfterTheLast() {
		// 8 keys, no vibrators and 8 memories.
		BedController bed8 = new BedController("00:11:22:33:44:08", "pelravel bed 8", 8, 0, 8);
		ActivityController<DeviceListActivity> list = Flow.start(bed8);
		MainControlActivity2 screen = connect(list, bed8);
		screen.findViewById(R.id.buttonBedEntry).performClick();
		for (int motor = 1; motor <= 4; motor++) {
			// These frames go straight to bed8 and set motor n to 0x100 + n from the last two
			// bytes. Motor 3 gets {0x31, 0, 0, 1, 3}, which is 0x103.
			CmdFormater.write(bed8.address, new byte[] { (byte) (motor * 0x10 + 1), 0, 0, 1, (byte) motor });
		}
		Flow.idle(200);
		bed8.clearCommands();
		int toasts = ShadowToast.shownToastCount();

		// Slot 5 lies within bed8's eight memories.
		tapSlot(screen, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave2Memory).performClick();
		Flow.idle(300);
		List<Integer> asked = new ArrayList<Integer>();
		for (byte[] command : bed8.commands()) {
			asked.add(command[0] & 0xff);
		}
		// One position request per motor, 0x10 through 0x40, and nothing after 0x40.
		assertEquals(list(0x10, 0x20, 0x30, 0x40), asked);
		MemDataSource memories = MemDataSource.defaultSrc(screen);
		for (int motor = 1; motor <= 4; motor++) {
			// Motor index motor - 1 holds 0x100 + motor, so motor 4 holds 0x104.
			assertEquals(0x100 + motor, memories.dataFor(bed8.address, motor - 1, 5).getPosValue());
		}
		// Exactly one toast, the success one, for the whole four-motor save.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(screen.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
	}

	// the send queue: frames one per 60 ms in order, stop frames queued behind, the timer stops when drained
	@Test
	public void theSendQueueSendsOneFramePerTickInOrderAndStopsWhenDrained() throws Exception {
		MainControlActivity2 screen = remote();
		hold(200, keys(screen).get(0));
		// Slot 0 is saved first so that the long press below restores instead of offering to save.
		save(screen, 0);
		bed.clearCommands();

		GridView grid = (GridView) screen.findViewById(R.id.gridViewMemory);
		longPressSlot(screen, 0);
		touch(grid, MotionEvent.ACTION_UP);
		// The two restore frames come first, then the five stop frames that lifting the finger
		// queued behind them.
		int[] expected = { 0x11, 0x21, 0x03, 0x03, 0x03, 0x03, 0x03 };
		for (int n = 0; n < expected.length; n++) {
			// 59 ms of looper time adds no frame and one more millisecond adds exactly one, so
			// frames leave at 60 ms steps.
			tick(59);
			assertEquals(n, bed.commands().size());
			tick(1);
			assertEquals(n + 1, bed.commands().size());
			assertEquals(expected[n], codes().get(n).intValue());
		}
		// One more tick with the queue empty.
		tick(60);
		// The sender timer is the private field sendCMD, read by reflection; it must have stopped
		// once the queue ran empty.
		Field timer = MainControlActivity2.class.getDeclaredField("sendCMD");
		timer.setAccessible(true);
		assertFalse(((MTimer) timer.get(screen)).getIsTicking());

		// drained means emptied: the next restore sends only its own frames
		bed.clearCommands();
		// No finger is lifted this time, so 300 ms brings only the two restore frames and no 0x03
		// frames.
		longPressSlot(screen, 0);
		tick(300);
		assertEquals(list(0x11, 0x21), codes());
	}

	// ---- steps

	// the app started, the device tapped and the bed chosen on its remote
	private MainControlActivity2 remote() {
		MainControlActivity2 screen = connect(Flow.start(bed), bed);
		screen.findViewById(R.id.buttonBedEntry).performClick();
		Flow.idle(100);
		return screen;
	}

	private MainControlActivity2 connect(ActivityController<DeviceListActivity> list, BedController device) {
		remote = Flow.connect(list, device);
		remotes.add(remote);
		return remote.get();
	}

	/**
	 * Collects the keys row by row. With two keys per row, index 4 is the first key of the third
	 * row.
	 */
	private static List<Button> keys(Activity screen) {
		List<Button> keys = new ArrayList<Button>();
		ViewGroup table = (ViewGroup) screen.findViewById(R.id.tableLayoutKeyBoard);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				// Only Button children count as keys; other views in a row are skipped.
				if (row.getChildAt(c) instanceof Button) {
					keys.add((Button) row.getChildAt(c));
				}
			}
		}
		return keys;
	}

	// holds the keys about ms of real time, lets go and waits until the frames stop; returns the time held
	private long hold(long ms, View... keys) {
		// The time is measured rather than taken from ms because sleep can overrun; the drive test
		// bounds its frame count by what this returns.
		long start = System.nanoTime();
		for (View key : keys) {
			touch(key, MotionEvent.ACTION_DOWN);
		}
		sleep(ms);
		for (View key : keys) {
			touch(key, MotionEvent.ACTION_UP);
		}
		long held = (System.nanoTime() - start) / 1000000;
		// After release, it waits 300 ms and then polls every 100 ms of real and looper time until
		// the bed's command count stops changing, so the stop frames are all in.
		sleep(300);
		int count;
		do {
			count = bed.commands().size();
			sleep(100);
			Flow.idle(100);
		} while (bed.commands().size() != count);
		return held;
	}

	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static void tapSlot(MainControlActivity2 screen, int slot) {
		GridView grid = (GridView) screen.findViewById(R.id.gridViewMemory);
		grid.performItemClick(grid.getChildAt(slot), slot, slot);
	}

	private static void longPressSlot(MainControlActivity2 screen, int slot) {
		GridView grid = (GridView) screen.findViewById(R.id.gridViewMemory);
		// Calls the grid's long-click listener directly, so no touch is left down; a later
		// ACTION_UP on the grid stands for lifting the finger.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(slot), slot, slot);
	}

	private static void save(MainControlActivity2 screen, int slot) {
		tapSlot(screen, slot);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave2Memory).performClick();
		Flow.idle(300);
	}

	private static void assertSlot(MainControlActivity2 screen, int slot, int icon, String title) {
		View item = ((GridView) screen.findViewById(R.id.gridViewMemory)).getChildAt(slot);
		ImageView image = (ImageView) item.findViewById(R.id.imageViewMemory);
		// getCreatedFromResId gives the drawable resource the image was set from.
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(title, ((TextView) item.findViewById(R.id.textViewMemory)).getText().toString());
	}

	private List<Integer> codes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (byte[] command : bed.commands()) {
			codes.add(command[0] & 0xff);
		}
		return codes;
	}

	private static List<Integer> list(Integer... codes) {
		List<Integer> list = new ArrayList<Integer>();
		for (Integer code : codes) {
			list.add(code);
		}
		return list;
	}

	/**
	 * Moves only the main looper, with no real sleep, for exact timing.
	 */
	private static void tick(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
