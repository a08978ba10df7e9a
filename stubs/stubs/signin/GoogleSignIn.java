/*
 * Stand-in for Google's sign-in service (accounts.google.com's authorization page,
 * oauth2.googleapis.com's token endpoint, www.googleapis.com's userinfo), which can't be had:
 * the authorization page signs in the account it is made with and sends a one-time code to the
 * redirect (or access_denied without an account); the token endpoint trades that code, sent with
 * the same redirect, or a refresh token for tokens "google:<e-mail>:..."; userinfo names the
 * account of an access token. The app reaches the last two through the preference
 * pref_google_host ("localhost:<port>", auth.GoogleAuthConfig.url). See SignInService.
 */
package stubs.signin;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignIn extends SignInService {

    /** Codes handed out and not yet used: code -> {account, redirect}. */
    public final Map<String, String[]> codes = new HashMap<>();

    public GoogleSignIn(String account) {
        super("google", account);
    }

    @Override
    public Reply answer(String method, String path, Map<String, String> fields) {
        String redirect = fields.getOrDefault("redirect_uri", "");
        switch (path) {
            case "/o/oauth2/v2/auth":
                if (account == null) {
                    return redirect(redirect + "?" + parameters("error", "access_denied", "state", fields.getOrDefault("state", "")));
                }
                String code = newId();
                codes.put(code, new String[]{account, redirect});
                return redirect(redirect + "?" + parameters("code", code, "state", fields.getOrDefault("state", "")));
            case "/token":
            case "/oauth2/v4/token":
                // Neither grant checks client_id or client_secret, which Google's token endpoint
                // requires, and a refresh token is judged only by the e-mail it names, so an
                // access token from this provider refreshes too.
                if ("refresh_token".equals(fields.get("grant_type"))) {
                    String owner = owner(fields.get("refresh_token"));
                    return owner == null ? json(400, "error", "invalid_grant")
                            : json(200, "access_token", token(owner), "expires_in", 3600, "token_type", "Bearer");
                }
                String[] issued = codes.remove(String.valueOf(fields.get("code")));
                if (issued == null || !issued[1].equals(redirect)) {
                    return json(400, "error", "invalid_grant");
                }
                // A refresh token is always returned here, while Google returns one only when
                // access_type=offline was requested.
                return json(200, "access_token", token(issued[0]), "refresh_token", token(issued[0]), "expires_in", 3600, "token_type", "Bearer");
            case "/oauth2/v1/userinfo":
                String owner = owner(fields.get("access_token"));
                return owner == null ? json(401, "error", "invalid_token")
                        : json(200, "id", Integer.toUnsignedString(owner.hashCode()), "email", owner, "name", owner.split("@")[0]);
        }
        return json(404, "error", "not_found");
    }
}
