/*
 * Tracks the last resumed activity through the application's lifecycle callbacks; only resume and
 * destroy change it.
 */
package com.google.android.testing.nativedriver.server;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Tracks the Activity that resumed last. */
public class Activities implements Application.ActivityLifecycleCallbacks {

	/**
	 * Null until the first resume, and null again after that activity is destroyed.
	 */
	private volatile Activity current;

	public Activities(Application application) {
		application.registerActivityLifecycleCallbacks(this);
	}

	public Activity current() {
		return current;
	}

	public void onActivityResumed(Activity activity) {
		current = activity;
	}

	public void onActivityDestroyed(Activity activity) {
		// Compared by identity, so destroying another, older activity leaves the newer resumed one
		// tracked.
		if (current == activity) {
			current = null;
		}
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
