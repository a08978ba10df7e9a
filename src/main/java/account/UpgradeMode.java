/*
 * Holds the names shared by the token renewal and sign-in code: two credential kinds, the intent
 * extra for errors and the service action for the exchange.
 */
package account;

/**
 * The kinds of stored credential that PasswordUpgrader renews, and the names the sign-in screens
 * hand results over with: ERROR_KEY is the extra a sign-in activity returns its error in,
 * EXCHANGE_ACTION the action that trades a provider's token for the service's own.
 */
public enum UpgradeMode {
    DEFAULT, PASSWORD;

    public static final String ERROR_KEY = "GoogleError";
    public static final String EXCHANGE_ACTION = "exchangetoken";
}
