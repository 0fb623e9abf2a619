/*
 * Robolectric tests that drive the article share screen and the Twitter, LinkedIn and Facebook
 * comment screens it opens, then check the outcome on the local server at port 8765. Each test
 * builds the share screen for the first article of the selected issue. All but the close test then
 * fire one of its links by handing a URL to the WebView's client, and take the comment activity
 * the share screen starts next. The Twitter tests also answer that screen's login request, and
 * success shows as the latest alert dialog and as comments in the article that get fetches
 * straight from the server.
 */
package com.bramelin.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.socialMedia.FacebookActivityBase;
import com.bramelin.reader.socialMedia.LinkedInActivityBase;
import com.bramelin.reader.socialMedia.ShareActivityBase;
import com.bramelin.reader.socialMedia.TwitterCommentsActivityBase;
import com.bramelin.reader.socialMedia.TwitterLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments to the publisher, Twitter, LinkedIn and Facebook. */
public class SocialTest extends AppTest {

    /**
     * Fetches a URL with plain java.net, outside the app. The \A delimiter makes the whole body
     * one Scanner token, and an empty body gives "" because hasNext is then false.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Opens the share screen of the first article of the free issue, as its list cell does. */
    private ShareActivityBase openShareScreen() throws Exception {
        openIssueList();
        ContentFeed issue = app.currentSelectedIssue;
        // Starts the issue's download with a loader whose callbacks do nothing, so the test learns
        // of no completion; the poll below watches the issue's atom list instead.
        issue.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {
            public void onContentLoaded(IContent c) { }
            public void onDownloadError(IContent c, Exception x) { }
        }, false, 0);
        // get(0) below needs at least one atom, so this waits until loading has produced one.
        waitFor(() -> issue.getAtomArrayWithPaidOnly().size() > 0);
        // The cast assumes the first atom is an article; any other atom type fails here with
        // ClassCastException.
        ContentArticle article = (ContentArticle) issue.getAtomArrayWithPaidOnly().get(0);
        // The share screen gets only the article URL under ARTICLE_URL. setup() takes it through
        // create, start and resume, so its views, including the WebView, exist for findViewById.
        Intent intent = new Intent(app, ShareActivityBase.class).putExtra(ShareActivityBase.ARTICLE_URL, article.getUrl());
        return Robolectric.buildActivity(ShareActivityBase.class, intent).setup().get();
    }

    /**
     * Delivers a URL to the WebView's client the way a tapped link reaches it. The client may be
     * set only after setup, so this waits for it first; the boolean that shouldOverrideUrlLoading
     * returns is not checked.
     */
    private static void click(WebView web, String url) throws Exception {
        waitFor(() -> shadowOf(web).getWebViewClient() != null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Whether the last dialog shown is the comment screen's "Comment sent". */
    private static boolean sent() {
        // getLatestAlertDialog is null until some dialog has been shown, hence the null check.
        // String.valueOf turns a missing title into "null", which never matches.
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && "Comment sent".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    private TwitterCommentsActivityBase openTwitterScreen() throws Exception {
        ShareActivityBase share = openShareScreen();
        // Fires the share page's Twitter comment link and returns the comment activity that the
        // share screen starts in answer, typed as its class.
        click((WebView) share.findViewById(R.id.shareWebView), "impleretwittercomment");
        return next(share, TwitterCommentsActivityBase.class);
    }

    /** Waits for the Twitter screen to start its login screen, and returns that request. */
    private static ShadowActivity.IntentForResult twitterLoginRequest(TwitterCommentsActivityBase screen) throws Exception {
        // A one-slot array, because the lambda may only capture effectively final locals but must
        // keep the request it found from one poll to the next.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // getNextStartedActivityForResult takes requests off the screen's queue one at a time,
            // so requests without an auth_url extra are consumed and passed over. Once one with
            // the extra is found, it is kept and the poll ends.
            if (started[0] == null || !started[0].intent.hasExtra("auth_url")) started[0] = shadowOf(screen).getNextStartedActivityForResult();
            return started[0] != null && started[0].intent.hasExtra("auth_url");
        });
        return started[0];
    }

    @Test
    public void twitterCommentIsTweetedAndShownWithTheArticle() throws Exception {
        TwitterCommentsActivityBase screen = openTwitterScreen();
        ShadowActivity.IntentForResult login = twitterLoginRequest(screen);
        // The login activity is built from the very intent the comment screen asked to start, so
        // it carries the auth_url extra.
        TwitterLogin loginScreen = Robolectric.buildActivity(TwitterLogin.class, login.intent).setup().get();
        WebView loginWeb = (WebView) loginScreen.findViewById(R.id.twitterlogin);
        // Robolectric's WebView records the loaded URL without fetching it, so the page is fetched
        // here directly and the href of the id="allow" link is pulled out.
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]*)\"").matcher(get(shadowOf(loginWeb).getLastLoadedUrl()));
        assertTrue(allow.find());
        // The href comes HTML-escaped from the page, so &amp; is turned back into & before the
        // URL, with its oauth_token and oauth_verifier, goes to the login screen's client.
        click(loginWeb, allow.group(1).replace("&amp;", "&"));
        // Hands the login screen's result code and intent back as the answer to the comment
        // screen's request, as onActivityResult would.
        shadowOf(screen).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        EditText comment = (EditText) screen.findViewById(R.id.comments_commentEditTxt);
        // After login the screen fills the comment box itself, with text starting "Editorial - "
        // and a short link on the server's /s/ path; the poll waits for that fill.
        waitFor(() -> comment.getText().toString().startsWith("Editorial - http://localhost:8765/s/"));
        // The final field content is what the server must have recorded as a tweet, so it is read
        // again from the field below.
        comment.setText("Great read: " + comment.getText());
        // Both boxes start checked, so a single submit both tweets and posts to the article.
        assertTrue(((CheckBox) screen.findViewById(R.id.comments_postToSocialMediaChB)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.comments_postToArticleChB)).isChecked());
        screen.findViewById(R.id.comments_submitBtn).performClick();
        waitFor(SocialTest::sent);
        assertTrue(server.getTweets().contains(comment.getText().toString()));
        // The server writes the social-media header of a comment into the source attribute, so a
        // Twitter comment now sits in the article page.
        assertTrue(get("http://localhost:8765/Article/demo/art-101").contains("source=\"Twitter\""));
        // Sending the same text again makes the server refuse it as a duplicate status, which the
        // screen shows as its already-tweeted message.
        screen.findViewById(R.id.comments_submitBtn).performClick();
        waitFor(() -> "You already tweeted that...".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        comment.setText("");
        // The submit button is disabled while the comment text is empty.
        assertFalse(screen.findViewById(R.id.comments_submitBtn).isEnabled());
    }

    @Test
    public void twitterLoginWithARejectedVerifierOffersARetry() throws Exception {
        TwitterCommentsActivityBase screen = openTwitterScreen();
        // The server accepts only the verifier "v" followed by the request token, so "wrong" fails
        // the access-token exchange. No login activity is built here; the result goes straight to
        // the comment screen.
        shadowOf(screen).receiveResult(twitterLoginRequest(screen).intent, Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", "wrong"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Can't connect to Twitter.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void closeButtonClosesTheShareScreen() throws Exception {
        ShareActivityBase share = openShareScreen();
        share.findViewById(R.id.shareCloseButton).performClick();
        assertTrue(share.isFinishing());
        // Closing clears the application-wide isShareActivity field, not just the share screen
        // itself.
        assertFalse(app.isShareActivity);
    }

    @Test
    public void linkedInSignInAloneSendsNothingAndTheCommentIsShared() throws Exception {
        ShareActivityBase share = openShareScreen();
        click((WebView) share.findViewById(R.id.shareWebView), "implerelinkedincomment");
        LinkedInActivityBase screen = next(share, LinkedInActivityBase.class);
        TextView loggedIn = (TextView) screen.findViewById(R.id.comments_loggedInAsTxt);
        // No login activity is completed in this test; the logged-in label is the only sign that
        // sign-in has finished.
        waitFor(() -> loggedIn.getText().toString().equals("Logged in as Local Member"));
        // Sign-in alone must post nothing, so the latest dialog must not yet be "Comment sent".
        assertFalse(sent());
        ((EditText) screen.findViewById(R.id.comments_commentEditTxt)).setText("Worth sharing");
        screen.findViewById(R.id.comments_submitBtn).performClick();
        // The server writes each published comment as a bramelin:comment element that ends with
        // its text, so this polls the article until the new comment appears.
        waitFor(() -> get("http://localhost:8765/Article/demo/art-101").contains("Worth sharing</bramelin:comment>"));
        waitFor(SocialTest::sent);
    }

    @Test
    public void facebookScreenStartsTheSdkLoginAndPostsTheCommentToThePublisher() throws Exception {
        ShareActivityBase share = openShareScreen();
        click((WebView) share.findViewById(R.id.shareWebView), "implerefacebookcomment");
        FacebookActivityBase screen = next(share, FacebookActivityBase.class);
        // The screen starts the Facebook SDK's login activity at once, and the test leaves that
        // activity unanswered.
        assertEquals("com.facebook.FacebookActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ((EditText) screen.findViewById(R.id.comments_commentEditTxt)).setText("Liked it");
        // Clicking toggles the social-media box from its starting state; after that only the post
        // to the publisher is checked, not a Facebook post.
        screen.findViewById(R.id.comments_postToSocialMediaChB).performClick();
        screen.findViewById(R.id.comments_submitBtn).performClick();
        waitFor(SocialTest::sent);
        // The comment reaches the article with Facebook as its source attribute.
        assertTrue(get("http://localhost:8765/Article/demo/art-101").contains("source=\"Facebook\""));
    }
}
