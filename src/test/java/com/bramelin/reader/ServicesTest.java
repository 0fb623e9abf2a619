/*
 * Covers push messages, analytics logging and advert pages. FCMListenerService is driven directly,
 * and its notifications and pending intents are read through Robolectric shadows. Analytics events
 * are read from the log lines under ANALYTICS_TAG. The advert tests load an issue's feed through a
 * display target that records each content reported loaded. They then check the HTML built for the
 * advert page or for an article.
 */
package com.bramelin.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.LandscapeActivity;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;
import com.google.android.fcm.FCMListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, analytics, adverts. */
public class ServicesTest extends AppTest {
    /** What reported loaded to the display target below: a content display shows a content once it has. */
    private final List<IContent> loaded = new ArrayList<>();
    /**
     * Records each loaded content in the loaded list and ignores errors.
     */
    private final IDownloadedContentLoader none = new IDownloadedContentLoader() {
        public void onContentLoaded(IContent c) { loaded.add(c); }
        public void onDownloadError(IContent c, Exception x) { }
    };

    @Test
    public void pushTokenIsRegisteredAndAMessageShowsANotificationOpeningTheIssueList() throws Exception {
        FCMListenerService service = Robolectric.setupService(FCMListenerService.class);
        // onNewToken runs off the test thread. The wait then polls the server's stored tokens
        // until the new one is there.
        new Thread(() -> service.onNewToken("push-token-1")).start();
        waitFor(() -> server.getPushTokens().containsValue("push-token-1"));
        // The name and message data become the notification's title and text.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("name", "New issue").addData("message", "Summer 2026 is out").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New issue", shadowOf(n).getContentTitle());
        assertEquals("Summer 2026 is out", shadowOf(n).getContentText());
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        // The tap intent must be immutable and open IssueListSwipeBase.
        assertTrue(tap.isImmutable());
        assertEquals(IssueListSwipeBase.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        while (shadowOf(nm).getAllNotifications().size() < 2) // ids that meet replace the shown one
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Autumn 2026 is out").build());
        for (Notification each : shadowOf(nm).getAllNotifications()) {
            // Each send must start one activity. getNextStartedActivity takes it off the queue, so
            // each notification is checked against its own start.
            each.contentIntent.send();
            assertEquals(IssueListSwipeBase.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void screenAndReaderEventsGoToAnalyticsWhenEnabled() throws Exception {
        // Analytics is enabled only after the dynamic config file has been downloaded.
        waitFor(() -> app.dynamicConfigFile.isDownloaded());
        VarsBase.googleAnalyticsEnabled = true;
        IssueListSwipeBase list = openIssueList();
        waitFor(() -> list.findViewById(R.string.btnPageViewId).isEnabled());
        list.findViewById(R.string.btnPageViewId).performClick();
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANALYTICS_TAG")) events.append(item.msg).append('\n');
        // Lines are joined with a newline, so "path: /\n" matches only a page view of the root
        // path, not a longer path.
        assertTrue(events.toString(), events.indexOf("Tracked page view with path: /\n") >= 0);
        assertTrue(events.toString(), events.indexOf("category: Readers, action: New readers, label: Spring 2026") >= 0);
        // No FA log line may mention "not registered".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) assertFalse(item.msg, item.msg.contains("not registered"));
    }

    /** Loads the selected issue's feed and returns its interstitial advert page. */
    private ContentArticle interstitialAdvertOfTheIssue() throws Exception {
        openIssueList();
        ContentFeed issue = app.currentSelectedIssue;
        issue.startLoadingWithDisplayTarget(none, false, 0);
        waitFor(() -> issue.getAtomArrayWithPaidOnly().size() > 0);
        ContentArticle advert = null;
        // When the feed holds several interstitial adverts the last one is returned, and null when
        // it holds none.
        for (IContent c : issue.getAtomArrayWithPaidOnly()) if (c instanceof ContentArticleIntersitialAdvert) advert = (ContentArticle) c;
        return advert;
    }

    @Test
    public void interstitialAdvertPageShowsTheAdvertImageWithItsLink() throws Exception {
        ContentArticle page = interstitialAdvertOfTheIssue();
        page.startLoadingWithDisplayTarget(none);
        waitFor(() -> page.getContentString() != null && page.getContentString().contains("<img"));
        // The image src must be in single quotes and begin with "/", followed somewhere by the
        // advert link prefix and the target URL.
        assertTrue(page.getContentString(), page.getContentString().matches(".*<img [^>]*src='/[^']*'.*REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:http://www.example.com/harbour.*"));
    }

    @Test
    public void interstitialAdvertPageWithoutItsAdvertReportsAnError() throws Exception {
        ContentArticle advert = interstitialAdvertOfTheIssue();
        // An empty list replaces the advert groups before the advert page loads.
        app.advertGroupDefinitions = new ArrayList<>(); // the advert groups list no longer holds this advert
        List<IContent> failed = new ArrayList<>();
        advert.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {
            public void onContentLoaded(IContent c) { }
            public void onDownloadError(IContent c, Exception x) { failed.add(c); }
        });
        // The check comes straight after the call with no wait, so the error must be reported
        // during startLoadingWithDisplayTarget itself.
        assertEquals(1, failed.size());
    }

    @Test
    public void articleOfAnAtomFeedShowsTheBannerOfItsAdvertGroup() throws Exception {
        Robolectric.buildActivity(LandscapeActivity.class).setup(); // the start measures the landscape display
        openIssueList();
        // The login must answer 200 before issue index 2 is read from the root feed.
        assertEquals(200, HttpConnection.authenticate("alice", "secret"));
        ContentFeed issue = (ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(2);
        issue.startLoadingWithDisplayTarget(none, false, 0);
        waitFor(() -> issue.getAtomArrayWithPaidOnly().size() > 0);
        ContentArticle article = (ContentArticle) issue.getAtomArrayWithPaidOnly().get(0);
        article.startLoadingWithDisplayTarget(none);
        // The none target adds the article to loaded when its content is ready.
        waitFor(() -> loaded.contains(article));
        // Right after </head> there must be a div with a link to the subscribe URL, carrying
        // nodeId and issId=issue-members. Its image must end in w, digits and h0.jpg, and all of
        // this must come before the first <h1.
        assertTrue(article.getContentString(), article.getContentString().matches("(?s).*</head><div[^>]*><a href=\"REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:"
                + "http://www.example.com/subscribe&nodeId=[^&]*&issId=issue-members\"><img [^>]*src=\"/[^\"]*/w\\d+h0.jpg\"/></a></div>.*<h1.*"));
    }
}
