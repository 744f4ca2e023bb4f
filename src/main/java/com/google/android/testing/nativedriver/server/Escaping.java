/*
 * Turns Java escape sequences such as backslash-t into their characters through Commons Text.
 */
package com.google.android.testing.nativedriver.server;

import org.apache.commons.text.StringEscapeUtils;

public class Escaping {

	public static String unescapeJava(String str) {
		return StringEscapeUtils.unescapeJava(str);
	}
}
