package com.bramelin.reader.webview;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Finds, in an article web view, the boxes (px, page coordinates) of the elements with name="type". The
 * article head carries the script of getJavaScriptMethodCode(); findBoxes runs it, and the script calls
 * back through the JavaScript interface this helper registers. The listener is called on the UI thread.
 */
public class HtmlBoxesFinderHelper {
	static final String TAG = "HtmlBoxesFinderHelper";
	public static final String INTERFACE_NAME = "BramelinBoxesFinder";
	static final String FUNCTION_NAME = "bramelinFindBoxes";

	public interface HtmlBoxesFinderHelperListener {
		void onBoxesDetected(ArrayList<Rect> boxes, String type);
	}

	private final WebView webView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private HtmlBoxesFinderHelperListener listener;

	public HtmlBoxesFinderHelper(WebView webView) {
		this.webView = webView;
		webView.addJavascriptInterface(this, INTERFACE_NAME);
	}

	/**
	 * Script block for the article head: defines the function that reports the boxes as JSON
	 * [[left, top, right, bottom], ...].
	 */
	public static String getJavaScriptMethodCode() {
		return "<script type=\"text/javascript\">function " + FUNCTION_NAME + "(type){"
				+ "var r=window.devicePixelRatio||1,l=document.querySelectorAll('[name=\"'+type+'\"]'),a=[];"
				+ "for(var i=0;i<l.length;i++){var b=l[i].getBoundingClientRect(),x=window.pageXOffset,y=window.pageYOffset;"
				+ "a.push([Math.round((b.left+x)*r),Math.round((b.top+y)*r),Math.round((b.right+x)*r),Math.round((b.bottom+y)*r)]);}"
				+ "if(window." + INTERFACE_NAME + ")" + INTERFACE_NAME + ".onBoxesFound(JSON.stringify(a),type);}</script>";
	}

	public void setHtmlBoxesFinderHelperListener(HtmlBoxesFinderHelperListener listener) {
		this.listener = listener;
	}

	public void findBoxes(String type) {
		final String js = "javascript:if(window." + FUNCTION_NAME + ")" + FUNCTION_NAME + "('" + type.replace("\\", "\\\\").replace("'", "\\'") + "')";
		handler.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	@JavascriptInterface
	public void onBoxesFound(String json, final String type) {
		final ArrayList<Rect> boxes = new ArrayList<Rect>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONArray b = array.getJSONArray(i);
				boxes.add(new Rect(b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3)));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onBoxesDetected(boxes, type);
			}
		});
	}
}
