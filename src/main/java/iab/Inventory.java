/*
 * Two maps keyed by sku, filled by whoever builds the Inventory: one holds the items' details and
 * the other the purchases.
 */
package iab;

import java.util.HashMap;
import java.util.Map;

/** What the store type 1 knows of the app's items: their details (price) and the user's purchases. */
public class Inventory {

    /** One item's details as the store shows it. */
    public static class SkuDetails {
        public final String price;

        public SkuDetails(String price) {
            this.price = price;
        }

        public String getPrice() {
            return price;
        }
    }

    public final Map<String, SkuDetails> skuDetails = new HashMap<>();
    public final Map<String, BillingPurchase> purchases = new HashMap<>();

    /**
     * Returns null for an sku the store sent no details for.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Checks the key only, so an sku mapped to a null purchase still counts as bought.
     */
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
