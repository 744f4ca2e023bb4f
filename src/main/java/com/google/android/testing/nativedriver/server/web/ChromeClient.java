package com.google.android.testing.nativedriver.server.web;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Takes the message of the page's alert as the result of a script. */
public class ChromeClient extends WebChromeClient {

	private static final long TIMEOUT_SECONDS = 10;

	private final CountDownLatch reported = new CountDownLatch(1);
	private volatile String result;

	public ChromeClient(WebView webView) {
		webView.setWebChromeClient(this);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult jsResult) {
		result = message;
		jsResult.confirm();
		reported.countDown();
		return true;
	}

	/** Waits for the alert's message; null when none comes in time. */
	public String getResult() throws InterruptedException {
		reported.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		return result;
	}
}
