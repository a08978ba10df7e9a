/*
 * Works out which store the app runs in and gives it three pack SKUs, each tied to an entitlement
 * bit mask. It also talks to that store's billing client to restore purchases, show the purchase
 * offer and run purchases. Once a billing client finishes setup, onSetupFinished calls
 * queryPurchases. Its store-specific apply method then rebuilds the mask, saves it to the "export"
 * pref and sets PurchaseFlags.refreshNeeded, so getEntitlements reads the in-memory value. Callers
 * must run initBilling before offerPurchase, purchase or loadPriceLabels, because those use the
 * helper fields without checking them for null. Setup, query and purchase results reach the
 * registered listeners asynchronously.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import amazoniap.AmazonBillingClient;
import billing.InAppBillingHelper;
import iab.BillingException;
import iab.BillingPurchase;
import iab.BillingResult;
import iab.Inventory;
import app.pdfexport.BackgroundTask;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every store type is an int from detectStoreType: 1 uses the iab helper (inAppHelper), 2 uses
 * AmazonBillingClient (amazonClient), and any other value uses the billing helper (playHelper).
 */
public class InAppPurchaseManager {

    /**
     * Static holder, so the flag below is shared by every manager instance rather than kept per
     * object.
     */
    public static abstract class PurchaseFlags {
        /**
         * False until a purchase query or a finished purchase writes entitlements. Until then
         * getEntitlements returns the saved "export" pref instead of the in-memory field, which
         * starts at 0.
         */
        public static boolean refreshNeeded;
    }

    /**
     * Gets three labels in the order small, large, upgrade, or null when prices could not be
     * loaded.
     */
    public interface PriceListener {
        void onPricesLoaded(String[] prices);
    }

    /**
     * The argument is true when the query or purchase failed or threw.
     */
    public interface PurchaseResultListener {
        void onResult(boolean failed);
    }

    /**
     * Gets the store response code when billing setup fails.
     */
    public interface PurchaseErrorListener {
        void onError(int code);
    }

    /**
     * Static switch set from outside through setSubscribed. When true, getEntitlements grants
     * every bit.
     */
    public static boolean subscribed;

    /**
     * Raw map from SKU string to an Integer bit mask. Its key set is the list of SKUs queried and
     * matched everywhere else. Upgrade and large map to the same mask, so only three distinct keys
     * can exist.
     */
    public Map skuEntitlements;
    /**
     * Current mask of purchased features. Purchase results OR bits into it, and restore results
     * replace it.
     */
    public int entitlements = 0;

    /**
     * Empty until the constructor fills it for the detected store.
     */
    public String smallSku = "";
    public String upgradeSku = "";
    public String largeSku = "";

    /**
     * Only one of these three clients is created, the one matching detectStoreType. The others
     * stay null, which offerPurchase treats as "not in use".
     */
    public iab.InAppBillingHelper inAppHelper;
    public InAppBillingHelper playHelper;
    public AmazonBillingClient amazonClient;

    /**
     * Both listeners are optional and checked for null before each call.
     */
    public PurchaseErrorListener errorListener;
    public PurchaseResultListener resultListener;

    public static void setSubscribed(boolean value){
        subscribed = value;
    }

    /**
     * Picks the SKU triple for the store and maps each SKU to its mask. Small gets 5, binary 101;
     * upgrade and large get 7, binary 111. Any failure is logged and leaves the fields as they
     * were.
     */
    public InAppPurchaseManager(){
        try {
            skuEntitlements = new HashMap();
            // Store types 0 and 2 get the same SKU strings, and type 1 gets numeric ids.
            final int storeType  = detectStoreType();
            switch (storeType) {
                case 0:
                    smallSku = "vnaswconnpck001";
                    upgradeSku = "vnaswconnpck002upg";
                    largeSku = "vnaswconnpck003";
                    break;
                case 1:
                    smallSku = "1221792";
                    upgradeSku = "1221801";
                    largeSku = "1221795";
                    break;
                case 2:
                    smallSku = "vnaswconnpck001";
                    upgradeSku = "vnaswconnpck002upg";
                    largeSku = "vnaswconnpck003";
                    break;
            }
            // Every mask has bit 1 set, so owning any pack makes hasEntitlementFlag true. Only
            // upgrade and large add bit 2.
            skuEntitlements.put(smallSku, 5);
            skuEntitlements.put(upgradeSku, 7);
            skuEntitlements.put(largeSku, 7);
        } catch (Throwable ex){ AppUtils.logException(ex);}
    }

