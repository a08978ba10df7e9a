/*
 * Holds the fixed values that the sign-in web view builds its authorization request from, plus a
 * sign-out that clears the web view's cookies.
 */
package microsoft;

import android.content.Context;
import android.webkit.CookieManager;

import com.evvonix.scanwritr.AppUtils;

/**
 * The app's Microsoft sign-in client (Microsoft identity platform, implicit flow in the web view
 * of MicrosoftOAuthActivity): its client id and addresses, and the sign-out, which drops the
 * Microsoft session that the web view keeps, so the next sign-in asks for the account again.
 */
public class MicrosoftAuth {

    public static final String CLIENT_ID = "YOUR_MICROSOFT_CLIENT_ID";
    public static final String AUTHORIZE_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    public static final String REDIRECT_URI = "https://login.microsoftonline.com/common/oauth2/nativeclient";
    public static final String SCOPE = "openid email profile User.Read";

    /**
     * removeAllCookies(null) clears every cookie of the app's web views, not just Microsoft's, and
     * passes no callback, so the caller is not told when clearing has finished; any Throwable is
     * only logged.
     */
    public static void signOut(Context context) {
        try {
            CookieManager.getInstance().removeAllCookies(null);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }
}
