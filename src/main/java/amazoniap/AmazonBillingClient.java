/*
 * Each request method stores its listener in a field and then calls PurchasingService. The
 * Appstore answers later through the PurchasingListener callbacks below, which read that field, so
 * only the latest listener of each kind is told. available is set solely by the user-data answer,
 * so isAvailable stays false until that answer arrives. Purchases are fulfilled as soon as they
 * succeed, and the receipt history arrives page by page.
 */
package amazoniap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The Amazon Appstore's in-app purchasing (store type 2). Registered with PurchasingService, it
 * hands each answer of the Appstore to the listener given with the request; the user-data answer
 * tells whether purchasing is set up.
 */
public class AmazonBillingClient implements PurchasingListener {

    public interface SetupResultListener {
        void onSetupResult(boolean success, int responseCode);
    }

    public interface ProductDataListener {
        void onProductData(boolean success, ProductDataResponse response);
    }

    public interface PurchaseResponseListener {
        void onPurchaseResponse(boolean failed, String sku, int errorCode);
    }

    public interface PurchaseUpdatesListener {
        void onPurchaseUpdates(boolean failed, PurchaseUpdatesResponse response);
    }

    /**
     * Written only in onUserDataResponse. It is false until then and stays false after an
     * unsuccessful answer.
     */
    public boolean available = false;
    public SetupResultListener setupListener;
    public ProductDataListener productDataListener;
    public PurchaseResponseListener purchaseListener;
    public PurchaseUpdatesListener purchaseUpdatesListener;
    /**
     * Kept so that a failed purchase can still be reported with the item that was asked for, since
     * the receipt is read only on success.
     */
    public String purchaseSku;

    public boolean isAvailable() {
        return available;
    }

    public void setSetupListener(SetupResultListener listener) {
        setupListener = listener;
    }

    public void getProductData(String[] skus, ProductDataListener listener) {
        productDataListener = listener;
        // The array is turned into the Set that getProductData takes, so duplicate skus collapse
        // to one.
        PurchasingService.getProductData(new HashSet<>(Arrays.asList(skus)));
    }

    public void launchPurchase(String sku, PurchaseResponseListener listener) {
        purchaseListener = listener;
        purchaseSku = sku;
        PurchasingService.purchase(sku);
    }

    /** All the user's receipts, from the first page on. */
    public void getPurchaseUpdates(PurchaseUpdatesListener listener) {
        purchaseUpdatesListener = listener;
        // Passing true asks for the history from its beginning; the follow-up pages in
        // onPurchaseUpdatesResponse pass false.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        available = response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
        if (setupListener != null) {
            // The response code passed on is the ordinal of the request status, so its value
            // depends on that enum's declaration order.
            setupListener.onSetupResult(available, response.getRequestStatus().ordinal());
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (productDataListener != null) {
            productDataListener.onProductData(response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL, response);
        }
    }

    /** A bought item is fulfilled at once (the Appstore's counterpart of acknowledging it). */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        boolean failed = response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL;
        String sku = purchaseSku;
        if (!failed) {
            // On success the sku comes from the receipt, so the listener hears the item the
            // Appstore actually recorded.
            sku = response.getReceipt().getSku();
            // The receipt is reported FULFILLED right away, before the listener runs.
            PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
        }
        if (purchaseListener != null) {
            purchaseListener.onPurchaseResponse(failed, sku, response.getRequestStatus().ordinal());
        }
    }

    /** Each page goes to the listener; the next one is asked for while there are more. */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        boolean failed = response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
        if (purchaseUpdatesListener != null) {
            purchaseUpdatesListener.onPurchaseUpdates(failed, response);
        }
        // Passing false continues from where the previous page ended. A failed page stops the
        // chain, though the listener still received that page with failed set to true.
        if (!failed && response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }
}
