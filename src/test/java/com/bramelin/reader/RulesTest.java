/*
 * Checks the access rules behind the issue list, the drawer and the readers. One rule is which
 * issues a permission string admits; the other is when a user may open an issue that has a
 * product. Each issue is a ContentFeed made by DownloadedContentSetManager from a URL built from
 * its product and permissions. The issue's type, product and required permissions are then set
 * directly on it.
 */
package com.bramelin.reader;

import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The access rules the issue list, the drawer and the readers rest on. */
public class RulesTest extends AppTest {

    private ContentFeed issue(String products, String permissions) {
        // The URL ends in products plus permissions, so the three issues of the first test, whose
        // permissions all differ, get distinct URLs.
        ContentFeed feed = new DownloadedContentSetManager(app, null).getContentFeed("http://localhost:8765/Content/Feed/demo/" + products + permissions);
        feed.setContentType(ContentType.issue);
        feed.setProduct(products);
        feed.setRequiredPermissions(permissions);
        return feed;
    }

    @Test
    public void permissionListKeepsOpenIssuesAndEachHeldIssueOnce() {
        ContentFeed open = issue("", ""), members = issue("", "premium;staff"), staff = issue("", "staff");
        List<IContent> issues = Arrays.<IContent>asList(open, members, staff);
        // Permissions are separated by ";", and holding any one listed permission admits the
        // issue. With "premium;;guest", members (premium;staff) passes while staff does not, and
        // the empty entry admits nothing extra. With "staff;premium", members matches twice but is
        // listed once, and input order is kept.
        assertEquals(Arrays.asList(open), Util.checkPermissionOnIssueList("", issues));
        assertEquals(Arrays.asList(open, members), Util.checkPermissionOnIssueList("premium;;guest", issues));
        assertEquals(Arrays.asList(open, members, staff), Util.checkPermissionOnIssueList("staff;premium", issues));
    }

    @Test
    public void accessNeedsAPurchaseOrWithPermissionLoginALoginOrAPermission() throws Exception {
        waitFor(() -> app.productsManager != null);
        // Login data from earlier tests is cleared, so the first checks run with no user.
        SettingsBase.clearLoginData(app);
        ContentFeed paid = issue("com.bramelin.reader.demo.notsold", ""), free = issue("", "");
        ContentFeed paidForMembers = issue("com.bramelin.reader.demo.notsold", "premium");
        assertTrue(app.hasUserAccessToIssue(free));
        assertFalse(app.hasUserAccessToIssue(paid));
        assertTrue(app.isIssueFreeForCurrentUser(free));
        assertFalse(app.isIssueFreeForCurrentUser(paid));

        // With permission-based login, the paid issue without required permissions opens once any
        // username is set. The one requiring premium also needs premium among the user's
        // permissions.
        VarsBase.loginIsPermissionBased = true;
        SharedPreferencesManager prefs = SharedPreferencesManager.getSharedInstance();
        assertFalse(app.hasUserAccessToIssue(paid));
        assertFalse(app.hasUserAccessToIssue(paidForMembers));
        prefs.setUsername("bob");
        assertTrue(app.hasUserAccessToIssue(paid));
        assertFalse(app.hasUserAccessToIssue(paidForMembers));
        prefs.setUserPermissions("premium");
        assertTrue(app.hasUserAccessToIssue(paidForMembers));
        // Clears the login so the username and permissions do not reach later tests.
        SettingsBase.clearLoginData(app);
    }
}
