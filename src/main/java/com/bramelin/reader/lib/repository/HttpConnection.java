/*
 * Runs the reader's HTTP requests over HttpURLConnection in two styles. Queued requests start with
 * an instance built around a Handler and a Content. A call to get, post, pdf or bitmap records the
 * method, URL and body and pushes the instance to ConnectionManager. run() then sends DID_START
 * and performs the request. It ends with DID_SUCCEED, carrying either the joined body text or
 * nothing after Content has consumed a binary stream, or with DID_ERROR carrying a Throwable, and
 * it reports completion back to ConnectionManager. The static helpers make one-off blocking
 * requests for files, config, highlights, registration, billing, permissions, login and logout,
 * and they log failures and return a fallback value instead of throwing.
 */
package com.bramelin.reader.lib.repository;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.fcm.FCMMessaging;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.BramelinHttpException;
import com.bramelin.reader.lib.model.ValidUrlException;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpConnection implements Runnable {

	/**
	 * Values for Message.what sent to the handler. DID_SUCCEED carries a String body for GET and
	 * POST, or no object after consumeEntity. DID_ERROR carries an OutOfMemoryError, a
	 * ValidUrlException or a BramelinHttpException.
	 */
	public static final int DID_START = 0;
	public static final int DID_SUCCEED = 2;
	public static final int DID_ERROR = 1;
	/**
	 * Request kinds stored in method. run() depends on their order: kinds below BITMAP go through
	 * the shared status check and processEntity after the switch, while BITMAP and PDF check their
	 * own response inside the switch.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int BITMAP = 4;
	private static final int PDF = 5;

	/**
	 * Written by create and read by run. A second create on the same instance overwrites them, so
	 * each instance should carry a single request.
	 */
	private int method;
	private String url;
	private String data;
	/**
	 * The handler receives every progress message. content adds request headers and consumes
	 * binary bodies. The PDF and BITMAP paths call content.getUrl() without a null check, so
	 * content must be non-null for those kinds.
	 */
	private Handler handler;
	private Content content;

	public static final String TAG = "HttpConnection";
	public static int x;
	
	/**
	 * Used both as a request header flag and as the response header that holds the user's
	 * permission list.
	 */
	public static final String PERMISSION_LIST = "permission_list";

	public HttpConnection(Handler handler, Content content) {
		this.handler = handler;
		this.content = content;
	}

	/**
	 * Downloads path into folder/fileName, creating the folder and deleting any existing file
	 * first. It returns true only after a 200 response and a completed copy. A
	 * FileNotFoundException, any other exception or a non-200 status gives false, and the
	 * connection is always disconnected in finally.
	 */
	public static Boolean getFile(String path, String folder, String fileName) {

		HttpURLConnection connection = null;
		try {
			URL u = new URL(path);
			connection = (HttpURLConnection) u.openConnection();
			connection.setReadTimeout(55000);
			connection.setConnectTimeout(60000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("consumer-type", "android");
			connection.setRequestProperty("consumer-name", VarsBase.consumerName);
			connection.setRequestProperty("consumer-version", ReaderLibApplicationBase.getInstance().getAppVersionName());
			connection.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			connection.setRequestProperty("device-hardware", Build.MODEL);
			connection.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
			connection.setDoInput(true);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// download the file
				InputStream input = connection.getInputStream();

				File folderFile = new File(folder);
				if (!folderFile.exists())
					folderFile.mkdirs();
				File fileWriten = new File(folder, fileName);
				if (fileWriten.exists())
					fileWriten.delete();
				OutputStream output = null;
				try {
					output = new FileOutputStream(fileWriten);

					// The loop copies each chunk and stops when read returns -1 at end of stream.
					byte data[] = new byte[8048];
					int count;
					while ((count = input.read(data)) > 0) {
						output.write(data, 0, count);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
					return false;
				} finally {
					if (output != null)
						output.close();
					input.close();
				}
				return true;
			} else {
				Log.e(TAG, "Failed to download image");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
			Log.d(TAG, "Disconnect");
		}
		return false;
	}

	/**
	 * Lets Content read the whole binary stream before success is signalled. If consumeEntity
	 * throws, no DID_SUCCEED is sent and the IOException reaches run's catch, which sends
	 * DID_ERROR.
	 */
	public void consumeEntity(InputStream stream) throws IOException {
		content.consumeEntity(stream);
		handler.sendMessage(android.os.Message.obtain(handler, DID_SUCCEED));
	}

	/**
	 * Stores the request parameters before pushing, because run() reads these fields when
	 * ConnectionManager executes the instance.
	 */
	public void create(int method, String url, String data) {
		this.method = method;
		this.url = url;
		this.data = data;
		ConnectionManager.getInstance().push(this);
	}

	public void delete(String url) {
		create(DELETE, url, null);
	}

	public void get(String url) {
		create(GET, url, null);
	}

	public void pdf(String url) {
		create(PDF, url, null);
	}

	public void post(String url, String data) {
		create(POST, url, data);
	}

	/**
	 * Builds the body line by line with no separators, so line breaks are lost: "a\nb" becomes
	 * "ab". The reader buffers 100000 chars. The joined text is sent as the DID_SUCCEED object,
	 * and the stream is closed only after the message is sent.
	 */
	public void processEntity(InputStream stream) throws IOException {
		StringBuilder body = new StringBuilder();
		BufferedReader reader = new BufferedReader( new InputStreamReader(stream), 100000);
		String line = null;
		while ((line = reader.readLine()) != null) {
			body.append(line);
		}

		android.os.Message msg = android.os.Message.obtain(handler, DID_SUCCEED, body.toString());
		handler.sendMessage(msg);
		stream.close();
	}

	public void put(String url, String data) {
		create(PUT, url, data);
	}

	public void bitmap(String url) {
		create(BITMAP, url, null);
	}

	/**
	 * commentId is used as the request URL. All comment fields are passed to
	 * ReaderLibApplicationBase.setRequestHeaders as headers on a GET. Only a 200 status returns
	 * true, and any exception returns false.
	 */
	public static boolean sendCommentToCMS(String commentId, String productName, String productRevision, String productBuild, String languageCode,
			String contentName, String contentVersion, Boolean agreeToUseCommentOnline, String comment) {

		HttpURLConnection connection = null;
		try {
			URL url = new URL(commentId);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			ReaderLibApplicationBase.setRequestHeaders(connection, productName, productRevision, productBuild, languageCode, contentName, contentVersion, agreeToUseCommentOnline, comment);
			connection.connect();
			if (connection.getResponseCode() == 200)
				return true;

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	/**
	 * Runs on whatever thread ConnectionManager uses. Every path except the invalid-URL early
	 * return reaches the didComplete call at the end, including the error paths, because both
	 * catch blocks fall through.
	 */
	public void run() {
		long startTime = System.nanoTime();
		handler.sendMessage(android.os.Message.obtain(handler, DID_START));
		String appendParameter = "";
		if (url.contains("?"))
			appendParameter = "&";
		else
			appendParameter = "?";
		appendParameter = appendParameter + "json=1";
		// On an invalid URL no connection is opened. didComplete is called here because the return
		// skips the one at the end of run.
		if (!URLUtil.isValidUrl(url)) {
			Log.d(TAG, "HttpConnection invalid url: " + url);
			ConnectionManager.getInstance().didComplete(HttpConnection.this);
			handler.sendMessage(android.os.Message.obtain(handler, DID_ERROR, new ValidUrlException(url)));
			return;
		}
		HttpURLConnection connection = null;
		try {
			switch (method) {
			case GET:
				URL theUrl = new URL(url + appendParameter);
				connection = (HttpURLConnection) theUrl.openConnection();
				connection.setRequestMethod("GET");

				if (content != null) {
					content.prepareHttpRequest(connection);
				}

				connection.connect();
				break;
			case PDF:
				URL theUrlPdf = new URL(url);
				connection = (HttpURLConnection) theUrlPdf.openConnection();
				connection.setRequestMethod("GET");

				if (content != null) {
					content.prepareHttpRequest(connection);
				}

				// getResponseCode opens the connection implicitly, so this branch needs no
				// explicit connect().
				int responseCodePdf = connection.getResponseCode();

				// A request fails on a non-200 status. It also fails when the content URL is on
				// VarsBase.domain, captive checking is not skipped, and the Bramelin header is
				// missing. In either case the thrown message is the status code.
				if (responseCodePdf != HttpURLConnection.HTTP_OK || (connection.getHeaderField("Bramelin") == null && (content.getUrl().indexOf(VarsBase.domain) != -1 && !content.skipCaptiveNetworkChecking))) {
					Log.d(TAG, "Bad response: " + connection.getResponseCode() + " for url :" + url);
					throw new Exception(String.valueOf(connection.getResponseCode()));
				} else {
					Log.e(TAG, "Consume pdf: " + content.getUrl());
					InputStream streamPdf = connection.getInputStream();
					consumeEntity(streamPdf);
				}
				break;
			case BITMAP:
				URL getImageUrl = new URL(url);
				connection = (HttpURLConnection) getImageUrl.openConnection();
				connection.setRequestMethod("GET");

				if (content != null) {
					content.prepareHttpRequest(connection);
				}

				connection.connect();
				int responseCode = connection.getResponseCode();

				boolean redirected = false;

				// Treats 301, 302 and 303 as redirects and follows exactly one hop by hand. The
				// Set-Cookie value is copied into the Cookie header of the new request. The new
				// connection does not get content.prepareHttpRequest headers, only the fixed ones
				// set below.
				if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER))
					redirected = true;

				if (redirected) {

					// get redirect url from "location" header field
					String newUrl = connection.getHeaderField("Location");

					// get the cookie if need, for login
					String cookies = connection.getHeaderField("Set-Cookie");

					// open the new connnection again
					connection.disconnect();
					connection = (HttpURLConnection) new URL(newUrl).openConnection();
					connection.setRequestProperty("Cookie", cookies);
					connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
					connection.addRequestProperty("User-Agent", "Mozilla");
					connection.addRequestProperty("Referer", "google.com");

					Log.d(TAG, "Redirect to URL : " + newUrl);

				}

				// For a redirect, this call opens the new connection; otherwise it returns the
				// code already read.
				int responseCodeIndex = connection.getResponseCode();

				if (responseCodeIndex != HttpURLConnection.HTTP_OK || (connection.getHeaderField("Bramelin") == null && (content.getUrl().indexOf(VarsBase.domain) != -1 && !content.skipCaptiveNetworkChecking))) {

					Log.d(TAG, "Bad response: " + connection.getResponseCode() + " for url :" + url);
					throw new Exception(String.valueOf(connection.getResponseCode()));
				} else {

					InputStream stream = connection.getInputStream();
					consumeEntity(stream);
				}
				break;
			case POST:

				URL postUrl = new URL(url + appendParameter);
				connection = (HttpURLConnection) postUrl.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);

				if (content != null) {
					content.prepareHttpRequest(connection);
				}
				// POST requires data to be non-null. The body is encoded as UTF-8 and written
				// before connect(), and getOutputStream already opens the connection.
				byte[] outputInBytes = data.getBytes("UTF-8");
				OutputStream os = connection.getOutputStream();
				os.write(outputInBytes);
				os.close();
				connection.connect();

				break;
			case PUT:

				break;
			case DELETE:

				break;
			default:
				break;
			}

			// Only GET, POST, PUT and DELETE reach this shared check; BITMAP and PDF have already
			// finished in the switch.
			if (method < BITMAP) {
				int responseCode2 = connection.getResponseCode();

				// Any status above 200 counts as failure, so 201 or 204 also throw. For a 408,
				// connect() and getResponseCode() are called once more, and if the code is still
				// above 200 the original code is thrown as the message.
				if (responseCode2 > HttpURLConnection.HTTP_OK) {
					if (responseCode2 == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
						connection.connect();
						Log.d(TAG, "Time out try again");
						if (connection.getResponseCode() > HttpURLConnection.HTTP_OK) {
							Log.e(TAG, "Code response error: " + responseCode2);
							throw new Exception(String.valueOf(responseCode2));
						}
					} else {
						Log.e(TAG, "Code response error: " + responseCode2);
						throw new Exception(String.valueOf(responseCode2));
					}
				} else if (content != null && connection.getHeaderField("Bramelin") == null && (content.getUrl().indexOf(VarsBase.domain) != -1 && !content.skipCaptiveNetworkChecking)) {
					// our own domain answered without the Bramelin header: a captive portal intercepted the request
					Log.e(TAG, "Captive network error");
					throw new Exception("CaptiveNetwork");
				} else {
					// A 200 response with the header present, or with the captive check skipped,
					// is read as text and delivered through processEntity.
					InputStream input = connection.getInputStream();
					processEntity(input);
				}
			}
		} catch (OutOfMemoryError e) {
			// Memory exhaustion is passed on raw, without the header extraction done for ordinary
			// exceptions.
			handler.sendMessage(android.os.Message.obtain(handler, DID_ERROR, e));
		} catch (Exception e) {
			Log.e("HttpConnection", String.format("Content: %s, %s", this.url, e.getMessage()));
			// Wraps the failure so the handler gets the cause plus any signup or password page
			// headers from the server.
			BramelinHttpException bramelinHttpExc = new BramelinHttpException();
			bramelinHttpExc.originalException = e;

			String webPW = null;
			String webSignUp = null;
			if (connection != null) {
				// Header names are built from the lowercased service name; for a service "Alpha"
				// they are "Webpage_password_alpha" and "Webpage_signup_alpha". A missing header
				// leaves the field at its default.
				webPW = connection.getHeaderField("Webpage_password_" + VarsBase.subscriptionServiceName.toLowerCase());
				if (webPW != null) {
					bramelinHttpExc.Webpage_password = webPW;
				}

				webSignUp = connection.getHeaderField("Webpage_signup_" + VarsBase.subscriptionServiceName.toLowerCase());
				if (webSignUp != null) {
					bramelinHttpExc.Webpage_signup = webSignUp;
				}

				// This matches the "CaptiveNetwork" message thrown above. If either string
				// changes, captive failures stop getting the captive code.
				if (bramelinHttpExc.originalException != null && !TextUtils.isEmpty(bramelinHttpExc.originalException.getMessage()) && bramelinHttpExc.originalException.getMessage().equalsIgnoreCase("CaptiveNetwork")) {
					bramelinHttpExc.bramelinExceptionCode = BramelinHttpException.BramelinExceptionCodeCaptiveNetworkDownloadFailed;
				}
			}

			handler.sendMessage(android.os.Message.obtain(handler, DID_ERROR, bramelinHttpExc));
		} finally {
			// Disconnect runs before didComplete, so the manager is told only after the socket is
			// released.
			if (connection != null) {
				connection.disconnect();
			}
		}
		ConnectionManager.getInstance().didComplete(HttpConnection.this);
		long endTime = System.nanoTime();

		// Converts nanoseconds to seconds: a gap of 1,500,000,000 ns logs 1.5.
		Log.d(TAG, "Time in seconds:" + (endTime - startTime) / (1e9) + " Url:" + url);
	}

	/**
	 * Callback shape for code that reads a response body itself.
	 */
	public interface HttpEntityConsumer {
		void consumeEntity(InputStream in);
	}

	/**
	 * path is the local destination file, not the URL; the URL always comes from
	 * VarsBase.getConfigUrl(). It returns true only after a 200 response whose body was saved
	 * through Content.saveEntityContentToLocalFile.
	 */
	public static boolean getConfig(String path) {

		HttpURLConnection connection = null;
		try {
			URL u = new URL(VarsBase.getConfigUrl());
			connection = (HttpURLConnection) u.openConnection();
			connection.setReadTimeout(55000);
			connection.setConnectTimeout(60000);

			connection.setRequestMethod("GET");
			connection.setRequestProperty("consumer-type", "android");
			connection.setRequestProperty("consumer-name", VarsBase.consumerName);
			connection.setRequestProperty("consumer-version", ReaderLibApplicationBase.getInstance().getAppVersionName());
			connection.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			connection.setRequestProperty("device-hardware", Build.MODEL);
			connection.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// download the file
				Content.saveEntityContentToLocalFile(new BufferedInputStream(connection.getInputStream()), path);

				return true;
			} else {
				Log.e(TAG, "Failed to download file config");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
			Log.d(TAG, "Disconnect");
		}
		return false;
	}

	/**
	 * search and the two page ids are placed into the query string exactly as given. The result is
	 * the body with line breaks removed, or "" for a non-200 status or any exception.
	 */
	public static String getHighlightCoordinates(String idUrl, String secondaryIdUrl, String search) {
		HttpURLConnection connection = null;
		try {
			URL u = new URL(VarsBase.getSearchHighlightsUrl() + "?query="+ search +"&leftPrintPageId="+ idUrl +"&rightPrintPageId="+ secondaryIdUrl);
			connection = (HttpURLConnection) u.openConnection();
			connection.setReadTimeout(55000);
			connection.setConnectTimeout(60000);
			
			connection.setRequestMethod("GET");
			connection.setRequestProperty("consumer-type", "android");
			connection.setRequestProperty("consumer-name", VarsBase.consumerName);
			connection.setRequestProperty("consumer-version", ReaderLibApplicationBase.getInstance().getAppVersionName());
			connection.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			connection.setRequestProperty("device-hardware", Build.MODEL);
			connection.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
			
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return inputStreamToString(new BufferedInputStream(connection.getInputStream())).toString();
			} else {
				Log.e(TAG, "Failed to download highlight coordinates");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
			Log.d(TAG, "Disconnect");
		}
		return "";
	}

	/**
	 * No request is made for a null or empty registrationId, so false is returned. On a 200
	 * response the messaging helper records that the token reached the server, so false means it
	 * is still marked as unsent.
	 */
	public static boolean registerDevice(String registrationId) {
		HttpURLConnection connection = null;
		try {
			URL u = new URL(VarsBase.getWebServiceRegisterDevice());
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestProperty("consumer-type", "android");
			connection.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			if (registrationId != null) {
				if (!registrationId.equalsIgnoreCase("")) {
					Log.d(TAG, "GCM Registration id: " + registrationId);
					connection.setRequestProperty("gcm-registration-id", registrationId);
					connection.connect();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						FCMMessaging.setSentTokenToServer(ReaderLibApplicationBase.getInstance(), true);
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}
	/**
	 * Saves the id locally before registering, so the stored id is kept even when registration
	 * fails; the boolean result is ignored.
	 */
	public static void sendRegistrationToServer(Context context, String registrationId) {

    	FCMMessaging.setRegistrationId(context, registrationId);

		HttpConnection.registerDevice(registrationId);
    }

	/**
	 * POSTs obj as UTF-8 JSON to endpoint with the shared app headers. It returns the response
	 * body on 200, and "" on any other status or exception.
	 */
	public static String billingRequest(JSONObject obj, String endpoint) {
		HttpURLConnection conn = null;
		try {
			String jsonString = obj.toString();
			Log.d(TAG, jsonString);
			URL u = new URL(endpoint);
			conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("POST");

			ReaderLibApplicationBase.setRequestHeaders(conn);
			conn.setRequestProperty("Content-Type", "application/json");

			conn.setDoOutput(true);
			Log.d(TAG, "getOutput");
			OutputStream os = conn.getOutputStream();

			// The writer is flushed and closed before the status is read, because getResponseCode
			// needs the full request body to have been sent.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

			writer.write(jsonString);
			Log.d(TAG, "Flush data");
			writer.flush();
			writer.close();
			os.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "return data");
				return ReaderLibApplicationBase.ReadInputStreamToString(conn.getInputStream());
			} else {
				Log.d(TAG, "ResponsCode:" + conn.getResponseCode());
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
			return "";
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Joins lines without separators. On an IOException it keeps what was read so far and returns
	 * that partial text.
	 */
	public static StringBuilder inputStreamToString(InputStream inputStream) {
		StringBuilder total = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return total;
	}

	/**
	 * Returns the body of a plain GET on 200, otherwise an empty builder. getInputStream runs
	 * before the status check, so statuses that make it throw also end in the empty result through
	 * the catch.
	 */
	public static StringBuilder shortUrl(String url) {
		HttpURLConnection connection = null;
		try {
			URL currurl = new URL(url);
			connection = (HttpURLConnection) currurl.openConnection();
			connection.setRequestMethod("GET");
			InputStream in = connection.getInputStream();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				return inputStreamToString(in);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return new StringBuilder();
	}

	/**
	 * Asks the server to set permissionToUpdate, lowercased, and reads back the permission list
	 * header. A 200 without that header returns null. A non-200 status or an exception returns "".
	 */
	public static String setPermissionOnServer(String permissionToUpdate) throws IOException {

		HttpURLConnection connection = null;
		String permission = "";
		try {

			URL u = new URL(VarsBase.getWebServiceSetPerrmisionUrl());

			connection = (HttpURLConnection) u.openConnection();
			connection.setReadTimeout(55000);
			connection.setConnectTimeout(60000);

			connection.setRequestMethod("GET");
			connection.setRequestProperty("consumer-type", "android");
			connection.setRequestProperty("consumer-name", VarsBase.consumerName);
			connection.setRequestProperty("consumer-version", ReaderLibApplicationBase.getInstance().getAppVersionName());
			connection.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			connection.setRequestProperty("device-hardware", Build.MODEL);
			connection.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
			connection.setRequestProperty(PERMISSION_LIST, "true");
			connection.setRequestProperty("permission-to-set", permissionToUpdate.toLowerCase());
			Log.d(TAG, "Connected");
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				permission = connection.getHeaderField(PERMISSION_LIST);
				Log.d(TAG, "permission: " + permission);
			} else {
				Log.d(TAG, "permission empty");
				return "";
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
			return "";
		} finally {
			connection.disconnect();
			Log.d(TAG, "Disconnect");
		}
		return permission;
	}

	/**
	 * Uses shorter timeouts (10 s read, 15 s connect) than the other helpers. On 200 it stores the
	 * permission header, which may be null, in SharedPreferencesManager and returns true. Any
	 * other status or an exception returns false.
	 */
	public static boolean isDeviceLogged() {

		HttpURLConnection connection = null;
		String permission = "";
		try {

			URL u = new URL(VarsBase.getWebServiceIsDeviceLogged());

			connection = (HttpURLConnection) u.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("consumer-type", "android");
			connection.setRequestProperty("consumer-name", VarsBase.consumerName);
			connection.setRequestProperty("consumer-version", ReaderLibApplicationBase.getInstance().getAppVersionName());
			connection.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			connection.setRequestProperty("device-hardware", Build.MODEL);
			connection.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
			Log.d(TAG, "Connected");
			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				permission = connection.getHeaderField(PERMISSION_LIST);
				SharedPreferencesManager.getSharedInstance().setUserPermissions(permission);
				Log.d(TAG, "permission: " + permission);
				return true;
			} else {
				Log.d(TAG, "permission empty");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			connection.disconnect();
			Log.d(TAG, "Disconnect");
		}
		return false;
	}

	/**
	 * Returns the server's status code, or 400 when an exception occurs. On 200 it records the
	 * service as the last login and stores the username. When login is permission based, it also
	 * stores the permission header, or clears the saved permissions if the header is absent.
	 */
	public static int authenticate(String username, String password) {

		String permission;
		HttpURLConnection connection = null;

		try {

			URL u = new URL(VarsBase.getSubscriptionAuthURL());
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");

			ReaderLibApplicationBase.setRequestHeaders(connection, username, password);

			connection.connect();

			Log.d(TAG, "Request finish auth");

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				SharedPreferencesManager preferences = SharedPreferencesManager.getSharedInstance();

				preferences.setLastLoginName(VarsBase.subscriptionServiceName);

				if (VarsBase.loginIsPermissionBased) {
					permission = connection.getHeaderField(PERMISSION_LIST);
					Log.d(TAG, "Permission list: " + permission);
					if (permission != null)
						preferences.setUserPermissions(permission);
					else
						preferences.clearUserPermissions();
				}
				preferences.setUsername(username);
			}

			return connection.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			connection.disconnect();
		}
		return HttpURLConnection.HTTP_BAD_REQUEST;
	}

	/**
	 * Uses the same auth URL as authenticate, marked by a logout header of "1". It returns true
	 * only on 200.
	 */
	public static Boolean logout() {
		HttpURLConnection connection = null;
		try {
			URL u = new URL(VarsBase.getSubscriptionAuthURL());
			Log.d(TAG, "Logout url: "+VarsBase.getSubscriptionAuthURL());
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");

			ReaderLibApplicationBase.setRequestHeaders(connection);
			connection.setRequestProperty("logout", "1");

			connection.connect();


			Log.d(TAG, "Request finish");

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			connection.disconnect();
		}
		return false;
	}
}
