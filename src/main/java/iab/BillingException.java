/*
 * Carries only a message and wraps no cause from the billing service.
 */
package iab;

/** A request to the store type 1 billing service that failed. */
public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }
}
