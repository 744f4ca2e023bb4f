/*
 * Builds a small activity with a label, a button and an edit field under Robolectric and prints
 * what processCommand answers for dump:, method:getText and click.coordinate:, so the reply
 * formats can be read on the console. It asserts nothing.
 */
package com.google.android.testing.nativedriver.server;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The example: an Activity with a TextView, a Button and an EditText, and what processCommand
 * answers about them. Run it with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// The tracker is registered before the activity resumes so it can report that activity as
		// current.
		ElementContext ec = new ElementContext(new Activities(RuntimeEnvironment.getApplication()), new Touch());
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(activity);
		label.setText("Hello");
		Button button = new Button(activity);
		button.setText("Press");
		button.setOnClickListener(v -> System.out.println("the button's listener: clicked"));
		EditText edit = new EditText(activity);
		edit.setHint("Name");
		root.addView(label);
		root.addView(button);
		root.addView(edit);
		activity.setContentView(root);
		controller.start().resume().visible().windowFocusChanged(true);
		// Idling the main looper lets layout run, so views have sizes and screen positions for the
		// click point.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		System.out.println("dump: " + ElementViewUtils.processCommand("dump:", root, ec, null));
		System.out.println("method:getText on the label: " + ElementViewUtils.processCommand("method:getText", label, ec, null));
		int[] loc = new int[2];
		button.getLocationOnScreen(loc);
		// The button's screen centre as x,y, e.g. a 100x40 button at (0,50) gives 50,70.
		String point = (loc[0] + button.getWidth() / 2) + "," + (loc[1] + button.getHeight() / 2);
		System.out.println("click.coordinate:" + point + " -> " + ElementViewUtils.processCommand("click.coordinate:" + point, root, ec, null));
		// The tap is posted to the main looper, so this idle is what lets the listener print its
		// line.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
