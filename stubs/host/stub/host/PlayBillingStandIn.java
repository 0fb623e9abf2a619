// Stand-in for the Google Play billing service (in-app billing API v3) that IabHelper binds to. It answers unpaid:
// billing is supported, prices come from stubs/data/products.json, a purchase never completes (the buy page it
// hands out never returns a result) and nothing is owned.
package stub.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String PACKAGE = "com.android.vending";
    static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4;

    private final Application app;
    private final JSONArray products;

    protected PlayBillingStandIn(Application app, File productsFile) throws Exception {
        this.app = app;
        products = new JSONArray(new String(Files.readAllBytes(productsFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Registers the stand-in for the bind intent IabHelper uses, so queryIntentServices and bindService find it. */
    public static void install(Application app) {
        PlayBillingStandIn service;
        try {
            service = new PlayBillingStandIn(app, new File("stubs/data/products.json"));
        } catch (Exception e) {
            throw new IllegalStateException("can't read stubs/data/products.json", e);
        }
        install(app, service);
    }

    /** Registers the given service; a test may hand in a subclass of its own. */
    public static void install(Application app, PlayBillingStandIn service) {
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        ComponentName name = new ComponentName(PACKAGE, "com.android.vending.billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service);

        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = name.getClassName();
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private JSONObject product(String sku, String type) {
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (p != null && p.optString("productId").equals(sku) && p.optString("type").equals(type)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        // Each entry is the products.json object as stored, whereas the Play service builds the
        // details from the store's own listing, so the app sees exactly the fields that file
        // gives.
        for (int i = 0; skus != null && i < skus.size(); i++) {
            JSONObject p = product(skus.get(i), type);
            if (p != null) {
                details.add(p.toString());
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /** Hands out a buy page for a known product; nothing ever answers it, so the purchase never completes. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (product(sku, type) == null) {
            b.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return b;
        }
        Intent buyPage = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        b.putInt("RESPONSE_CODE", OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, buyPage, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    /** Nothing is owned. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }
}
