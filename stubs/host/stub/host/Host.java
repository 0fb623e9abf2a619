package stub.host;

import android.os.Environment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stub.server.ContentServer;

/**
 * The host's part that the start command and the tests share: the content server stand-in runs on this machine, and
 * the device the app starts on has the Play store (its billing stand-in) and mounted storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(8765, new File("stubs/data"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() {
        PlayBillingStandIn.install(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
