/*
 * Exercises ElementViewUtils.processCommand under Robolectric: each command is a prefix such as
 * dump:, method: or operation:, often with hex-encoded text, run against a view with a shared
 * ElementContext. setUp resumes an activity holding a label, a button and an edit field; tests
 * check the reply strings and the resulting view state. Posted work runs only when idle() drains
 * the main looper, so taps and selections are checked after idling.
 */
package com.google.android.testing.nativedriver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ElementViewUtilsTest {

	ActivityController<Activity> controller;
	Activity activity;
	LinearLayout root;
	TextView label;
	Button button;
	EditText edit;
	ElementContext ec;
	/**
	 * Bumped by the button's listener; tests that tap wait for it to reach one.
	 */
	int clicks;

	@Before
	public void setUp() {
		// Activities registers before the activity is resumed, so it sees that resume and reports
		// the activity as current.
		ec = new ElementContext(new Activities(RuntimeEnvironment.getApplication()), new Touch());
		controller = Robolectric.buildActivity(Activity.class).create();
		activity = controller.get();
		root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		label = new TextView(activity);
		label.setId(android.R.id.text1);
		label.setText("Hello");
		button = new Button(activity);
		button.setText("Press");
		button.setOnClickListener(v -> clicks++);
		edit = new EditText(activity);
		edit.setHint("Name");
		root.addView(label);
		root.addView(button);
		root.addView(edit);
		activity.setContentView(root);
		// Resuming and showing the window attaches the views, so the idle below lays them out with
		// real sizes and positions.
		controller.start().resume().visible().windowFocusChanged(true);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each char becomes at least two lowercase hex digits, e.g. ab becomes 6162; chars above 0xff
	 * give more.
	 */
	static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append(String.format("%02x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * A null ResultObj makes javascript.run: answer the alert's message itself instead of OK.
	 */
	String run(String command, View view) {
		return ElementViewUtils.processCommand(command, view, ec, null);
	}

	static String location(View view) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		return loc[0] + "," + loc[1] + "," + view.getWidth() + "," + view.getHeight();
	}

	@Test
	public void dumpListsEveryWindowsViewsWithTheirTexts() throws Exception {
		TextView popupText = new TextView(activity);
		popupText.setText("Popup");
		Dialog popup = new Dialog(activity);
		popup.setContentView(popupText);
		popup.show();
		idle();
		// Both windows appear, the activity first and the dialog second, though only the button
		// was passed.
		JSONArray windows = new JSONArray(run("dump:", button));
		assertEquals(2, windows.length());
		assertTrue(windows.getJSONObject(1).toString().contains("\"text\":\"Popup\""));
		String tree = windows.getJSONObject(0).toString();
		assertTrue(tree.contains("\"text\":\"Hello\""));
		assertTrue(tree.contains("\"id\":\"text1\""));
		assertTrue(tree.contains("\"text\":\"Press\""));
		assertTrue(tree.contains("\"hint\":\"Name\""));
	}

	@Test
	public void reflectListsThePublicMethods() {
		String json = run("reflect:", label);
		assertTrue(json.contains("{\"mn\":\"setText\",\"cc\":\"android.widget.TextView\""));
	}

	@Test
	public void methodCallsTheViewsMethodWithTypedArguments() {
		// i:4 passes the int 4, a void result comes back as the string null, and a bare method
		// name works without the prefix.
		assertEquals("null", run("method:setVisibility,i:4", label));
		assertEquals("4", run("getVisibility", label));
		assertEquals("Hello", run("method:getText", label));
	}

	@Test
	public void javascriptRunsWithTheViewBound() {
		// jsExe: takes hex-encoded script with the view bound as view; jsrun: takes plain text.
		assertEquals("Hello!", run("jsExe:" + hex("view.getText() + '!'"), label));
		assertEquals("3", run("jsrun:1+2", label));
	}

	@Test
	public void gpsAnswersOkOrNotSupported() {
		assertEquals("OK", run("gps:32.1,34.8", label));
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).removeProvider("gps");
		assertEquals("GPS not supported", run("gps:32.1,34.8", label));
	}

	@Test
	public void fastTextFindsContainedOrEqualText() {
		// With t, text containing ell matches; with f, ell fails while the whole text Hello
		// matches.
		assertEquals("true", run("fast.text:t:" + hex("ell"), root));
		assertEquals("false", run("fast.text:f:" + hex("ell"), root));
		assertEquals("true", run("fast.text:f:" + hex("Hello"), root));
		assertEquals("true", run("fast.text:f:" + hex("Name::"), root));
		label.setText("Spanned", TextView.BufferType.SPANNABLE);
		assertEquals("true", run("fast.text:f:" + hex("Spanned"), root));
	}

	@Test
	public void yOffsetIsBelowTheFrame() {
		// Equals the label's height while the activity lives; after destroy Activities holds no
		// current activity and the answer is 0.
		assertEquals(String.valueOf(label.getHeight()), run("get.y.offset:", button));
		controller.pause().stop().destroy();
		assertEquals("0", run("get.y.offset:", button));
	}

	@Test
	public void syncGetLocationWaitsForTheView() {
		assertEquals(location(button), run("sync.get.location:", button));
		button.setVisibility(View.GONE);
		assertEquals(location(button), run("sync.get.location:", button));
	}

	@Test
	public void listSelectFindsRowsAndScrollChildren() {
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(activity);
		LinearLayout rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		TextView target = null;
		// Twenty 40-pixel rows in a 100-pixel ScrollView put row5 at top 200, out of view until
		// list.select scrolls to it.
		for (int i = 0; i < 20; i++) {
			TextView row = new TextView(activity);
			row.setText("row" + i);
			row.setHeight(40);
			rows.addView(row);
			if (i == 5) {
				target = row;
			}
		}
		scroll.addView(rows);
		page.addView(scroll, new LinearLayout.LayoutParams(-1, 100));
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c", "b"}));
		page.addView(list);
		activity.setContentView(page);
		idle();

		// The first number chose the ScrollView here and the ListView below; with b at positions 1
		// and 3, the selection lands on 3.
		assertEquals("OK", run("list.select:0:" + hex("partial_text=ow5"), page));
		assertEquals(target.getTop(), scroll.getScrollY());
		assertEquals("OK", run("list.select:1:" + hex("b"), page));
		idle();
		assertEquals(3, list.getSelectedItemPosition());
		assertEquals("error:notFound", run("list.select:0:" + hex("id=nothing"), page));
	}

	@Test
	public void findInLocationAnswersTheSmallestView() {
		int[] loc = new int[2];
		edit.getLocationOnScreen(loc);
		// The point lies in both root and the edit field; the answer starts with the edit field's
		// location and carries its hint.
		String answer = run("find.in.location:" + (loc[0] + 5) + "," + (loc[1] + 5), button);
		assertEquals(location(edit) + "0::00::0Name0::00::0true", answer);
	}

	@Test
	public void locationInWindowsGivesTheViewAndTheWindow() {
		int[] loc = new int[2];
		button.getLocationInWindow(loc);
		int[] window = new int[2];
		activity.getWindow().getDecorView().getLocationOnScreen(window);
		// Expected: the button's window-relative position and size, then the decor view's screen
		// origin.
		assertEquals(loc[0] + "," + loc[1] + "," + button.getWidth() + "," + button.getHeight() + "," + window[0] + "," + window[1],
				run("get.location.in.windows:", button));
	}

	@Test
	public void disableHwSetsSoftwareLayers() {
		assertEquals("OK", run("disablehw:", button));
		// The decor view, not the button passed in, ends up with a software layer.
		assertEquals(View.LAYER_TYPE_SOFTWARE, activity.getWindow().getDecorView().getLayerType());
	}

	@Test
	public void listSizeAndSetLocation() {
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
		activity.setContentView(list);
		idle();
		assertEquals("3", run("list.size:", list));
		assertEquals("OK", run("set.location:2", list));
		idle();
		assertEquals(2, list.getSelectedItemPosition());
	}

	@Test
	public void undrawnViewsAreBusy() throws Exception {
		// A laid-out button still counts as busy until its private flags are set by reflection.
		assertTrue(ElementViewUtils.isViewBusy(button));
		java.lang.reflect.Field flags = View.class.getDeclaredField("mPrivateFlags");
		flags.setAccessible(true);
		// With this value the view itself is not busy, yet isViewOrParentBusy still finds a busy
		// ancestor.
		flags.setInt(button, 0x00000020 | 0x00008000);
		assertFalse(ElementViewUtils.isViewBusy(button));
		assertTrue(ElementViewUtils.isViewOrParentBusy(button));
	}

	String centre(View view) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		return (loc[0] + view.getWidth() / 2) + "," + (loc[1] + view.getHeight() / 2);
	}

	void idleUntilClicked() throws InterruptedException {
		// Taps arrive as posted events, so this alternates sleeping and idling for up to 100
		// rounds of 20 ms before requiring exactly one click.
		for (int i = 0; i < 100 && clicks == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(1, clicks);
	}

	@Test
	public void clickNativeTapsOnItsOwnThread() throws Exception {
		// OK comes back before the click is seen; idleUntilClicked waits for it.
		assertEquals("OK", run("clicknative:" + centre(button), button));
		idleUntilClicked();
	}

	@Test
	public void clickCoordinateTapsThroughTheTouch() throws Exception {
		// Run against label, yet the tap at the button's centre reaches the button.
		assertEquals("OK", run("click.coordinate:" + centre(button), label));
		idleUntilClicked();
	}

	String operation(String type, View view, String... params) {
		// Form: operation:type,hex class name,x,y,w,h, then params; the view is found under root
		// by class and bounds.
		StringBuilder command = new StringBuilder("operation:" + type + "," + hex(view.getClass().getName()) + "," + location(view));
		for (String param : params) {
			command.append(",").append(param);
		}
		return run(command.toString(), root);
	}

	@Test
	public void operationActsOnTheViewAtItsBounds() throws Exception {
		assertEquals("OK", operation("click", button));
		idleUntilClicked();
		// The hex argument holds a backslash and t, which comes out as a real tab.
		assertEquals("OK", operation("setText", edit, hex("a\\tb")));
		assertEquals("a\tb", edit.getText().toString());
		assertEquals("OK", operation("setText", edit, ""));
		assertEquals("", edit.getText().toString());
		assertTrue(operation("setText", root).startsWith("ERROR:"));
		// Bounds 1,2,3,4 match no Button, so the reply reports the element missing.
		String missing = run("operation:click," + hex(Button.class.getName()) + ",1,2,3,4", root);
		assertTrue(missing.startsWith("ERROR: Failed to find element"));
	}

	/** Plays the page's part: once the code has registered its client, answers as the page would. */
	void page(final WebView web, final Runnable answer) {
		// Runs off the test thread because processCommand blocks it waiting for the answer; polls
		// up to 500 times 10 ms for a client to be registered.
		new Thread(() -> {
			try {
				for (int i = 0; i < 500 && shadowOf(web).getWebChromeClient() == null && shadowOf(web).getWebViewClient() == null; i++) {
					Thread.sleep(10);
				}
				answer.run();
			} catch (InterruptedException e) {
			}
		}).start();
	}

	void alert(WebView web, String message) {
		// Invokes onJsAlert on the registered chrome client as the page would, with a JsResult
		// whose callback ignores the answer.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "about:blank", message, new JsResult(result -> { }));
	}

	WebView webView() {
		WebView web = new WebView(activity);
		root.addView(web);
		return web;
	}

	@Test
	public void javascriptRunAnswersTheAlertsMessage() {
		WebView web = webView();
		page(web, () -> alert(web, "42"));
		assertEquals("42", run("javascript.run:" + hex("javascript:alert(6*7)"), web));
	}

	@Test
	public void javascriptRunFillsTheResultObjLater() throws Exception {
		WebView web = webView();
		ResultObj ro = new ResultObj();
		// With a ResultObj the command answers OK at once and ro.result is filled later, polled
		// for up to 2 seconds.
		assertEquals("OK", ElementViewUtils.processCommand("javascript.run:" + hex("javascript:alert(1)"), web, ec, ro));
		alert(web, "done");
		for (int i = 0; i < 100 && ro.result == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("done", ro.result);
	}

	@Test
	public void jsRunAnswersTheAlertsMessage() {
		WebView web = webView();
		page(web, () -> alert(web, "plain"));
		assertEquals("plain", run("js.run:javascript:alert('plain')", web));
	}

	@Test
	public void webWaitAnswersOkOnPageFinishedOrTimeout() {
		WebView web = webView();
		page(web, () -> shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank"));
		// Finishing the page gives OK; a second WebView that never finishes answers timeout after
		// 600 ms.
		assertEquals("OK", run("web.wait:5000", web));
		assertEquals("timeout", run("web.wait:600", webView()));
	}
}
