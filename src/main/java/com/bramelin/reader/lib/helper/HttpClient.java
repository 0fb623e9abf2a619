/*
 * Sends asynchronous GET requests through one shared AsyncHttpClient. Before each request it sets
 * the app and device headers on that client, so the request carries their current values.
 */
package com.bramelin.reader.lib.helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;

/**
 * Static asynchronous GET through loopj android-async-http, sending the device headers the rest of the
 * app sends (ReaderLibApplicationBase.setRequestHeaders).
 */
public class HttpClient {

	/**
	 * There is one client for all callers. Headers set on it persist and apply to every later
	 * request made through it.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
		header("consumer-type", "android");
		header("auth-service-name", VarsBase.subscriptionServiceName);
		header("consumer-name", VarsBase.consumerName);
		if (app != null) header("consumer-version", app.getAppVersionName());
		header("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
		header("device-hardware", android.os.Build.MODEL);
		header("device-os", "Android " + android.os.Build.VERSION.RELEASE + " SDK_INT " + android.os.Build.VERSION.SDK_INT);
		client.get(url, params, responseHandler);
	}

	/**
	 * A null value removes the header instead of keeping a stale one from an earlier call, e.g.
	 * when VarsBase.subscriptionServiceName becomes null.
	 */
	private static void header(String name, String value) {
		if (value != null) client.addHeader(name, value);
		else client.removeHeader(name);
	}
}
