/*
 * Wraps one response code: isSuccess is true only for 0, and isFailure is true for every other
 * code, negative ones included.
 */
package iab;

/** The answer of the store type 1 billing service to one request: 0 is success. */
public class BillingResult {

    public final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
