package com.bramelin.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SettingsBase;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import stub.host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the content server stand-in, as the start command does. */
public abstract class AppTest extends Host {
    protected ReaderLibApplicationBase app;

    @Before
    public void setUpApp() {
        app = ReaderLibApplicationBase.getInstance();
        // Each test is a fresh start of the app, but the login that the account singleton caches outlives it here.
        SettingsBase.clearLoginData(app);
    }

    /** Runs the main looper until the condition holds (background downloads post to it), at most 30 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Opens the issue list and waits until the root feed's issues are shown. */
    protected IssueListSwipeBase openIssueList() throws Exception {
        final IssueListSwipeBase list = Robolectric.buildActivity(IssueListSwipeBase.class).setup().get();
        waitFor(() -> app.rootFeed != null && app.rootFeed.getAtomArrayWithPaidOnly().size() > 0
                && app.currentSelectedIssue != null);
        return list;
    }

    /** Starts the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
