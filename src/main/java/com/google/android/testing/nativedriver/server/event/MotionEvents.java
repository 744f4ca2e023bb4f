/*
 * Builds touch events at a screen point and posts them to the last root view among the process's
 * windows; sendUp takes the down event so both share its down time.
 */
package com.google.android.testing.nativedriver.server.event;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.testing.nativedriver.server.RootSearchScope;

/** Sends touch events to the top-most window, on its UI thread. */
public class MotionEvents {

	public static class DownResult {
		public final MotionEvent down;

		DownResult(MotionEvent down) {
			this.down = down;
		}
	}

	public static DownResult sendDown(float[] loc) {
		long now = SystemClock.uptimeMillis();
		return new DownResult(send(now, now, MotionEvent.ACTION_DOWN, loc));
	}

	public static void sendUp(MotionEvent down, float[] loc) {
		send(down.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, loc);
	}

	private static MotionEvent send(long downTime, long eventTime, int action, float[] loc) {
		View[] roots;
		try {
			roots = RootSearchScope.getTopLevelViews();
		} catch (Exception e) {
			throw new IllegalStateException("no window to send to", e);
		}
		final View root = roots[roots.length - 1];
		// Shifts by the root's screen origin because dispatchTouchEvent wants view-local
		// coordinates: (100,140) on a root at (0,50) becomes (100,90).
		int[] origin = new int[2];
		root.getLocationOnScreen(origin);
		final MotionEvent event = MotionEvent.obtain(downTime, eventTime, action,
				loc[0] - origin[0], loc[1] - origin[1], 0);
		// Posting defers delivery to the root's UI thread, so callers may be on any thread.
		root.post(new Runnable() {
			public void run() {
				root.dispatchTouchEvent(event);
			}
		});
		return event;
	}
}
