/*
 * Runs SetActivity and the screens it opens under Robolectric. Each screen is reached the same
 * way: through Flow's start and connect, the remote's bed entry, and its settings button. The list
 * and remote controllers are fields set by connect, so connect must run before openSettings, back
 * or columns. A stub BedController records every frame. Helpers count frames by first byte, idle
 * only the main looper to see how the light and massage frames are paced, and measure the columns
 * of the remote's keypad. The tests check that settings are stored, survive a fresh start, reshape
 * the keypad and reach the device in the frames it is sent.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelravel.pmcontrol.stubs.BedController;
import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.DeviceRuntimeSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Settings and the screens it opens (actuator direction, calibration, help, about), each reached
 * from the app's start through the remote's settings button, and the send queue the light and
 * massage switches share.
 */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

	/**
	 * The stub uses this address, and per-device settings and runtime values are keyed by it.
	 */
	private static final String ADDRESS = "00:11:22:33:44:01";

	private ActivityController<DeviceListActivity> list;
	private ActivityController<MainControlActivity2> remote;

	// starts the app, connects to the bed and picks the bed entry on the remote
	private BedController connect(int memories) {
		// Passing 0 as the memory count hides calibration, as
		// calibrationIsHiddenForADeviceWithoutMemories shows; the other tests pass 4.
		BedController bed = new BedController(ADDRESS, "pelravel bed", 8, 2, memories);
		list = Flow.start(bed);
		remote = Flow.connect(list, bed);
		assertNotNull(remote);
		// Picking bed stores entry 1, which is why the bed/chair toggle in settings starts
		// unchecked.
		remote.get().findViewById(R.id.buttonBedEntry).performClick();
		return bed;
	}

	private ActivityController<SetActivity> openSettings() {
		remote.get().findViewById(R.id.buttonSet).performClick();
		// The remote is paused and stopped by hand, as it would be when settings opens over it;
		// this is what makes restart() in back valid.
		remote.pause().stop();
		return Flow.open(remote.get(), SetActivity.class);
	}

	// Back on a screen opened over the remote: it closes and the remote comes back
	private void back(ActivityController<?> screen) {
		screen.get().findViewById(R.id.buttonBack).performClick();
		// Back must finish the screen; the controller then runs the rest of the lifecycle, which
		// Robolectric does not do by itself.
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// Restarting and resuming the remote makes it re-read settings changed on the closed
		// screen, which is how the keypad can change from 2 to 3 columns.
		remote.restart().resume();
		Flow.idle(100);
	}

	private static ToggleButton toggle(ActivityController<?> screen, int id) {
		return (ToggleButton) screen.get().findViewById(id);
	}

	private static void confirm(Dialog dialog) {
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.confirm_btn).performClick();
		Flow.idle(100);
	}

	// columns of the remote's keypad: each row holds a spacer before every key and one at the end
	private int columns() {
		TableLayout keys = (TableLayout) remote.get().findViewById(R.id.tableLayoutKeyBoard);
		// A row with k keys has 2k + 1 children, so k = (children - 1) / 2; for example, 7
		// children give 3 columns.
		return (((ViewGroup) keys.getChildAt(0)).getChildCount() - 1) / 2;
	}

	private static int count(BedController bed, int code) {
		int n = 0;
		for (byte[] command : bed.commands()) {
			// Masking compares codes of 0x80 and above as positive ints, matching the int passed
			// as code.
			if ((command[0] & 0xff) == code) {
				n++;
			}
		}
		return n;
	}

	private static void idleMain(long ms) {
		// Advances the main looper's clock alone by ms, so a burst can be counted part way through
		// instead of being run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id) {
		return remote.get().getString(id);
	}

	@Test
	public void settingsSwitchesAreSentKeptAndShapeTheKeypad() {
		BedController bed = connect(4);
		assertEquals(2, columns());
		ActivityController<SetActivity> set = openSettings();

		ToggleButton bedChair = toggle(set, R.id.toggleButtonBedChair);
		View lightRow = set.get().findViewById(R.id.frameLayoutUnderBedLight);
		View massageRow = set.get().findViewById(R.id.frameLayoutMassageMotor);
		assertFalse(bedChair.isChecked());
		bedChair.performClick();
		DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(set.get());
		// Checked means chair, stored as 2, and the light and massage rows are hidden for a chair;
		// unchecking restores 1 and shows them again.
		assertEquals(2, devSrc.getIntValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", ADDRESS));
		assertEquals(View.GONE, lightRow.getVisibility());
		assertEquals(View.GONE, massageRow.getVisibility());
		bedChair.performClick();
		assertEquals(1, devSrc.getIntValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", ADDRESS));
		assertEquals(View.VISIBLE, lightRow.getVisibility());
		assertEquals(View.VISIBLE, massageRow.getVisibility());

		ToggleButton light = toggle(set, R.id.toggleButtonUnderBedLight);
		ToggleButton massage = toggle(set, R.id.toggleButtonMassageMotor);
		bed.clearCommands();
		light.performClick();
		massage.performClick();
		Flow.idle(300);
		assertTrue(light.isChecked() && massage.isChecked());
		// Switching both on sends no frame at all.
		assertTrue(bed.commands().isEmpty());

		// switching off sends 10 frames, one each 60 ms
		massage.performClick();
		// Five 60 ms steps give 4 or 5 frames, depending on whether the first frame goes out at
		// once.
		idleMain(5 * 60);
		int sent = count(bed, 0x66);
		assertTrue("sent " + sent, sent >= 4 && sent <= 5);
		Flow.idle(700);
		// Once the burst runs out, exactly 10 frames of 0x66 have been sent and the stub's massage
		// is off.
		assertEquals(10, count(bed, 0x66));
		assertFalse(bed.isMassageOn());
		light.performClick();
		Flow.idle(700);
		assertEquals(10, count(bed, 0x71));
		// 20 frames in total: ten of each code and nothing else.
		assertEquals(20, bed.commands().size());
		assertFalse(bed.isLightOn());
		light.performClick();
		// The light is left on and massage off, which is the state checked again after the fresh
		// start.
		assertTrue(light.isChecked());
		assertFalse(massage.isChecked());

		set.get().findViewById(R.id.buttonCheckUpgrade).performClick();
		// No upgrade server answers during the test, so the check ends in the failure toast.
		assertEquals(text(R.string.connect_to_server_failed), ShadowToast.getTextOfLatestToast());

		// 8 keys with the light key: 3 columns
		back(set);
		// Eight keys plus the light key raise the keypad from 2 to 3 columns.
		assertEquals(3, columns());

		// back to the list, which saves the settings when it stops; then a new process
		remote.get().findViewById(R.id.buttonBack).performClick();
		remote.pause().stop().destroy();
		list.restart().resume();
		Flow.idle(200);
		// Stopping the list is the step that saves the settings before the new start.
		list.pause().stop();
		// A fresh Flow.start and connect must restore the entry, the light and the massage states
		// from storage.
		list = Flow.start(bed);
		remote = Flow.connect(list, bed);
		// The keypad shows without pressing the bed entry again, because the entry was stored.
		assertEquals(View.VISIBLE, remote.get().findViewById(R.id.tableLayoutKeyBoard).getVisibility());
		assertEquals(3, columns());
		set = openSettings();
		assertFalse(toggle(set, R.id.toggleButtonBedChair).isChecked());
		assertTrue(toggle(set, R.id.toggleButtonUnderBedLight).isChecked());
		assertFalse(toggle(set, R.id.toggleButtonMassageMotor).isChecked());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the title's real width
	public void actuatorReverseSwitchesAreKeptAndSentWithKeys() throws Exception {
		BedController bed = connect(4);
		ActivityController<SetActivity> set = openSettings();
		set.get().findViewById(R.id.buttonActuatorDriveDirection).performClick();
		// A confirmation dialog has to be accepted before the actuator screen opens.
		confirm(ShadowDialog.getLatestDialog());
		ActivityController<ActuatorActivity> actuator = Flow.open(set.get(), ActuatorActivity.class);
		View back = actuator.get().findViewById(R.id.buttonBack);
		// the title stands beside Back, not over it
		assertTrue(((ViewGroup) back.getParent()).getChildAt(1).getLeft() >= back.getRight());
		toggle(actuator, R.id.toggleButtonActuator1).performClick();
		toggle(actuator, R.id.toggleButtonActuator3).performClick();
		actuator.get().findViewById(R.id.buttonBack).performClick();
		actuator.pause().stop().destroy();
		assertFalse(Flow.observing(actuator.get()));
		set.get().findViewById(R.id.buttonActuatorDriveDirection).performClick();
		confirm(ShadowDialog.getLatestDialog());
		actuator = Flow.open(set.get(), ActuatorActivity.class);
		// Reopening shows actuators 1 and 3 reversed and 2 and 4 not, so the switches were kept
		// between openings.
		assertTrue(toggle(actuator, R.id.toggleButtonActuator1).isChecked());
		assertFalse(toggle(actuator, R.id.toggleButtonActuator2).isChecked());
		assertTrue(toggle(actuator, R.id.toggleButtonActuator3).isChecked());
		assertFalse(toggle(actuator, R.id.toggleButtonActuator4).isChecked());
		actuator.pause().stop().destroy();
		back(set);

		bed.clearCommands();
		// The key tagged "0" in the remote's table keypad.
		View key = remote.get().findViewById(R.id.tableLayoutKeyBoard).findViewWithTag("0");
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The real sleep lets the key's repeated sending run, and Flow.idle then delivers the
		// frames it queued.
		sleep(250);
		Flow.idle(100);
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		sleep(400);
		Flow.idle(100);
		assertTrue(count(bed, 0x12) > 0);
		for (byte[] command : bed.commands()) {
			// The (byte) cast is needed because command[0] is signed and holds -128 for 0x80.
			if (command[0] == 0x12 || command[0] == (byte) 0x80) {
				// Bytes 1 to 4 hold one flag per actuator, here 1, 0, 1, 0 for the reversed
				// actuators 1 and 3.
				assertArrayEquals(new byte[] { 1, 0, 1, 0 }, new byte[] { command[1], command[2], command[3], command[4] });
			}
		}
	}

	@Test
	public void calibrationIsHiddenForADeviceWithoutMemories() {
		connect(0);
		ActivityController<SetActivity> set = openSettings();
		// With zero memories, the calibration button is GONE.
		assertEquals(View.GONE, set.get().findViewById(R.id.buttonDeviceCalibration).getVisibility());
	}

	@Test
	public void calibrationSendsReverseFlagsAndShowsTheAnswer() {
		BedController bed = connect(4);
		// Motor 2 is marked reversed directly in storage before settings opens, so the calibration
		// frame must take its flags from storage.
		DeviceConfigSource.defaultSrc(remote.get()).setValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE", "1", ADDRESS);
		ActivityController<SetActivity> set = openSettings();
		View calibration = set.get().findViewById(R.id.buttonDeviceCalibration);
		assertEquals(View.VISIBLE, calibration.getVisibility());
		bed.clearCommands();
		// Calibration starts on a long click and then waits for a confirmation dialog.
		calibration.performLongClick();
		confirm(ShadowDialog.getLatestDialog());
		Flow.idle(200);
		assertEquals(1, count(bed, 0x05));
		for (byte[] command : bed.commands()) {
			if (command[0] == 0x05) {
				// The frame is 0x05 followed by the four flags, with only the second flag set.
				assertArrayEquals(new byte[] { 0x05, 0, 1, 0, 0 }, command);
			}
		}
		assertEquals(text(R.string.calibration_successful), ShadowToast.getTextOfLatestToast());

		// a second calibration from the same screen goes out and is answered too
		ShadowToast.reset();
		calibration.performLongClick();
		confirm(ShadowDialog.getLatestDialog());
		Flow.idle(200);
		assertEquals(2, count(bed, 0x05));
		assertEquals(text(R.string.calibration_successful), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsTheFourPagesAndBackClosesIt() {
		connect(4);
		ActivityController<SetActivity> set = openSettings();
		set.get().findViewById(R.id.buttonHelp).performClick();
		ActivityController<HelpActivity> help = Flow.open(set.get(), HelpActivity.class);
		ViewGroup pages = (ViewGroup) help.get().findViewById(R.id.guidePagers);
		int[] titles = { R.string.help_page_1, R.string.help_page_2, R.string.help_page_3, R.string.help_page_4 };
		int[] contents = { R.string.help_content_1, R.string.help_content_2, R.string.help_content_3, R.string.help_content_4 };
		// Each page holds its title TextView at index 0 and its content TextView at index 1.
		assertEquals(4, pages.getChildCount());
		for (int n = 0; n < 4; n++) {
			ViewGroup page = (ViewGroup) pages.getChildAt(n);
			assertEquals(text(titles[n]), ((TextView) page.getChildAt(0)).getText().toString());
			assertEquals(text(contents[n]), ((TextView) page.getChildAt(1)).getText().toString());
		}
		help.get().findViewById(R.id.buttonBack).performClick();
		assertTrue(help.get().isFinishing());
	}

	@Test
	public void aboutShowsTheDeviceVersionsAndOpensTheWebSite() throws Exception {
		connect(4);
		String hw = DeviceRuntimeSource.defaultSrc().getValue(ADDRESS, "HW");
		String sw = DeviceRuntimeSource.defaultSrc().getValue(ADDRESS, "SW");
		// Connecting stores the device's hardware and software versions under its address, and
		// both must be non-empty.
		assertFalse(hw.isEmpty() || sw.isEmpty());
		ActivityController<SetActivity> set = openSettings();
		set.get().findViewById(R.id.buttonAbout).performClick();
		ActivityController<AboutActivity> about = Flow.open(set.get(), AboutActivity.class);
		// The version line ends with the hardware label and version, a slash, then the software
		// label and version.
		String versions = text(R.string.hardware_version) + hw + "/" + text(R.string.software_version) + sw;
		assertTrue(version(about).endsWith(versions));

		about.get().findViewById(R.id.about_pm_web).performClick();
		Intent web = shadowOf(about.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The website key starts an ACTION_VIEW intent with a fixed address.
		assertEquals("http://www.furniture-vendor.example", web.getDataString());
		about.get().findViewById(R.id.buttonBack).performClick();
		about.pause().stop().destroy();
		assertFalse(Flow.observing(about.get()));

		// a device that never told its versions
		Intent unknown = new Intent(set.get(), AboutActivity.class).putExtra(AboutActivity.EXTRAS_DEVICE_ADDRESS, "00:11:22:33:44:99");
		about = Robolectric.buildActivity(AboutActivity.class, unknown).setup();
		// An address that never connected has no stored versions, so the screen shows 1.0 for
		// both.
		assertTrue(version(about).endsWith(text(R.string.hardware_version) + "1.0/" + text(R.string.software_version) + "1.0"));
	}

	private static String version(ActivityController<AboutActivity> about) {
		return ((TextView) about.get().findViewById(R.id.textViewAboutSoftAndHardwareVersion)).getText().toString();
	}

	// a massage burst replaces what is left of a light burst: the rest of the light frames never go
	@Test
	public void aNewBurstReplacesTheUnsentOne() {
		BedController bed = connect(4);
		ActivityController<SetActivity> set = openSettings();
		ToggleButton light = toggle(set, R.id.toggleButtonUnderBedLight);
		ToggleButton massage = toggle(set, R.id.toggleButtonMassageMotor);
		// Both switches are turned on first, and recording starts from an empty list afterwards.
		light.performClick();
		massage.performClick();
		bed.clearCommands();
		light.performClick();
		// Two 60 ms steps let two light frames go out before the massage switch replaces the rest
		// of the light burst.
		idleMain(2 * 60);
		massage.performClick();
		Flow.idle(1000);
		assertEquals(2, count(bed, 0x71));
		assertEquals(10, count(bed, 0x66));
		// Twelve frames in total: the 2 light frames already sent plus the full 10 massage frames.
		assertEquals(12, bed.commands().size());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns the checked interruption into an unchecked failure, so the callers need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}
}
