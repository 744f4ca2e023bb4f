/*
 * Finds the root views of the process's windows by reading a field of the window manager's global
 * instance through reflection.
 */
package com.google.android.testing.nativedriver.server;

import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

public class RootSearchScope {

	/** The root view of every window of the process, top-most last. */
	@SuppressWarnings("unchecked")
	public static View[] getTopLevelViews() throws Exception {
		Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
		Object global = globalClass.getMethod("getInstance").invoke(null);
		Field viewsField = globalClass.getDeclaredField("mViews");
		// Needed because mViews is not public; a missing class, method or field surfaces as the
		// thrown exception.
		viewsField.setAccessible(true);
		List<View> views = (List<View>) viewsField.get(global);
		return views.toArray(new View[0]);
	}
}
