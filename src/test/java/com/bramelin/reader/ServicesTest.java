package com.bramelin.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.lib.model.VarsBase;
import com.google.android.fcm.FCMListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J1 push notifications, J2 analytics, J3 adverts. */
public class ServicesTest extends AppTest {

    @Test
    public void pushTokenIsRegisteredAndAMessageShowsANotificationOpeningTheIssueList() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FCMListenerService service = Robolectric.setupService(FCMListenerService.class);
        new Thread(() -> service.onNewToken("push-token-1")).start();
        waitFor(() -> server.getPushTokens().containsValue("push-token-1"));
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("name", "New issue").addData("message", "Summer 2026 is out").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Summer 2026 is out", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IssueListSwipeBase.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void analyticsProbe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        org.robolectric.shadows.ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
        org.robolectric.shadows.ShadowLog.setLoggable("FA-SVC", android.util.Log.VERBOSE);
        waitFor(() -> app.dynamicConfigFile.isDownloaded() && app.dynamicConfigFile.isValid());
        VarsBase.googleAnalyticsEnabled = true;
        com.google.android.gms.measurement.api.AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(
                (origin, name, params, time) -> System.out.println("EVENT " + origin + " " + name + " " + params));
        openIssueList();
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("GA enabled=" + VarsBase.googleAnalyticsEnabled);
    }
}
