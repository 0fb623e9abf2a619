package com.bramelin.reader;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.HelpActivityBase;
import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.application.UserAccountBase;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.VarsBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1 settings, S2 help, G1-G3 login and access, J4 test device. */
public class AccountTest extends AppTest {

    /** Selects the sample issue with the given index on the list and opens its contents. */
    PageViewBase openIssue(IssueListSwipeBase list, int index) throws Exception {
        VarsBase.usePDFControlIfCan = false;
        app.currentSelectedIssue = (ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(index);
        list.findViewById(R.string.btnPageViewId).performClick();
        return next(list, PageViewBase.class);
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
    public void settings() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnSettingsId).performClick();
        SettingsBase s = next(list, SettingsBase.class);
        s.findViewById(R.string.settingsCacheIssueCheckBoxId).performClick();
        assertTrue(app.getCacheIssues());
        android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) s.findViewById(R.id.drawer_settings_container)).getChildAt(0);
        row.getChildAt(1).performClick();
        Intent mail = shadowOf(s).getNextStartedActivity();
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        s.findViewById(R.string.settingsClearCacheId).performClick();
        waitFor(() -> app.isCacheCleared());
    }

    @Test
    public void memberIssueAsksForLoginAndOpensAfterIt() throws Exception {
        IssueListSwipeBase list = openIssueList();
        PageViewBase contents = openIssue(list, 2);
        waitFor(() -> contents.isFinishing());
        UserAccountBase login = next(contents, UserAccountBase.class);
        ((EditText) login.findViewById(R.string.loginId)).setText("alice");
        login.findViewById(R.string.userAccountOkId).performClick();
        assertEquals("User name and Password required!", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.string.passwordId)).setText("wrong");
        login.findViewById(R.string.userAccountOkId).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid User name or Password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) login.findViewById(R.string.passwordId)).setText("secret");
        login.findViewById(R.string.userAccountOkId).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals("alice", SharedPreferencesManager.getSharedInstance().getUsername());
        next(login, PageViewBase.class);
        waitFor(() -> app.currentSelectedIssue.numberOfPages() == 1);
    }
}
