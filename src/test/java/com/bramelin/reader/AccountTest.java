/*
 * Tests settings, help, login and access rules by starting the app's activities under Robolectric,
 * one after the other, with the AppTest helpers, and by answering its web login pages against the
 * content server. Each test starts logged out, both in the app's stored data and on the
 * connection.
 */
package com.bramelin.reader;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.HelpActivityBase;
import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.application.UserAccountBase;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help, login and access, the test device. */
public class AccountTest extends AppTest {

    /** The login cache and the server's login outlive the app between tests: start logged out. */
    @Before
    public void loggedOut() {
        SettingsBase.clearLoginData(app);
        HttpConnection.logout();
    }

    /** Selects the sample issue with the given index on the list and opens its print pages. */
    PageViewBase openIssue(IssueListSwipeBase list, int index) throws Exception {
        // The flag is cleared before the click, so that the page button starts the page view that
        // next() builds as PageViewBase.
        VarsBase.usePDFControlIfCan = false;
        // Index into the paid-only list of the root feed; the issue is selected directly instead
        // of by swiping.
        app.currentSelectedIssue = (ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(index);
        list.findViewById(R.string.btnPageViewId).performClick();
        return next(list, PageViewBase.class);
    }

    /** Logs in on the web login page as the page's form would and hands its answer link to the web view client. */
    void webLogin(WebView web, String user, String password) throws Exception {
        // Sends user, password and this device's id as query parameters to the page last loaded in
        // the web view; the "\\A" delimiter makes Scanner return the whole answer as one token.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl() + "?username=" + user + "&password=" + password
                + "&device=" + app.getDeviceUuid(app)).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The answer page carries the result as a userloggedin: link on the element with id
        // "done".
        Matcher link = Pattern.compile("id=\"done\" href=\"(userloggedin:[^\"]*)\"").matcher(page);
        assertTrue(link.find());
        // The link sits in an HTML attribute, so &quot; entities are turned back into quotes
        // before the web view client sees it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&quot;", "\""));
    }

