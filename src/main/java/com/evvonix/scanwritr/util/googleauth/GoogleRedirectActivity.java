/*
 * Turns the sign-in redirect into an intent for the sign-in activity and finishes at once, so it
 * never shows. CLEAR_TOP with SINGLE_TOP brings back the instance already running instead of
 * starting another.
 */
package com.evvonix.scanwritr.util.googleauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the browser's redirect of Google's sign-in (<package>:/gauth?code=..&state=.., or
 * error=..) and hands it to the waiting GoogleOAuthActivity as the extras GOOGLE_CODE,
 * GOOGLE_ERROR and STATE, which its onNewIntent reads.
 */
public class GoogleRedirectActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri redirect = getIntent().getData();
        Intent intent = new Intent(this, GoogleOAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A redirect without data still wakes the sign-in activity, with no extras.
        if (redirect != null) {
            intent.putExtra("GOOGLE_CODE", redirect.getQueryParameter("code"))
                    .putExtra("GOOGLE_ERROR", redirect.getQueryParameter("error"))
                    .putExtra("STATE", redirect.getQueryParameter("state"));
        }
        startActivity(intent);
        finish();
    }
}
