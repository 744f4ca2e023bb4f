/*
 * Carries out one action on a resolved view. A click taps the view's on-screen centre through the
 * context's Touch, and setText writes the first parameter into a TextView. Results are status
 * strings: OK, or text starting with ERROR.
 */
package com.google.android.testing.nativedriver.server;

import android.view.View;
import android.widget.TextView;

import org.openqa.selenium.Point;
import org.openqa.selenium.interactions.internal.Coordinates;

public class Operation {

	public enum OperationType {
		click, setText
	}

	private final OperationType type;
	private final View view;
	private final ElementContext ec;
	private final String[] params;

	public Operation(OperationType type, View view, ElementContext ec, String[] params) {
		this.type = type;
		this.view = view;
		this.ec = ec;
		this.params = params;
	}

	public String execute() {
		switch (type) {
		case click:
			int[] loc = new int[2];
			view.getLocationOnScreen(loc);
			// The centre is the screen origin plus half the size, e.g. a 200x80 view at (0,100)
			// taps (100,140).
			final Point centre = new Point(loc[0] + view.getWidth() / 2, loc[1] + view.getHeight() / 2);
			ec.getTouch().tap(new Coordinates() {
				public Point getLocationOnScreen() {
					return centre;
				}

				public Point getLocationInViewPort() {
					return null;
				}

				public Point getLocationInDOM() {
					return null;
				}

				public Object getAuxiliry() {
					return null;
				}
			});
			return "OK";
		case setText:
			// setText needs a TextView and at least one parameter, the first being the new text.
			if (!(view instanceof TextView)) {
				return "ERROR: not a TextView: " + view.getClass().getName();
			}
			((TextView) view).setText(params[0]);
			return "OK";
		}
		return "ERROR: unknown operation: " + type;
	}
}
