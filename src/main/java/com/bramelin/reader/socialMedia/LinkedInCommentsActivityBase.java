/*
 * Runs the LinkedIn side of the comments screen. On creation it either reuses an access token
 * saved in a private preferences file, or obtains a request token, stores its secret and opens the
 * TwitterLogin activity with the authorization URL. The returned callback URI, arriving through
 * onActivityResult or onNewIntent, is exchanged for an access token, which is saved and used to
 * build the API client and load the current user's profile on a worker thread. Alongside that, the
 * regular article URL is sent to a URL-shortening API with automatic retries. Submitting sends the
 * comment to the CMS and, when chosen, posts a LinkedIn share that uses the short URL if it is
 * ready.
 */
package com.bramelin.reader.socialMedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientException;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.VisibilityType;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LinkedInCommentsActivityBase extends CommentsActivityBase {

    /**
     * Keys in the OAUTH_PREF preferences file. The request-token secret lives only between
     * starting authorization and storing the access token, and is then removed.
     */
    static final String PREF_TOKENSECRET = "tokenSecret";
    static final String PREF_REQTOKENSECRET = "requestTokenSecret";
    static final String PREF_TOKEN = "token";

    static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-linkedin";
    static final String OAUTH_CALLBACK_HOST = "litestcalback";
    static final String OAUTH_CALLBACK_URL = String.format("%s://%s",
            OAUTH_CALLBACK_SCHEME, OAUTH_CALLBACK_HOST);

    /**
     * Consumer credentials come from VarsBase and feed both the OAuth service and the API client
     * factory below.
     */
    static final String CONSUMER_KEY = VarsBase.socialMedia_LinkedInConsumerKey;
    static final String CONSUMER_SECRET = VarsBase.socialMedia_LinkedInConsumerSecret;

    // query parameter names
    static final String OAUTH_QUERY_TOKEN = "oauth_token";
    /**
     * Query parameters read from the callback URI. The token and verifier are exchanged for an
     * access token, while a non-null problem parameter marks a failed authorization.
     */
    static final String OAUTH_QUERY_VERIFIER = "oauth_verifier";
    static final String OAUTH_QUERY_PROBLEM = "oauth_problem";

    /**
     * Name of the private SharedPreferences file holding every token kept by this class.
     */
    static final String OAUTH_PREF = "LIKEDIN_OAUTH";

    //define the LinkedIn application scope parameters
    public static String scopeParams = "r_fullprofile+w_share";
    /**
     * Passed as the last argument to sendCommentToCms in onSubmitClicked.
     */
    private String profileImage;

    // create oauthService
    final LinkedInOAuthService oAuthService =
            LinkedInOAuthServiceFactory.getInstance()
                    .createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET);
    // create factory object to work with LinkedIn APIs
    final LinkedInApiClientFactory factory =
            LinkedInApiClientFactory.newInstance(CONSUMER_KEY, CONSUMER_SECRET);
    /**
     * Created from the access token in requestLinkedInUserInfo; postToLinkedIn calls through it,
     * so the profile request must have run before a share is posted.
     */
    private LinkedInApiClient linkedInApiClient = null;
    /**
     * shortUrlReady decides which URL a share uses, and socialMediaReady tells
     * onUrlShortenComplete whether the profile has already loaded; initSocialMediaEngine resets
     * both flags.
     */
    private String externalArticleUrlShortened = null;
    private boolean shortUrlReady = false;
    private boolean socialMediaReady = false;
    /**
     * Incremented in each shortener thread and reset in requestLinkedInUserInfo. onUrlShortenError
     * retries while it is below 2. Trace: the first call makes it 1, the failure triggers a retry
     * that makes it 2, and a second failure shows the Retry dialog.
     */
    int shortenUrlAttemptCnt = 0;
    /**
     * Set by the profile thread in requestLinkedInUserInfo and read by onSocialMediaEngineReady to
     * show the user's name.
     */
    private Person linkedInUser = null;

    /**
     * Posts the comment as a share on an AsyncTask. Any exception is returned rather than thrown,
     * so onPostExecute on the UI thread can route it to the error callback or the completion
     * callback.
     */
    private void postToLinkedIn() {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // Uses the shortened link only once the shortener has succeeded; otherwise it
                    // falls back to the full URL from getExternalArticleUrl. The share is visible
                    // to anyone.
                    linkedInApiClient.postShare(getCommentText(),
                            getArticleLinkText(),
                            shortUrlReady ? externalArticleUrlShortened : getExternalArticleUrl(),
                            getArticleImageUrl () ,
                            VisibilityType.ANYONE);
                } catch (Exception ex) {
                    Log.d(TAG, "Error: " + ex.getMessage());
                    return ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result == null) {
                    onSocialMediaRequestComplete();
                } else {
                    onSocialMediaRequestError(result);
                }
            }
        }.execute();
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

    /**
     * Starts URL shortening, then builds the API client from the access token and fetches the
     * current profile on a separate thread. On success it hops to the UI thread to call
     * onSocialMediaEngineReady.
     */
    private void requestLinkedInUserInfo(final LinkedInAccessToken accessToken) {
        // Restarts the automatic retry count for this session before the first shortener attempt.
        shortenUrlAttemptCnt = 0;
        shortenUrl(getExternalArticleUrl_Regular());
        final Thread t = new Thread() {
            public void run() {
                // Locking on the class object serializes overlapping calls, for example after a
                // logout, so their assignments to linkedInApiClient and linkedInUser do not
                // interleave.
                synchronized (LinkedInCommentsActivityBase.class) {
                    linkedInApiClient = factory.createLinkedInApiClient(accessToken);
                    try {
                        linkedInUser = linkedInApiClient.getProfileForCurrentUser();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSocialMediaEngineReady();
                            }
                        });
                    } catch (LinkedInApiClientException ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                        // A LinkedIn API error drops the stored tokens, so the next
                        // initSocialMediaEngine goes through authorization again instead of
                        // reusing them.
                        clearTokens();
                        onInitSocialMediaEngineError();
                    } catch (Exception ex) {
                        // Any other exception is logged and reported through the error callback.
                        Log.d(TAG, "Error: " + ex.getMessage());
                        onInitSocialMediaEngineError(ex);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Removes the access token, its secret and any pending request secret, which sends
     * initSocialMediaEngine back to the authorization path. commit writes synchronously, so later
     * reads see the removal.
     */
    void clearTokens(){
        getSharedPreferences(OAUTH_PREF, MODE_PRIVATE).edit()
                .remove(PREF_TOKEN)
                .remove(PREF_TOKENSECRET)
                .remove(PREF_REQTOKENSECRET)
                .commit();
    }

    /**
     * Handles a callback URI delivered as a new intent and ignores URIs that are null or use
     * another scheme. A problem parameter shows a toast and closes the activity. Otherwise the
     * request token is rebuilt and exchanged, with the verifier, for an access token in the
     * background.
     */
    void finishAuthenticate(final Uri uri){
        if(uri != null && uri.getScheme().equals(OAUTH_CALLBACK_SCHEME)){
            String problem = uri.getQueryParameter(OAUTH_QUERY_PROBLEM);
            if(problem == null){
                new AsyncTask<Void, Void, LinkedInAccessToken>(){
                    @Override
                    protected LinkedInAccessToken doInBackground(Void... params) {
                      try {
                        SharedPreferences pref = getSharedPreferences(OAUTH_PREF, MODE_PRIVATE);
                        // The token value comes from the callback, while its secret comes from
                        // preferences, where initSocialMediaEngine saved it.
                        LinkedInRequestToken reqToken = new LinkedInRequestToken(uri.getQueryParameter(OAUTH_QUERY_TOKEN), pref.getString(PREF_REQTOKENSECRET, null));
                        LinkedInAccessToken accessToken = oAuthService.getOAuthAccessToken(reqToken, uri.getQueryParameter(OAUTH_QUERY_VERIFIER));
                        // The access token is persisted so later launches skip authorization; the
                        // request secret is no longer needed and is removed.
                        pref.edit()
                                .putString(PREF_TOKEN, accessToken.getToken())
                                .putString(PREF_TOKENSECRET, accessToken.getTokenSecret())
                                .remove(PREF_REQTOKENSECRET)
                                .commit();

                        return accessToken;
                      } catch (Exception ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                        // A null result tells onPostExecute that the exchange failed.
                        return null;
                      }
                    }

                    @Override
                    protected void onPostExecute(LinkedInAccessToken result) {
                        // Like the onActivityResult path, this path stores the access token and
                        // then loads the profile.
                        if (result != null) {
                            Log.d(TAG, "LinkedIn access token received");
                            requestLinkedInUserInfo(result);
                        } else {
                            onInitSocialMediaEngineError();
                        }
                    }}.execute();
            } else {
                Toast.makeText(this, "Appliaction down due OAuth problem: " + problem, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected String getArticleLinkText() {
        // Share title made of the publisher name from VarsBase, the text " article - ", then the
        // article title.
        return VarsBase.socialMedia_PublisherName + " article - " + article.getTitle();
    }

    /**
     * Fills the VarsBase template with the article GUID and the URL-encoded title; if encoding
     * throws, the raw title is used. Example: the title "A & B" becomes "A+%26+B" before
     * formatting.
     */
    @Override
    protected String getExternalArticleUrl() {
        String title =  article.getTitle();
        try{
            title = URLEncoder.encode(title, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return String.format(VarsBase.socialMedia_ArticleUrlTemplate, getArticleGuid(), title);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.comments;
    }

    @Override
    protected int getLogoImgRes() {
        return R.drawable.linkedin_logo_small;
    }

    @Override
    protected String getPostToSocialMediaLabel() {
        return "Post to LinkedIn";
    }

    @Override
    protected String getSocialMediaName() {
        return "LinkedIn";
    }

    /**
     * Shows the loading dialog and resets both readiness flags. A saved token and secret go
     * straight to requestLinkedInUserInfo. Otherwise a worker thread fetches a request token for
     * the callback URL, saves its secret, and opens TwitterLogin with the authorization and
     * callback URLs as extras; the result arrives in onActivityResult.
     */
    @Override
    protected void initSocialMediaEngine() {
        showProgressDialog("", "Loading...");
        socialMediaReady = false;
        shortUrlReady = false;
        final SharedPreferences pref = getSharedPreferences(OAUTH_PREF, MODE_PRIVATE);
        final String token = pref.getString(PREF_TOKEN, null);
        final String tokenSecret = pref.getString(PREF_TOKENSECRET, null);

        // Before request general authorization page, check if user already authorized in LinkedIn.
        if(token != null && tokenSecret != null){
            requestLinkedInUserInfo(new LinkedInAccessToken(token, tokenSecret));
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Await request tokens from LinkedIn
                        LinkedInRequestToken liToken = oAuthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
                        liToken.getAuthorizationUrl();

                        // The secret is stored before the login activity opens because both
                        // callback handlers read it back to rebuild the request token.
                        pref.edit().putString(PREF_REQTOKENSECRET, liToken.getTokenSecret()).commit();
                        Intent i = new Intent(LinkedInCommentsActivityBase.this, TwitterLogin.class);
                        i.putExtra("auth_url", liToken.getAuthorizationUrl());
                        i.putExtra("CALLBACK_URL_KEY", OAUTH_CALLBACK_URL);
                        startActivityForResult(i, 0);
                    } catch (Exception ex) {
                        onInitSocialMediaEngineError(ex);
                    }
                }
            }.start();
        }
    }

    /**
     * RESULT_OK carries the callback URL in the CALLBACK_URL_KEY extra. If its scheme matches and
     * it has no problem parameter, it is exchanged for an access token on a worker thread and the
     * profile is then loaded. A problem parameter reports an init error, and RESULT_CANCELED
     * reports cancellation. A null or foreign-scheme URL, or any other result code, does nothing
     * after the dialog is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            showProgressDialog("", "Loading...");
            String urlStr = data.getExtras().getString("CALLBACK_URL_KEY");
            final Uri uri = (urlStr == null) ? null : Uri.parse(urlStr);
            if (uri != null && uri.getScheme().equals(OAUTH_CALLBACK_SCHEME)) {
                String problemStr = uri.getQueryParameter(OAUTH_QUERY_PROBLEM);
                if (problemStr == null) {
                        // User authorized our application to access LinkedIn. Get access tokens.
                        new Thread() {
                            @Override
                            public void run() {
                              try {
                                SharedPreferences pref = getSharedPreferences(OAUTH_PREF, MODE_PRIVATE);
                                LinkedInRequestToken reqToken = new LinkedInRequestToken(uri.getQueryParameter(OAUTH_QUERY_TOKEN), pref.getString(PREF_REQTOKENSECRET, null));
                                LinkedInAccessToken accessToken = oAuthService.getOAuthAccessToken(reqToken, uri.getQueryParameter(OAUTH_QUERY_VERIFIER));
                                pref.edit()
                                        .putString(PREF_TOKEN, accessToken.getToken())
                                        .putString(PREF_TOKENSECRET, accessToken.getTokenSecret())
                                        .remove(PREF_REQTOKENSECRET)
                                        .commit();
                                requestLinkedInUserInfo(accessToken);
                              } catch (Exception ex) {
                                onInitSocialMediaEngineError(ex);
                              }
                            }
                        }.start();
                } else {
                    onInitSocialMediaEngineError();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
            onInitSocialMediaEngineCancelled();
        }
    }

    @Override
    protected void onCancelClicked() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If not authenticated, the LinkedIn login page is opened;
        // otherwise the current user's profile is requested
        initSocialMediaEngine();
    }

    /**
     * Clears the same three keys as clearTokens, then calls initSocialMediaEngine, which finds no
     * token and starts authorization again.
     */
    @Override
    protected void onLogoutClicked() {
        getSharedPreferences(OAUTH_PREF, MODE_PRIVATE).edit()
                .remove(PREF_TOKEN)
                .remove(PREF_TOKENSECRET)
                .remove(PREF_REQTOKENSECRET)
                .commit();
        initSocialMediaEngine();
    }

    /**
     * Passes the intent's data URI to finishAuthenticate, which ignores it unless it carries the
     * callback scheme.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        final Uri uri = intent.getData();
        finishAuthenticate(uri);
    }

    /**
     * Marks the profile as loaded. When a profile exists, it uses "first last" as the user id and
     * posts the name to both text views. The dialog is dismissed here even if the short URL is
     * still pending.
     */
    @Override
    protected void onSocialMediaEngineReady() {
        socialMediaReady = true;
        if(linkedInUser != null) {
            final String userName = linkedInUser.getFirstName() + " " + linkedInUser.getLastName();
            currentUserId = userName;
            if (userName != null && loggedInAsTxt != null && myNameEditTxt != null) {
                loggedInAsTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        loggedInAsTxt.setText("Logged in as " + userName);
                        myNameEditTxt.setText(userName);
                    }
                });
            }
        }
        dismissProgressDialog();
    }

    /**
     * Resets the four inherited request flags before sending. The CMS request is always sent; the
     * LinkedIn share is posted only when getPostToSocialMedia is true.
     */
    @Override
    protected void onSubmitClicked() {
        cmsRequestDone = false;
        cmsRequestFailed = false;
        socialMediaRequestDone = false;
        socialMediaRequestFailed = false;
        showProgressDialog("", "Sending...");
        sendCommentToCms(getArticleGuid(),
                getSocialMediaName(),
                getCmsDisplayUserName(),
                getPictureId(),
                getLocation(),
                getCommentText(),
                getPostToCms(),
                profileImage);
        if (getPostToSocialMedia())
            postToLinkedIn();
    }

    /**
     * Stores the short link for later shares. It dismisses the dialog only if the profile has
     * already loaded; if the shortener finishes first, onSocialMediaEngineReady dismisses it
     * later.
     */
    protected void onUrlShortenComplete(String returnString) {
        externalArticleUrlShortened = returnString;
        shortUrlReady = true;
        if(socialMediaReady)
            dismissProgressDialog();
    }

    /**
     * Retries automatically while the attempt count is below 2. After that it shows a
     * non-cancelable alert: Retry starts another attempt and reshows the loading dialog, and
     * Cancel closes the activity. The loading dialog is dismissed while the alert is up.
     */
    protected void onUrlShortenError() {
        if(shortenUrlAttemptCnt < 2) {
            shortenUrl(getExternalArticleUrl_Regular());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getSocialMediaName())
                    .setMessage("Can't to connect to " + getSocialMediaName() + ".")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    shortenUrl(getExternalArticleUrl_Regular());
                                    showProgressDialog("", "Loading...");
                                }
                            }
                    )
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            }
                    )
                    .setCancelable(false)
                    .show();
            dismissProgressDialog();
        }
    }

    // Shortens the regular article Url through the short url API.
    protected void shortenUrl(final String externalArticleUrlRegular) {
        // Appends the URL-encoded article URL to the short_url_api string resource, or the raw URL
        // if encoding fails. The HTTP call runs on this thread. An empty reply goes to
        // onUrlShortenError and any other reply to onUrlShortenComplete, both on the UI thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The attempt is counted before the request, so onUrlShortenError already sees it
                // included.
                shortenUrlAttemptCnt++;
                String shortenUrlAPIRequest = getResources().getString(R.string.short_url_api) + externalArticleUrlRegular;
                try {
                    String link = getResources().getString(R.string.short_url_api) + URLEncoder.encode(externalArticleUrlRegular, "UTF-8");
                    shortenUrlAPIRequest = link;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                }
                final String shortenUrl = HttpConnection.shortUrl(shortenUrlAPIRequest).toString();
                if (shortenUrl.isEmpty()) {
                    LinkedInCommentsActivityBase.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onUrlShortenError();
                        }
                    });
                } else{
                    LinkedInCommentsActivityBase.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onUrlShortenComplete(shortenUrl);
                        }
                    });
                }
            }
        });
        thread.start();
    }

}
