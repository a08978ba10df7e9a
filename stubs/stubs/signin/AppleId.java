/*
 * Stand-in for Apple's sign-in page (appleid.apple.com/auth/authorize, which the Sign in with
 * Apple button's web view opens), which can't be had: it signs in the account it is made with and
 * forwards the web view to the redirect with an authorization code "apple:<e-mail>:..." and the
 * request's state, or with error=user_cancelled_authorize without an account. See SignInService.
 */
package stubs.signin;

import java.util.Map;

public class AppleId extends SignInService {

    public AppleId(String account) {
        super("apple", account);
    }

    @Override
    public Reply answer(String method, String path, Map<String, String> fields) {
        if (!path.equals("/auth/authorize")) {
            return json(404, "error", "not_found");
        }
        String redirect = fields.getOrDefault("redirect_uri", "") + "?";
        String state = fields.getOrDefault("state", "");
        // Always a query redirect, while Apple posts the code (form_post) when name or email scope
        // is requested.
        return account == null ? redirect(redirect + parameters("error", "user_cancelled_authorize", "state", state))
                : redirect(redirect + parameters("code", token(account), "state", state));
    }
}
