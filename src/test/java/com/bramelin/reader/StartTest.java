/*
 * Robolectric tests of app start-up: the launch path from the start activity through the landscape
 * measurement to the issue list, the application's initialisation, and the free and paid issues of
 * the root feed. They work on the shared application object app and use the waiting helpers of
 * AppTest.
 */
package com.bramelin.reader;

import android.app.Activity;
import android.content.Intent;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.LandscapeActivity;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.StartActivityBase;
import com.bramelin.reader.lib.model.ContentFeed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and screen measure, app init, the issue list. */
public class StartTest extends AppTest {

    @Test
    public void launchMeasuresBothOrientationsAndOpensTheIssueList() {
        // Building the start activity records the portrait display size and starts
        // LandscapeActivity, which the lines below check.
        Activity start = Robolectric.buildActivity(StartActivityBase.class).setup().get();
        assertNotNull(ReaderLibApplicationBase.AppDisplaySize_Portrait);
        Intent landscape = shadowOf(start).getNextStartedActivity();
        assertEquals(LandscapeActivity.class.getName(), landscape.getComponent().getClassName());
        // The landscape screen must be built under the +land qualifier so that the size it records
        // is landscape, with width greater than height. It then finishes itself and starts the
        // issue list.
        RuntimeEnvironment.setQualifiers("+land");
        Activity second = Robolectric.buildActivity(LandscapeActivity.class, landscape).setup().get();
        assertTrue(second.isFinishing());
        assertTrue(ReaderLibApplicationBase.AppDisplaySize_Landscape.width > ReaderLibApplicationBase.AppDisplaySize_Landscape.height);
        assertEquals(IssueListSwipeBase.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appInitLoadsConfigDeviceIdAndBilling() throws Exception {
        // The device UUID must be non-empty and the same on a second call.
        String id = app.getDeviceUuid(app);
        assertFalse(id.isEmpty());
        assertEquals(id, app.getDeviceUuid(app));
        assertNotNull(app.analyticsManager);
        // The dynamic config download and the billing setup finish later than init, so both are
        // awaited rather than asserted at once.
        waitFor(() -> app.dynamicConfigFile.isDownloaded() && app.dynamicConfigFile.isValid());
        waitFor(() -> app.productsManager.isBillingSupported());
    }

    @Test
    public void issueListShowsTheSampleIssuesFreeAndPaidApart() throws Exception {
        openIssueList();
        // The root feed keeps the server's issue order: the free issue first, then the paid one.
        ContentFeed free = (ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(0);
        ContentFeed paid = (ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(1);
        assertEquals("Spring 2026", free.getTitle());
        assertTrue(free.isIssueAccessibleForCurrentUser());
        assertFalse(paid.isIssueFree());
        // No purchase is on record for this device, so the products manager refuses access to the
        // paid issue.
        assertFalse(app.productsManager.canUserAccessIssueFeed(paid));
    }
}
