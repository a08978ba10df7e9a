/*
 * Holds only the item's sku, which is set once at construction.
 */
package iab;

/** An item the user owns or has just bought in the store type 1. */
public class BillingPurchase {

    public final String sku;

    public BillingPurchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
