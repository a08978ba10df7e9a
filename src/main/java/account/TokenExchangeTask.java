/*
 * Sends the action, provider and provider token to the service off the main thread. It returns a
 * four-slot array (access token, refresh token, provider, error) that onPostExecute spreads into
 * the callback.
 */
package account;

import android.net.Uri;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.R;

import org.json.JSONObject;

import app.pdfexport.BackgroundTask;

/**
 * Trades a sign-in provider's token for the service's own access and refresh tokens (the password
 * of the account "evvonix_auth"). execute({action, provider token, provider}); action is
 * UpgradeMode.EXCHANGE_ACTION, the service's call (/api/vanauth/v2/exchangetoken/).
 */
public class TokenExchangeTask extends BackgroundTask<String, Void, String[]> {

    public interface Callback {
        /** On the main thread; error is "" when the exchange succeeded, else the text to show. */
        void onComplete(String accessToken, String refreshToken, String provider, String error);
    }

    public final Callback callback;

    public TokenExchangeTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Starts as the generic error, so every failure without a service message returns this
        // text.
        String error = App.getAppContext().getString(R.string.evvonix_account_error);
        try {
            // params[0] becomes a path segment exactly as given, while the provider and token are
            // escaped as query values.
            String url = "https://" + AppUtils.getServerHost() + "/api/vanauth/v2/" + params[0] + "/?provider="
                    + Uri.encode(params[2]) + "&token=" + Uri.encode(params[1]);
            JSONObject[] reply = new JSONObject[1];
            if (AppUtils.checkLogin(url, "", "", true, reply) == AppUtils.LoginResult.OK) {
                // A missing refreshToken gives "", and a reply without a provider keeps the one
                // that was sent. A missing accessToken throws and falls through to the failure
                // result.
                return new String[]{reply[0].getString("accessToken"), reply[0].optString("refreshToken"),
                        reply[0].optString("provider", params[2]), ""};
            }
            if (reply[0] != null && reply[0].has("message")) {
                error = reply[0].getString("message");
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // On failure both tokens are null and error is never "", which is how the callback can
        // tell the two cases apart.
        return new String[]{null, null, params[2], error};
    }

    @Override
    protected void onPostExecute(String[] result) {
        callback.onComplete(result[0], result[1], result[2], result[3]);
    }
}
