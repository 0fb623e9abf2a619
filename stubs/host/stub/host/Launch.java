/*
 * Builds each activity from the intent started by the one before, setting +land before
 * LandscapeActivity. It idles the main looper for up to forty rounds with 250 ms sleeps, about ten
 * seconds, until a new start or a finish, then prints the visible texts and any showing dialog.
 * Finally it selects each root-feed issue in the last screen.
 */
package stub.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.StartActivityBase;
import com.bramelin.reader.lib.model.ContentFeed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the README's start command (not a test): starts the content server stand-in, launches the app
 * under Robolectric from StartActivityBase as tapping the icon does, follows the activities it starts to the issue
 * list and prints what each screen shows.
 */
public class Launch extends Host {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivityBase.class);
        Activity activity = null;
        while (intent != null) {
            if (intent.getComponent().getClassName().endsWith("LandscapeActivity")) {
                RuntimeEnvironment.setQualifiers("+land");
            }
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            for (int i = 0; i < 40 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(250);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                print(dialog.getWindow().getDecorView(), "    ");
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        if (app.rootFeed != null) {
            for (int i = 0; i < app.rootFeed.getAtomArrayWithPaidOnly().size(); i++) {
                ContentFeed feed = (ContentFeed) app.rootFeed.getAtomArrayWithPaidOnly().get(i);
                ((IssueListSwipeBase) activity).onHighlitedItemChanged(i, feed); // as a swipe to the issue does
                System.out.println("  issue: " + feed.getTitle() + (feed.isIssueFree() ? " (free" : " (paid") + (app.hasUserAccessToIssue(feed) ? ", open)" : ", locked)")
                        + buttons((ViewGroup) activity.findViewById(R.string.btnBuyIssueId).getParent()));
            }
        }
    }

    /** The issue's buttons that show: their texts, or what their icons stand for. */
    static String buttons(ViewGroup bar) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                shown.append(" [").append(button instanceof TextView ? ((TextView) button).getText() : button.getContentDescription()).append(']');
            }
        }
        return shown.toString();
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
