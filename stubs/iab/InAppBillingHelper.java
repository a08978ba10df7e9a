/*
 * Every listener is called back at once, inside the call that receives it, with
 * BILLING_UNAVAILABLE and a null inventory or purchase. queryInventoryWithSkus throws
 * BillingException instead, and isSetUp and handleActivityResult always answer false.
 */
package iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evvonix.scanwritr.InAppPurchaseManager;

import java.util.List;

/**
 * Stand-in for the client of store type 1's in-app billing service (an IAB-style store with numeric
 * item ids), which can't be had here. It lets the app's code run: the service is never reached,
 * so setup, inventory and purchase all answer "billing unavailable" and nothing is ever bought.
 */
public class InAppBillingHelper {

    /** The in-app billing result "billing unavailable". */
    public static final int BILLING_UNAVAILABLE = 3;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public final Context context;
    public InAppPurchaseManager.BundleInitializer bundleInitializer;

    public InAppBillingHelper(Context context) {
        this.context = context;
    }

    /** Setup starts when its listener is given: the service is not there. */
    public void setSetupFinishedListener(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE));
    }

    public void setBundleInitializer(InAppPurchaseManager.BundleInitializer initializer) {
        bundleInitializer = initializer;
    }

    public boolean isSetUp() {
        return false;
    }

    public void dispose() {
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(BILLING_UNAVAILABLE), null);
    }

    public Inventory queryInventoryWithSkus(boolean withDetails, List skus) throws BillingException {
        throw new BillingException("Billing unavailable");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
