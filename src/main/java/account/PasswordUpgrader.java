/*
 * Builds the renewal call against the app's server host, runs it through AppUtils.checkLogin and
 * turns the JSON reply into an UpgradeResult that holds either the new token or an error text. The
 * mode argument does not change the request.
 */
package account;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.R;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Renews the service's access token that the account "evvonix_auth" keeps as its password
 * (/api/vanauth/v2/upgradetoken/, which takes an expired access token or its refresh token).
 */
public class PasswordUpgrader {

    public static class UpgradeResult {
        /** "" when the token was renewed, else the text to show. */
        public String error = "";
        /** The new access token. */
        public String password = "";
    }

    /**
     * Blocking, so a worker thread's call. Both modes renew the same way; a non-empty
     * refreshToken is sent instead of the token.
     */
    public UpgradeResult upgrade(UpgradeMode mode, String token, String refreshToken) {
        UpgradeResult result = new UpgradeResult();
        try {
            // The chosen token is URL-encoded as a query value. An empty refreshToken falls back
            // to token; a null one throws and ends in the generic error.
            String url = "https://" + AppUtils.getServerHost() + "/api/vanauth/v2/upgradetoken/?token="
                    + URLEncoder.encode(refreshToken.isEmpty() ? token : refreshToken, "UTF-8");
            // The one-slot array lets checkLogin hand back the parsed reply along with its result
            // code.
            JSONObject[] reply = new JSONObject[1];
            if (AppUtils.checkLogin(url, "", "", true, reply) == AppUtils.LoginResult.OK) {
                result.password = reply[0].getString("accessToken");
            } else {
                // The service's own message is preferred. Without a reply or a message field, the
                // generic account error is shown.
                result.error = reply[0] != null && reply[0].has("message") ? reply[0].getString("message")
                        : App.getAppContext().getString(R.string.evvonix_account_error);
            }
        } catch (Exception e) {
            // Any exception, including a successful reply that lacks accessToken, leaves password
            // empty and error set.
            AppUtils.logException(e);
            result.error = App.getAppContext().getString(R.string.evvonix_account_error);
        }
        return result;
    }
}
