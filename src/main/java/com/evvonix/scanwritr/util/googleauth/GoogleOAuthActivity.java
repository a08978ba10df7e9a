/*
 * Signs the user in with Google and returns tokens plus name and email to the calling activity.
 * onCreate picks one of two paths: when Play services are available it builds a sign-in client
 * that asks for a server auth code, email and an optional Drive scope from the GDriveScope extra;
 * otherwise the browser authorization page is used. onResume starts the chosen path once, guarded
 * by resultHandled. The Play services result arrives in handleSignInResult and the browser
 * callback in onNewIntent, and both lead to exchangeAuthCode. That method redeems the code in a
 * background task, may register the token with the app's server, fetches user info and finishes
 * with RESULT_OK or RESULT_CANCELED.
 */
package com.evvonix.scanwritr.util.googleauth;

import com.evvonix.scanwritr.R;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;

import auth.GoogleAuthConfig;
import auth.GoogleUserCredentials;

import app.pdfexport.BackgroundTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;


public class GoogleOAuthActivity extends AppCompatActivity {

    /**
     * Client id looked up by package name; the browser path uses it when building the
     * authorization URL.
     */
    public String serverClientId;
    public ActivityResultLauncher signInLauncher;
    public GoogleSignInClient signInClient;
    /**
     * Random per-launch value sent in the browser URL and compared with the STATE extra in
     * onNewIntent; it stays null on the Play services path, so a browser callback there fails the
     * state check.
     */
    public String oauthState;
    public boolean registerWithEvvonix;
    public boolean useSignInIntent;
    /**
     * Set in onResume before launching, so the later onResume that follows the browser or sign-in
     * screen returning does not start a second sign-in.
     */
    public boolean resultHandled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.scanWritrMainCompat);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_auth);

        Toolbar topToolbar = (Toolbar) findViewById(R.id.topToolbarNew);
        setSupportActionBar(topToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.loggin_in_to_your_google_account);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        useSignInIntent = AppUtils.isGooglePlayServicesAvailable(getApplicationContext());

        serverClientId = GoogleAuthConfig.getClientId(getApplication().getPackageName());

        if (useSignInIntent) {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(
                            GoogleAuthConfig.getClientId(App.getAppContext().getPackageName()),
                            true)
                    .requestEmail()
                    .build();
            // The Drive connection asks for its scope on this path too.
            if (getIntent().getStringExtra("GDriveScope") != null)
                gso = new GoogleSignInOptions.Builder(gso).requestScopes(new Scope(getIntent().getStringExtra("GDriveScope"))).build();

            signInClient = GoogleSignIn.getClient(this, gso);
        }

        // registerForActivityResult has to be called while the activity is being created, before
        // it starts, so the launcher is made here even though onResume launches it.
        signInLauncher = registerForActivityResult(

                new ActivityResultContracts.StartActivityForResult(),

                (ActivityResult result) -> {
                    this.handleSignInResult(result);
                });

    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // This method is called because the app was already running and a browser window called
        // back.

        resultHandled = true;

        final String code = intent.getStringExtra("GOOGLE_CODE");
        final String error = intent.getStringExtra("GOOGLE_ERROR");
        final String state = intent.getStringExtra("STATE");

        // The code is used only when the returned state matches the one made in
        // startBrowserAuthorization; with no code and no error extra the flow ends in the "Wrong
        // state?" branch.
        if (code != null && oauthState != null && oauthState.equals(state)) {
            exchangeAuthCode(code);

        } else if (error != null) {
            finishWithError(error);
        } else {
           finishWithError("Wrong state?");
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // onResume also runs on each return from the browser or sign-in screen. The sign-in is
        // launched once; its result, or the user going back, ends this screen.
        if (resultHandled) return; // a sign-in result has already been handled
        resultHandled = true;

        // Stored in a field because exchangeAuthCode reads it later from its background task.
        registerWithEvvonix = getIntent().getBooleanExtra("RegisterWithEvvonix",false);
        if (useSignInIntent) {
            startSignInIntent();
        }
        else {
            final String gdScope = getIntent().getStringExtra("GDriveScope");
            startBrowserAuthorization(gdScope);
        }

    }

    public final boolean fetchUserInfo(GoogleUserCredentials gUserCreds) {

        try {

            HttpURLConnection tokenConnection;

            // The token travels as a query parameter, so it is URL-encoded; the base address
            // passes through GoogleAuthConfig.url first.
            URL apiUrl = new URL(GoogleAuthConfig.url("https://www.googleapis.com/oauth2/v1/userinfo") + "?alt=json&access_token=" + URLEncoder.encode(gUserCreds.getAccessToken(), "utf-8"));

            tokenConnection = (HttpURLConnection) apiUrl.openConnection();
            tokenConnection.setDoInput(true);
            tokenConnection.setRequestMethod("GET");

            // Read the resulting JSON response stream
            String result = AppUtils.readStream(tokenConnection.getInputStream());

            // Get the user values from the JSON response.
            JSONObject jObject = new JSONObject(result);

            // A missing or JSON-null field leaves the credentials' current value, so a response
            // without a name still counts as success.
            if (jObject.isNull("email") == false) gUserCreds.setUserEmail(jObject.getString("email"));

            if (jObject.isNull("name") == false) gUserCreds.setUserName(jObject.getString("name"));

            // Any failure, whether network, an HTTP error raised by getInputStream or unparsable
            // JSON, is logged and reported as false instead of thrown.
            return true;

        } catch (Exception e) {

            AppUtils.logException(e);

            return false;

        }
    }

    public final void startBrowserAuthorization(String gdScope) {

        try {

            // A random UUID with its dashes removed, 32 hex characters, used as the OAuth state
            // value.
            oauthState = UUID.randomUUID().toString().replace("-","");

            String authUrl = "https://accounts.google.com/o/oauth2/v2/auth?scope=";

            // With a Drive scope of, say, "X" the requested scope becomes "profile email X",
            // space-separated as the OAuth scope parameter expects, and the next line URL-encodes
            // it so the spaces become "+".
            String scope = gdScope != null ? "profile email " + gdScope : "profile email";

            authUrl += URLEncoder.encode(scope, "utf-8");

            authUrl += "&response_type=code&";

            authUrl += "&client_id=" + URLEncoder.encode(serverClientId,"utf-8");

            // The redirect is the package name followed by ":/gauth", a custom scheme that brings
            // the browser back into the app, where the callback reaches onNewIntent.
            authUrl += "&redirect_uri=" + URLEncoder.encode(App.getAppContext().getPackageName() + ":/gauth","utf-8");

            authUrl += "&state=" + URLEncoder.encode(oauthState, "UTF-8");

            authUrl += "&prompt=select_account";

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
            // NO_HISTORY keeps the browser activity out of the back stack once the user leaves it.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(viewIntent);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends RESULT_CANCELED with a GoogleError extra, whereas handleSignInResult's plain finish on
     * a user back-out sets no extra, so the caller can tell the two apart.
     */
    private void finishWithError(String gError) {

        Intent in = new Intent();
        in.putExtra("GoogleError", gError);
        setResult(RESULT_CANCELED, in);
        finish();
    }

    public final void finishWithResult(GoogleUserCredentials userCreds) {

        Intent in = new Intent();
        in.putExtra("UserName", userCreds.getUserName());
        in.putExtra("UserEmail", userCreds.getUserEmail());
        in.putExtra("AccessToken", userCreds.getAccessToken());
        in.putExtra("RefreshToken", userCreds.getRefreshToken());
        // The value stored under ExpiresAt is set from getExpiresInSeconds in exchangeAuthCode.
        in.putExtra("ExpiresAt", userCreds.getExpiresIn());
        setResult(RESULT_OK, in);
        finish();
    }

    /**
     * Does blocking network I/O, so it must run off the main thread, as exchangeAuthCode does; the
     * response body is read and dropped, and any failure is only logged, so sign-in goes on
     * regardless.
     */
    public static void registerAccessToken(String accessToken) {
        try {
            HttpURLConnection connection;
            URL registerUrl = new URL("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/registeroauthuser/?provider=google&token=" + URLEncoder.encode(accessToken, "utf-8") +"&enableDocumentConversionService=yes&" + App.getLanguageParams() + "&platformid=" + App.getPlatformId());
            connection = (HttpURLConnection) registerUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            AppUtils.readStream(connection.getInputStream());
            connection.disconnect();
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    public void exchangeAuthCode(String authCode) {

        // Network work goes in doInBackground, and onPostExecute turns its return value, the
        // credentials or null, into the activity result.
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object... paramsObject) {

                GoogleUserCredentials result = null;

                try {

                    result = new GoogleUserCredentials();

                    // Redeems the one-time code at the token endpoint with the client id and
                    // secret; the redirect URI sent must match the one used to obtain the code.
                    TokenResponse tokenResponse =
                            new GoogleAuthorizationCodeTokenRequest(
                                    new NetHttpTransport(),
                                    new JacksonFactory(),
                                    GoogleAuthConfig.getClientId(App.getAppContext().getPackageName()),
                                    GoogleAuthConfig.getClientSecret(App.getAppContext().getPackageName()),
                                    authCode,
                                    // A Play services code is redeemed without a redirect.
                                    useSignInIntent ? "" : GoogleAuthConfig.getRedirectUri(App.getAppContext().getPackageName()))
                            .setTokenServerUrl(new GenericUrl(GoogleAuthConfig.url(GoogleOAuthConstants.TOKEN_SERVER_URL)))
                            .execute();

                    result.setAccessToken(tokenResponse.getAccessToken());
                    result.setRefreshToken(tokenResponse.getRefreshToken());
                    result.setExpiresIn(tokenResponse.getExpiresInSeconds());

                    // Registration runs before the user info lookup, and a failure in it does not
                    // stop the sign-in.
                    if (registerWithEvvonix) {
                        registerAccessToken(result.getAccessToken());
                    }

                    // Fills in email and name on the same credentials object; the tokens are still
                    // returned if this lookup fails.
                    GoogleOAuthActivity.this.fetchUserInfo(result);

                    return result;

                } catch (MalformedURLException e1) {
                    AppUtils.logException(e1);
                } catch (IOException e2) {
                    AppUtils.logException(e2);
                }

                return null;
            }

            @Override
            public void onPostExecute(Object objResult) {

                GoogleUserCredentials result = ((GoogleUserCredentials) objResult);

                if (result != null) {
                    finishWithResult(result);
                }
                else {
                    finishWithError("Failed");
                }
            }

        }.execute(new String[]{authCode});

    }

    public final void startSignInIntent() {
        // signInClient exists only when useSignInIntent is true, which is the only case in which
        // onResume calls this.
        Intent signInIntent = signInClient.getSignInIntent();
        signInLauncher.launch(signInIntent);
    }

    private void handleSignInResult(ActivityResult result) {

        // Any other result, including the user backing out, finishes without calling setResult, so
        // the caller sees RESULT_CANCELED with no data.
        if (result.getResultCode() == Activity.RESULT_OK) {

            resultHandled = true;

            GoogleSignInResult gsiResult = Auth.GoogleSignInApi.getSignInResultFromIntent(result.getData());

            if (gsiResult.isSuccess()) {

                // onCreate requested this code with forceCodeForRefreshToken set to true, so
                // exchanging it can yield a refresh token.
                String serverAuthCode = gsiResult.getSignInAccount().getServerAuthCode();

                exchangeAuthCode(serverAuthCode);

            } else {
                finishWithError("Failed");
            }
        } else {
            finish();
        }
    }
}
