package com.google.android.testing.nativedriver.server;

import android.os.SystemClock;

import com.google.common.base.Function;

import org.openqa.selenium.support.ui.TimeoutException;
import org.openqa.selenium.support.ui.Wait;

/**
 * Calls a function until it returns neither null nor false, and returns that value;
 * throws TimeoutException when the timeout passes first.
 */
public class AndroidWait implements Wait<Void> {

	private static final long TIMEOUT_MS = 5000;
	private static final long POLL_MS = 100;

	public <T> T until(Function<? super Void, T> isTrue) {
		long end = SystemClock.uptimeMillis() + TIMEOUT_MS;
		while (true) {
			T value = isTrue.apply(null);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (SystemClock.uptimeMillis() >= end) {
				throw new TimeoutException("Timed out after " + TIMEOUT_MS + " ms");
			}
			SystemClock.sleep(POLL_MS);
		}
	}
}
