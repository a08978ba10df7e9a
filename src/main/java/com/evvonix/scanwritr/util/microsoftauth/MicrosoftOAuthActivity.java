/*
 * Uses the implicit grant: response_type token with response_mode fragment puts the token straight
 * into the redirect URL's fragment, so no code exchange follows. The web view's client checks each
 * navigation. A URL starting with the redirect address is caught before it loads and passed to
 * handleRedirect, which sets the result and finishes. The random state made in onCreate must come
 * back with the token for it to be accepted.
 */
package com.evvonix.scanwritr.util.microsoftauth;

import com.evvonix.scanwritr.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.UUID;

import account.UpgradeMode;
import microsoft.MicrosoftAuth;

/**
 * Signs in with a Microsoft account in a web view as soon as it is created and ends itself with a
 * result: RESULT_OK with AccessToken when Microsoft's page sends the token to the redirect, or
 * RESULT_CANCELED, with the error under UpgradeMode.ERROR_KEY when Microsoft reports one (none
 * when the user goes back).
 */
public class MicrosoftOAuthActivity extends AppCompatActivity {

    public String oauthState;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.scanWritrMainCompat);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microsoft_o_auth);

        Toolbar topToolbar = (Toolbar) findViewById(R.id.topToolbarMS);
        setSupportActionBar(topToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.loggin_in_to_your_microsoft_account);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // 32 hex characters, new each time the activity is created, so only an answer to this
        // activity's own request matches.
        oauthState = UUID.randomUUID().toString().replace("-", "");

        webView = (WebView) findViewById(R.id.wvMicrosoftSignIn);
        // Microsoft's sign-in pages need JavaScript to work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every other page, Microsoft's own included, loads normally in the web view.
                if (!url.startsWith(MicrosoftAuth.REDIRECT_URI)) {
                    return false;
                }
                handleRedirect(Uri.parse(url));
                return true;
            }
        });
        // prompt=select_account makes Microsoft ask which account to use even when one is already
        // signed in.
        webView.loadUrl(Uri.parse(MicrosoftAuth.AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", MicrosoftAuth.CLIENT_ID)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("redirect_uri", MicrosoftAuth.REDIRECT_URI)
                .appendQueryParameter("scope", MicrosoftAuth.SCOPE)
                .appendQueryParameter("response_mode", "fragment")
                .appendQueryParameter("state", oauthState)
                .appendQueryParameter("prompt", "select_account")
                .build().toString());
    }

    /** The answer comes in the fragment (access_token, state) or, for an error, in the query or the fragment. */
    public final void handleRedirect(Uri redirect) {
        // The fragment, or the query when there is no fragment, becomes the query of an empty URI
        // so that getQueryParameter can decode its pairs.
        Uri answer = new Uri.Builder().encodedQuery(redirect.getEncodedFragment() != null ? redirect.getEncodedFragment() : redirect.getEncodedQuery()).build();
        String token = answer.getQueryParameter("access_token");
        Intent in = new Intent();
        // A token with a missing or different state is refused like an error.
        if (token != null && oauthState.equals(answer.getQueryParameter("state"))) {
            in.putExtra("AccessToken", token);
            setResult(RESULT_OK, in);
        } else {
            String error = answer.getQueryParameter("error_description");
            // When there is no error_description, as with a state that doesn't match, the fixed
            // text is sent instead.
            in.putExtra(UpgradeMode.ERROR_KEY, error != null ? error : "Wrong state?");
            setResult(RESULT_CANCELED, in);
        }
        finish();
    }
}
