package com.pelravel.pmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * MTimer: one tick per interval on the main looper, a restart does not double the ticks, and
 * stop() ends them, also from inside the task.
 */
@RunWith(RobolectricTestRunner.class)
public class MTimerTest {

	private int ticks = 0;
	private MTimer timer;

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void ticksEveryIntervalUntilStopped() {
		timer = new MTimer(60, () -> ticks++);
		timer.restart();
		timer.restart();
		assertTrue(timer.getIsTicking());
		idle(60);
		int first = ticks;
		assertTrue("a tick within the first interval", first >= 1);
		// one tick per interval, not one per restart
		idle(120);
		assertEquals(first + 2, ticks);
		idle(59);
		assertEquals(first + 2, ticks);
		idle(1);
		assertEquals(first + 3, ticks);
		timer.stop();
		idle(600);
		assertEquals(first + 3, ticks);
		assertFalse(timer.getIsTicking());

		// as MainControlActivity2's sender does: the task stops the timer once its work is done
		ticks = 0;
		timer = new MTimer(60, () -> {
			if (++ticks == 2) {
				timer.stop();
			}
		});
		timer.restart();
		idle(600);
		assertEquals(2, ticks);
		assertFalse(timer.getIsTicking());
	}
}
