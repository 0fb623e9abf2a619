// Stand-in for in.LunaDev.Vennela (unknown outside code, not served): Luna(Activity) is called from each article
// screen's onCreate and does nothing here.
package in.LunaDev;

import android.app.Activity;

public class Vennela {
    public static void Luna(Activity activity) {
    }
}
