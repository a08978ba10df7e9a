/*
 * Wraps a Google Play BillingClient for one-time in-app products. connect builds the client with
 * purchaseListener, starts the connection and, once setup succeeds, queries details for the given
 * product ids, caches each formatted price in skuDetails and reports through ResultCallback.
 * purchase stores the caller's PurchaseCallback, looks up the single product and launches its
 * billing flow. The outcome arrives later in purchaseListener, which acknowledges completed
 * purchases and reports each product id. queryPurchases lists owned in-app purchases. connect must
 * run before the other calls, since they all use the billingClient it creates.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.evvonix.scanwritr.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InAppBillingHelper {

    public BillingClient billingClient;
    /**
     * Read only when setup finishes; if true by then, the setup result is dropped and
     * ResultCallback never fires.
     */
    public boolean cancelled = false;

    public String key = null;
    public Context context;
    public Activity activity;
    /**
     * Set from the setup response code, and true only when that code is 0 (OK).
     */
    public boolean inAppSupported = false;
    /**
     * True only after product details were queried and cached without error; any failure in the
     * setup or the details query resets it to false.
     */
    public boolean ready = false;
    /**
     * Gates logDebug only; logError always reports.
     */
    public boolean debug = false;
    public String logTag = "InAppHelper";
    /**
     * Maps product id to its formatted one-time price, and is rebuilt on each successful details
     * query in connect.
     */
    public HashMap skuDetails = new HashMap();

    /**
     * A single shared callback: each purchase call replaces it, so results from purchaseListener
     * go to whichever caller called purchase last.
     */
    public PurchaseCallback purchaseCallback;

    /**
     * Purchases are reported to purchaseCallback without waiting for this response, so an
     * acknowledgement failure is only logged.
     */
    public com.android.billingclient.api.AcknowledgePurchaseResponseListener acknowledgeListener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() != 0) {
                // handle acknowledgement error.
                logError("Billing acknowledge purchase response result is invalid - " + billingResult.getResponseCode());
            }
        }
    };

    /**
     * Receives every purchase update from the BillingClient, including those that follow
     * launchBillingFlow. With response 0 and a list, each completed purchase is acknowledged if
     * needed and each of its product ids is reported as onPurchase(id, id, false, 0); any other
     * response reports onPurchase(null, null, true, code).
     */
    public PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List list) {

            try {
                if (billingResult.getResponseCode() == 0 && list != null) {
                    // The listener hands over a raw List, and its elements are cast to Purchase.
                    for (Purchase purchase : (List<Purchase>) list) {

                        // With no callback registered, purchases are neither acknowledged nor
                        // reported.
                        if (purchaseCallback != null) {

                            // purchase state 1 is a completed purchase
                            if (purchase.getPurchaseState() == 1) {

                                // Purchases that are already acknowledged skip the call, so a
                                // repeated update does not acknowledge them a second time.
                                if (!purchase.isAcknowledged()) {
                                    // Acknowledge purchase and grant the item to the user
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams
                                                    .newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();

                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                                }

                                List<String> skuList = purchase.getProducts();
                                // A purchase with several products yields one onPurchase call per
                                // product id.
                                if (skuList != null && skuList.size() > 0) {
                                    for (String sku : skuList) {
                                        purchaseCallback.onPurchase(sku, sku, false, 0);
                                    }
                                }
                            }
                        }
                    }
                } else if (purchaseCallback != null) {
                    // Also taken for response 0 with a null list, since that fails the first
                    // condition; the code passed is then 0.
                    purchaseCallback.onPurchase(null, null, true, billingResult.getResponseCode());
                }

            } catch (Exception ex) {
                // Exceptions, including one thrown by the callback, are swallowed and logged only
                // when debug is on, and the rest of the purchase list is skipped.
                logDebug(ex.toString());
            }

        }
    };

    public void logDebug(String message) {
        if (debug) {
            Log.d(logTag, message);
        }
    }

    /**
     * Reports through AppUtils under a fixed code, whatever the debug flag says.
     */
    public void logError(String message) {
        AppUtils.logErrorMessage("E002", message);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException here;
     * the activity is needed later to launch the billing flow and to post failures to the UI
     * thread.
     */
    public InAppBillingHelper(String key, Context context) {
        this.key = key;
        this.context = context;
        this.activity = (Activity) context;
    }

    /**
     * Each call builds a fresh BillingClient, replaces the field with it and connects it.
     * inAppList holds product id strings, and a null or empty list adds no products. callback
     * receives (true, 0) on success, (false, code) when setup fails, and (false, -1) on a failed
     * details query or an exception.
     */
    public void connect(final List inAppList, final ResultCallback callback) {

        billingClient = BillingClient
                .newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases(
                        PendingPurchasesParams
                                .newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .build();

        //BillingClientStateListener
        com.android.billingclient.api.BillingClientStateListener stateListener = new com.android.billingclient.api.BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                try {

                    if (cancelled) {
                        return;
                    }

                    logDebug("Billing service connected.");
                    logDebug("Checking for in-app billing 5 support.");

                    // check BillingClient setup status to prevent an error
                    int responseCode = billingResult.getResponseCode();
                    // A non-zero setup code is passed straight to the callback, and ready is left
                    // as it was.
                    if (responseCode != 0) {
                        inAppSupported = false;
                        callback.onResult(false, responseCode);
                        return;
                    } else {
                        inAppSupported = true;
                    }
                    logDebug("In-app billing version 5 supported.");

                    List productList = new ArrayList<>();

                    if (inAppList != null && inAppList.size() > 0) {
                        for (Object sku : inAppList) {
                            productList.add(QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId((String) sku)
                                    .setProductType("inapp")
                                    .build());
                        }
                    }

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();


                    // The details arrive asynchronously in onSkuDetailsResult; the setup
                    // BillingResult is passed along, but only the code of queryResult decides
                    // success.
                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            (queryResult, productDetailsList) -> onSkuDetailsResult(billingResult, callback, queryResult, productDetailsList)
                    );


                } catch (Exception ex) {
                    // Failures here report -1 rather than a billing response code.
                    logDebug(ex.toString());
                    ready = false;
                    callback.onResult(false, -1);
                    return;
                }
            }

            public final void onSkuDetailsResult(BillingResult billingResult, ResultCallback callback, BillingResult queryResult, QueryProductDetailsResult skuDetailsResult) {
                List<ProductDetails> details = skuDetailsResult.getProductDetailsList();
                try {

                    if (queryResult.getResponseCode() == 0) {

                        logDebug("In-app billing version 5 initialized.");

                        // Cleared before refilling, so if a product throws below, the map keeps
                        // only the entries added before it.
                        skuDetails.clear();

                        for (ProductDetails skuDetail : details) {
                            // A product without one-time offer details throws here and turns the
                            // whole result into (false, -1).
                            String price = skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            skuDetails.put(skuDetail.getProductId(), price);
                        }
                        // ready is set only after the callback returns, so isReady() called inside
                        // onResult still reports false.
                        callback.onResult(true, 0);
                        ready = true;
                    } else {
                        // A non-zero query code is reported as -1, not as the code itself.
                        callback.onResult(false, -1);
                        ready = false;
                    }

                    return;
                } catch (Exception ex) {

                    logDebug(ex.toString());
                    ready = false;
                    callback.onResult(false, -1);
                    return;

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged: ready and inAppSupported keep their values and no reconnect is
                // attempted here.
                logDebug("Billing service disconnected.");
            }

        };

        billingClient.startConnection(stateListener);
    }

    /**
     * Returns the shared map itself, so callers see later refreshes and any change they make
     * alters the cache.
     */
    public HashMap getSkuDetails() {

        try {


            return skuDetails;
        } catch (Exception ex) {

            logDebug(ex.toString());
            return new HashMap();
        }
    }

    public interface ResultCallback {

        /**
         * resultCode is 0 on success, the setup response code when setup fails, and -1 for other
         * failures.
         */
        void onResult(Boolean success, int resultCode);
    }

    /**
     * Requires connect to have created billingClient; otherwise the call throws inside the try, is
     * only logged, and callback is never invoked.
     */
    public void queryPurchases(final QueryCallback callback) {
        try {

            QueryPurchasesParams params =
                    QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build();

            billingClient.queryPurchasesAsync(
                    params,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                            boolean flag = false;
                            // failed is true for any non-zero response; the list is passed through
                            // unchanged either way.
                            if (billingResult.getResponseCode() != 0) {
                                flag = true;
                            }

                            callback.onQueryResult(flag, list);

                        }
                    }
            );

        } catch (Exception ex) {
            logDebug(ex.toString());
        }
    }

    /**
     * Looks up details for one product id and, if any are found, launches its billing flow. The
     * purchase outcome later reaches thisCallback through purchaseListener, while a failed lookup
     * reaches it through handleSkuDetails.
     */
    public void purchase(String sku, PurchaseCallback thisCallback) {

        purchaseCallback = thisCallback;
        ImmutableList productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType("inapp")
                        .build()
        );
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(params, (billingResult, skuDetailsList) -> handleSkuDetails(billingResult, skuDetailsList));
    }

    /**
     * Failures are delivered to purchaseCallback through activity.runOnUiThread, and one billing
     * flow is launched per returned product.
     */
    public final void handleSkuDetails(BillingResult billingResult, QueryProductDetailsResult skuDetailsResult) {

        List<ProductDetails> skuDetails = skuDetailsResult.getProductDetailsList();
        try {
            // An OK response with a null or empty list, such as for an unknown product id, also
            // takes the failure branch and reports onPurchase(null, null, true, 0).
            if (billingResult.getResponseCode() == 0 && skuDetails != null && skuDetails.size() > 0) {
                // Process the result.
                for (ProductDetails skuDetail : skuDetails) {
                    launchBillingFlow(skuDetail);
                }
            } else {
                logError("SKU Details invalid response code: " + String.valueOf(billingResult.getResponseCode()));
                activity.runOnUiThread(() -> purchaseCallback.onPurchase(null, null, true, billingResult.getResponseCode()));
            }
        } catch (Throwable ex) {
            // Throwable is caught here, not only Exception, and passed to AppUtils.
            AppUtils.logException(ex);
        }
    }

    /**
     * Launches the Play purchase screen for one product. The returned code only shows whether the
     * screen could start; the purchase outcome arrives in purchaseListener, and a failure to
     * launch is only logged, not reported to purchaseCallback.
     */
    public void launchBillingFlow(ProductDetails skuDetail) {
        try {

            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetail)
                                    .build()
                    );

            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

// Launch the billing flow
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);


            Log.i("dev", "Just called launchBillingFlow...");

            if (billingResult.getResponseCode() == 0) {
                Log.i("dev", "LaunchBillingFlow: OK");
            } else {
                Log.i("dev", "LaunchBillingFlow: CANCEL or ERROR");
                return;
            }

        } catch (Exception ex) {
            logDebug(ex.toString());
        }
    }

    public interface QueryCallback {

        /**
         * failed is true when the query response code is non-zero; purchaseList is the library's
         * list, passed on as it came.
         */
        void onQueryResult(boolean failed, List purchaseList);
    }

    public interface PurchaseCallback {

        /**
         * Coming from purchaseListener, a success passes the product id as both productId and
         * purchaseToken, with false and 0; a failure passes null, null, true and the response code
         * as the last argument.
         */
        void onPurchase(String productId, String purchaseToken, boolean isSubscribed, int expiryTimeMillis);
    }

}
