package com.google.android.testing.nativedriver.server;

public class ViewElement {

	/** How list.select: matches a view: by its id's entry name, its whole text or a part of it. */
	public enum IdentifyMethod {
		id, text, partial_text
	}
}
