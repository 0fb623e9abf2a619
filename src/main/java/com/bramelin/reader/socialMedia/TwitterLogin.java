/*
 * Shows the Twitter authorization page in a WebView and turns the redirect to the callback URL
 * into an activity result. The caller supplies the authorization and callback URLs as extras. When
 * the page navigates to a URL starting with the callback, its query is parsed for the token and
 * verifier. These are returned on the launching intent with RESULT_OK, or RESULT_CANCELED for a
 * denial.
 */
package com.bramelin.reader.socialMedia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;

public class TwitterLogin extends ReaderActivityBase {

    /**
     * Extra keys shared with TwitterCommentsActivityBase, which passes the URLs in and reads the
     * verifier back.
     */
    static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
    static final String IEXTRA_OAUTH_TOKEN = "oauth_token";
    static final String CALLBACK_URL_KEY = "CALLBACK_URL_KEY";
    static final String IEXTRA_AUTH_URL = "auth_url";

    private static final String TAG = "TwitterLogin";

    @Override
    public int getLayoutResId() {
        return 0;
    }

    /**
     * No result is set here, so the caller receives the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        openCurrentIssue();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerLibApplication.isSocialMedia = true;
        showProgressDialog("", "Loading...");
        setContentView(R.layout.twitter_login);

        String authUrl = getIntent().getExtras().getString(IEXTRA_AUTH_URL);
        final String callbackUrl = getIntent().getExtras().getString(CALLBACK_URL_KEY);
        WebView webView = (WebView) findViewById(R.id.twitterlogin);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading dialog shown in onCreate closes whenever a page finishes loading.
                super.onPageFinished(view, url);
                Log.e(TAG, url);
                dismissProgressDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, description + ": " + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Intercept the OAuth callback and hand its parameters back to the caller
                if (url != null && url.startsWith(callbackUrl)) {
                    String[] urlParameters = url.split("\\?")[1].split("&");
                    int res = RESULT_CANCELED;
                    String oauthToken = "";
                    String oauthVerifier = "";
                    if (urlParameters[0].startsWith(IEXTRA_OAUTH_TOKEN)) {
                        oauthToken = urlParameters[0].split("=")[1];
                    } else if (urlParameters.length > 1) {
                        if (urlParameters[1].startsWith(IEXTRA_OAUTH_TOKEN)) {
                            oauthToken = urlParameters[1].split("=")[1];
                        }
                    }

                    if (urlParameters[0].startsWith(IEXTRA_OAUTH_VERIFIER)) {
                        oauthVerifier = urlParameters[0].split("=")[1];
                    } else if (urlParameters.length > 1) {
                        if (urlParameters[1].startsWith(IEXTRA_OAUTH_VERIFIER)) {
                            oauthVerifier = urlParameters[1].split("=")[1];
                        }
                    }

                    if (urlParameters[0].startsWith("denied")) {
                        res = RESULT_CANCELED;
                    } else {
                        res = RESULT_OK;
                    }

                    // The launching intent is reused as the result, so it still carries the
                    // authorization URL as well.
                    Intent data = getIntent();
                    data.putExtra(IEXTRA_OAUTH_TOKEN, oauthToken);
                    data.putExtra(IEXTRA_OAUTH_VERIFIER, oauthVerifier);
                    data.putExtra(CALLBACK_URL_KEY, url);
                    setResult(res, data);
                    finish();
                    // Returning true keeps the WebView from loading the callback URL itself.
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(authUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the dialog in case the screen stops before any page finishes.
        dismissProgressDialog();
    }

    @Override
    protected boolean useFullScreenMode() {
        return false;
    }
}