    public void setResultListener(PurchaseResultListener listener){resultListener = listener;}

    public void setErrorListener(PurchaseErrorListener listener){errorListener = listener;}

    /**
     * Creates at most one client for the detected store. Repeated calls return early or skip
     * creation while a client already exists, so listeners are not registered twice. Every setup
     * path ends in onSetupFinished, which queries existing purchases.
     */
    public void initBilling(final Context context){
        try {
            final int storeType  = detectStoreType();
            if (storeType == 1) {
                // The helper is rebuilt when it exists but never finished setup, as well as when
                // it is missing.
                if (inAppHelper == null || !inAppHelper.isSetUp()) {
                    inAppHelper = new iab.InAppBillingHelper(context);
                    inAppHelper.setSetupFinishedListener(new iab.InAppBillingHelper.SetupFinishedListener() {
                        @Override
                        public void onSetupFinished(BillingResult result) {
                            InAppPurchaseManager.this.onSetupFinished(result.isSuccess(), result.getResponseCode());
                        }
                    });

                    // The helper asks for this bundle. Under "ITEM_ID_LIST" it passes all three
                    // SKUs from the entitlement map, so the helper knows which items to look up.
                    inAppHelper.setBundleInitializer(new BundleInitializer() {
                        @Override
                        public void fillBundle(Bundle bundle) {
                            try {
                                bundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skuEntitlements.keySet()));
                            } catch (Throwable ex) {
                                AppUtils.logException(ex);
                            }
                        }
                    });
                }
            } else if (storeType == 2) {
                // An Amazon client that is already available is reused as it is. No new listener
                // is registered and no restore is requested.
                if (amazonClient != null && amazonClient.isAvailable())
                    return;

                amazonClient = new AmazonBillingClient();
                amazonClient.setSetupListener(new AmazonBillingClient.SetupResultListener() {
                    @Override
                    public void onSetupResult(boolean success, int responseCode) {
                        InAppPurchaseManager.this.onSetupFinished(success, responseCode);
                    }
                });

                // Registers amazonClient as the global purchasing listener, so Amazon responses
                // reach it before any request below is sent.
                PurchasingService.registerListener(context, amazonClient);
                Log.d("AMAZON", "Sandbox mode: " + AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode()));
                // Asks for user data right after registering, which starts the Amazon restore
                // flow.
                restoreAmazonPurchases();
            } else {
                // Unlike the iab branch, an existing Play helper is never replaced, even if its
                // connection is not ready.
                if (playHelper != null)
                    return;

                // The helper is built with the key from AppUtils.purchaseManager, not from this
                // instance. It connects with the three SKUs of this instance.
                playHelper = new InAppBillingHelper(AppUtils.purchaseManager.getPublicKey(), context);
                List skus = new ArrayList();
                skus.add(smallSku);
                skus.add(upgradeSku);
                skus.add(largeSku);
                playHelper.connect(skus, new InAppBillingHelper.ResultCallback() {
                    @Override
                    public void onResult(Boolean success, int responseCode) {
                        InAppPurchaseManager.this.onSetupFinished(success, responseCode);
                    }
                });
            }
        } catch (Throwable ex){ AppUtils.logException(ex);}
    }

    /**
     * Disposes only the iab helper. The Play helper reference is dropped without a call, and
     * amazonClient is left alone, so a later initBilling on Amazon may return early.
     */
    public void disposeBilling(){
        try {
            if (inAppHelper != null)
                inAppHelper.dispose();
            inAppHelper = null;
            playHelper = null;
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Does nothing unless the store type is 2. The getUserData request has its answer delivered to
     * the listener registered in initBilling.
     */
    public void restoreAmazonPurchases() {
        try {
            if (detectStoreType() == 2) {
                PurchasingService.getUserData();
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Setup callback shared by all three stores. On failure it passes the response code to
     * errorListener and queries nothing. On success it starts queryPurchases, which needs the
     * client of the current store to be set.
     */
    public final void onSetupFinished(boolean success, int responseCode) {
        try {
            if (!success) {
                Log.w("ScanWritr", "setupInAppPayments -- could not setup connection with Google Play In-app Billing Service!");
                if (errorListener != null) {
                    errorListener.onError(responseCode);
                }
            } else {
                queryPurchases();
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * True only for package names longer than 21 characters that end in ".pro". Any failure counts
     * as false.
     */
    public Boolean isProPackageName() {
        try {
            String packageName = App.getAppContext().getPackageName();
            // Both checks must pass, so a short name ending in ".pro" is not treated as pro.
            return packageName.length() > 21 && packageName.endsWith(".pro");
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
        return false;
    }

    public boolean isProBuild(){
        return isProPackageName();
    }

    /**
     * Reads bit 1 through AppUtils.purchaseManager, not this instance, so pro or subscribed state
     * (all bits set) also counts as having it.
     */
    public boolean hasEntitlementFlag(){
        return (AppUtils.purchaseManager.getEntitlements() & 1) != 0;
    }

    /**
     * Stores the mask in memory only and lets AppState react. Persisting to the "export" pref is
     * left to the callers.
     */
    public final void saveEntitlements(int flags){
        try {
            this.entitlements = flags;
            AppState.applyFlags();
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Called once per page of Amazon purchase updates. Bits are ORed onto the current mask rather
     * than rebuilt from 0, so pages add up. Only the page with hasMore false notifies
     * resultListener.
     */
    public final void applyAmazonUpdates(boolean failed, PurchaseUpdatesResponse purchaseUpdatesResponse) {
        try {
            if (failed) {
                saveEntitlements(0);
            } else {
                if (purchaseUpdatesResponse == null)
                    return;

                // For example, a stored mask of 5 plus an entitled receipt for the large SKU gives
                // 5 | 7 = 7. Receipts of other product types add nothing.
                int entitlements = this.entitlements;
                for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    switch (receipt.getProductType()) {
                        case ENTITLED:
                            entitlements |= (int) skuEntitlements.get(receipt.getSku());
                    }
                }
                saveEntitlements(entitlements);
                AppUtils.setIntPref("export", entitlements);
                PurchaseFlags.refreshNeeded = true;
                try { AppState.applyFlags(); } catch (Throwable ex) { AppUtils.logException(ex); }
            }
            // This check runs after the failed branch too, so the listener hears of a failure only
            // on the final page.
            if (resultListener != null && !purchaseUpdatesResponse.hasMore())
                resultListener.onResult(failed);
        } catch (Throwable ex){
            if (resultListener != null && !purchaseUpdatesResponse.hasMore())
                resultListener.onResult(failed);
            AppUtils.logException(ex);
        }
    }

    /**
     * Rebuilds the mask from 0 using only the purchases in the list. A restore that returns no
     * purchases therefore clears earlier bits both in memory and in the pref.
     */
    public final void applyPlayPurchases(boolean failed, List purchases){
        try {
            // A failed query zeroes the in-memory mask but leaves the "export" pref and
            // refreshNeeded untouched.
            int entitlements = 0;
            if (failed) {
                saveEntitlements(0);
            } else {
                // A null list on success returns without calling resultListener.
                if (purchases == null)
                    return;

                Set skus = skuEntitlements.keySet();

                // A purchase counts when any of its product ids equals a known SKU. For example,
                // products [largeSku] gives 0 | 7 = 7, and unknown ids add nothing.
                for ( String sku : (Set<String>)skus) {
                    for (Purchase p : (List<Purchase>) purchases) {
                        List sku2 = p.getProducts();
                        if (sku2 != null && sku2.size() > 0) {
                            for ( String s : (List<String>)sku2) {
                                if (s.equals(sku)) {
                                    entitlements = entitlements | (int) skuEntitlements.get(sku);
                                }
                            }
                        }
                    }
                }
                // Saves to memory, persists to the "export" pref, then sets refreshNeeded so
                // getEntitlements switches to the in-memory field.
                saveEntitlements(entitlements);
                AppUtils.setIntPref("export", entitlements);
                PurchaseFlags.refreshNeeded = true;
                try { AppState.applyFlags(); } catch (Throwable ex) { AppUtils.logException(ex); }
            }
            if (resultListener != null)
                resultListener.onResult(failed);
        } catch (Throwable ex) {
            if (resultListener != null)
                resultListener.onResult(true);
            AppUtils.logException(ex);
        }
    }

    /**
     * Same rebuild-from-zero rule as applyPlayPurchases, but it asks the iab Inventory whether
     * each known SKU was purchased.
     */
    public final void applyInventory(boolean failed, Inventory inventory) {
        try {
            int entitlements = 0;
            if (failed) {
                saveEntitlements(0);
            } else {
                if (inventory == null)
                    return;

                Set skus = skuEntitlements.keySet();

                // For example, an inventory holding only the small SKU gives 5, and one holding
                // small and upgrade gives 5 | 7 = 7.
                for (String sku : (Set<String>)skus) {
                    if (inventory.hasPurchase(sku)) {
                        entitlements |= (int)skuEntitlements.get(sku);
                    }
                }
                saveEntitlements(entitlements);
                AppUtils.setIntPref("export", entitlements);
                PurchaseFlags.refreshNeeded = true;
                try { AppState.applyFlags(); } catch (Throwable ex) { AppUtils.logException(ex); }
            }
            // A null inventory returned earlier, so the listener is called only when the query
            // failed or the mask was saved.
            if (resultListener != null)
                resultListener.onResult(failed);
        } catch (Throwable ex) {
            if (resultListener != null)
                resultListener.onResult(true);
            AppUtils.logException(ex);
        }
    }

    // Shows the purchase offer only when every billing client that was created is ready.
    public void offerPurchase(int page, final Activity activity) {
        try {
            AppState.pauseMain();
            // With no client created, the paused main view is resumed at once. The true argument
            // is also used on every path that shows no offer.
            if (playHelper == null && inAppHelper == null && amazonClient == null) {
                AppState.resumeMain(true);
                return;
            }
            // A client that is still connecting blocks the offer. The flow then resumes the main
            // view instead of waiting or retrying.
            if ((playHelper == null || playHelper.isReady())
                    && (inAppHelper == null || inAppHelper.isSetUp())
                    && (amazonClient == null || amazonClient.isAvailable())) {
                final int p = page;
                loadPriceLabels(activity, new PriceListener() {
                    @Override
                    public void onPricesLoaded(String[] prices) {
                        showPaywall(activity, p, prices);
                    }
                });
                return;
            }
            AppState.resumeMain(true);
        } catch (Exception ex){
            AppUtils.logException(ex);
        }
    }

    /**
     * Starts the asynchronous purchase query for the detected store and sends the result to the
     * matching apply method. The client for that store must already exist. Exceptions inside the
     * callbacks are logged, not passed on.
     */
    public final void queryPurchases() {
        final int storeType = detectStoreType();
        if (storeType == 1) {
            inAppHelper.queryInventoryAsync(new iab.InAppBillingHelper.QueryInventoryListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                    try {
                        applyInventory(result.isFailure(), inventory);
                    } catch (Throwable ex) {
                        AppUtils.logException(ex);
                    }
                }
            });
        } else if (storeType == 2) {
            amazonClient.getPurchaseUpdates(new AmazonBillingClient.PurchaseUpdatesListener() {
                @Override
                public void onPurchaseUpdates(boolean failed, PurchaseUpdatesResponse response) {
                    try {
                        applyAmazonUpdates(failed, response);
                    } catch (Throwable ex) {
                        AppUtils.logException(ex);
                    }
                }
            });
        } else {
            playHelper.queryPurchases(new InAppBillingHelper.QueryCallback() {
                @Override
                public void onQueryResult(boolean error, List results) {
                    try {
                        applyPlayPurchases(error, results);
                    } catch (Throwable ex) {
                        AppUtils.logException(ex);
                    }
                }
            });
        }
    }

    /**
     * The reason picks the flow: 0 and 2 go straight to the purchase screen, 1 shows a page-limit
     * message, and any other value shows the default offer text. Null prices resume the main view
     * with true and show nothing.
     */
    public final void showPaywall(Activity activity, int reason, String[] prices) {
        try {
            // This check comes before any use of activity, which lets the Amazon failure path call
            // this method with a null activity.
            if (prices == null) {
                AppState.resumeMain(true);
                return;
            }
            boolean hasEntitlementFlag = hasEntitlementFlag();

            // The prices array must hold at least three labels in the order small, large, upgrade,
            // as loadPriceLabels builds it.
            String purchaseOption1Desc = prices[0];
            String purchaseOption2Desc = prices[1];
            String purchaseOption3Desc = prices[2];

            String purchaseOption2Label = activity.getString(R.string.iap_connectivity_pack_l_desc);
            String purchaseOption2btn = activity.getString(R.string.export_pay_pack_l_btn);
            // Despite the name, this holds a SKU, not a price. It is passed on to purchase and
            // showPurchaseOptions.
            String purchaseOption2Price = largeSku;

            String purchaseOption3Label = activity.getString(R.string.iap_connectivity_pack_upgrade_to_l_desc);
            String purchaseOption3btn = activity.getString(R.string.export_pay_upgrade_btn);
            String purchaseOption3Price = upgradeSku;

            String title = activity.getString(R.string.export_pay_purchase_offer_title);
            String message = activity.getString(R.string.export_pay_purchase_offer_body);

            boolean straightToPurchase = false;

            // Users who already own a pack (bit 1 set) get the upgrade wording, and others get the
            // plain page-limit wording.
            switch (reason) {
                case 1:
                    if (hasEntitlementFlag) {
                        title = activity.getString(R.string.export_pay_purchase_offer_title);
                        message = activity.getString(R.string.export_pay_page_limit_msg_upgrade);
                    } else {
                        title = activity.getString(R.string.export_pay_purchase_offer_title);
                        message = activity.getString(R.string.export_pay_page_limit_msg);
                    }
                    break;
                case 0:
                    straightToPurchase = true;
                    break;
                case 2:
                    straightToPurchase = true;
                    break;
            }

            // Buys the upgrade SKU when bit 1 is already owned and the large SKU otherwise. It
            // returns without resuming the main view, which onPurchaseFinished does later.
            if (straightToPurchase){
                if (hasEntitlementFlag) {
                    AppUtils.purchaseManager.purchase(activity, purchaseOption3Price);
                } else {
                    AppUtils.purchaseManager.purchase(activity, purchaseOption2Price);
                }
                return;
            }
            // Exactly one option goes in: the upgrade for existing owners, the large pack
            // otherwise. All four lists share the same index.
            ArrayList options = new ArrayList();
            ArrayList btnText = new ArrayList();
            ArrayList labels = new ArrayList();
            ArrayList prices2 = new ArrayList();

            if (hasEntitlementFlag) {
                options.add(purchaseOption3Desc);
                labels.add(purchaseOption3Label);
                btnText.add(purchaseOption3btn);
                prices2.add(purchaseOption3Price);
            } else {
                options.add(purchaseOption2Desc);
                labels.add(purchaseOption2Label);
                btnText.add(purchaseOption2btn);
                prices2.add(purchaseOption2Price);
            }
            AppUtils.trackEvent("gallery", "upgrade", null, null);
            AppState.showPurchaseOptions(title, message, options, labels, btnText, prices2);
            // Passes false, unlike the paths that abort the offer, which pass true.
            AppState.resumeMain(false);

        } catch (Throwable ex){
            AppUtils.logException(ex);
        }
    }

    /**
     * Builds three labels, small, large and upgrade, each written as "description - price". A null
     * context leaves just the price. The listener gets null when loading fails.
     */
    public void loadPriceLabels(final Context context, final PriceListener listener){
        // The Amazon branch is chosen by AppUtils.isAmazonStore, not detectStoreType, and uses
        // amazonClient, which initBilling must have created.
        if (AppUtils.isAmazonStore()){
            amazonClient.getProductData(new String[]{smallSku,largeSku,upgradeSku}, new AmazonBillingClient.ProductDataListener() {
                @Override
                public void onProductData(boolean success, ProductDataResponse productDataResponse) {
                    try {
                        Map<String, Product> products = productDataResponse.getProductData();
                        // A response without product data gives the listener null, which
                        // showPaywall turns into resuming the main view.
                        if (products == null) {
                            listener.onPricesLoaded(null);
                            return;
                        }
                        String[] prices = new String[3];
                        // A SKU missing from the response makes products.get return null, which
                        // throws here and is handled by the catch below.
                        prices[0] = (context != null ? context.getString(R.string.export_pay_pack_s_desc) + " - " : "") + products.get(smallSku).getPrice();
                        prices[1] = (context != null ? context.getString(R.string.export_pay_pack_l_desc) + " - " : "") + products.get(largeSku).getPrice();
                        // The upgrade label reuses the large-pack description string, with the
                        // upgrade price after it.
                        prices[2] = (context != null ? context.getString(R.string.export_pay_pack_l_desc) + " - " : "") + products.get(upgradeSku).getPrice();
                        listener.onPricesLoaded(prices);
                    } catch (Throwable ee){
                        // On any failure this sends null prices to showPaywall directly, skipping
                        // the listener. That resumes the main view with true and never touches the
                        // null activity.
                        showPaywall(null, 0, null);
                        AppUtils.logException(ee);
                    }
                }
            });
        } else {
            // Prices are looked up off the calling thread and handed to the listener in
            // onPostExecute.
            new BackgroundTask() {

                @Override
                public Object doInBackground(Object[] params) {
                    return computePrices((Void[])params);
                }

                @Override
                public void onPostExecute(Object result) {
                    deliverPrices((String[])result);
                }

                // Store type 1 queries a full inventory, which can throw BillingException. Other
                // stores read the Play helper's SKU detail map, where a missing SKU adds the text
                // "null" to the label instead of throwing.
                public String[] computePrices(Void... entries) {
                    final int storeType = detectStoreType();
                    String[] prices = new String[3];
                    try {
                        if (storeType == 1) {
                            Inventory ii = AppUtils.purchaseManager.queryInventory(inAppHelper);
                            prices[0] = (context != null ? context.getString(R.string.export_pay_pack_s_desc) + " - " : "") + ii.getSkuDetails(smallSku).getPrice();
                            prices[1] = (context != null ? context.getString(R.string.export_pay_pack_l_desc) + " - " : "") + ii.getSkuDetails(largeSku).getPrice();
                            prices[2] = (context != null ? context.getString(R.string.export_pay_pack_l_desc) + " - " : "") + ii.getSkuDetails(upgradeSku).getPrice();
                        } else {
                            HashMap ii = playHelper.getSkuDetails();
                            prices[0] = (context != null ? context.getString(R.string.export_pay_pack_s_desc) + " - " : "") + (String) ii.get(smallSku);
                            prices[1] = (context != null ? context.getString(R.string.export_pay_pack_l_desc) + " - " : "") + (String) ii.get(largeSku);
                            prices[2] = (context != null ? context.getString(R.string.export_pay_pack_l_desc) + " - " : "") + (String) ii.get(upgradeSku);
                        }
                    } catch (Throwable ex){
                        AppUtils.logException(ex);
                        return null;
                    }
                    return prices;
                }

                public void deliverPrices(String[] result) {
                    listener.onPricesLoaded(result);
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * The null context makes every label just the store price with no description prefix.
     */
    public void loadDefaultPriceLabels(final PriceListener listener){
        loadPriceLabels(null, listener);
    }

    /// Starts the purchase flow of the current store for the given item id.
    public void purchase(final Activity activity, final String itemId) {
        // The result of each store's flow reaches onPurchaseFinished, which updates entitlements,
        // calls resultListener and resumes the main view.
        try {
            int storeType = detectStoreType();
            switch (storeType) {
                case 1:
                    // 10001 is the request code that the flow returns through the activity result,
                    // which handleActivityResult must forward. A null purchase in the callback
                    // drops the result, so onPurchaseFinished does not run.
                    inAppHelper.launchPurchaseFlow(activity, itemId, 10001, new iab.InAppBillingHelper.PurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
                            if (purchase != null) {
                                try {
                                    InAppPurchaseManager.this.onPurchaseFinished(activity, purchase.getSku(), itemId, result.isFailure(), result.getResponseCode());
                                } catch (Throwable ex) {
                                    AppUtils.logException(ex);
                                }
                            }
                        }
                    });
                    break;
                case 2:
                    amazonClient.launchPurchase(itemId, new AmazonBillingClient.PurchaseResponseListener() {
                        @Override
                        public void onPurchaseResponse(boolean failed, String sku, int errorCode) {
                            try {
                                // The returned SKU is passed as both item id and SKU, so the match
                                // check in onPurchaseFinished passes whenever the SKU is not null.
                                onPurchaseFinished(activity, sku, sku, failed, errorCode);
                            } catch (Throwable ex) {
                                AppUtils.logException(ex);
                            }
                        }
                    });
                    break;
                default:
                    // The id reported by the Play helper goes in as itemId and must equal the
                    // reported SKU for bits to be granted.
                    playHelper.purchase(itemId, new InAppBillingHelper.PurchaseCallback() {
                        @Override
                        public void onPurchase(String id, String sku, boolean error, int code) {
                            onPurchaseFinished(activity, id, sku, error, code);
                        }
                    });
                    break;
            }
        }
        catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public String getPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    public int getDefaultStoreType(){
        return 1;
    }

    /**
     * Returns 2 when the package name contains "amazon". Otherwise the "EdgeDetectionType"
     * metadata value decides: "general" gives 0, "native" gives 1 and "accelerated" gives 2.
     * Missing or unknown values, and any failure while reading, give 0.
     */
    public final int detectStoreType(){
        int storeType = 0;
        try {
            Context context = App.getAppContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // The metadata is read before the package-name check, so a failure here skips that
            // check as well.
            String productType = bundle.getString("EdgeDetectionType");
            if (context.getPackageName().contains("amazon")){
                storeType = 2;
            } else {
                if (productType != null) {
                    if (productType.equals("general")) {
                        storeType = 0;
                    } else if (productType.equals("native")) {
                        storeType = 1;
                    } else if (productType.equals("accelerated")) {
                        storeType = 2;
                    }
                }
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
        return storeType;
    }

    /**
     * Returns all bits (0xffffffff, which is -1 as an int) for a pro package, the static
     * subscribed flag or the saved "evvonix_subscription" pref. Otherwise it returns the in-memory
     * mask once refreshNeeded is set, or the persisted "export" value.
     */
    public int getEntitlements(){
        boolean vIsSubscribed =  AppUtils.getBooleanPref("evvonix_subscription", false);
        if (isProPackageName() || subscribed || vIsSubscribed){
            return 0xffffffff; // all features
        }
        // Before any query or purchase has run in this process, the saved pref is the only source.
        return PurchaseFlags.refreshNeeded ? entitlements : AppUtils.getIntPref("export", 0);
    }

    /**
     * Returns Integer.MAX_VALUE, meaning no page limit, when any bit of featureFlag is owned, and
     * 5 otherwise. For example, flag 2 with mask 5 gives 5 & 2 = 0, so the limit is 5; with mask 7
     * it gives 2, so there is no limit.
     */
    public int getPageLimit(int featureFlag){
        int userEntitlements = getEntitlements();
        if ((featureFlag & userEntitlements) != 0) {
            return 0x7fffffff;
        }
        return 5;
    }

    /**
     * Synchronous inventory query for all SKUs in the entitlement map. loadPriceLabels calls it on
     * a background thread, and it throws BillingException on failure.
     */
    public final Inventory queryInventory(iab.InAppBillingHelper ih) throws BillingException {
        return ih.queryInventoryWithSkus(true, new ArrayList(skuEntitlements.keySet()));
    }

    /**
     * Bits are granted only when there is no error, itemId is not null and itemId equals sku. Bits
     * are ORed onto the current mask and persisted. Errors are logged, and every path then
     * notifies resultListener and resumes the main view.
     */
    public final void onPurchaseFinished(Activity activity, String itemId, String sku, boolean error, int code) {
        try {
            // A successful result whose id and SKU differ grants nothing, yet it still reports
            // success to the listener.
            if (!error && itemId != null) {
                if (itemId.equals(sku)) {
                    PurchaseFlags.refreshNeeded = true;
                    entitlements |= (int)skuEntitlements.get(sku);
                    AppUtils.setIntPref("export", entitlements);
                    AppUtils.logAnalyticsEvent("P400");
                    try { AppState.applyFlags(); } catch (Throwable ex) { AppUtils.logException(ex); }
                }
            } else {
                AppUtils.logAnalyticsEvent("W103", ""+code);
                // Code -1005 is logged like any other error but shows no error dialog.
                if (code != -1005) {
                    AppUtils.showMessageDialog(activity, R.string.export_pay_title, R.string.export_pay_error, false, null);
                }
            }
            // The result is reported before refreshing, so listeners see the updated mask first. A
            // throw anywhere above reports failure instead.
            if (resultListener != null)
                resultListener.onResult(error);
            try {
                AppState.refreshView();
                AppState.resumeMain(false);
            } catch (Throwable ex) { AppUtils.logException(ex); }
        } catch (Throwable ex) {
            if (resultListener != null)
                resultListener.onResult(true);
            AppUtils.logException(ex);
        }
    }

    /**
     * Returns true only when the iab helper, for store type 1, is set up and consumes the result.
     * Otherwise it returns false so the caller handles the activity result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (detectStoreType() == 1 && inAppHelper != null && inAppHelper.isSetUp()) {
                return inAppHelper.handleActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
        return false;
    }

    public interface BundleInitializer {
        void fillBundle(Bundle bundle);
    }
}
