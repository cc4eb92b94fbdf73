package com.ZenbeRel.QiroaahMummarLengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every PERIOD_MS while started: the screens blink the current-time
 * label with it while the player is paused. The first tick comes at once.
 */
public class BlinkTimer {
	static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (started) {
				task.run();
				handler.postDelayed(this, PERIOD_MS);
			}
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * Starting a started timer changes nothing.
	 */
	public void start() {
		if (!started) {
			started = true;
			handler.post(tick);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}
}
