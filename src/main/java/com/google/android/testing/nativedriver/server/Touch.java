package com.google.android.testing.nativedriver.server;

import com.google.android.testing.nativedriver.server.event.MotionEvents;

import org.openqa.selenium.Point;
import org.openqa.selenium.interactions.internal.Coordinates;

public class Touch {

	/** A down and an up at the screen point of where. */
	public void tap(Coordinates where) {
		Point point = where.getLocationOnScreen();
		float[] loc = new float[]{point.getX(), point.getY()};
		MotionEvents.sendUp(MotionEvents.sendDown(loc).down, loc);
	}
}
