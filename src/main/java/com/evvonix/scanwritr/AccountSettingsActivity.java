/*
 * Runs the account screen, where a user signs in or registers with a username and password, or
 * signs in through Google, Microsoft, Facebook or Apple. A view flipper shows one panel per state,
 * and the STATE_ constants are used as its child indices. Provider sign-ins start a helper
 * activity, or the Apple library button, and all of them end in handleOAuthResult. That method
 * trades the provider token through TokenExchangeTask and passes the result to AuthManager.
 * AuthManager gets this activity in onCreate and reports back through handleAuthResult and
 * handleRegisterResult, which store the account in preferences and either show a message or finish
 * with a result code.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.evvonix.scanwritr.util.facebookauth.FacebookOAuthActivity;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;
import com.evvonix.scanwritr.util.microsoftauth.MicrosoftOAuthActivity;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleCallback;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration;
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton;

import account.SubscriptionCheck;
import account.TokenExchangeTask;
import account.UpgradeMode;
import auth.GoogleAuthConfig;
import microsoft.MicrosoftAuth;

/**
 * The activity ends with result 1 after a sign-in, 3 after a sign-out, 0 when skipped, and
 * flowState when the user goes back.
 */
public class AccountSettingsActivity
    extends AppCompatActivity {

    public EditText usernameField = null;
    public EditText registerUsernameField = null;
    public EditText passwordField = null;
    public EditText registerPasswordField = null;
    public EditText confirmPasswordField = null;
    public TextView registerResultText = null;
    public TextView orRegisterText = null;
    public TextView loggedUserNameText = null;
    public TextView loginBodyText = null;
    /**
     * Each displayed child index of this flipper matches one of the STATE_ constants below, so the
     * layout's child order must match them.
     */
    public AbxViewFlipper viewFlipper = null;
    public AppCompatButton googleSignInButton = null;
    public AppCompatButton evvonixSignInButton = null;
    public AppCompatButton microsoftSignInButton = null;
    public AppCompatButton facebookSignInButton = null;
    /**
     * This is the app's own Apple button, and clicking it forwards to signInWithAppleButton, which
     * the library drives.
     */
    public AppCompatButton appleSignInButton = null;
    public SignInWithAppleButton signInWithAppleButton = null;
    public LinearLayout orSignInLayout = null;
    public ProgressBar progressBar = null;
    public ActionBar actionBar = null;
    /**
     * Comes from the WARN_INACTIVE extra. When set, onCreate checks the stored credentials again
     * and a successful result can keep the screen open.
     */
    public boolean showInactiveWarning = false;
    /**
     * Guards the check-and-switch in signIn so that two quick taps cannot both pass the
     * result-screen test.
     */
    public Object lock = new Object();
    /**
     * Becomes the result code when goBack finishes the activity. It is set to 0 after errors and
     * to 2 after a successful registration.
     */
    public int flowState = 0;
    public String redirectUri = "https://app.example/redirect";
    public String appSignInClientId = "YOUR_APPLE_SERVICE_ID";
    /**
     * setupAppleSignIn picks one of these two client ids based on the running package name.
     */
    public String proSignInClientId = "YOUR_APPLE_PRO_SERVICE_ID";

    /**
     * These values are passed both to viewFlipper.setDisplayedChild and to AuthManager.showScreen,
     * so they double as panel indices.
     */
    public final int STATE_HOME = 0;
    public final int STATE_LOGIN = 1;
    public final int STATE_REGISTER = 2;
    public final int STATE_REGISTER_RESULT = 3;
    public final int STATE_SIGNING_IN = 4;
    public final int STATE_SIGNED_IN = 5;

    /**
     * Holds the last message dialog so that onPause can dismiss it before the window goes away.
     */
    public AlertDialog errorDialog = null;

    /**
     * Sets the given code as the activity result and finishes. The parameter shadows the flowState
     * field, and only the argument is used.
     */
    public final void setResultAndFinish(int flowState) {
        setResult(flowState);
        finish();
    }

    /**
     * Hides every sign-in control and shows the progress bar while a provider flow runs. Passing
     * false restores them, and onCreate does this first so the screen starts in the idle layout.
     */
    public final void setLoadingState(boolean isLoading) {
        if (isLoading) {
            evvonixSignInButton.setVisibility(View.INVISIBLE);
            googleSignInButton.setVisibility(View.INVISIBLE);
            facebookSignInButton.setVisibility(View.INVISIBLE);
            appleSignInButton.setVisibility(View.INVISIBLE);
            orSignInLayout.setVisibility(View.INVISIBLE);
            microsoftSignInButton.setVisibility(View.INVISIBLE);
            orRegisterText.setVisibility(View.INVISIBLE);
            loginBodyText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            evvonixSignInButton.setVisibility(View.VISIBLE);
            googleSignInButton.setVisibility(View.VISIBLE);
            facebookSignInButton.setVisibility(View.VISIBLE);
            appleSignInButton.setVisibility(View.VISIBLE);
            orSignInLayout.setVisibility(View.VISIBLE);
            microsoftSignInButton.setVisibility(View.VISIBLE);
            orRegisterText.setVisibility(View.VISIBLE);
            loginBodyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A RESULT_OK result is passed on as is. Any other result gets an empty Intent when it has no
     * data, so handleOAuthResult never receives null. For example, a cancel with no data has no
     * extras, and the screen just finishes.
     */
    private void handleFacebookResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            handleOAuthResult(3000, result.getData());
        } else {
            // A failed sign-in shows its error, a cancelled one ends the screen.
            handleOAuthResult(3000, result.getData() != null ? result.getData() : new Intent());
        }
    }

    /**
     * Starts the Facebook helper activity through its launcher, marked with the
     * RegisterWithEvvonix flag. The loading layout is shown right after, and it stays until the
     * activity finishes or is shown again.
     */
    public final void startFacebookSignIn() {
        Intent intent = new Intent(this, FacebookOAuthActivity.class);
        intent.putExtra("RegisterWithEvvonix", true);
        facebookLauncher.launch(intent);
        setLoadingState(true);
    }

    /**
     * Does the same as the Facebook handler but with code 2000, which handleOAuthResult maps to
     * "microsoft".
     */
    private void handleMicrosoftResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            handleOAuthResult(2000, result.getData());
        } else {
            handleOAuthResult(2000, result.getData() != null ? result.getData() : new Intent());
        }
    }

    public final void startMicrosoftSignIn() {
        Intent intent = new Intent(this, MicrosoftOAuthActivity.class);
        intent.putExtra("RegisterWithEvvonix", true);
        microsoftLauncher.launch(intent);
        setLoadingState(true);
    }

    /**
     * Does the same as the other handlers but with code 1000, which maps to "google".
     */
    private void handleGoogleResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            handleOAuthResult(1000, result.getData());
        } else {
            handleOAuthResult(1000, result.getData() != null ? result.getData() : new Intent());
        }
    }

    public final void startGoogleSignIn() {
        Intent intent = new Intent(this, GoogleOAuthActivity.class);
        intent.putExtra("RegisterWithEvvonix", true);
        googleLauncher.launch(intent);
        setLoadingState(true);
    }

    /**
     * These launchers are filled by registerOAuthLaunchers during onCreate. They are only used
     * from button clicks, which cannot come before onCreate finishes.
     */
    public ActivityResultLauncher<Intent> microsoftLauncher;
    public ActivityResultLauncher<Intent> facebookLauncher;
    public ActivityResultLauncher<Intent> googleLauncher;

    /**
     * Clicks the library's Apple button for the user, which opens the flow set up in
     * setupAppleSignIn. The result comes back through createAppleCallback, not through a launcher.
     */
    public final void startAppleSignIn() {
        setLoadingState(true);
        signInWithAppleButton.performClick();
    }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, which is why
     * onCreate calls this method. If it fails, the error is logged and the launchers stay null.
     */
    public void registerOAuthLaunchers() {
        try {
            microsoftLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleMicrosoftResult(result));

            facebookLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleFacebookResult(result));

            googleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleGoogleResult(result));

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public final void setupAppleSignIn() {
        String clientId = "";

        // The base package gets appSignInClientId, and any other package name, such as a pro
        // build, gets proSignInClientId.
        if (App.getAppContext().getPackageName().equals("com.evvonix.scanwritr"))
            clientId = appSignInClientId;
        else
            clientId = proSignInClientId;

        // Asks Apple for the name and email scopes and sends the result to the fixed redirectUri.
        SignInWithAppleConfiguration config = new SignInWithAppleConfiguration.Builder()
            .clientId(clientId)
            .redirectUri(redirectUri)
            .scope("name email")
            .build();

        FragmentManager fragmentManager = getSupportFragmentManager();
        SignInWithAppleCallback callback = createAppleCallback();

        // Binds the config and callback to the library button. This must happen before
        // startAppleSignIn calls performClick, which is why onCreate calls it early.
        signInWithAppleButton.setUpSignInWithAppleOnClick(
            fragmentManager,
            config,
            callback
        );
    }
    /**
     * Cancel and failure both close the screen without a dialog, and failure logs the throwable
     * first. Success wraps the token in an Intent under AccessToken with code 4000, so it takes
     * the same path as the other providers.
     */
    public SignInWithAppleCallback createAppleCallback() {
        return new SignInWithAppleCallback() {
            @Override
            public void onSignInWithAppleCancel() {
                // Skips finish when the activity is already finishing, so finish is not called
                // twice.
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onSignInWithAppleFailure(@NonNull Throwable throwable) {
                AppUtils.logException(getApplication(), getApplicationContext(), throwable);

                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onSignInWithAppleSuccess(@NonNull String accessToken) {
                Intent intent = new Intent();
                intent.putExtra("AccessToken", accessToken);
                handleOAuthResult(4000, intent);
            }
        };
    }

    /**
     * Shared by doSignIn and doRegister. It moves to the result panel, hides the keyboard, then
     * hands the credentials to AuthManager. Any error is logged and not rethrown.
     */
    public final void signIn(String username, String password, String confirmText, boolean isRegister) {
        try {
            synchronized (lock) {
                // If the result panel is already shown, a request is taken to be in progress and
                // the call does nothing. This blocks duplicate submissions.
                if (viewFlipper.getDisplayedChild() == STATE_REGISTER_RESULT)
                    return;

                AuthManager.showScreen(STATE_REGISTER_RESULT);
            }

            // Hiding the keyboard is best effort. A failure here is swallowed so it cannot stop
            // the request below.
            try {
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
            } catch (Throwable t) {

            }

            // In sign-in mode the confirm text is ignored. doSignIn passes an empty string for it.
            if (isRegister)
                AuthManager.register(username, password, confirmText);
            else
                AuthManager.signIn(username, password);

        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Switches the flipper panel and then picks the toolbar title for that state. Values outside 0
     * to 5 get the home title. Errors are logged, not thrown.
     */
    public void showState(int state) {
        try {
            viewFlipper.setDisplayedChild(state);

            switch (state) {
                case STATE_HOME:
                    actionBar.setTitle(R.string.sign_in_or_register);
                    break;
                case STATE_REGISTER:
                    actionBar.setTitle(R.string.ok_register);
                    break;
                case STATE_LOGIN:
                // The login panel and the result panel share the sign-in title.
                case STATE_REGISTER_RESULT:
                    actionBar.setTitle(R.string.signin);
                    break;
                case STATE_SIGNING_IN:
                    actionBar.setTitle(R.string.ok_register);
                    break;
                case STATE_SIGNED_IN:
                    actionBar.setTitle(R.string.signout);
                    break;
                default:
                    actionBar.setTitle(R.string.sign_in_or_register);
                    break;
            }
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    public void showSignedInState() {
        try {
            AuthManager.showScreen(STATE_SIGNED_IN);
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    /**
     * Type 0 is success: it stores the account and finishes with result 1, unless the inactive
     * warning applies. Type 1 shows the server message and returns home. Type 2 shows the generic
     * account error. Any other type does nothing.
     */
    public void handleAuthResult(int type, String username, String realname, String name, String surname, String password, String message, boolean overrideInactive) {
        switch (type) {
            // A generic failure resets flowState so that a later back press finishes with result
            // 0.
            case 2:
                try {
                    flowState = 0;
                    AuthManager.showScreen(STATE_HOME);
                    errorDialog = AppUtils.showMessageDialog(this, R.string.evvonix_account, R.string.evvonix_account_error, false, null);
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                break;
            case 0:
                try {
                    AppUtils.setStringPref("evvonix_username", username);

                    // If there is no real name, the username is used instead. For example,
                    // username "amy" with realname null stores "amy" under both keys.
                    if (realname == null)
                        realname = username;

                    AppUtils.setStringPref("evvonix_username_real", realname);
                    AppUtils.setStringPref("evvonix_password", password);
                    AppUtils.setStringPref("evvonix_account_name", name);
                    AppUtils.setStringPref("evvonix_account_surname", surname);

                    // When the inactive warning was asked for and the result does not override it,
                    // the message is shown and the signed-in panel stays up. The break skips the
                    // subscription check and the finish.
                    if (showInactiveWarning && !overrideInactive) {
                        flowState = 0;
                        errorDialog = AppUtils.showMessageDialog(this, R.string.evvonix_account, message, false, null);
                        showSignedInState();
                        break;
                    }

                    // Only non-pro builds check the subscription. The callback maps result 0 to
                    // true and any other value except 2 to false. A 2 leaves the stored flag
                    // unchanged.
                    if (!AppUtils.purchaseManager.isProBuild()) {
                        SubscriptionCheck task = new SubscriptionCheck(new SubscriptionCheck.Callback() {
                            @Override
                            public void onResult(int result) {
                                if (result != 2) {
                                    boolean hasSubscription = (result == 0);
                                    AppUtils.setBooleanPref("evvonix_subscription", hasSubscription);
                                }
                            }
                        });

                        task.execute(new String[]{realname});
                    }

                    // Result 1 tells the caller that a sign-in succeeded.
                    setResultAndFinish(1);

                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                break;
            case 1:
                try {
                    flowState = 0;
                    errorDialog = AppUtils.showMessageDialog(this, R.string.evvonix_account, message, false, null);
                    AuthManager.showScreen(STATE_HOME);

                    // When AuthManager rejects an account stored under the google_auth name, the
                    // Google session is also signed out so the next attempt starts fresh.
                    if (username.equals("google_auth"))
                        GoogleAuthConfig.signOut(getApplicationContext(), App.getAppContext().getPackageName());

                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                break;
        }
    }

    /**
     * Uses the same type codes as handleAuthResult. On success it stores the new credentials,
     * shows the server message on the result text, and moves to the signing-in panel instead of
     * finishing.
     */
    public void handleRegisterResult(int type, String username, String password, String name, String surname, String message) {
        switch (type) {
            case 2:
                try {
                    flowState = 0;
                    AuthManager.showScreen(STATE_HOME);
                    errorDialog = AppUtils.showMessageDialog(this, R.string.evvonix_account, R.string.evvonix_account_error, false, null);
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                break;
            case 0:
                try {
                    AppUtils.setStringPref("evvonix_username", username);
                    AppUtils.setStringPref("evvonix_password", password);
                    AppUtils.setStringPref("evvonix_account_name", name);
                    AppUtils.setStringPref("evvonix_account_surname", surname);
                    // flowState 2 means that if the user goes back from the signing-in panel, the
                    // activity finishes with result 2 to report a registration.
                    flowState = 2;
                    registerResultText.setText(message);

                    AuthManager.showScreen(STATE_SIGNING_IN);
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                break;
            case 1:
                try {
                    flowState = 0;
                    AuthManager.showScreen(STATE_HOME);
                    errorDialog = AppUtils.showMessageDialog(this, R.string.evvonix_account, message, false, null);
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                break;
        }
    }

    /**
     * Public methods that take a View are meant as click handlers. These three only move
     * AuthManager to a panel.
     */
    public void showLoginUI(View view) {
        try {
            AuthManager.showScreen(STATE_LOGIN);
        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    public void showRegisterUI(View view) {
        try {
            AuthManager.showScreen(STATE_REGISTER);
        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    public void showLoginRegisterUI(View view) {
        try {
            AuthManager.showScreen(STATE_HOME);
        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    /**
     * Reads the three register fields and sends them with isRegister true. Password matching is
     * left to AuthManager.register.
     */
    public void doRegister(View view) {
        try {
            String username = registerUsernameField.getText().toString();
            String password = registerPasswordField.getText().toString();
            String confirm = confirmPasswordField.getText().toString();

            signIn(username, password, confirm, true);
        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    /**
     * Finishes with result 0, the same code a back press gives when no flow has changed flowState.
     */
    public void doSkip(View view) {
        try {
            setResult(0);
            finish();

        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    /**
     * Asks for confirmation first. Only a positive answer clears the stored account and
     * subscription flag.
     */
    public void doSignOut(View view) {
        try {
            AppUtils.showConfirmDialog(this, R.string.evvonix_account, R.string.evvonix_account_sign_out, false, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        String username = AppUtils.getStringPref("evvonix_username", "");

                        // An account stored under the google_auth name also has its Google session
                        // signed out.
                        if (username.equals("google_auth"))
                            GoogleAuthConfig.signOut(getApplicationContext(), App.getAppContext().getPackageName());

                        AppUtils.setStringPref("evvonix_username_real", "");
                        AppUtils.setStringPref("evvonix_username", "");
                        AppUtils.setStringPref("evvonix_password", "");
                        AppUtils.setStringPref("evvonix_account_name", "");
                        AppUtils.setStringPref("evvonix_account_surname", "");
                        AppUtils.setBooleanPref("evvonix_subscription", false);


                        // In inactive-warning mode the screen stays open on the home panel, so the
                        // user can sign in again instead of leaving with result 3.
                        if (showInactiveWarning) {
                            AuthManager.showScreen(STATE_HOME);
                            return;
                        }

                        setResultAndFinish(3);

                    } catch (Throwable tx) {
                        AppUtils.logException(tx);
                    }
                }
            }, null);

        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    /**
     * From the login or register panels, back returns to the home panel. From any other panel it
     * finishes with flowState. Both the system back callback and the toolbar home button call this
     * method.
     */
    public void goBack(View view) {
        try {
            if (viewFlipper.getDisplayedChild() == STATE_REGISTER ||
                viewFlipper.getDisplayedChild() == STATE_LOGIN) {
                showLoginRegisterUI(view);
                return;
            }

            setResultAndFinish(flowState);

        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    /**
     * Sends the login fields as a sign-in with no confirm text.
     */
    public void doSignIn(View view) {
        try {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            signIn(username, password, "", false);
        } catch (Throwable tx) {
            AppUtils.logException(tx);
        }
    }

    /**
     * The type code picks the provider name sent to the exchange: 1000 google, 2000 microsoft,
     * 3000 facebook, 4000 apple. Any other code sends an empty name. The intent must not be null,
     * and the result handlers make sure of this.
     */
    public final void handleOAuthResult(int type, Intent intent) {
        String authType = "";

        // The request code identifies the OAuth provider
        if (type == 1000)
            authType = "google";
        else if (type == 2000)
            authType = "microsoft";
        else if (type == 3000)
            authType = "facebook";
        else if (type == 4000)
            authType = "apple";

        try {
            // With no token, a known error key is logged and leads to an error dialog. An intent
            // with neither key is treated as a cancel and just finishes.
            if (intent.hasExtra("AccessToken") == false) {
                if (intent.hasExtra(UpgradeMode.ERROR_KEY) == true) {
                    AppUtils.logErrorMessage(intent.getStringExtra(UpgradeMode.ERROR_KEY));
                } else if (intent.hasExtra("FacebookError") == true) {
                    AppUtils.logErrorMessage(intent.getStringExtra("FacebookError"));
                } else {
                    if (isFinishing() == false)
                        finish();

                    return;
                }

                // The dialog is posted to the UI thread and closes the screen when dismissed. The
                // cancelable flag is false, so only the Ok button leaves it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false)
                            new AlertDialog.Builder(AccountSettingsActivity.this)
                                .setTitle(R.string.evvonix_account)
                                .setMessage(R.string.evvonix_account_error_without_token)
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (isFinishing() == false)
                                            finish();
                                    }
                                }).show();
                    }
                });
                return;
            }

            // Only AccessToken is needed. UserName is optional and defaults to an empty string.
            String providerToken = intent.getStringExtra("AccessToken");
            String refreshToken = "";

            if (intent.hasExtra("RefreshToken"))
                refreshToken = intent.getStringExtra("RefreshToken");

            String username = "";

            if (intent.hasExtra("UserName"))
                username = intent.getStringExtra("UserName");

            // A token extra that is present but null or empty is treated like a cancel, and the
            // screen finishes.
            if (providerToken == null || providerToken.equals("")) {
                if (isFinishing() == false)
                    finish();

                return;
            }

            // The username is copied into a final local so the anonymous callback can capture it.
            final String resolvedUserName = username;

            // The callback may run off the UI thread, which is why its dialog is posted with
            // runOnUiThread. A non-empty error shows the generic account error and finishes when
            // dismissed.
            TokenExchangeTask authTask = new TokenExchangeTask(new TokenExchangeTask.Callback() {
                @Override
                public void onComplete(String accessToken, String refreshToken, String provider, String error) {
                    if (!error.equals("")) {
                        //error exchanging token

                        AppUtils.logErrorMessage("SIGN-IN", "Could not finish the login procedure. Try again later.");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing() == false)
                                    new AlertDialog.Builder(AccountSettingsActivity.this)
                                        .setTitle(R.string.evvonix_account)
                                        .setMessage(R.string.evvonix_account_error)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (isFinishing() == false)
                                                    finish();
                                            }
                                        }).show();
                            }
                        });
                        return;
                    }

                    // With no access token, the callback returns without any UI change, and the
                    // loading layout stays.
                    if (accessToken == null || resolvedUserName == null)
                        return;

                    // After a good exchange, the provider session used for it is signed out, so
                    // only the exchanged token remains in use. Apple has no branch here.
                    if (provider.equals("microsoft"))
                        MicrosoftAuth.signOut(getApplicationContext());
                    else if (provider.equals("google"))
                        GoogleAuthConfig.signOut(getApplicationContext(), App.getAppContext().getPackageName());
                    else if (provider.equals("facebook"))
                        FacebookOAuthActivity.logOutFacebook();

                    // The exchanged token is then used as the password for a normal sign-in under
                    // a fixed marker username, so the result arrives through handleAuthResult.
                    AuthManager.signIn("evvonix_auth", accessToken);
                }
            });

            // The task gets the exchange action, the provider token and the provider name in this
            // order.
            authTask.execute(new String[]{UpgradeMode.EXCHANGE_ACTION, providerToken, authType});

        } catch (Throwable tx) {
            // Any exception in this path shows the no-token error but does not finish the screen.
            errorDialog = AppUtils.showMessageDialog(this, R.string.evvonix_account, R.string.evvonix_account_error_without_token, false, null);
            AppUtils.logException(tx);
        }
    }

    /**
     * Binds the views, sets up Apple sign-in and the toolbar, reads the launch extras, and
     * restores the panel from stored preferences. It then registers the launchers, attaches to
     * AuthManager and installs the back handler. Any exception is logged, which can leave later
     * steps undone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // The theme must be set before super.onCreate and setContentView for it to apply to
            // the inflated layout.
            setTheme(R.style.scanWritrMainCompat);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_account_settings);

            usernameField = (EditText) findViewById(R.id.txtUsername);
            registerUsernameField = (EditText) findViewById(R.id.txtRegisterUsername);
            passwordField = (EditText) findViewById(R.id.txtPassword);
            registerPasswordField = (EditText) findViewById(R.id.txtRegisterPassword);
            confirmPasswordField = (EditText) findViewById(R.id.txtConfirmPassword);
            orSignInLayout = (LinearLayout) findViewById(R.id.llOrSignIn);
            progressBar = (ProgressBar) findViewById(R.id.progressBarAuthorizing);

            viewFlipper = (AbxViewFlipper) findViewById(R.id.vfMain);
            registerResultText = (TextView) findViewById(R.id.txtRegisterResult);
            loggedUserNameText = (TextView) findViewById(R.id.txtLoggedUserName);
            loginBodyText = (TextView) findViewById(R.id.txtLoginBody);
            orRegisterText = (TextView) findViewById(R.id.txtOrRegisterAccountWithUs);
            orRegisterText.setText(AppUtils.fromHtml(getString(R.string.register_evvonix_account)));

            googleSignInButton = (AppCompatButton) findViewById(R.id.google_signin_button);
            evvonixSignInButton = (AppCompatButton) findViewById(R.id.evvonix_signin_button);
            microsoftSignInButton = (AppCompatButton) findViewById(R.id.microsoft_signin_button);
            facebookSignInButton = (AppCompatButton) findViewById(R.id.facebook_signin_button);
            appleSignInButton = (AppCompatButton) findViewById(R.id.apple_signin_button);
            signInWithAppleButton = (SignInWithAppleButton) findViewById(R.id.sign_in_with_apple_button);

            // This needs every button, the text fields and the progress bar bound above, or it
            // throws.
            setLoadingState(false);

            // A null transformation method keeps the button labels in their own case instead of
            // the theme's all caps.
            googleSignInButton.setTransformationMethod(null);
            evvonixSignInButton.setTransformationMethod(null);
            microsoftSignInButton.setTransformationMethod(null);
            facebookSignInButton.setTransformationMethod(null);
            appleSignInButton.setTransformationMethod(null);

            setupAppleSignIn();

            Toolbar topToolbar = (Toolbar) findViewById(R.id.topToolbarNew);
            setSupportActionBar(topToolbar);

            actionBar = getSupportActionBar();
            actionBar.setTitle(R.string.sign_in_or_register);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // SHOW_TOOLBAR defaults to visible and SHOW_SKIP defaults to hidden.
            showInactiveWarning = getIntent().getBooleanExtra("WARN_INACTIVE", false);
            topToolbar.setVisibility(getIntent().getBooleanExtra("SHOW_TOOLBAR", true) ? View.VISIBLE : View.GONE);
            findViewById(R.id.btnSkip).setVisibility(getIntent().getBooleanExtra("SHOW_SKIP", false) ? View.VISIBLE : View.GONE);

            //handle existing session screens
            String username = AppUtils.getStringPref("evvonix_username", "");
            String password = AppUtils.getStringPref("evvonix_password", "");

            // A stored username means a session exists. The real name is shown when set, otherwise
            // the username.
            if (username.equals("") == false) {
                String realName = AppUtils.getStringPref("evvonix_username_real", "");
                loggedUserNameText.setText(realName.equals("") ? username : realName);
                showSignedInState();
            } else if (AuthManager.isIdle()) {
                AuthManager.reset();
            }

            // In inactive-warning mode the stored credentials are sent again for checking. The
            // result comes back through handleAuthResult with the warning rule applied.
            if (showInactiveWarning && AuthManager.isIdle()) {
                signIn(username, password, "", false);
            }

            googleSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startGoogleSignIn();
                }
            });

            microsoftSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startMicrosoftSignIn();
                }
            });

            facebookSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startFacebookSignIn();
                }
            });

            appleSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startAppleSignIn();
                }
            });

            evvonixSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showLoginUI(view);
                }
            });

            registerOAuthLaunchers();

            // Attaches this activity to AuthManager, which calls back into the show and result
            // methods. onDestroy undoes it with detach.
            AuthManager.init(this);

            // Shows the message AuthManager last kept, if any.
            String lastError = AuthManager.getLastMessage();

            if (lastError != null)
                registerResultText.setText(lastError);

            // The callback is created enabled, so back always goes through goBack instead of
            // closing the activity directly.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    goBack(null);
                }
            };

            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception e) {
            AppUtils.logException(getApplication(), getApplicationContext(), e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * detach runs on every destroy. release runs only when the activity is really finishing, so a
     * recreate, such as a rotation, skips it.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            AuthManager.detach();

            if (isFinishing()) {
                AuthManager.release();
            }
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            goBack(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        try {
            super.onPause();

            // The error dialog is dismissed on pause so it does not outlive the activity window.
            if (errorDialog != null && errorDialog.isShowing())
                errorDialog.dismiss();
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Analytics start and stop reports are paired with onStart and onStop, and their failures are
     * only logged.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }
}
