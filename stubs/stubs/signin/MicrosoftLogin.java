/*
 * Stand-in for Microsoft's sign-in page (login.microsoftonline.com/common/oauth2/v2.0/authorize,
 * implicit flow, which MicrosoftOAuthActivity's web view opens), which can't be had: it signs in
 * the account it is made with and forwards to the redirect with an access token
 * "microsoft:<e-mail>:..." and the state in the fragment, or access_denied without an account.
 * See SignInService.
 */
package stubs.signin;

import java.util.Map;

public class MicrosoftLogin extends SignInService {

    public MicrosoftLogin(String account) {
        super("microsoft", account);
    }

    @Override
    public Reply answer(String method, String path, Map<String, String> fields) {
        if (!path.endsWith("/oauth2/v2.0/authorize")) {
            return json(404, "error", "not_found");
        }
        String redirect = fields.getOrDefault("redirect_uri", "") + "#";
        String state = fields.getOrDefault("state", "");
        return account == null
                ? redirect(redirect + parameters("error", "access_denied", "error_description", "The user cancelled the sign-in.", "state", state))
                : redirect(redirect + parameters("access_token", token(account), "token_type", "Bearer", "expires_in", "3600",
                        "scope", fields.getOrDefault("scope", ""), "state", state));
    }
}
