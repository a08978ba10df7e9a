/*
 * Runs the account screen as a user reaches it from the main screen's drawer. It works against a
 * local maker service and local Google, Microsoft, Apple and Facebook sign-in servers, all started
 * on free ports. The test acts as the browser or web view: it fetches each provider page, reads
 * the 302's Location and hands that redirect back to the app. Robolectric does not run the
 * activities the app starts, so started and drawer pick up their intents, the test builds those
 * activities itself, and results go back through callOnActivityResult or returnResult. await
 * drains BackgroundTask.runningTasks and the main looper, so assertions see finished network
 * results, and the stored preferences are the outcome checked.
 */
package com.evvonix.scanwritr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvonix.scanwritr.util.facebookauth.FacebookOAuthActivity;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;
import com.evvonix.scanwritr.util.googleauth.GoogleRedirectActivity;
import com.evvonix.scanwritr.util.microsoftauth.MicrosoftOAuthActivity;
import com.facebook.AccessToken;
import com.facebook.CustomTabActivity;
import com.facebook.CustomTabMainActivity;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.internal.FacebookInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

import app.pdfexport.BackgroundTask;
import stubs.signin.AppleId;
import stubs.signin.FacebookLogin;
import stubs.signin.GoogleSignIn;
import stubs.signin.MicrosoftLogin;
import stubs.signin.SignInService;
import stubs.webservice.MakerService;

