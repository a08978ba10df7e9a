/*
 * Stand-in for Amazon's mobile ads SDK (com.amazon.device.ads), which the registry does not serve:
 * only what the app calls.
 */
package com.amazon.device.ads;

/** Why an ad did not load. */
public class AdError {

    public enum ErrorCode {
        NO_FILL,
        NETWORK_ERROR
    }

    public final ErrorCode code;
    public final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
