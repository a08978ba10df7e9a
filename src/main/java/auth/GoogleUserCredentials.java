/*
 * Holds the result of a Google sign-in as public fields that also have matching getters and
 * setters, so callers may use either; nothing is checked, converted or derived here.
 */
package auth;

/** What a Google sign-in gives: its tokens, their lifetime in seconds, and the account's name and e-mail. */
public class GoogleUserCredentials {

    public String accessToken;
    public String refreshToken;
    /**
     * A boxed Long, so it stays null until a lifetime is set, and a caller that unboxes it must
     * handle that case.
     */
    public Long expiresIn;
    public String userName;
    public String userEmail;

    public String getAccessToken() { return accessToken; }

    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public String getRefreshToken() { return refreshToken; }

    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

    public Long getExpiresIn() { return expiresIn; }

    public void setExpiresIn(Long expiresIn) { this.expiresIn = expiresIn; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getUserEmail() { return userEmail; }

    public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
}