    @Test
    public void webLoginPageLinks() throws Exception {
        // With permission-based login the issue at index 2 needs a permission, so the page view
        // finishes and starts the web login.
        VarsBase.loginIsPermissionBased = true;
        PageViewBase pages = openIssue(openIssueList(), 2);
        waitFor(() -> pages.isFinishing());
        LoginWebBase login = next(pages, LoginWebBase.class);
        WebView web = login.findViewById(R.id.login_web);
        assertEquals("http://cms.publisher.example/login/demo", shadowOf(web).getLastLoadedUrl());
        WebViewClient page = shadowOf(web).getWebViewClient();
        // Loads another page first, so the next assertion shows that "retry" loaded the login
        // address again, not that it was still shown.
        web.loadUrl("about:blank");
        page.shouldOverrideUrlLoading(web, "retry");
        assertEquals("http://cms.publisher.example/login/demo", shadowOf(web).getLastLoadedUrl());
        // A payments: link is handled by the client and starts an intent-sender request with code
        // 10001.
        assertTrue(page.shouldOverrideUrlLoading(web, "payments:com.bramelin.reader.demo.issue2"));
        assertEquals(10001, shadowOf(login).getLastIntentSenderRequest().requestCode);
        // bob's login is accepted but he lacks the permission for the issue, so an alert is shown
        // and the login page stays open.
        webLogin(web, "bob", "hunter2");
        assertEquals("You do not have permission to this content!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(page.shouldOverrideUrlLoading(web, "guestlogin"));
        assertEquals(ContentWebViewBase.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // carol's permissions are stored as one semicolon-joined string; her login opens the
        // content view and finishes the login activity.
        webLogin(web, "carol", "letmein");
        assertEquals("premium;staff", SharedPreferencesManager.getSharedInstance().getUserPermissions());
        assertEquals(ContentWebViewBase.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void permissionIssueOpensOnlyForAHolder() throws Exception {
        VarsBase.loginIsPermissionBased = true;
        IssueListSwipeBase list = openIssueList();
        ContentFeed members = (ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(2);
        // Without a login, highlighting the permission issue hides its content button.
        list.onHighlitedItemChanged(2, members);
        assertEquals(View.GONE, list.findViewById(R.string.btnContentViewId).getVisibility());
        list.findViewById(R.string.btnSettingsId).performClick();
        SettingsBase settings = next(list, SettingsBase.class);
        settings.findViewById(R.string.settingsLoginId).performClick();
        LoginWebBase login = next(settings, LoginWebBase.class);
        webLogin(login.findViewById(R.id.login_web), "alice", "secret");
        // A new list is opened after the login so that the button state is worked out again with
        // alice's permissions.
        list = openIssueList();
        list.onHighlitedItemChanged(2, members);
        assertEquals(View.VISIBLE, list.findViewById(R.string.btnContentViewId).getVisibility());
    }

    @Test
    public void testDeviceShowsItsLabelAndOpensPaidIssues() throws Exception {
        // The device id is a static field of the application class, set here by reflection to a
        // fixed id that the app treats as a test device.
        Field id = ReaderLibApplicationBase.class.getDeclaredField("deviceUuid");
        id.setAccessible(true);
        Object own = id.get(null);
        id.set(null, UUID.fromString("7e57de71-ce00-4000-8000-000000000001"));
        try {
            IssueListSwipeBase list = openIssueList();
            assertEquals(View.VISIBLE, list.findViewById(R.string.txtIssueListTestDeviceId).getVisibility());
            // Index 1 is a paid issue; the test device has access to it without a login.
            assertTrue(app.hasUserAccessToIssue((ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(1)));
        } finally {
            // Restores the device's own id, so later tests in the same process do not run as the
            // test device.
            id.set(null, own);
        }
    }

    @Test
    public void helpShowsTheConfiguredHelpPage() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnHelpId).performClick();
        HelpActivityBase help = next(list, HelpActivityBase.class);
        WebView web = help.findViewById(R.string.web_viewId);
        assertEquals("http://cms.publisher.example/help/demo.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpLinkWhoseAddressContainsTelLoadsInThePage() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnHelpId).performClick();
        WebView web = next(list, HelpActivityBase.class).findViewById(R.string.web_viewId);
        // The address contains "tel" only inside "hotels"; false means the web view loads it
        // itself instead of handing it on as a phone link.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cms.publisher.example/help/hotels.html"));
    }

    @Test
    public void settingsCacheToggleSupportMailClearCacheAndLogout() throws Exception {
        // Logs in on the server first (200 is HTTP OK), so the logout button below has a session
        // to end.
        assertEquals(200, HttpConnection.authenticate("bob", "hunter2"));
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnSettingsId).performClick();
        SettingsBase settings = next(list, SettingsBase.class);
        settings.findViewById(R.string.settingsCacheIssueCheckBoxId).performClick();
        assertTrue(app.getCacheIssues());
        // The support entry is found by position: the second child of the first child of the
        // settings drawer.
        ViewGroup support = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.drawer_settings_container)).getChildAt(0);
        support.getChildAt(1).performClick();
        // The mail intent is wrapped in a chooser; the real intent is its EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        settings.findViewById(R.string.settingsLogoutId).performClick();
        // Logout clears the user name and the cache in the background, so the test waits for both.
        waitFor(() -> SharedPreferencesManager.getSharedInstance().getUsername().isEmpty() && app.isCacheCleared());
        assertFalse(HttpConnection.isDeviceLogged());
    }

    @Test
    public void memberIssueAsksForLoginAndOpensAfterIt() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.onHighlitedItemChanged(1, app.rootFeed.getAtomArrayWithPaidOnly().get(1)); // swiped past the paid issue
        list.onHighlitedItemChanged(2, app.rootFeed.getAtomArrayWithPaidOnly().get(2));
        list.onSelectedItemClicked(2, app.currentSelectedIssue); // a tap on its cover opens the PDF view
        // peek leaves the intent in place, so next() can still take it.
        assertEquals(PDFViewBase.class.getName(), shadowOf(list).peekNextStartedActivity().getComponent().getClassName());
        PDFViewBase pages = next(list, PDFViewBase.class);
        // The PDF view finishes itself because the issue needs a login, and starts the account
        // screen.
        waitFor(() -> pages.isFinishing());
        UserAccountBase login = next(pages, UserAccountBase.class);
        ((EditText) login.findViewById(R.string.loginId)).setText("alice");
        login.findViewById(R.string.userAccountOkId).performClick();
        // A missing password is caught in the app with a toast; a wrong one needs the server's
        // answer, hence the wait for the dialog below.
        assertEquals("User name and Password required!", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.string.passwordId)).setText("wrong");
        login.findViewById(R.string.userAccountOkId).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid User name or Password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) login.findViewById(R.string.passwordId)).setText("secret");
        login.findViewById(R.string.userAccountOkId).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals("alice", SharedPreferencesManager.getSharedInstance().getUsername());
        PDFViewBase issue = next(login, PDFViewBase.class);
        // After the login the PDF view loads the issue; the test waits until it has one page and a
        // PDF helper.
        waitFor(() -> app.currentSelectedIssue.numberOfPages() == 1 && issue.getPdfHelper() != null);
    }
}