/**
 * The account screen as a user reaches it: the main screen's drawer starts AccountSettingsActivity
 * with the intent the app builds, against the maker's-service stand-in (pref_server_host) and the
 * sign-in stand-ins of Google (pref_google_host), Microsoft, Apple and Facebook; the test plays the
 * browser or web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountSettingsActivityTest.GraphGet.class)
public class AccountSettingsActivityTest {
    /**
     * The Facebook SDK's Graph GET, sent as a device sends it: the SDK asks for chunked streaming
     * mode, which Android's HttpURLConnection ignores for a GET and the JVM's refuses, so a GET goes
     * out on a connection of the same URL and headers without it.
     */
    @Implements(className = "com.facebook.GraphRequest$Companion", isInAndroidSdk = false)
    public static class GraphGet {
        @RealObject
        Object companion;

        @Implementation
        protected List<GraphResponse> executeConnectionAndWait(HttpURLConnection connection, GraphRequestBatch requests) throws IOException {
            // Only GET requests are replaced; any other method goes through on the SDK's own
            // connection unchanged.
            if (connection.getRequestMethod().equals("GET")) {
                // A fresh connection to the same URL is not yet connected, so the chunked
                // streaming mode set on the original does not carry over.
                HttpURLConnection get = (HttpURLConnection) connection.getURL().openConnection();
                // Only the first value of each request header is copied to the new connection.
                connection.getRequestProperties().forEach((name, values) -> get.setRequestProperty(name, values.get(0)));
                connection = get;
            }
            // directlyOn calls the real companion method instead of this shadow, which avoids
            // recursion, passing the connection that may have been replaced.
            return Shadow.directlyOn(companion, "com.facebook.GraphRequest$Companion", "executeConnectionAndWait",
                    ClassParameter.from(HttpURLConnection.class, connection), ClassParameter.from(GraphRequestBatch.class, requests));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MakerService service;
    /** The URLs the service was asked for, as its access log keeps them. */
    List<String> requested = new ArrayList<>();
    GoogleSignIn google;
    ActivityController<ScanWritrMain> mainController;
    ScanWritrMain main;

    @Before
    public void startApp() throws Exception {
        AuthManager.release();
        service = MakerService.start(folder.newFolder("service"), 0);
        // The service's root handler is replaced by one that records each request URI before
        // handing the exchange to service.handle. This is what lets tests check that no password
        // ever appears in a URL.
        service.server.removeContext("/");
        service.server.createContext("/", exchange -> { requested.add(exchange.getRequestURI().toString()); service.handle(exchange); });
        AppUtils.setStringPref("pref_server_host", "localhost:" + service.getPort());
        AppUtils.setStringPref("pref_documents_dir", folder.newFolder("scans").getAbsolutePath());
        mainController = Robolectric.buildActivity(ScanWritrMain.class).setup();
        main = mainController.get();
        ScanWritrMainTest.settle();
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // Waits for background tasks before stopping the service, so none of them reaches a server
        // that is already gone.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        service.stop();
        // google is set only by the Google tests; the other tests leave it null.
        if (google != null) {
            google.stop();
        }
    }

    /** The next activity started of the class (null: the browser), passing the others (the main screen's intro). */
    Intent started(Class<?> type) {
        // Drains the started-activity queue and consumes every intent it passes over. A null type
        // matches the browser's ACTION_VIEW intent, and null is returned when nothing matches.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (type == null ? Intent.ACTION_VIEW.equals(started.getAction())
                    : started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        return null;
    }

    /** Picks the drawer's item; for the account item, the screen it starts with the app's intent. */
    AccountSettingsActivity drawer(int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        Intent started = started(AccountSettingsActivity.class);
        // Drawer items that open no account screen, such as account deletion, leave started with
        // nothing to match, and null is returned.
        return started == null ? null : Robolectric.buildActivity(AccountSettingsActivity.class, started).setup().get();
    }

    /** Runs the queued tasks and their results (a task leaves the queue just before its result is posted). */
    static void await() throws InterruptedException {
        // Waits for the queue to empty, then sleeps 50 ms so a finishing task's posted result is
        // queued, then idles the main looper to run it. If that result started new tasks, such as
        // a check following a sign-in, the loop runs again.
        do {
            ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!BackgroundTask.runningTasks.isEmpty());
    }

    /** Clicks the shown view that shows text. */
    static boolean click(View view, String text) {
        // Depth-first, the first shown TextView whose text matches exactly is clicked, which also
        // covers buttons found by their label. A hidden subtree is skipped, and false means no
        // match, which the callers assert against.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The shown dialog's message, after pressing its button (0: none). */
    static String dialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read before the button is pressed, because the press dismisses the
        // dialog; idling then runs the work the click posted.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        if (button != 0) {
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message;
    }

    /** Signs in on the account screen's own page, as a user types it. */
    AccountSettingsActivity signIn(String user, String password) throws Exception {
        // Opens the screen from the drawer, moves to the sign-in page, fills in both fields and
        // presses the button labelled with the sign-in string, then waits for the request and its
        // result.
        AccountSettingsActivity screen = drawer(R.id.drawer_settings);
        screen.evvonixSignInButton.performClick();
        type(screen, R.id.txtUsername, user);
        type(screen, R.id.txtPassword, password);
        assertTrue(click(screen.viewFlipper, screen.getString(R.string.signin)));
        await();
        return screen;
    }

    @Test
    public void newAccountRegistersSignsOutAndSignsInAgain() throws Exception {
        AccountSettingsActivity screen = drawer(R.id.drawer_settings);
        // Opened from the drawer, the screen shows its toolbar; the fax-screen test checks the
        // opposite case.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.topToolbarNew).getVisibility());
        screen.orRegisterText.performClick();
        type(screen, R.id.txtRegisterUsername, "ann@example.org");
        type(screen, R.id.txtRegisterPassword, "s3cret");
        type(screen, R.id.txtConfirmPassword, "s3cret");
        assertTrue(click(screen.viewFlipper, screen.getString(R.string.ok_register)));
        await();
        assertEquals("The account ann@example.org is registered.", screen.registerResultText.getText().toString());
        assertTrue(click(screen.viewFlipper, screen.getString(R.string.ok)));
        // Pressing OK after registering ends the screen.
        assertTrue(screen.isFinishing());

        screen = drawer(R.id.drawer_settings);
        // Reopened, the screen shows the stored account as signed in.
        assertEquals("ann@example.org", screen.loggedUserNameText.getText().toString());
        assertTrue(click(screen.viewFlipper, screen.getString(R.string.signout)));
        dialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the sign-out ends the screen with result code 3 and clears the stored
        // username.
        assertEquals(3, shadowOf(screen).getResultCode());
        assertEquals("", AppUtils.getStringPref("evvonix_username", ""));

        // The account has a subscription (a purchase this test makes): the sign-in's check stores it.
        service.setSubscription("ann@example.org", true);
        screen = signIn("ann@example.org", "s3cret");
        assertTrue(screen.isFinishing());
        // A password sign-in ends the screen with result code 1.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("ann@example.org", AppUtils.getStringPref("evvonix_username_real", ""));
        assertTrue(AppUtils.getBooleanPref("evvonix_subscription", false));
        // The password (and its repetition) went in the requests' headers and bodies, in no URL.
        assertFalse(requested.toString(), requested.toString().contains("s3cret"));
    }

    @Test
    public void refusedOrUnavailableSignInShowsItsErrorOnTheFirstPage() throws Exception {
        service.register(new String[]{"ann@example.org", "s3cret"}, null);
        // The account exists with another password, so the service refuses the sign-in and its
        // UNAUTHORIZED message is shown in the dialog.
        AccountSettingsActivity screen = signIn("ann@example.org", "wrong");
        assertEquals(MakerService.UNAUTHORIZED, dialog(DialogInterface.BUTTON_POSITIVE));
        // After the refusal, the flipper is back on its home page, the screen stays open and
        // nothing is stored.
        assertEquals(screen.STATE_HOME, screen.viewFlipper.getDisplayedChild());
        assertFalse(screen.isFinishing());
        assertEquals("", AppUtils.getStringPref("evvonix_username", ""));

        // Points the app at port 1, where no server of this test listens, so the connection fails
        // and the general account error is shown instead of the service's message.
        AppUtils.setStringPref("pref_server_host", "localhost:1");
        screen.evvonixSignInButton.performClick();
        // The same screen keeps the username typed before, so only the password is filled in
        // again.
        type(screen, R.id.txtPassword, "s3cret");
        assertTrue(click(screen.viewFlipper, screen.getString(R.string.signin)));
        await();
        assertEquals(screen.getString(R.string.evvonix_account_error), dialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(screen.STATE_HOME, screen.viewFlipper.getDisplayedChild());
        assertEquals("", AppUtils.getStringPref("evvonix_username", ""));
    }

    @Test
    public void fromTheFaxScreenARefusedStoredAccountIsTriedAgainAndCanBeSkipped() throws Exception {
        service.register(new String[]{"ann@example.org", "s3cret"}, null);
        AppUtils.setStringPref("evvonix_username", "ann@example.org");
        // The stored password no longer matches the one the service has.
        AppUtils.setStringPref("evvonix_password", "changed elsewhere");
        // The extras DocumentFaxItActivity.openAccountSettings sends for a refused account.
        AccountSettingsActivity screen = Robolectric.buildActivity(AccountSettingsActivity.class,
                new Intent(main, AccountSettingsActivity.class).putExtra("SHOW_TOOLBAR", false)
                        .putExtra("SHOW_SKIP", true).putExtra("WARN_INACTIVE", true)).setup().get();
        // SHOW_TOOLBAR false hides the toolbar.
        assertEquals(View.GONE, screen.findViewById(R.id.topToolbarNew).getVisibility());
        // With these extras, the screen tries the stored account as soon as it opens, with no
        // typing, and the service refuses it.
        await();
        assertEquals(MakerService.UNAUTHORIZED, dialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(screen.STATE_HOME, screen.viewFlipper.getDisplayedChild());

        assertTrue(click(screen.viewFlipper, screen.getString(R.string.account_skip)));
        assertTrue(screen.isFinishing());
        // The skip button that SHOW_SKIP enables ends the screen with result code 0.
        assertEquals(0, shadowOf(screen).getResultCode());
    }

    /** Google's sign-in screen as started from the account screen, up to the browser it opens. */
    ActivityController<GoogleOAuthActivity> startGoogle(AccountSettingsActivity screen, ShadowActivity.IntentForResult[] launched) {
        screen.googleSignInButton.performClick();
        // The IntentForResult is passed back through the array, because its request code is needed
        // later to return the sign-in's result.
        launched[0] = shadowOf(screen).getNextStartedActivityForResult();
        return Robolectric.buildActivity(GoogleOAuthActivity.class, launched[0].intent).setup();
    }

    /** The provider's page of the url, fetched from its stand-in: where it forwards the browser or web view. */
    static String forwarded(String url, SignInService provider) throws IOException {
        // Swaps the scheme and host for the provider server on localhost, keeping the path and
        // query. Redirects are not followed, so the 302's Location can be returned as the
        // forwarding target.
        URL page = new URL(url.replaceFirst("^https://[^/]+", "https://localhost:" + provider.getPort()));
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The browser: opens the authorization page on the stand-in and follows its redirect into the app. */
    void browse(ActivityController<GoogleOAuthActivity> controller, Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The redirect goes to GoogleRedirectActivity as the browser would deliver it. That
        // activity starts the sign-in screen again, and that intent reaches the existing screen as
        // a new intent.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(forwarded(view.getDataString(), google)));
        Robolectric.buildActivity(GoogleRedirectActivity.class, redirect).setup();
        controller.newIntent(started(GoogleOAuthActivity.class));
        await();
    }

    @Test
    public void googleSignInThroughItsStandInEndsSignedIn() throws Exception {
        google = (GoogleSignIn) new GoogleSignIn("bob@example.org").start(0);
        AppUtils.setStringPref("pref_google_host", "localhost:" + google.getPort());
        AccountSettingsActivity screen = drawer(R.id.drawer_settings);
        ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        ActivityController<GoogleOAuthActivity> controller = startGoogle(screen, launched);
        // The spinner is shown while the sign-in runs.
        assertEquals(View.VISIBLE, screen.progressBar.getVisibility());

        // Back from the browser before it answered: the sign-in is not started again.
        controller.pause().resume();
        Intent browser = started(null);
        assertNull(started(null));

        browse(controller, browser);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // RegisterWithEvvonix: the Google account is registered with the maker's service.
        assertEquals("true", service.account("bob@example.org").getProperty("provider.google"));
        shadowOf(screen).callOnActivityResult(launched[0].requestCode, Activity.RESULT_OK, shadowOf(controller.get()).getResultIntent());
        await();
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        // For a provider sign-in, the username preference holds a fixed value, and
        // evvonix_username_real holds the provider's account.
        assertEquals("evvonix_auth", AppUtils.getStringPref("evvonix_username", ""));
        assertEquals("bob@example.org", AppUtils.getStringPref("evvonix_username_real", ""));
    }

    @Test
    public void microsoftSignInThroughItsStandInEndsSignedIn() throws Exception {
        MicrosoftLogin microsoft = (MicrosoftLogin) new MicrosoftLogin("carol@example.org").start(0);
        try {
            AccountSettingsActivity screen = drawer(R.id.drawer_settings);
            screen.microsoftSignInButton.performClick();
            ShadowActivity.IntentForResult launched = shadowOf(screen).getNextStartedActivityForResult();
            MicrosoftOAuthActivity signIn = Robolectric.buildActivity(MicrosoftOAuthActivity.class, launched.intent).setup().get();

            // The web view: Microsoft's page (on the stand-in) forwards to the redirect, which the screen takes.
            assertTrue(shadowOf(signIn.webView).getWebViewClient().shouldOverrideUrlLoading(signIn.webView,
                    forwarded(shadowOf(signIn.webView).getLastLoadedUrl(), microsoft)));
            assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

            shadowOf(screen).callOnActivityResult(launched.requestCode, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
            await();
            assertEquals(1, shadowOf(screen).getResultCode());
            assertEquals("carol@example.org", AppUtils.getStringPref("evvonix_username_real", ""));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave its port open
            // for later tests.
            microsoft.stop();
        }
    }

    @Test
    public void appleSignInThroughItsStandInEndsSignedIn() throws Exception {
        SignInService apple = new AppleId("dave@example.org").start(0);
        try {
            AccountSettingsActivity screen = drawer(R.id.drawer_settings);
            screen.appleSignInButton.performClick();
            // Idling shows the dialog that the Apple button posts; the web view is then found in
            // that dialog's view tree.
            shadowOf(Looper.getMainLooper()).idle();
            // The button's dialog: Apple's page in a web view (on the stand-in) forwards to the redirect, which the dialog takes.
            WebView page = MakerServiceFixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, forwarded(shadowOf(page).getLastLoadedUrl(), apple)));
            // No activity result is relayed here, because the dialog handles the redirect inside
            // the account screen itself.
            await();
            assertEquals(1, shadowOf(screen).getResultCode());
            assertEquals("dave@example.org", AppUtils.getStringPref("evvonix_username_real", ""));
            assertEquals("true", service.account("dave@example.org").getProperty("provider.apple"));
        } finally {
            apple.stop();
        }
    }

    /** Hands the result that from ended with to the activity that started it with request. */
    static void returnResult(Activity from, Activity to, Intent request) {
        // The request intent identifies which pending request the result belongs to, much as a
        // request code does in callOnActivityResult.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Facebook's sign-in from the account screen, the account signed in at Facebook (null: none); the screen after its result. */
    AccountSettingsActivity facebook(String account) throws Exception {
        SignInService facebook = new FacebookLogin(account).start(0);
        try {
            // The SDK builds its hosts as a subdomain prefix plus this domain. The leading @ turns
            // that prefix into URL user info, so every Facebook host lands on localhost at the
            // server's port.
            FacebookSdk.setFacebookDomain("@localhost:" + facebook.getPort());
            // The manifest's provider that starts the SDK, as the process starts on a device.
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.evvonix.scanwritr.FacebookInitProvider");
            AccountSettingsActivity screen = drawer(R.id.drawer_settings);
            screen.facebookSignInButton.performClick();
            ShadowActivity.IntentForResult launched = shadowOf(screen).getNextStartedActivityForResult();
            FacebookOAuthActivity signIn = Robolectric.buildActivity(FacebookOAuthActivity.class, launched.intent).setup().get();
            // The SDK's login screen, started for signIn's result, opens Facebook's dialog in the browser (a custom tab).
            ShadowActivity.IntentForResult login = shadowOf(signIn).getNextStartedActivityForResult();
            ActivityController<FacebookActivity> loginScreen = Robolectric.buildActivity(FacebookActivity.class, login.intent);
            // The caller is set before setup, so the SDK's login screen sees signIn as the
            // activity that started it from its first lifecycle call.
            shadowOf(loginScreen.get()).setCallingActivity(signIn.getComponentName());
            loginScreen.setup();
            Intent tabScreen = shadowOf(loginScreen.get()).getNextStartedActivity();
            ActivityController<CustomTabMainActivity> tab = Robolectric.buildActivity(CustomTabMainActivity.class, tabScreen).setup();
            // The browser follows the dialog's redirect into the app, whose CustomTabActivity hands it to the tab's screen.
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(forwarded(shadowOf(tab.get()).getNextStartedActivity().getDataString(), facebook)));
            tab.newIntent(shadowOf(Robolectric.buildActivity(CustomTabActivity.class, redirect).setup().get()).getNextStartedActivity());
            // Results go back up the chain from the innermost activity outward: tab, login screen,
            // signIn, account screen. Each one is delivered with the intent that started the
            // child, and signIn must have finished before its result is taken.
            returnResult(tab.get(), loginScreen.get(), tabScreen);
            returnResult(loginScreen.get(), signIn, login.intent);
            ScanPhotos.waitFor(signIn::isFinishing);
            returnResult(signIn, screen, launched.intent);
            await();
            return screen;
        } finally {
            facebook.stop();
        }
    }

    @Test
    public void facebookSignInThroughItsStandInEndsSignedIn() throws Exception {
        AccountSettingsActivity screen = facebook("erin@example.org");
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("erin@example.org", AppUtils.getStringPref("evvonix_username_real", ""));
        assertEquals("true", service.account("erin@example.org").getProperty("provider.facebook"));
        // With the account taken by the maker's service, the app signs out of Facebook.
        ScanPhotos.waitFor(() -> AccessToken.getCurrentAccessToken() == null);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void refusedFacebookSignInEndsTheScreenWithNothingStored() throws Exception {
        // A null account makes the Facebook server refuse the sign-in.
        AccountSettingsActivity screen = facebook(null);
        assertTrue(screen.isFinishing());
        assertEquals("", AppUtils.getStringPref("evvonix_username", ""));
    }

    @Test
    public void refusedOrCancelledGoogleSignInLeavesNoSpinner() throws Exception {
        // A server created with a null account refuses, so the sign-in screen ends with
        // RESULT_CANCELED and the account screen shows the no-token error.
        google = (GoogleSignIn) new GoogleSignIn(null).start(0);
        AppUtils.setStringPref("pref_google_host", "localhost:" + google.getPort());
        AccountSettingsActivity screen = drawer(R.id.drawer_settings);
        ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        ActivityController<GoogleOAuthActivity> controller = startGoogle(screen, launched);
        browse(controller, started(null));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        shadowOf(screen).callOnActivityResult(launched[0].requestCode, Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultIntent());
        assertEquals(screen.getString(R.string.evvonix_account_error_without_token), dialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());

        // The user goes back from Google's screen: it ends, and so does the account screen.
        screen = drawer(R.id.drawer_settings);
        // startGoogle overwrites launched[0], so the request code used below belongs to this
        // second attempt.
        controller = startGoogle(screen, launched);
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // Whatever result code the back press left is passed on unchanged. The account screen
        // ends, and nothing is stored.
        shadowOf(screen).callOnActivityResult(launched[0].requestCode, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        assertTrue(screen.isFinishing());
        assertEquals("", AppUtils.getStringPref("evvonix_username", ""));
    }

    @Test
    public void accountIsDeletedFromTheDrawer() throws Exception {
        service.register(new String[]{"ann@example.org", "s3cret"}, null);
        // The delete item is hidden while no one is signed in.
        assertFalse(main.deleteAccountItem.isVisible());
        signIn("ann@example.org", "s3cret");
        // Back on the main screen, the drawer offers the deletion.
        mainController.pause().resume();
        ScanWritrMainTest.settle();
        assertTrue(main.deleteAccountItem.isVisible());

        // This drawer item opens no screen; the test follows the prompt dialog, then the
        // confirmation that deletion has started.
        drawer(R.id.drawer_delete_account);
        await();
        assertEquals(main.getString(R.string.evvonix_account_delete_prompt), dialog(DialogInterface.BUTTON_POSITIVE));
        await();
        assertEquals(main.getString(R.string.evvonix_account_delete_started), dialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals("true", service.account("ann@example.org").getProperty("deleting"));
        // The service marks the account as being deleted, and the library grid stays enabled
        // afterwards.
        assertTrue(main.findViewById(R.id.gvLibrary).isEnabled());

        drawer(R.id.drawer_delete_account);
        await();
        // A second request while deletion is under way gets the already-being-deleted message.
        assertEquals(main.getString(R.string.evvonix_account_already_being_deleted), dialog(DialogInterface.BUTTON_POSITIVE));
        assertFalse(requested.toString(), requested.toString().contains("s3cret"));
    }

    @Test
    public void expiredSignInOfAGoogleAccountIsRenewedToDeleteIt() throws Exception {
        // Obtains a service token for the Google account through the token exchange and stores it
        // as the provider sign-in's password.
        String token = new JSONObject(new String(service.exchangeToken("google", "google:bob@example.org").data, UTF_8)).getString("accessToken");
        AppUtils.setStringPref("evvonix_username", "evvonix_auth");
        AppUtils.setStringPref("evvonix_username_real", "bob@example.org");
        AppUtils.setStringPref("evvonix_password", token);
        // A day has passed since the sign-in: the service's access token has expired.
        File issued = new File(service.folder, "tokens.properties");
        Properties tokens = MakerService.load(issued);
        // Rewrites the first space-delimited number in the token's record to 0; for example, "a
        // 86400 b" becomes "a 0 b". This is how the test makes the service treat the token as
        // expired.
        tokens.setProperty(token, tokens.getProperty(token).replaceFirst(" \\d+ ", " 0 "));
        MakerService.save(tokens, issued);

        drawer(R.id.drawer_delete_account);
        await();
        assertEquals(main.getString(R.string.evvonix_account_delete_prompt), dialog(DialogInterface.BUTTON_POSITIVE));
        await();
        assertEquals(main.getString(R.string.evvonix_account_delete_started), dialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals("true", service.account("bob@example.org").getProperty("deleting"));
        // The deletion could go ahead only after the expired token was renewed, so the stored
        // password must now differ from the old token.
        assertFalse(token.equals(AppUtils.getStringPref("evvonix_password", token)));
    }
}
