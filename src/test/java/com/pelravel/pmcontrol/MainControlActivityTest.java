/*
 * Drives MainControlActivity under Robolectric against a stub BedController. Flow's start and
 * connect steps run first, so the bed is already connected before the grid remote is built from an
 * explicit intent. The first test picks the bed entry and holds keypad keys through raw touch
 * events. It then saves a memory slot from its dialog and recalls it with a long press, checking
 * the frames the stub records and the motor position it tracks. The second test changes the shared
 * SysConfigSource switches between a pause and a resume, then checks that the keypad grid is
 * rebuilt and that a formerly hidden cell shows again.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.pelravel.pmcontrol.stubs.BedController;
import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.MemDataSource;
import com.rentebex.datasource.SysConfigSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The older grid remote, opened for a connected device: bed/chair choice, the GridView
 * keypad, holding a key, and saving and restoring a memory.
 */
@RunWith(RobolectricTestRunner.class)
public class MainControlActivityTest {

	/**
	 * The first test relies on this bed giving a six-cell keypad in two columns and eight memory
	 * cells.
	 */
	private final BedController bed = new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4);

	private List<Integer> codes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (byte[] command : bed.commands()) {
			// Masking with 0xff turns a signed byte into a positive code, so a first byte of
			// (byte) 0x80 reads as 128, not -128.
			codes.add(command[0] & 0xff);
		}
		return codes;
	}

	private static void touch(View view, int action) {
		// The event has zero times and zero coordinates, so the handlers under test see only the
		// action.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Holds the key for 400 ms of real time so the app's repeated sending can emit several frames.
	 * It then waits and idles the looper, so any frames queued after the release reach the stub
	 * before the caller reads them.
	 */
	private static void hold(View key) throws InterruptedException {
		touch(key, MotionEvent.ACTION_DOWN);
		Thread.sleep(400);
		touch(key, MotionEvent.ACTION_UP);
		Thread.sleep(200);
		Flow.idle(300);
	}

	@Test
	public void gridRemoteDrivesSavesAndRestores() throws Exception {
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		// The list is paused with the bed still connected, and the test then builds the grid
		// remote itself from an intent that carries the bed's address.
		Flow.connect(list, bed).pause();
		Intent intent = new Intent(list.get(), MainControlActivity.class).putExtra(MainControlActivity.EXTRAS_DEVICE_ADDRESS, bed.address);
		MainControlActivity screen = Robolectric.buildActivity(MainControlActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutEntrySelection).getVisibility());
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutKeyBoard).getVisibility());

		screen.findViewById(R.id.buttonBedEntry).performClick();
		Flow.idle(100);
		// Choosing bed stores entry value 1 for this address; SetActivityTest shows that the chair
		// stores 2.
		assertEquals(1, DeviceConfigSource.defaultSrc(screen).getIntValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", bed.address));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutKeyBoard).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutMemButtons).getVisibility());
		GridView memory = (GridView) screen.findViewById(R.id.gridViewMemory);
		assertEquals(8, memory.getAdapter().getCount());
		// 4 keys, no light or massage: KeyBoardSource's 2 x 3 bed grid
		GridView keypad = (GridView) screen.findViewById(R.id.gridViewKeyBoard);
		assertEquals(6, keypad.getAdapter().getCount());
		assertEquals(2, keypad.getNumColumns());
		View up = keypad.getChildAt(0).findViewById(R.id.key_borad_button);
		View down = keypad.getChildAt(1).findViewById(R.id.key_borad_button);

		bed.clearCommands();
		hold(up);
		List<Integer> sent = codes();
		// The frame count depends on timing, so only a lower bound of three frames in 400 ms is
		// checked.
		assertTrue("key frames while held: " + sent, sent.size() >= 3);
		for (byte[] frame : bed.commands()) {
			assertEquals(0x12, frame[0]);
			// The OR of bytes 1 to 4 is zero only when all four are zero, so every frame carries
			// no reverse flag for this bed.
			assertEquals(0, frame[1] | frame[2] | frame[3] | frame[4]);
		}
		int saved = bed.position(1);
		// The stub moves motor 1 by STEP for each frame, so 5 frames would leave it at 5 * STEP.
		assertEquals(sent.size() * BedController.STEP, saved);
		bed.clearCommands();
		Thread.sleep(200);
		Flow.idle(100);
		// After a further 200 ms wait, nothing has arrived, so sending stops when the key is
		// released.
		assertEquals("nothing once let go", List.of(), codes());

		// tap slot 2 -> Save: the app asks each motor's position and stores it for the slot
		memory.performItemClick(memory.getChildAt(1), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave2Memory).performClick();
		Flow.idle(300);
		// Saving sends exactly two frames, 0x10 and then 0x20, before the success toast appears.
		assertEquals(List.of(0x10, 0x20), codes());
		assertEquals(screen.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
		// The stored value must equal the stub's position after the hold, so the answer to the
		// query is what gets saved for this address.
		assertEquals(saved, MemDataSource.defaultSrc(screen).dataFor(bed.address, 0, 1).getPosValue());

		hold(down);
		// Holding the second key moves motor 1 back below the saved value, so the recall below has
		// something to undo.
		assertTrue(bed.position(1) < saved);
		bed.clearCommands();
		// long-press slot 2: the stored positions go out; letting go stops the motors
		memory.getOnItemLongClickListener().onItemLongClick(memory, memory.getChildAt(1), 1, 1);
		// The UP event goes to the grid itself and not to the cell; it produces the 0x03 frame
		// that ends the recorded sequence.
		touch(memory, MotionEvent.ACTION_UP);
		Flow.idle(300);
		assertEquals(saved, bed.position(1));
		// The recalled position frames go out twice, as 0x11 and 0x21 pairs, and 0x03 follows the
		// release.
		assertEquals(List.of(0x11, 0x21, 0x11, 0x21, 0x03), codes());

		// an empty slot offers to save instead
		memory.getOnItemLongClickListener().onItemLongClick(memory, memory.getChildAt(2), 2, 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// a keypad cell hidden for having no key shows again when the settings give it a key
	@Test
	public void aHiddenCellShowsItsKeyAfterTheSettingsChange() {
		// A second bed on which the light switch alone gives a 2 x 2 grid with an empty fourth
		// cell.
		BedController bed2 = new BedController("00:11:22:33:44:02", "pelravel bed 2", 2, 0, 4);
		ActivityController<DeviceListActivity> list = Flow.start(bed2);
		// The switch is set before connecting, so the remote sees it when it first builds the
		// keypad.
		SysConfigSource.defaultSrc(list.get()).setValueWithKey("UNDER_BED_LIGHT_ONOFF", "1");
		Flow.connect(list, bed2).pause();
		Intent intent = new Intent(list.get(), MainControlActivity.class).putExtra(MainControlActivity.EXTRAS_DEVICE_ADDRESS, bed2.address);
		ActivityController<MainControlActivity> grid = Robolectric.buildActivity(MainControlActivity.class, intent).setup();
		grid.get().findViewById(R.id.buttonBedEntry).performClick();
		Flow.idle(100);
		// 2 keys with the light: a 2 x 2 grid whose fourth cell has no key
		GridView keypad = (GridView) grid.get().findViewById(R.id.gridViewKeyBoard);
		// The empty cell is INVISIBLE rather than GONE, so it keeps its place in the grid.
		assertEquals(View.INVISIBLE, keypad.getChildAt(3).getVisibility());
		// and with massage too: a 2 x 3 grid whose fourth key is 0x65
		SysConfigSource.defaultSrc(list.get()).setValueWithKey("MASSAGE_MOTO_ONOFF", "1");
		// Pausing and resuming makes the remote read the switches again and refill the same grid;
		// the idle lets the rebuild finish.
		grid.pause().resume();
		Flow.idle(100);
		// The keypad view fetched before the change is queried again, so the grid object is kept
		// and only its children change.
		assertEquals(6, keypad.getChildCount());
		assertEquals(View.VISIBLE, keypad.getChildAt(3).getVisibility());
		// Both the cell and its button must be visible, so a cell that was hidden before is not
		// left hidden after it gains a key.
		assertEquals(View.VISIBLE, keypad.getChildAt(3).findViewById(R.id.key_borad_button).getVisibility());
		grid.pause();
	}
}
