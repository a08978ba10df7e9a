package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.q_2;
import com.android.billingclient.api.r_2;
import com.android.billingclient.api.s_2;
import com.google.common.collect.ImmutableList;
import com.evvonix.scanwritr.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InAppBillingHelper {

    public d_2 billingClient;
    public boolean cancelled = false;

    public String key = null;
    public Context context;
    public Activity activity;
    public boolean inAppSupported = false;
    public boolean ready = false;
    public boolean debug = false;
    public String logTag = "InAppHelper";
    public HashMap skuDetails = new HashMap();

    public PurchaseCallback purchaseCallback;

    public com.android.billingclient.api.b_2 acknowledgeListener = new com.android.billingclient.api.b_2() {
        @Override
        public void a(i_2 billingResult) {
            if (billingResult.c() != 0) {
                // handle acknowledgement error.
                logError("Billing acknowledge purchase response result is invalid - " + billingResult.c());
            }
        }
    };

    public p_2 purchaseListener = new p_2() {
        @Override
        public void a(i_2 billingResult, List list) {

            try {
                if (billingResult.c() == 0 && list != null) {
                    for (Purchase purchase : (List<Purchase>) list) {

                        if (purchaseCallback != null) {

                            // purchase state 1 is a completed purchase
                            if (purchase.c() == 1) {

                                if (!purchase.f()) {
                                    // Acknowledge purchase and grant the item to the user
                                    a_2 acknowledgePurchaseParams =
                                            a_2
                                                    .b()
                                                    .b(purchase.d())
                                                    .a();

                                    billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
                                }

                                List<String> skuList = purchase.b();
                                if (skuList != null && skuList.size() > 0) {
                                    for (String sku : skuList) {
                                        purchaseCallback.onPurchase(sku, sku, false, 0);
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                logDebug(ex.toString());
            }

        }
    };

    public void logDebug(String message) {
        if (debug) {
            Log.d(logTag, message);
        }
    }

    public void logError(String message) {
        AppUtils.logErrorMessage("E002", message);
    }

    public boolean isReady() {
        return ready;
    }

    public InAppBillingHelper(String key, Context context) {
        this.key = key;
        this.context = context;
        this.activity = (Activity) context;
    }

    public void connect(final List inAppList, final ResultCallback callback) {

        billingClient = d_2
                .c(context)
                .c(purchaseListener)
                .b(
                        l_2
                                .c()
                                .b()
                                .a()
                )
                .a();

        //BillingClientStateListener
        com.android.billingclient.api.g_2 stateListener = new com.android.billingclient.api.g_2() {

            @Override
            public void a(final i_2 billingResult) {
                try {

                    if (cancelled) {
                        return;
                    }

                    logDebug("Billing service connected.");
                    logDebug("Checking for in-app billing 5 support.");

                    // check BillingClient setup status to prevent an error
                    int responseCode = billingResult.c();
                    if (responseCode != 0) {
                        inAppSupported = false;
                        return;
                    } else {
                        inAppSupported = true;
                    }
                    logDebug("In-app billing version 5 supported.");

                    List productList = new ArrayList<>();

                    if (inAppList != null && inAppList.size() > 0) {
                        for (Object sku : inAppList) {
                            productList.add(q_2.b_2.a()
                                    .b((String) sku)
                                    .c("inapp")
                                    .a());
                        }
                    }

                    q_2 queryProductDetailsParams =
                            q_2.a()
                                    .b(productList)
                                    .a();


                    billingClient.d(
                            queryProductDetailsParams,
                            (queryResult, productDetailsList) -> onSkuDetailsResult(billingResult, callback, queryResult, productDetailsList)
                    );


                } catch (Exception ex) {
                    logDebug(ex.toString());
                    ready = false;
                    callback.onResult(false, -1);
                    return;
                }
            }

            public final void onSkuDetailsResult(i_2 billingResult, ResultCallback callback, i_2 queryResult, r_2 skuDetailsResult) {
                List<m_2> details = skuDetailsResult.a();
                try {

                    if (billingResult.c() == 0) {

                        logDebug("In-app billing version 5 initialized.");

                        skuDetails.clear();

                        for (m_2 skuDetail : details) {
                            String price = skuDetail.a().a();
                            skuDetails.put(skuDetail.c(), price);
                        }
                        callback.onResult(true, 0);
                        ready = true;
                    } else {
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
            public void b() {
                logDebug("Billing service disconnected.");
            }

        };

        billingClient.f(stateListener);
    }

    public HashMap getSkuDetails() {

        try {


            return skuDetails;
        } catch (Exception ex) {

            logDebug(ex.toString());
            return new HashMap();
        }
    }

    public interface ResultCallback {

        void onResult(Boolean success, int resultCode);
    }

    public void queryPurchases(final QueryCallback callback) {
        try {

            s_2 params =
                    s_2.a()
                            .b("inapp")
                            .a();

            billingClient.e(
                    params,
                    new o_2() {
                        @Override
                        public void a(i_2 billingResult, List list) {
                            boolean flag = false;
                            if (billingResult.c() != 0) {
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

    public void purchase(String sku, PurchaseCallback thisCallback) {

        purchaseCallback = thisCallback;
        ImmutableList productList = ImmutableList.of(
                q_2.b_2.a()
                        .b(sku)
                        .c("inapp")
                        .a()
        );
        q_2 params = q_2.a().b(productList).a();

        billingClient.d(params, (billingResult, skuDetailsList) -> handleSkuDetails(billingResult, skuDetailsList));
    }

    public final void handleSkuDetails(i_2 billingResult, r_2 skuDetailsResult) {

        List<m_2> skuDetails = skuDetailsResult.a();
        try {
            if (billingResult.c() == 0 && skuDetails != null && skuDetails.size() > 0) {
                // Process the result.
                for (m_2 skuDetail : skuDetails) {
                    launchBillingFlow(skuDetail);
                }
            } else {
                logError("SKU Details invalid response code: " + String.valueOf(billingResult.c()));
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public void launchBillingFlow(m_2 skuDetail) {
        try {

            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            h_2.b_2.a()
                                    .b(skuDetail)
                                    .a()
                    );

            h_2 billingFlowParams =
                    h_2.a()
                            .b(productDetailsParamsList)
                            .a();

// Launch the billing flow
            i_2 billingResult = billingClient.b(activity, billingFlowParams);


            Log.i("dev", "Just called launchBillingFlow...");

            if (billingResult.c() == 0) {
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

        void onQueryResult(boolean failed, List purchaseList);
    }

    public interface PurchaseCallback {

        void onPurchase(String productId, String purchaseToken, boolean isSubscribed, int expiryTimeMillis);
    }

}
