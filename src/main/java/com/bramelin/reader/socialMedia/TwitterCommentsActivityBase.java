/*
 * Runs the Twitter side of the comment screen: it signs the user in, shortens the article link and
 * posts the comment as a tweet before handing it to the CMS. onCreate either reuses an access
 * token saved in shared preferences or gets a request token and sends the user to TwitterLogin.
 * onActivityResult trades the returned verifier for an access token, saves it and then joins the
 * saved-token path in getTwitterUserSocialMedia. That method starts URL shortening and credential
 * verification side by side, and each one reports back through its own callback. On submit, the
 * CMS send happens in the tweet's success callback when posting to Twitter is chosen, and directly
 * otherwise.
 */
package com.bramelin.reader.socialMedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterCommentsActivityBase extends CommentsActivityBase {

    /**
     * Passed both as the OAuth callback when the request token is fetched and to TwitterLogin,
     * which treats any page whose URL starts with it as the end of sign-in.
     */
    static final String CALLBACK_URL = "myapp://oauth";
    /**
     * Shared-preference keys under PREFERENCE_NAME for the saved access token and its secret; they
     * are read at start-up, written after a login and removed on logout.
     */
    static final String PREF_KEY_TOKEN = "oauth_token";
    static final String PREF_KEY_SECRET = "oauth_token_secret";
    private String profileImage;

    private String externalArticleUrlShortened = null;
    /**
     * Set by the background thread in initSocialMediaEngine and needed again in onActivityResult
     * to exchange the verifier, so it must survive between the two.
     */
    private RequestToken requestToken = null;
    private User currentUser = null;
    private AsyncTwitterFactory asyncTwitterFactory = new AsyncTwitterFactory();
    private AccessToken accessToken = null;
    private AsyncTwitter asyncTwitter = null;

    /**
     * onUrlShortenComplete closes the loading dialog only when this is already true, while
     * onSocialMediaEngineReady sets it and closes the dialog either way.
     */
    private boolean socialMediaReady = false;
    private boolean shortUrlReady = false;

    static String PREFERENCE_NAME = "twitter_oauth";

    /**
     * Returns null when either value is absent, because getString then falls back to an empty
     * string; onCreate takes that null as the signal to start a fresh sign-in.
     */
    private AccessToken createAccessTokenFromPrefs() {
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        String accessToken = sharedPref.getString(PREF_KEY_TOKEN, "");
        String accessTokenSecret = sharedPref.getString(PREF_KEY_SECRET, "");
        if (accessToken.equalsIgnoreCase("") || accessTokenSecret.equalsIgnoreCase(""))
            return null;

        return new AccessToken(accessToken, accessTokenSecret);
    }

    /**
     * The configured key pair is used only when dynamic config is on and valid, Twitter is enabled
     * there, and both key and secret are non-empty. Every other case uses the VarsBase pair.
     */
    private void setOAuthConsumerFromConfig(AsyncTwitter twitter) {
        if (VarsBase.useDynamicConfigFile && (readerLibApplication.dynamicConfigFile != null) && (readerLibApplication.dynamicConfigFile.isValid())
                && readerLibApplication.dynamicConfigFile.getSocialMediaTwitterEnable()
                && !TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerKey())
                && !TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerSecret()))
            twitter.setOAuthConsumer(readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerKey(), readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerSecret());
        else
            twitter.setOAuthConsumer(VarsBase.socialMedia_TwitterConsumerKey, VarsBase.socialMedia_TwitterConsumerSecret);
    }

    /**
     * Resets the shortening attempt counter and starts shortening on its own thread, then asks
     * Twitter to verify the access token. On success the user and the larger profile image URL are
     * kept and onSocialMediaEngineReady runs; any exception restarts sign-in through
     * initSocialMediaEngine.
     */
    private void getTwitterUserSocialMedia() {
        shortenUrlAttemptCnt = 0;
        shortenUrl(getExternalArticleUrl_Regular());

        asyncTwitter.setOAuthAccessToken(accessToken);
        asyncTwitter.verifyCredentials();
        asyncTwitter.addListener(new TwitterAdapter() {
            @Override
            public void onException(TwitterException e, TwitterMethod method) {
                e.printStackTrace();
                initSocialMediaEngine();
            }

            @Override
            public void verifiedCredentials(User user) {
                currentUser = user;
                profileImage = user.getBiggerProfileImageURLHttps();
                onSocialMediaEngineReady();
            }
        });
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab"; an IOException stops the reading and
     * returns whatever had been appended so far.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        String rLine;
        StringBuilder answer = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            while ((rLine = rd.readLine()) != null) {
                answer.append(rLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return answer;
    }

    @Override
    protected String getArticleLinkText() {
        if (article != null) {
            return VarsBase.socialMedia_PublisherName + " article - " + article.getTitle();
        } else {
            // Without an article the text ends in the bare separator.
            return VarsBase.socialMedia_PublisherName + " article - ";
        }
    }

    @Override
    protected String getExternalArticleUrl() {
        // The shortened link wins only once onUrlShortenComplete has stored a non-empty one; until
        // then the full article URL is used.
        if (externalArticleUrlShortened != null && externalArticleUrlShortened.length() > 0)
            return externalArticleUrlShortened;
        else
            return getExternalArticleUrl_Regular();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.comments;
    }

    @Override
    protected int getLogoImgRes() {
        return R.drawable.twitter_logo_small;
    }

    @Override
    protected String getPostToSocialMediaLabel() {
        return "Post to Twitter";
    }

    @Override
    protected String getSocialMediaName() {
        return "Twitter";
    }

    @Override
    protected void initSocialMediaEngine() {
        showProgressDialog("", "Loading...");
        asyncTwitter = asyncTwitterFactory.getInstance();
        setOAuthConsumerFromConfig(asyncTwitter);
        // The fresh instance carries no access token, so the request token is fetched as the
        // consumer alone.
        asyncTwitter.setOAuthAccessToken(null);
        // getOAuthRequestToken blocks on the network, so it runs on a plain thread; failures are
        // passed back to the UI thread to reach onInitSocialMediaEngineError.
        new Thread() {
            @Override
            public void run() {
                try {
                    requestToken = asyncTwitter.getOAuthRequestToken(CALLBACK_URL);
                    final Intent intent = new Intent(TwitterCommentsActivityBase.this, TwitterLogin.class);
                    intent.putExtra("auth_url", requestToken.getAuthorizationURL());
                    intent.putExtra("CALLBACK_URL_KEY", CALLBACK_URL);
                    // The login screen reports back through onActivityResult with request code 0.
                    startActivityForResult(intent, 0);
                } catch (final TwitterException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onInitSocialMediaEngineError(e);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onInitSocialMediaEngineError(e);
                        }
                    });
                }
            }
        }.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK and CANCELED are handled; any other result code is ignored entirely, super call
        // included.
        if (resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            showProgressDialog("", "Loading...");
            // A new instance without an access token is built for the exchange, and the verifier
            // returned by TwitterLogin is passed as the task's only argument.
            asyncTwitter = asyncTwitterFactory.getInstance();
            setOAuthConsumerFromConfig(asyncTwitter);
            new AsyncTask<String, Void, AccessToken>() {
                @Override
                protected AccessToken doInBackground(String... strings) {
                    AccessToken tmp = null;
                    try {
                        tmp = asyncTwitter.getOAuthAccessToken(requestToken, strings[0]);
                    } catch (TwitterException e) {
                        e.printStackTrace();
                    }

                    return tmp;
                }

                @Override
                protected void onPostExecute(AccessToken accessToken1) {
                    // A failed exchange only returns null from doInBackground, so this is where it
                    // is turned into an error.
                    if (accessToken1 == null) {
                        onInitSocialMediaEngineError(new Exception("Could not get access token"));
                        return;
                    }
                    accessToken = accessToken1;
                    // Saving the token lets the next onCreate skip the login screen.
                    final SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(PREF_KEY_TOKEN, accessToken.getToken());
                    editor.putString(PREF_KEY_SECRET, accessToken.getTokenSecret());
                    editor.commit();

                    getTwitterUserSocialMedia();
                }
            }.execute(data.getExtras().getString("oauth_verifier"));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
            // Reached when the user denies access or backs out of TwitterLogin, which leaves the
            // default canceled result.
            onInitSocialMediaEngineCancelled();
        }
    }

    @Override
    protected void onCancelClicked() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        maxCommentLenght = 140;
        super.onCreate(savedInstanceState);
        showProgressDialog("", "Loading...");
        try {
            socialMediaReady = false;
            shortUrlReady = false;
            asyncTwitter = asyncTwitterFactory.getInstance();
            setOAuthConsumerFromConfig(asyncTwitter);
            accessToken = createAccessTokenFromPrefs();

            // No saved token means a full OAuth sign-in; a saved one goes straight to
            // verification, which falls back to sign-in if it throws.
            if (accessToken == null) {
                initSocialMediaEngine();
            } else {
                getTwitterUserSocialMedia();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLogoutClicked() {
        // Dropping the saved token first means the next start also asks for a login.
        twitterRemoveStoredToken();
        initSocialMediaEngine();
    }

    @Override
    protected void onSocialMediaEngineReady() {
        // Without a verified user the name fields stay untouched, but the ready flag and dialog
        // are still handled.
        if (currentUser != null) {
            final String userName = currentUser.getScreenName();
            currentUserId = userName;
            if ((userName != null) && (loggedInAsTxt != null) && (myNameEditTxt != null)) {
                // Posting to the view puts the text changes on the UI thread, since this is
                // reached from the Twitter listener.
                loggedInAsTxt.post(new Runnable() {
                    public void run() {
                        loggedInAsTxt.setText("Logged in as " + userName);
                        myNameEditTxt.setText(userName);
                    }
                });
            }
        }
        socialMediaReady = true;
        dismissProgressDialog();
    }

    @Override
    protected void onSocialMediaRequestComplete() {
        // The tweet went through, so the same comment is now sent to the CMS along with the
        // Twitter profile image.
        socialMediaRequestSucceeded();
        sendCommentToCms(getArticleGuid(), getSocialMediaName(), getCmsDisplayUserName(), getPictureId(),
                getLocation(), getCommentText(), getPostToCms(), profileImage);
    }

    @Override
    protected void onSubmitClicked() {
        // All four request flags are cleared so results from an earlier submit don't count for
        // this one.
        cmsRequestDone = false;
        cmsRequestFailed = false;
        socialMediaRequestDone = false;
        socialMediaRequestFailed = false;
        showProgressDialog("", "Sending...");
        if (getPostToSocialMedia()) {
            sendTweet();
        } else {
            sendCommentToCms(getArticleGuid(), getSocialMediaName(), getCmsDisplayUserName(), getPictureId(),
                    getLocation(), getCommentText(), getPostToCms(), profileImage);
        }
    }

    protected void onUrlShortenComplete(String result) {
        // Without an article nothing is stored, so getExternalArticleUrl keeps returning the full
        // URL.
        if (article != null) {
            externalArticleUrlShortened = result;
            // Pre-fills the comment with the title, a separator and the short link just stored.
            commentEditTxt.setText(article.getTitle() + " - " + getExternalArticleUrl());
            shortUrlReady = true;
            if (socialMediaReady) {
                dismissProgressDialog();
            }
        }
    }

    protected void onUrlShortenError() {
        // The counter is reset to 0 before the first attempt and each shortenUrl run adds one. A
        // first failure leaves 1 and retries; a second leaves 2 and shows the dialog. Retry from
        // the dialog raises it to 3, so one more failure shows the dialog again.
        if (shortenUrlAttemptCnt < 2) {
            shortenUrl(getExternalArticleUrl_Regular());
        } else {
            new AlertDialog.Builder(TwitterCommentsActivityBase.this)
                    .setTitle(getSocialMediaName())
                    .setMessage("Can't to connect to " + getSocialMediaName() + ".")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            shortenUrl(getExternalArticleUrl_Regular());
                            showProgressDialog("", "Loading...");
                        }
                    })
                    .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel gives up on commenting and returns to the current issue.
                            clearFlags();
                            openCurrentIssue();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            dismissProgressDialog();
        }
    }

    public void sendTweet() {

        TwitterAdapter tweetListener = new TwitterAdapter() {
            @Override
            public void onException(final TwitterException ex, TwitterMethod method) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Error 403 means:"You already said that."
                        if (ex.getStatusCode() == 403) {
                            // A duplicate only gets an informational dialog;
                            // onSocialMediaRequestError and the CMS send are both skipped.
                            dismissProgressDialog();
                            new AlertDialog.Builder(TwitterCommentsActivityBase.this)
                                    .setTitle(getSocialMediaName())
                                    .setMessage("You already tweeted that...")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } else {
                            ex.printStackTrace();
                            onSocialMediaRequestError(ex);
                        }
                    }
                });
            }

            //get the result status object
            public void updatedStatus(twitter4j.Status status) {
                // Success continues to the CMS through onSocialMediaRequestComplete.
                onSocialMediaRequestComplete();
                Log.e("Twitter - ", "Successfully updated the status to [" + status.getText() + "].");
            }
        };

        try {

            // A new instance is built for each tweet, so the listener below is the only one
            // attached to it.
            asyncTwitter = asyncTwitterFactory.getInstance();
            setOAuthConsumerFromConfig(asyncTwitter);
            //setup AsyncTwitter to use accesstoken
            asyncTwitter.setOAuthAccessToken(accessToken);

            asyncTwitter.addListener(tweetListener);
            //Sending the tweet...
            asyncTwitter.updateStatus(getCommentText());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }

    }

    protected void shortenUrl(final String url) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String api_url;
                // Counted on the worker thread; onUrlShortenError reads this count to decide
                // whether to retry.
                shortenUrlAttemptCnt++;
                // The unencoded URL stays as a fallback in case UTF-8 encoding fails.
                api_url = getResources().getString(R.string.short_url_api) + url;
                try {
                    api_url = getResources().getString(R.string.short_url_api) + URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                }
                final String result = HttpConnection.shortUrl(api_url).toString();
                // An empty response counts as a failure; both outcomes are handled on the UI
                // thread.
                if (result.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onUrlShortenError();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onUrlShortenComplete(result);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Shared between the shortening threads and the UI thread, and reset to 0 in
     * getTwitterUserSocialMedia.
     */
    int shortenUrlAttemptCnt = 0;

    // Called when the Logout button is clicked
    public void twitterRemoveStoredToken() {
        // Removing both keys makes createAccessTokenFromPrefs return null on the next start.
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(PREF_KEY_TOKEN);
        editor.remove(PREF_KEY_SECRET);
        editor.commit();
    }
}
