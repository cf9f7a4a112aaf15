package com.pelravel.pmcontrol;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval until stopped.
 */
public class MTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long interval;
	private final Runnable task;
	private boolean ticking = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (ticking) {
				// posted before the task runs, so a stop() inside the task cancels it
				handler.postDelayed(this, interval);
				task.run();
			}
		}
	};

	public MTimer(long interval, Runnable task) {
		this.interval = interval;
		this.task = task;
	}

	public void restart() {
		stop();
		ticking = true;
		handler.postDelayed(tick, interval);
	}

	public void stop() {
		ticking = false;
		handler.removeCallbacks(tick);
	}

	public boolean getIsTicking() {
		return ticking;
	}
}
