package com.bramelin.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.google.android.fcm.FCMListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 push notifications, J2 analytics, J3 adverts. */
public class ServicesTest extends AppTest {

    @Test
    public void pushTokenIsRegisteredAndAMessageShowsANotificationOpeningTheIssueList() throws Exception {
        FCMListenerService service = Robolectric.setupService(FCMListenerService.class);
        new Thread(() -> service.onNewToken("push-token-1")).start();
        waitFor(() -> server.getPushTokens().containsValue("push-token-1"));
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("name", "New issue").addData("message", "Summer 2026 is out").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New issue", shadowOf(n).getContentTitle());
        assertEquals("Summer 2026 is out", shadowOf(n).getContentText());
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        assertTrue(tap.isImmutable());
        assertEquals(IssueListSwipeBase.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void screenAndReaderEventsGoToAnalyticsWhenEnabled() throws Exception {
        waitFor(() -> app.dynamicConfigFile.isDownloaded());
        VarsBase.googleAnalyticsEnabled = true;
        IssueListSwipeBase list = openIssueList();
        waitFor(() -> list.findViewById(R.string.btnPageViewId).isEnabled());
        list.findViewById(R.string.btnPageViewId).performClick();
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANALYTICS_TAG")) events.append(item.msg).append('\n');
        assertTrue(events.toString(), events.indexOf("Tracked page view with path: /\n") >= 0);
        assertTrue(events.toString(), events.indexOf("category: Readers, action: New readers, label: Spring 2026") >= 0);
    }
}
