/*
 * Holds static helpers that pick the client credentials and redirect by package name, rewrite
 * Google addresses through the pref_google_host setting, fetch an access token for the last
 * signed-in account, and sign out. getToken and signOut log and swallow every Throwable, so
 * callers see null or nothing rather than an exception.
 */
package auth;

import android.accounts.Account;
import android.content.Context;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * The app's Google sign-in client: its OAuth client (the free and the pro package each have their
 * own), the browser flow's redirect, a fresh token for the signed-in Google account and its sign-out.
 * Google's addresses go through url(), which the setting pref_google_host ("host:port") points at
 * another host (a local stand-in of Google's sign-in service).
 */
public class GoogleAuthConfig {

    public static final String APP_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String PRO_CLIENT_ID = "YOUR_GOOGLE_PRO_CLIENT_ID.apps.googleusercontent.com";
    public static final String APP_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    public static final String PRO_CLIENT_SECRET = "YOUR_GOOGLE_PRO_CLIENT_SECRET";

    public static String getClientId(String packageName) {
        // Only an exact match with this package name gets the app client; every other name gets
        // the pro one.
        return packageName.equals("com.evvonix.scanwritr") ? APP_CLIENT_ID : PRO_CLIENT_ID;
    }

    public static String getClientSecret(String packageName) {
        return packageName.equals("com.evvonix.scanwritr") ? APP_CLIENT_SECRET : PRO_CLIENT_SECRET;
    }

    /** Where Google's browser sign-in sends its code back (GoogleRedirectActivity). */
    public static String getRedirectUri(String packageName) {
        // Builds a custom scheme from the package name, followed by :/gauth.
        return packageName + ":/gauth";
    }

    /** A Google address, or the same path on the host that pref_google_host names. */
    public static String url(String address) {
        String host = AppUtils.getStringPref("pref_google_host", "");
        return host.isEmpty() ? address : address.replaceFirst("^https://[^/]+", "https://" + host);
    }

    /**
     * A fresh access token of the Google account signed in on this device (the password of the
     * account "google_auth"), or null. Blocking, so a worker thread's call.
     */
    public static String getToken() {
        try {
            // Uses the sign-in that Play services remember. Without one, or without a device
            // account on it, the method returns null before any network call.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(App.getAppContext());
            Account deviceAccount = account == null ? null : account.getAccount();
            // GoogleAuthUtil.getToken blocks, hence the worker-thread rule. The scope asks for
            // profile and email.
            return deviceAccount == null ? null : GoogleAuthUtil.getToken(App.getAppContext(), deviceAccount, "oauth2:profile email");
        } catch (Throwable e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /** Signs the Google account out of the app's Play services sign-in, so the next sign-in asks again. */
    public static void signOut(Context context, String packageName) {
        try {
            if (AppUtils.isGooglePlayServicesAvailable(context)) {
                // Play services are checked first, and without them nothing is done. The options
                // name the same client, with a server auth code and the email requested.
                GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestServerAuthCode(getClientId(packageName), true).requestEmail().build()).signOut();
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }
}
