/*
 * Stand-in for Facebook's login dialog (m.facebook.com/<version>/dialog/oauth) and the Graph API
 * calls the app makes (graph.facebook.com/<version>/me with the e-mail, me/permissions to revoke),
 * which can't be had: the dialog signs in the account it is made with and sends an access token
 * "facebook:<e-mail>:..." with its signed_request (the user id) to the redirect, or access_denied
 * without an account; Graph names the account of a token. The Facebook SDK reaches it through its
 * domain setting: FacebookSdk.setFacebookDomain("@localhost:<port>") makes its "graph."+domain and
 * "m."+domain hosts "https://graph.@localhost:<port>", whose host is this machine. See SignInService.
 */
package stubs.signin;

import java.util.Base64;
import java.util.Map;

import stubs.webservice.MakerService;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FacebookLogin extends SignInService {

    public FacebookLogin(String account) {
        super("facebook", account);
    }

    public static String userId(String email) {
        return Integer.toUnsignedString(email.hashCode());
    }

    @Override
    public Reply answer(String method, String path, Map<String, String> fields) {
        String state = fields.getOrDefault("state", "");
        if (path.endsWith("/dialog/oauth")) {
            String redirect = fields.getOrDefault("redirect_uri", "") + "#";
            if (account == null) {
                return redirect(redirect + parameters("error", "access_denied", "error_reason", "user_denied", "state", state));
            }
            // The part before the dot is a fixed word rather than the HMAC-SHA256 signature of
            // Facebook's signed_request, and the payload is standard padded Base64 rather than
            // Facebook's base64url, so nothing here can be checked against an app secret.
            String signedRequest = "stand-in." + Base64.getEncoder().encodeToString(MakerService.object("user_id", userId(account)).getBytes(UTF_8));
            return redirect(redirect + parameters("access_token", token(account), "expires_in", "5184000",
                    "signed_request", signedRequest, "granted_scopes", "email,public_profile", "state", state));
        }
        String owner = owner(fields.get("access_token"));
        if (owner == null) {
            return graphError(400, "Invalid OAuth access token.", "OAuthException", 190);
        }
        if (path.endsWith("/me/permissions") && (method.equals("DELETE") || "delete".equals(fields.get("method")))) {
            return json(200, "success", true);
        }
        if (path.endsWith("/me")) {
            return json(200, "id", userId(owner), "name", owner.split("@")[0], "email", owner);
        }
        return graphError(404, "Unknown path " + path, "GraphMethodException", 100);
    }

    /** Graph's error object. */
    public static Reply graphError(int status, String message, String type, int code) {
        return new Reply(status, "{\"error\":" + MakerService.object("message", message, "type", type, "code", code) + "}", null);
    }
}
