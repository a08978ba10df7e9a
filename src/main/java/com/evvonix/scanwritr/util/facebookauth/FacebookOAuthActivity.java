/*
 * Runs a Facebook login as soon as the screen is created and hands the outcome back to whichever
 * activity started it. onCreate sets up the toolbar, registers a callback through
 * startFacebookLogin and then asks for the email read permission. The SDK's reply comes back
 * through onActivityResult into the callback manager. On success a Graph "me" request fetches the
 * email, and finishWithUser returns it with the access token as RESULT_OK. A cancel or any error
 * goes through finishWithError as RESULT_CANCELED, while the static logOutFacebook can be called
 * from elsewhere to revoke permissions and clear the SDK session.
 */
package com.evvonix.scanwritr.util.facebookauth;

import com.evvonix.scanwritr.R;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;


public class FacebookOAuthActivity extends AppCompatActivity {

    public CallbackManager callbackManager;
    public Collection<String> readPermissions = Arrays.asList("email");
    public LoginManager loginManager;

    /**
     * Revokes the app's granted permissions with a DELETE on /me/permissions/ and clears the local
     * login only once that request completes, whatever its response; with no current token it
     * returns at once.
     */
    public static void logOutFacebook() {

        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result must reach the callback manager, or the FacebookCallback registered in
        // startFacebookLogin is never invoked and the screen never finishes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(R.style.scanWritrMainCompat);
        setContentView(R.layout.activity_facebook_o_auth);

        Toolbar topToolbar = (Toolbar) findViewById(R.id.topToolbarFB);
        setSupportActionBar(topToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.loggin_in_to_your_facebook_account);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        callbackManager = CallbackManager.Factory.create();
        startFacebookLogin();

        // Relies on loginManager, which startFacebookLogin assigns; calling this before
        // startFacebookLogin would throw a NullPointerException.
        loginManager.logInWithReadPermissions(this, readPermissions);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Takes the shared LoginManager and binds it to a fresh callback manager; the manager held in
     * callbackManager after this call is the one onActivityResult must feed.
     */
    public void startFacebookLogin() {

        loginManager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
        loginManager.registerCallback(callbackManager,

                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        AccessToken accessToken = loginResult.getAccessToken();

                        GraphRequest request = GraphRequest.newMeRequest(
                                accessToken,

                                new GraphRequest.GraphJSONObjectCallback() {

                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        // The object is null when the Graph request failed, so the
                                        // error text is then taken from the response.
                                        if (object != null) {

                                            try {
                                                // Throws JSONException when the "email" field is
                                                // absent, for example when the user declined that
                                                // permission, which ends in finishWithError with the
                                                // exception text.
                                                String userName = object.getString("email");
                                                finishWithUser(userName, accessToken.getToken());
                                            } catch (JSONException | NullPointerException e) {
                                                e.printStackTrace();
                                                finishWithError(String.valueOf(e));
                                            }
                                        } else {
                                            finishWithError(String.valueOf(response.getError()));
                                        }


                                    }

                                });

                        Bundle parameters = new Bundle();
                        // Asks for name and email, though only the email is read in the callback
                        // above.
                        parameters.putString("fields", "name, email");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {

                        Log.d("LoginScreen", "---onCancel");
                        // The CANCEL marker lets finishWithError tell a user cancel apart from a
                        // real error.
                        finishWithError("CANCEL");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d("LoginScreen", "----onError: " + e.getMessage());
                        finishWithError(e.getMessage());
                    }
                });
    }

    public final void finishWithError(String fbError) {
        Intent in = new Intent();
        // A cancel returns RESULT_CANCELED without a FacebookError extra, so the caller can tell a
        // cancel (extra missing) from a failure (extra set).
        if (!fbError.equals("CANCEL")) {
            in.putExtra("FacebookError", fbError);
        }
        setResult(RESULT_CANCELED, in);
        finish();
    }

    public final void finishWithUser(String userName, String accessToken) {

        Intent in = new Intent();
        // Both UserName and UserEmail carry the email read from the Graph response; no display
        // name is returned.
        in.putExtra("UserName", userName);
        in.putExtra("UserEmail", userName);
        in.putExtra("AccessToken", accessToken);
        setResult(RESULT_OK, in);
        finish();

    }

}
