/*
 * Runs driver commands against live Android views. processCommand reads a command string, matches
 * its prefix and hands off to helpers that walk the view tree, dump it to JSON, run JavaScript
 * through Rhino or a WebView, fake GPS fixes, send taps, or call view methods by reflection. The
 * recursive walkers share one pattern: test the current view, then descend into ViewGroup
 * children, entering AdapterView rows either by adapter position or by visible child depending on
 * an isCoordinate flag. Hex-encoded arguments pass through convertHexToString before use. The
 * state kept across calls is the cached reflective handle on View's mPrivateFlags field and a flag
 * that stops further lookups once that field is known to be absent.
 */
package com.google.android.testing.nativedriver.server;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.android.testing.nativedriver.server.ViewElement.IdentifyMethod;
import com.google.android.testing.nativedriver.server.event.MotionEvents;
import com.google.android.testing.nativedriver.server.web.ChromeClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.Point;
import org.openqa.selenium.interactions.internal.Coordinates;
import org.openqa.selenium.support.ui.TimeoutException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ElementViewUtils {

	/**
	 * Reflective handle on View.mPrivateFlags, looked up lazily by the first isViewBusy call and
	 * reused afterwards.
	 */
	private static Field privateFlagsField = null;
	/**
	 * Set once the mPrivateFlags lookup has failed, so isViewBusy returns false at once instead of
	 * repeating the reflection and logging on every call.
	 */
	private static boolean fieldNotFound = false;
	
	/**
	 * Bit masks tested against mPrivateFlags in isViewBusy; each is used only through the named
	 * condition it guards there.
	 */
	private static int PFLAG_DIRTY = 0x00200000;
	private static int PFLAG_DRAWN = 0x00000020;
	private static int PFLAG_INVALIDATED = 0x80000000;
	private static int PFLAG_ANIMATION_STARTED = 0x00010000;
	private static int PFLAG_DRAWING_CACHE_VALID = 0x00008000;
	
	/**
	 * Completion flag written from the WebView callback in webWait and polled by webWait's
	 * sleeping loop; volatile so the polling thread sees the write.
	 */
	static class LoadFinish {
		public volatile boolean finish = false;
	}
	
	/**
	 * Adds every view whose on-screen rectangle contains (x, y), with both edges inclusive,
	 * descending only into children that contain the point. Children are added before their parent
	 * and the starting view is always added, even when the point lies outside it. Example: a child
	 * at (100,200) sized 50x20 contains (150,220), because 150 <= 100+50 and 220 <= 200+20.
	 */
	private static void collectElementInLocation(View view,int x,int y,ArrayList<View> elements) {
		if (view instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup)view;
			for (int i=0;i<parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				int[] loc = new int[2];
				child.getLocationOnScreen(loc);
				if (x>=loc[0] && 
						y>=loc[1] && 
						x<=loc[0]+child.getWidth() &&
						y<=loc[1]+child.getHeight()) {
					//recursive call
					collectElementInLocation(child, x, y, elements);
				}
			}
		}
		//add the element 
		elements.add(view);
	}
	
	/**
	 * Turns each pair of hex digits into one char, for example "4a" into char code 74. The loop
	 * stops at length-1, so a trailing odd digit is ignored. A non-hex pair throws
	 * NumberFormatException, which the jsExe branch catches to fall back to the raw text.
	 */
	public static String convertHexToString(String str) {
		if (str.equals("")) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<str.length()-1; i+=2 ){
			String output = str.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char)decimal);
		}

		return sb.toString();
	}

	/**
	 * Lists the public declared methods of the class and each superclass up to, but not including,
	 * java.lang.Object, skipping names that contain "$". Each entry carries the keys mn (name), cc
	 * (declaring class), r (return type) and p (parameter type names). Methods are gathered per
	 * declaring class, so an overridden method appears once for each class that declares it.
	 */
	public static String dumpElementReflection(Class clazz) throws Exception {
		JSONArray arr = new JSONArray();
		int k=0;

		while(clazz != null && !clazz.getName().equals("java.lang.Object")) {
			Log.w("Devprobe", "Class: "+clazz.getName());
			Method[] methods = clazz.getDeclaredMethods();
			for(int i=0; i<methods.length; i++) {
				Method m = methods[i];
				if (m.getName().indexOf("$")<0) {
					if ((m.getModifiers() & Modifier.PUBLIC) > 0) {
						Log.w("Devprobe", "Method: "+m.getName());
						JSONObject obj = new JSONObject();
						obj.put("mn", m.getName());
						obj.put("cc", clazz.getName());
						Class returnType = m.getReturnType();
						obj.put("r", returnType!=null?returnType.getName():"void");
						Class[] params = m.getParameterTypes();
						JSONArray jparams = new JSONArray();
						for(int j=0; j<params.length; j++) {
							jparams.put(j, params[j].getName());
						}
						obj.put("p",jparams);
						arr.put(k++, obj);
					}
				}
			}
			clazz = clazz.getSuperclass();
		}
		return arr.toString();
	}
	
	/**
	 * Recursively fills obj with this view's id, class, screen bounds, state and text, then one
	 * child object per ViewGroup child. Each child object is put into the array before it is
	 * filled, so an exception deep in the tree leaves the already-started entries partly filled.
	 * Unlike isDisplayed, the "displayed" value here does not check isEnabled.
	 */
	public static void dumpViewToJson(View view, JSONObject obj) throws JSONException {
		if (view.getId() != View.NO_ID) {
			// An id with no resource name throws here; the id key is then omitted rather than
			// failing the dump.
			try {
				String idName = view.getResources().getResourceEntryName(view.getId());
				obj.put("id", idName == null ? String.valueOf(view.getId()):idName);
			} catch (Exception e) {
			}
		}
		obj.put("clazz", view.getClass().getName());
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		obj.put("x", loc[0]);
		obj.put("y", loc[1]);
		obj.put("w", view.getWidth());
		obj.put("h", view.getHeight());
		obj.put("enabled", view.isEnabled());
		if (view.getContentDescription() != null) {
			obj.put("cd",view.getContentDescription());
		}
		obj.put("displayed", view.hasWindowFocus() && view.isShown() && view.getWidth()>0 && view.getHeight()>0);
		obj.put("busy", isViewBusy(view));
		if (view instanceof TextView) {
			obj.put("text", ((TextView)view).getText());
		}
		if (view instanceof TextView) {
			obj.put("textColor", Integer.toString(((TextView)view).getCurrentTextColor()));
		}    	
		// Background colour is read only on API 11 and later; a non-colour drawable is first
		// replaced by its current state drawable, for example the active item of a state list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Drawable background = view.getBackground();
			if (background != null) {
				if (!(background instanceof ColorDrawable)) {
					background = background.getCurrent();
				}
				if (background != null && background instanceof ColorDrawable) {
					ColorDrawable colorDrawable = (ColorDrawable) background;
					try {
						Method method = colorDrawable.getClass().getMethod("getColor");
						Object color = method.invoke(colorDrawable);
						obj.put("backColor", String.valueOf(color));
					}
					catch (Exception e) {
						Log.w("devprobe", "couldn't get the color", e);
					}
				}
			}
		}   

		if (view instanceof EditText) {
			EditText edit = (EditText)view;
			CharSequence hint = edit.getHint();
			CharSequence error = edit.getError();
			// String.valueOf turns a missing hint or error into the text "null", so both keys are
			// always present for an EditText.
			obj.put("hint", String.valueOf(hint));
			obj.put("error", String.valueOf(error));
		}
		
		if (view instanceof Checkable) {
			boolean checked = ((Checkable)view).isChecked();
			obj.put("checked", String.valueOf(checked));
		}

		// The focused key is written only when true, so readers must treat its absence as not
		// focused.
		if (view.isFocused()) {
			obj.put("focused", "true");
		}

		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)view;
			JSONArray children = new JSONArray();
			obj.put("children", children);
			for(int i=0; i<parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				JSONObject jchild = new JSONObject();
				children.put(i, jchild);
				dumpViewToJson(child, jchild);
			}
		}
	}

	/**
	 * Evaluates script with Rhino, exposing the given view as the global "view", and returns the
	 * result converted to a string. Context.enter and the Context.exit in the finally block must
	 * pair on the same thread, or the thread keeps a stale context.
	 */
	static String executeViewJavascript(String script,View view) {
		Log.w("Devprobe", "call executeViewJavascript");
		// creates and enters a Context. The Context stores information
		// about the execution environment of a script.
		Context jsContext = org.mozilla.javascript.Context.enter();
		Log.w("Devprobe", "init Context");

		// Turn off optimization so scripts run interpreted
		jsContext.setOptimizationLevel(-1);
		Log.w("Devprobe", "turn off compilation");
		try {
			ScriptableObject jScope = jsContext.initStandardObjects();
			Log.w("Devprobe", "create scope");
			Object jsWebView = Context.javaToJS(view, jScope);
			ScriptableObject.putProperty(jScope, "view", jsWebView);
			Log.w("Devprobe", "add view to properties");
			return Context.toString(jsContext.evaluateString(jScope, script, "doit:", 1, null));

		} finally {
			org.mozilla.javascript.Context.exit();
		}  
	}

	/**
	 * Registers a test provider named "gps" that copies the real provider's properties, then
	 * pushes one fix with the given coordinates and accuracy 1. Without a real gps provider it
	 * returns "GPS not supported" and changes nothing. If the app may not use mock locations,
	 * addTestProvider throws a SecurityException, and processCommand turns that into a null reply.
	 */
	public static String fakeGPSLocation(ElementContext ec,double lat,double lon) {
		LocationManager manager = (LocationManager) ec.getActivities().current().getSystemService("location");
		String status = "OK";

		if ( manager.getProvider("gps") == null ) {
			//            check if gps is available on the device
			status = "GPS not supported";
		} else {
			LocationProvider provider = manager.getProvider("gps");
			manager.addTestProvider("gps",
					provider.requiresNetwork(),
					provider.requiresSatellite(),
					provider.requiresCell(),
					provider.hasMonetaryCost(),
					provider.supportsAltitude(),
					provider.supportsSpeed(),
					provider.supportsBearing(),
					provider.getPowerRequirement(),
					provider.getAccuracy() );
			Location newLoc = new Location( "gps" );
			newLoc.setLatitude( lat );
			newLoc.setLongitude( lon );
			newLoc.setTime( System.currentTimeMillis() );
			newLoc.setAccuracy( 1 );
			newLoc.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos() );
			manager.setTestProviderLocation( "gps", newLoc );
		}           
		return status;
	}

	/**
	 * Collects views matching identifyValue: exact text or substring for TextViews in the text and
	 * partial_text modes, otherwise an exact match on the resource entry name of the id. A
	 * matching view is still descended into, so a container and its children can both be
	 * collected.
	 */
	private static void findAllElements(ArrayList<View> elements,View view,boolean isCoordinate,IdentifyMethod identifyMethod,String identifyValue) {
		if (identifyMethod == IdentifyMethod.text || identifyMethod == IdentifyMethod.partial_text) {
			if (view instanceof TextView) {
				if (identifyMethod == IdentifyMethod.text) {
					if (identifyValue.equals(String.valueOf(((TextView)view).getText()))) {
						elements.add(view);
					}
				}
				else {
					if (String.valueOf(((TextView)view).getText()).indexOf(identifyValue) >= 0) {
						elements.add(view);
					}
				}
			}				
		}
		else {
			try {
				String idName = view.getResources().getResourceEntryName(view.getId());
				if (idName != null && idName.equals(identifyValue)) {
					elements.add(view);
				}
			} catch (Exception e) {			
			}
		}

		if (view instanceof AdapterView<?>) {
			// Adapter mode visits items from getItemAtPosition, including rows not on screen, but
			// searches only items that are themselves Views. The first failing item ends the
			// search of this adapter and of this call without an error.
			if (!isCoordinate) {
				//Enter all the elements inside the list (the elements that currently not shown)
				AdapterView<?> list = (AdapterView<?>)view;
				for(int i=0; i<list.getCount(); i++) {
					Object row;
					try {
						row = list.getItemAtPosition(i);
					} catch (Exception e) {
						Log.w("Devprobe","Failed to getItemAtPosition ",e);
						return;
					}
					if (row instanceof View) {
						View rowView = (View)row;
						findAllElements(elements, rowView, isCoordinate,identifyMethod,identifyValue);
					}
				}
			}
			else {
				//Enter all the elements inside the list (the elements that currently shown)
				ViewGroup list = (ViewGroup)view;
				for(int i=0; i<list.getChildCount(); i++) {
					View child = list.getChildAt(i);
					findAllElements(elements, child, isCoordinate,identifyMethod,identifyValue);
				}
			}
		}
		else if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)view;
			for(int i=0; i<parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				findAllElements(elements,child,isCoordinate,identifyMethod,identifyValue);
			}
		}
	}

	/**
	 * Collects scrollable containers; a container that is found is not descended into, so
	 * scrollables nested inside it are not collected. AbsListView and Gallery are caught by the
	 * first test, so the AdapterView branch reaches only other adapter views. Unlike the other
	 * walkers, an exception from getItemAtPosition propagates to the caller here.
	 */
	private static void findAllScrollView(ArrayList<View> elements,View view,boolean isCoordinate) {
		if (view instanceof ScrollView || 
				view instanceof HorizontalScrollView ||
				view instanceof AbsListView ||
				view instanceof Gallery) {
			elements.add(view);
		}
		else if (view instanceof AdapterView<?>) 
		{
			if (!isCoordinate) 
			{
				//Enter all the elements inside the list (the elements that currently not shown)
				AdapterView<?> list = (AdapterView<?>)view;
				for(int i=0; i<list.getCount(); i++) {
					Object row = list.getItemAtPosition(i);
					if (row instanceof View) {
						View rowView = (View)row;
						findAllScrollView(elements, rowView, isCoordinate);
					}
				}
			}
			else {
				//Enter all the elements inside the list (the elements that currently shown)
				ViewGroup list = (ViewGroup)view;
				for(int i=0; i<list.getChildCount(); i++) {
					View child = list.getChildAt(i);
					findAllScrollView(elements, child, isCoordinate);
				}
			}
		}
		else if (view instanceof ViewGroup) 
		{
			ViewGroup parent = (ViewGroup)view;
			for(int i=0; i<parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				findAllScrollView(elements,child,isCoordinate);
			}
		}
	}

	/**
	 * Collects TextViews, including subclasses such as EditText and Button, without descending
	 * into them; containers and adapter views are walked as in findAllElements.
	 */
	private static void findAllTextViews(ArrayList<TextView> elements,View view,boolean isCoordinate) {
		if (view instanceof TextView) {
			elements.add((TextView)view);
		}
		else if (view instanceof AdapterView<?>) {
			if (!isCoordinate) {
				//Enter all the elements inside the list (the elements that currently not shown)
				AdapterView<?> list = (AdapterView<?>)view;
				for(int i=0; i<list.getCount(); i++) {
					Object row;
					try {
						row = list.getItemAtPosition(i);
					} catch (Exception e) {
						Log.w("Devprobe","Failed to getItemAtPosition ",e);
						return;
					}
					if (row instanceof View) {
						View rowView = (View)row;
						findAllTextViews(elements, rowView, isCoordinate);
					}
				}
			}
			else {
				//Enter all the elements inside the list (the elements that currently shown)
				ViewGroup list = (ViewGroup)view;
				for(int i=0; i<list.getChildCount(); i++) {
					View child = list.getChildAt(i);
					findAllTextViews(elements, child, isCoordinate);
				}
			}
		}
		else if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)view;
			for(int i=0; i<parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				findAllTextViews(elements,child,isCoordinate);
			}
		}
	}

	/**
	 * Depth-first search for the first view whose class name equals clazz exactly (subclasses do
	 * not match) and whose screen position and size equal x, y, w and h. The loop condition stops
	 * scanning siblings once a match has been returned; returns null when nothing matches.
	 */
	public static View findViewByClassAndLocation(View root,String clazz,int x,int y,int w,int h) throws JSONException {
		if (root.getClass().getName().equals(clazz)) {
			int[] loc = new int[2];
			root.getLocationOnScreen(loc);

			if (loc[0]==x && loc[1]==y && w==root.getWidth() && h==root.getHeight()) {
				return root;
			}
		}
		View element = null;
		if (root instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)root;
			for(int i=0; i<parent.getChildCount() && element==null; i++) {
				View child = parent.getChildAt(i);
				element = findViewByClassAndLocation(child, clazz, x, y, w, h);
			}
		}
		return element;
	}

	/**
	 * Returns the view's screen y minus the screen height not taken by the content frame. Example:
	 * display height 1920 and content height 1776 give 144; a view at y 400 yields 256. Returns 0
	 * when there is no current activity or any step throws.
	 */
	public static int getFrameOffsetY(ElementContext ec,View view) {
		int offset = 0;
		Activity activity = ec.getActivities().current();
		if (activity != null) {
			try
			{
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				Log.w("devprobe","dm height: "+dm.heightPixels);
				Log.w("devprobe","global height: "+content.getMeasuredHeight());
				int ch = dm.heightPixels - content.getMeasuredHeight();
				int[] loc = new int[2];
				view.getLocationOnScreen(loc);
				Log.w("devprobe","Location y: "+loc[1]);

				offset = loc[1] - ch;
			}
			catch (Throwable t) {
			}
		}
		return offset;
	}

	protected static int getViewHeight(View v) {
		return v.getHeight();
	}

	protected static int getViewWidth(View v) {
		return v.getWidth();
	}

	/**
	 * A disabled view, a zero-sized one, or one in a window without focus (for example behind a
	 * dialog) counts as not displayed.
	 */
	public static boolean isDisplayed(View view) {
		return view.hasWindowFocus() && 
				view.isEnabled() &&
				view.isShown() && 
				getViewWidth(view) > 0 &&
				getViewHeight(view) > 0;
	}
	
  /**
   * Reports a view as still busy from its private flag bits: dirty, not drawn, invalidated,
   * animation started, or drawing cache not valid. The field is looked up once and cached; if it
   * is absent, the declared fields are logged and fieldNotFound makes every later call return
   * false. A read failure prints the trace and returns false. Only the first matching condition is
   * logged; the result is the same whatever the order.
   */
  public static boolean isViewBusy(View view) {
    boolean ans = false;
    if (fieldNotFound) {
    	return false;
    }

    if (privateFlagsField == null) {
    	try {
          privateFlagsField = View.class.getDeclaredField("mPrivateFlags");
          privateFlagsField.setAccessible(true);
          Log.e("devprobe", "mPrivateFlags field was extract successfully");
        } catch (NoSuchFieldException e) {
          Log.e("devprobe", "mPrivateFlags field was not found in the view");
          for (Field f : View.class.getDeclaredFields()) {
        	  Log.i("devprobe", "field: " + f.getName());
          }
          fieldNotFound = true;
          return false;
        }
    }

    try {
      int mPrivateFlags = privateFlagsField.getInt(view);
      if ((mPrivateFlags & PFLAG_DIRTY) > 0) {
        Log.i("devprobe", "PFLAG_DIRTY");
        ans = true;
      } else if ((mPrivateFlags & PFLAG_DRAWN) == 0) {
        Log.i("devprobe", "not PFLAG_DRAWN");
        ans = true;
      } else if ((mPrivateFlags & PFLAG_INVALIDATED) != 0) {
        Log.i("devprobe", "PFLAG_INVALIDATED");
        ans = true;
      } else if ((mPrivateFlags & PFLAG_ANIMATION_STARTED) > 0) {
        Log.i("devprobe", "PFLAG_ANIMATION_STARTED");
        ans = true;
      } else if ((mPrivateFlags & PFLAG_DRAWING_CACHE_VALID) == 0) {
        Log.i("devprobe", "not PFLAG_DRAWING_CACHE_VALID");
        ans = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ans;
  }
  
	/**
	 * Checks the view and each ancestor and returns true at the first busy one. The climb stops at
	 * a parent that is not a View, such as the window's root ViewParent.
	 */
	public static boolean isViewOrParentBusy(View view) {
	    while (view != null) {
	        if (isViewBusy(view)) return true;
	        if (view.getParent() == null) return false;
	        if (!(view.getParent() instanceof View)) return false;
	        view = (View)view.getParent();
	    }
	    return false;
	}
  
  /**
   * Factory for the wait used by the sync.get.location branch.
   */
  protected static AndroidWait newAndroidWait() {
      return new AndroidWait();
  }
  /**
   * Dispatches on the command prefix in the order shown; any command that no prefix matches is
   * treated as a reflective method call on the view. Every exception is logged and ends in a null
   * reply, as does a branch whose view is of the wrong type, so callers must treat null as
   * failure.
   */
  public static String processCommand(String extra,View view,ElementContext ec,ResultObj ro) {
		try {
			Log.w("Devprobe","Process: "+extra);
			if (extra.startsWith("list.size:")) {
				if (view != null && view instanceof android.widget.AbsListView) {
					// Counts the rows currently laid out as children, not the adapter's item
					// count.
					return String.valueOf(((android.widget.AbsListView)view).getChildCount());
				}	
			}
			else if (extra.startsWith("set.location:")) {
				if (view != null && view instanceof android.widget.AbsListView) {
					int location = Integer.valueOf(extra.split(":")[1]);
					((android.widget.AbsListView)view).setSelection(location);
					return "OK";
				}	
			}
			else if (extra.startsWith("javascript.run:")) {
				if (view != null && view instanceof WebView) {
					// Skips the 15 characters of "javascript.run:" and hex-decodes the rest; the
					// decoded text is passed to loadUrl unchanged.
					String javascript = convertHexToString(extra.substring(15));
					WebView webview = (WebView)view;
					final ChromeClient chromeClient = new ChromeClient(webview);
					webview.getSettings().setJavaScriptEnabled(true);
					Log.w("devprobe","Javascript: "+javascript);
					webview.loadUrl(javascript);
					// With a result holder, the reply is "OK" at once and ro.result is filled
					// later by the background thread; without one, this call blocks on getResult.
					if (ro != null) {
						new Thread("result collect") {
							public void run() {
								try {
									ro.result = chromeClient.getResult();
								} catch (Exception e) {
									Log.w("devprobe", "Can't get the result",e);
								}
							}
						}.start();
						return "OK";
					}
					else {
						String jsResult = chromeClient.getResult();
						Log.w("devprobe", "Javascript result: "+jsResult);
						return jsResult;
					}						
				}
				Log.w("devprobe", "Element is not a WebView");
			}
			
			else if (extra.startsWith("web.wait:")) {
				if (view != null && view instanceof WebView) {
					return webWait(extra, view);
				}	
			}
			else if (extra.startsWith("gps:")) {
				// Expects "lat,lon" in decimal degrees, for example "gps:32.1,34.8".
				String loc = extra.substring("gps:".length());
				String[] arr = loc.split(",");
				return fakeGPSLocation(ec, Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
			}
			else if (extra.startsWith("fast.text:")) {
				// substring(12) skips "fast.text:" plus a two-character mode marker, so the
				// exact-match form needs a marker of the same length; only "t:" selects substring
				// matching. For an EditText with a hint the compared text is hint + "::" + text,
				// so hint "Name" with text "Bob" matches the exact query "Name::Bob".
				boolean isAll = extra.startsWith("fast.text:t:");
				String query = convertHexToString(extra.substring(12));
				boolean ret = false;
				ArrayList<TextView> views = new ArrayList<TextView>();
				findAllTextViews(views, view, true);
				for(TextView elv:views) {
					CharSequence text = elv.getText();
					if (elv instanceof EditText) {
						CharSequence hint = elv.getHint();
						if (hint != null && !hint.toString().equals("")) {
							text = hint.toString()+"::"+ elv.getText().toString();
						}
					}

					if (isAll) {
						if (text != null) {
							String textS = text.toString();
							if (textS.indexOf(query)!=-1) {
								ret = true;
								break;
							}
						}
					}
					else {
						if (text != null && query.equals(text.toString())) {
							ret = true;
							break;
						}
					}
				}
				return String.valueOf(ret);
			}
			else if (extra.startsWith("get.y.offset:")) {
				return String.valueOf(getFrameOffsetY(ec,view));
			}

			else if (extra.startsWith("click.coordinate:")) {
				String loc = extra.substring("click.coordinate:".length());
				String[] arr = loc.split(",");
				final int x = Integer.parseInt(arr[0]);
				final int y = Integer.parseInt(arr[1]);
				// Only getLocationOnScreen carries the tap point; the other Coordinates methods
				// return null.
				ec.getTouch().tap(new Coordinates() {

					public Point getLocationInDOM() {
						return null;
					}
					
					public Point getLocationInViewPort() {
						return null;
					}
					
					public Object getAuxiliry() {
						return null;
					}
					
					public Point getLocationOnScreen() {
						return new Point(x,y);
					}
				});
				return "OK";
			}
			else if (extra.startsWith("sync.get.location:")) {
				// Wait until the view is displayed
				AndroidWait w = newAndroidWait();
				try {
					w.until(new Function<Void, Boolean>() {
						public Boolean apply(Void from) {
							return isDisplayed(view);
						}
					});
				} catch (TimeoutException e) {
					Log.w("devprobe", "Wait for display timeout");
				}
				
				int[] loc = new int[2];
				view.getLocationOnScreen(loc);
				int w2 = view.getWidth();
				int h = view.getHeight();
				return loc[0] + "," + loc[1] + "," + w2 + "," + h;
			}
			else if (extra.startsWith("list.select:")) 
			{
				return processListSelect(extra, view);
			}
			else if (extra.startsWith("find.in.location:")) {
				String loc = extra.substring("find.in.location:".length());
				String[] arr = loc.split(",");
				int x = Integer.parseInt(arr[0]);
				int y = Integer.parseInt(arr[1]);
				
				//Find the top most parent view of the element
				View parent = view;
				while(parent.getParent()!=null && parent.getParent() instanceof View) {
					//Found parent
					parent = (View)parent.getParent();
					System.out.println("found parent");
				}
				ArrayList<View> elements = new ArrayList<View>();
				collectElementInLocation(parent,x,y,elements);
				// Find the smallest view containing the point
				int a = parent.getWidth() * parent.getHeight();
				View min = parent;
				for(View elv:elements) {
					int a2 = elv.getWidth() * elv.getHeight();
					if (a2 < a) {
						min = elv;
						a = a2;
					}
				}
				int[] loc1 = new int[2];
				min.getLocationOnScreen(loc1);
				String idName = "";
				if (min.getId() != View.NO_ID) {
					try {
						idName = min.getResources().getResourceEntryName(min.getId());
					} catch (Exception e) {
					}                    
				}
				String text = "";
				if (min instanceof TextView) {
					text = String.valueOf(((TextView)min).getText());
				}
				String hint = "";
				if (min instanceof EditText) {
					hint = String.valueOf(((EditText)min).getHint());
				}
				int w = min.getWidth();
				int h = min.getHeight();
				// Replies with the four bounds followed by id, hint, text and an EditText flag,
				// each joined by the literal "0::0" written directly after the height; hint is ""
				// for non-EditText views and "null" for an EditText without a hint.
				return loc1[0]+","+loc1[1]+","+w+","+h+"0::0"+idName+"0::0"+hint+"0::0"+text+"0::0"+(min instanceof EditText);
			}
			else if (extra.startsWith("js.run:")) {
				if (view != null && view instanceof WebView) {
					// Unlike javascript.run, the script here is not hex-decoded and the call
					// always waits for the result.
					String javascript = extra.substring("js.run:".length());
					WebView webview = (WebView)view;
					ChromeClient chromeClient = new ChromeClient(webview);
					webview.getSettings().setJavaScriptEnabled(true);
					Log.w("devprobe","Javascript: "+javascript);
					webview.loadUrl(javascript);
					return chromeClient.getResult();

				}	
				Log.w("devprobe", "Element is not a WebView");
			}
			else if (extra.startsWith("jsExe:")) {
				String data = null;
				// Tries a hex-decoded script first and falls back to the raw text if decoding
				// throws.
				try {
					data = convertHexToString(extra.substring(6));
				} catch (Exception e) {
					data = extra.substring(6);
				}			
				return executeViewJavascript(data, view);
			}
			else if (extra.startsWith("get.location.in.windows:")) {
				View rootView = ec.getActivities().current().getWindow().getDecorView();
				int[] loc2 = new int[2];
				rootView.getLocationOnScreen(loc2);

				int[] loc1 = new int[2];
				view.getLocationInWindow(loc1);
				// Replies with the view's window-relative x, y, width and height, followed by the
				// screen position of the activity's decor view.
				return loc1[0]+","+loc1[1]+","+view.getWidth()+","+view.getHeight()+","+loc2[0]+","+loc2[1];
			}
			else if (extra.startsWith("reflect:")) {
				try
				{
					return dumpElementReflection(view.getClass());
				}
				catch (Exception t) {
					Log.e("Devprobe","reflection failed",t);
				}
			}
			else if (extra.startsWith("dump:")) 
			{
				// The root of the given view is dumped first, then the remaining top-level roots,
				// with equals preventing a duplicate. A root whose dump throws still takes its
				// slot, holding whatever was filled before the failure.
				View[] arr = RootSearchScope.getTopLevelViews();
				View editableView = view.getRootView();
				ArrayList<View> roots = new ArrayList<View>();
				roots.add(editableView);
				for(View r:arr) {
					if (!r.equals(editableView)) {
						roots.add(r);
					}
				}
				Log.e("Devprobe", "Found top level views: "+arr.length);

				long dumpStart = System.currentTimeMillis();
				JSONArray mainArr = new JSONArray();
				for(int i=0; i<roots.size(); i++) {
					JSONObject obj = new JSONObject();
					try
					{
						dumpViewToJson(roots.get(i),obj);
					}
					catch (Exception t) {
						Log.e("Devprobe","dump failed",t);
					}
					mainArr.put(i, obj);
				}
				long dumpTime = System.currentTimeMillis() - dumpStart;
				Log.w("Devprobe","Dump time: "+dumpTime);
				return mainArr.toString();
			}
			else if (extra.startsWith("disablehw:")) {
				Log.w("Devprobe","Disable HW on views");
				// Switches each top-level root to a software layer through any public two-argument
				// setLayerType; child views are not visited.
				View[] arr = RootSearchScope.getTopLevelViews();
				if (arr != null) {
					for(View r:arr) {
						if (r != null) {
							Method[] methods = r.getClass().getMethods();
							for(Method m:methods) {
								if (m.getName().equals("setLayerType") && m.getParameterTypes().length==2) {
									m.invoke(r, View.LAYER_TYPE_SOFTWARE, null);
								}
							}
						}
					}
				}
				return "OK";
			}
			else if (extra.startsWith("jsrun:")) {
				String data = extra.substring(6);
				return executeViewJavascript(data, view);
			}
			else if (extra.startsWith("exit:")) {
				Log.w("Devprobe", "Will force Exit");
				// The two-second delay lets this call return "OK" before System.exit ends the
				// process.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
						System.exit(0);
					}
				}.start();
				return "OK";
			}
			else if (extra.startsWith("clicknative:")) {
				final String data = extra.substring("clicknative:".length());
				String[] arr = data.split(",");
				// Coordinates are parsed as integers and stored as floats; the down and up events
				// are sent on a background thread, so "OK" returns before delivery and failures
				// are only printed.
				final float[] loc = new float[]{Integer.parseInt(arr[0]), Integer.parseInt(arr[1])};
				new Thread("Send Event") {
					public void run() {
						try {
							MotionEvents.sendUp(MotionEvents.sendDown(loc).down, loc);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				return "OK";
			}

			else if (extra.startsWith("operation:")) {
				Log.i("devprobe","command: "+extra);
				// String.split drops trailing empty strings, so "operation:T,c,1,2,3,4," yields no
				// parameters; this flag restores a single empty parameter in that case.
				boolean appended = extra.endsWith(",");
				String opCommand = extra.substring("operation:".length());

				// Layout: type, hex class name, x, y, w, h, then hex-encoded, Java-escaped
				// parameters. A type that is not an OperationType constant throws in valueOf, and
				// the reply becomes null.
				String[] opArr = opCommand.split(",");
				String opType = opArr[0];
				String className = convertHexToString(opArr[1]);
				int x = Integer.parseInt(opArr[2]);
				int y = Integer.parseInt(opArr[3]);
				int w = Integer.parseInt(opArr[4]);
				int h = Integer.parseInt(opArr[5]);
				String[] paramsArr = new String[opArr.length-6];
				for(int i=6; i<opArr.length; i++) {
					String val = opArr[i];
					val = Escaping.unescapeJava(convertHexToString(val));
					paramsArr[i-6] = val;
				}
				if (appended && paramsArr.length==0) {
					paramsArr = new String[]{""};
				}
				Log.i("devprobe","Params size: "+paramsArr.length);
				View rc = findViewByClassAndLocation(view, className, x, y, w, h);
				if (rc == null) {
					return "ERROR: Failed to find element of class: "+className+" in location "+x+","+y+","+w+","+h;
				}
				else {
					Operation op = new Operation(Operation.OperationType.valueOf(opType), rc, ec, paramsArr);
					return op.execute();
				}
			}
			else {
				// Generic reflective call: "method:name,arg,..." or the same text without the
				// prefix. A backslash-escaped comma is swapped for a placeholder before splitting
				// and restored afterwards, so it stays inside one argument.
				String methodS = extra;
				if (extra.startsWith("method:")) {
					methodS = extra.substring("method:".length());
				}
				methodS = methodS.replaceAll("\\\\,", "%%YY%%GG");
				String[] arr = methodS.split(",");
				for(int i=0; i<arr.length; i++) {
					arr[i] = arr[i].replace("%%YY%%GG", ",");
				}
				String methodName = arr[0];
				Method[] methods = view.getClass().getMethods();
				ArrayList<Method> methodsList = new ArrayList<Method>(); 
				for(Method m:methods) {
					Log.w("Devprobe","Method "+m.getName());
					if (m.getName().equals(methodName)) {
						// Overloads are first filtered by name and argument count only; exact
						// types are checked after the arguments are parsed.
						if (m.getParameterTypes().length == arr.length-1) {
							methodsList.add(m);
						}
					}
				}	

				Log.w("Devprobe","Identify "+methodsList.size()+" methods with "+(arr.length-1));

				ArrayList<Object> parameters = new ArrayList<Object>();
				ArrayList<Class<?>> parameterTypes = new ArrayList<Class<?>>();
				for(int i=1; i<arr.length; i++) {
					String p = arr[i];
					// Prefixes select the parameter class: i int, integer Integer, l long, b
					// boolean, boolean Boolean, d double, f float, s String; anything else is
					// passed as a String unchanged. "s:" lets a string argument begin with another
					// prefix.
					if (p.startsWith("i:")) {
						int tmp = Integer.valueOf(p.substring(2));
						parameters.add(tmp);
						parameterTypes.add(int.class);
					}
					else if (p.startsWith("integer:")) {
						Integer tmp = Integer.valueOf(p.substring(8));
						parameters.add(tmp);
						parameterTypes.add(Integer.class);
					}
					else if (p.startsWith("l:")) {
						long tmp = Long.valueOf(p.substring(2));
						parameters.add(tmp);
						parameterTypes.add(long.class);
					}
					else if (p.startsWith("b:")) {
						boolean tmp = Boolean.valueOf(p.substring(2));
						parameters.add(tmp);
						parameterTypes.add(Boolean.TYPE);
					}
					else if (p.startsWith("boolean:")) {
						Boolean tmp = Boolean.valueOf(p.substring(8));
						parameters.add(tmp);
						parameterTypes.add(Boolean.class);
					}
					else if (p.startsWith("d:")) {
						double tmp = Double.valueOf(p.substring(2));
						parameters.add(tmp);
						parameterTypes.add(Double.TYPE);
					}
					else if (p.startsWith("f:")) {
						float tmp = Float.valueOf(p.substring(2));
						parameters.add(tmp);
						parameterTypes.add(Float.TYPE);
					}
					else if (p.startsWith("s:")) {
						String tmp = p.substring(2);
						parameters.add(tmp);
						parameterTypes.add(String.class);
					}
					else {
						parameters.add(p);
						parameterTypes.add(String.class);
					}	
				}

				if (methodsList.size()>0) {
					for(Method m:methodsList) {
						boolean equal = true;
						Class<?>[] pt = m.getParameterTypes();
						for(int i=0; i<pt.length; i++) {
							// Types must be equal, with no widening or supertype matching, so a
							// parameter declared as Object or CharSequence never matches. Example:
							// "setEnabled,b:true" matches setEnabled(boolean) because Boolean.TYPE
							// is boolean.class, and since that method is void the reply is "null".
							if (!pt[i].equals(parameterTypes.get(i))) {
								equal = false;
								break;
							}
						}
						if (equal) {
							Object ans = m.invoke(view, parameters.toArray());
							return String.valueOf(ans);
						}
					}
				}
				else {
					Log.w("devprobe", "Unknown method: "+methodS);
				}
			}
		} catch (Exception e) {
			Log.w("devprobe", e);
		}
		// Reached when no branch produced a reply, including unmatched overloads and wrong view
		// types.
		return null;
	}
	
	/**
	 * Parses "list.select:<index>:<hex text>", with optional "partial_text=" or "id=" prefixes on
	 * the decoded text selecting the match mode; exact text is the default. It then selects or
	 * scrolls to the index-th match across every scroll container found under view.
	 */
	private static String processListSelect(String extra,View view) {
		String regex = "list.select\\:(\\d+)\\:(.*)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(extra);
		if (!matcher.find()) {
			return "error:notFound";
		}
		
		int index = Integer.parseInt(matcher.group(1));
		String searchValue = Escaping.unescapeJava(convertHexToString(matcher.group(2)));
		Log.w("Devprobe","Unescape java: "+searchValue);
		Log.w("Devprobe","identify text in list: "+searchValue);
		IdentifyMethod method = IdentifyMethod.text;
		if (searchValue.startsWith("partial_text=")) {
			method = IdentifyMethod.partial_text;
			searchValue = searchValue.substring("partial_text=".length());
		}
		else if (searchValue.startsWith("id=")) {
			method = IdentifyMethod.id;
			searchValue = searchValue.substring("id=".length());
		}

		ArrayList<View> scrollViews = new ArrayList<View>();
		if (view == null) {
			return "error:view is null";
		}
		
		findAllScrollView(scrollViews,view,true);
		if ((view instanceof ScrollView ||
				view instanceof HorizontalScrollView ||
				view instanceof AbsListView) && !scrollViews.contains(view)) {
			Log.w("Devprobe","Add main view");
			scrollViews.add(0, view);
		}

		Log.w("Devprobe","Scroll view count: "+scrollViews.size());
		// The counter is shared across all containers, so index counts matches globally. Example:
		// with index 2 and two matching rows in the first list, the first match in the next
		// container is chosen.
		int counter = 0; //counts only the rows/elements that match the search
		for(View scroll:scrollViews) {
			if (scroll instanceof AbsListView) {
				AbsListView list = (AbsListView)scroll;
				Log.w("Devprobe","list count: "+list.getCount());
				// A list with no adapter throws here, and processCommand turns that into a null
				// reply.
				ListAdapter adapter = list.getAdapter();
				for(int i=0; i<adapter.getCount(); i++) {
					// Every row is built afresh through getView with no recycled view, so rows
					// that are off screen are searched too. A row counts once however many of its
					// views match.
					View rowView = adapter.getView(i, null, list);
					ArrayList<View> lst = new ArrayList<View>();
					findAllElements(lst, rowView, false, method, searchValue);
					Log.w("Devprobe","found: "+lst.size());
					if (lst.size() > 0) {
						if (counter==index) {
							list.setSelection(i);
							return "OK";
						}
						else {
							counter++;
						}
					}
				}
			}
			else if (scroll instanceof FrameLayout ||
					scroll instanceof Gallery) {
				Log.w("Devprobe","Collect all TextViews");
				ArrayList<View> views = new ArrayList<View>();
				findAllElements(views, scroll, false, method, searchValue);
				Log.w("Devprobe","Found "+views.size()+" TextViews");

				Log.w("Devprobe","Search for the TextView contain the text: "+searchValue);
				View foundTextView = null;
				for(View textView:views) {
					if (counter == index) {
						foundTextView = textView;
						break;
					}
					else {
						counter++;
					}
				}

				if (foundTextView != null) {
					Log.w("Devprobe","TextView was identify");
					// Do hitRect
					Rect elementRec = new Rect();
					foundTextView.getHitRect(elementRec);

					Rect drawingRec = new Rect();
					foundTextView.getDrawingRect(drawingRec);

					Rect globalRec = new Rect();
					foundTextView.getGlobalVisibleRect(globalRec);

					Rect scrollRec = new Rect();
					scroll.getDrawingRect(scrollRec);

					Log.w("Devprobe","Scroll rec:  "+scrollRec.left+","+scrollRec.top+","+scrollRec.width()+","+scrollRec.height());
					Log.w("Devprobe","Element rec: "+elementRec.left+","+elementRec.top+","+elementRec.width()+","+elementRec.height());
					Log.w("Devprobe","Drawing rec: "+drawingRec.left+","+drawingRec.top+","+drawingRec.width()+","+drawingRec.height());
					Log.w("Devprobe","Global rec: "+globalRec.left+","+globalRec.top+","+globalRec.width()+","+globalRec.height());

					//Convert global visible to local coordinates
					int yMove = globalRec.top - scrollRec.top;
					int xMove = globalRec.left - scrollRec.left;

					Log.w("Devprobe","dx: "+xMove+", dy: "+yMove);
					scroll.scrollBy(xMove, yMove);
					scroll.invalidate();
					return "OK";
				}
				else {
					Log.w("Devprobe","No TextView was identify");
				}
			}
		}
		return "error:notFound";
	}
	
	/**
	 * Blocks until the WebView's next onPageFinished or until "web.wait:<ms>" elapses, polling
	 * every 500 ms. A timeout of 3000 returns "timeout" after roughly 3 to 3.5 seconds. A page
	 * that finished loading before this call never fires the callback, so it ends in "timeout".
	 */
	public static String webWait(String command,View view) {
		Log.w("devprobe", "Call WebWait");
		int timeout = Integer.parseInt(command.substring("web.wait:".length()));
		WebView webView = (WebView)view;
		WebViewClient client = null;
		try {
			// Reads the current client through the reflective getWebViewProvider and
			// getWebViewClient calls; if either is missing, client stays null and the wrapper has
			// nothing to forward to.
			Object provider = webView.getClass().getMethod("getWebViewProvider").invoke(webView);
			if (provider != null) {
				client = (WebViewClient)provider.getClass().getMethod("getWebViewClient").invoke(provider);
				Log.w("devprobe", "Extract WebViewClient");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final LoadFinish loadFinish = new LoadFinish();
		Log.w("devprobe", "Replace WebViewClient");
		final WebViewClient originalClient = client;
		// The wrapper forwards each overridden callback to the original client and only adds the
		// completion flag.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.w("devprobe", "Page load finished");
				loadFinish.finish = true;
				if (originalClient != null) {
					originalClient.onPageFinished(view, url);
				}
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				if (originalClient != null) {
					originalClient.doUpdateVisitedHistory(view, url, isReload);
				}
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				if (originalClient != null) {
					originalClient.onFormResubmission(view, dontResend, resend);
				}
				else {
					// Without an original client, form resubmission is declined, and the auth, SSL
					// and redirect handlers below cancel.
					dontResend.sendToTarget();
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				if (originalClient != null) {
					originalClient.onLoadResource(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (originalClient != null) {
					originalClient.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (originalClient != null) {
					originalClient.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				if (originalClient != null) {
					originalClient.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
				else {
					handler.cancel();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				if (originalClient != null) {
					originalClient.onReceivedSslError(view, handler, error);
				}
				else {
					handler.cancel();
				}
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				if (originalClient != null) {
					originalClient.onScaleChanged(view, oldScale, newScale);
				}
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg,
					Message continueMsg) {
				if (originalClient != null) {
					originalClient.onTooManyRedirects(view, cancelMsg, continueMsg);
				}
				else {
					cancelMsg.sendToTarget();
				}
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, final KeyEvent event) {
				if (originalClient != null) {
					originalClient.onUnhandledKeyEvent(view, event);
				}
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, final KeyEvent event) {
				if (originalClient != null) {
					return originalClient.shouldOverrideKeyEvent(view, event);
				}
				// Returning false leaves the key event to the WebView itself.
				return false;
			}
		});
		try
		{
			long start = System.currentTimeMillis();
			while(!loadFinish.finish) {
				if ((System.currentTimeMillis() - start) > timeout) {
					return "timeout";
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
			}
			return "OK";      		
		}
		finally {
			// The original client is restored on both "OK" and "timeout"; when none was found, the
			// wrapper stays installed.
			if (client != null) {
				webView.setWebViewClient(client);
				Log.w("devprobe", "Revert WebViewClient");
			}
		}
	}
}
