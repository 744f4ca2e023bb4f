package com.google.android.testing.nativedriver.server;

/** Holds the result that javascript.run: collects on a thread of its own. */
public class ResultObj {
	public volatile String result;
}
