/*
 * Runs the subscription query on a background thread and delivers a three-way code to the callback
 * on the main thread.
 */
package account;

import android.net.Uri;

import com.evvonix.scanwritr.AppUtils;

import org.json.JSONObject;

import app.pdfexport.BackgroundTask;

/**
 * Asks the service whether an account has a subscription (/api/vanauth/v2/subscription/).
 * execute({account name}); the result is 0 subscribed, 1 not subscribed (also an account the
 * service does not know), 2 no answer. Only the service's yes gives 0.
 */
public class SubscriptionCheck extends BackgroundTask<String, Void, Integer> {

    public interface Callback {
        /** On the main thread. */
        void onResult(int result);
    }

    public final Callback callback;

    public SubscriptionCheck(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            // Uri.encode escapes the account name so that characters such as spaces or '@' survive
            // as one query value.
            String url = "https://" + AppUtils.getServerHost() + "/api/vanauth/v2/subscription/?username=" + Uri.encode(params[0]);
            JSONObject[] reply = new JSONObject[1];
            if (AppUtils.checkLogin(url, "", "", true, reply) == AppUtils.LoginResult.OK && reply[0] != null) {
                // Both fields must agree. A missing resultcode counts as 1 and a missing
                // subscribed counts as false, so a reply holding only resultcode 0 still gives 1.
                return reply[0].optInt("resultcode", 1) == 0 && reply[0].optBoolean("subscribed", false) ? 0 : 1;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Reached when the call does not succeed, when the reply is null, or after an exception is
        // logged.
        return 2;
    }

    @Override
    protected void onPostExecute(Integer result) {
        callback.onResult(result);
    }
}
