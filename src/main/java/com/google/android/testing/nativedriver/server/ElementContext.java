/*
 * Bundles the activity tracker and the touch injector that element commands share; both are fixed
 * at construction.
 */
package com.google.android.testing.nativedriver.server;

public class ElementContext {

	private final Activities activities;
	private final Touch touch;

	public ElementContext(Activities activities, Touch touch) {
		this.activities = activities;
		this.touch = touch;
	}

	public Activities getActivities() {
		return activities;
	}

	public Touch getTouch() {
		return touch;
	}
}
