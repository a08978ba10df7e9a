/*
 * Runs the main screen under Robolectric against a DropboxServer that serves a temporary folder.
 * It signs in through AuthActivity and drives the drawer, toolbar, menus and dialogs the way a
 * user would, then checks both the server's folder and the library grid. The app's work finishes
 * asynchronously, so each step ends in waitFor, which alternates short sleeps with advancing the
 * main looper until a condition holds. Static state in DropboxManager, FileTransferUtils, AppUtils
 * and AuthActivity outlives an activity, so it is reset before and after every test.
 */
package app.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.JsonParser;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.R;
import com.evvonix.scanwritr.ScanWritrMain;
import com.evvonix.scanwritr.SettingsActivity;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.pdfexport.BackgroundTask;
import stubs.dropbox.DropboxServer;

/** The Dropbox folder of the running main screen, signed in from the drawer, against the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    DropboxServer server;
    ActivityController<ScanWritrMain> controller;
    ScanWritrMain main;

    @Before
    public void start() throws Exception {
        // The port is read back with getPort() below, so that the app's Dropbox host preference
        // points at this server.
        server = DropboxServer.start(temp.newFolder("dropbox"), 0);
        // These statics survive from earlier tests in the same process, so the sign-in result,
        // manager, provider, sync flag and current folder are reset before the screen is built.
        DropboxManager.instance = new DropboxManager();
        AuthActivity.result = null;
        FileTransferUtils.setActiveProvider(null);
        FileTransferUtils.syncing = false;
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setCurrentRelativeFolder("");
        AppUtils.setStringPref("pref_dropbox_host", "localhost:" + server.getPort());
        // Every test gets a fresh, empty library folder.
        AppUtils.setStringPref("pref_documents_dir", temp.newFolder("scans").getAbsolutePath());
        AppUtils.setStringPref("show_introduction", "no");
        AppUtils.setStringPref("show_whatsnew", "no");
        AppUtils.setBooleanPref("pref_cloud_mobile_data", true);
        // normal permissions, granted when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // setup() drives the activity from creation through resume and makes it visible.
        controller = Robolectric.buildActivity(ScanWritrMain.class).setup();
        main = controller.get();
        // The condition is never true, so all 40 rounds always run, about 4 s of looper time,
        // which lets the screen's start-up work settle before a test begins.
        waitFor(() -> false, 40);
    }

    @After
    public void stop() throws Exception {
        // Waits for any tasks a test left running before the server they talk to is stopped.
        waitFor(() -> BackgroundTask.runningTasks.isEmpty(), 500);
        server.stop();
        ThumbnailDownloader.cancelPending();
        if (ThumbnailDownloader.executor != null) {
            // get() blocks until this empty job has run on the downloader's executor, so thumbnail
            // work from this test doesn't carry over into the next one.
            ThumbnailDownloader.executor.submit(() -> { }).get();
        }
        // The next tests start as a new process does: no Dropbox sign-in or client, the top folder, no library list.
        AuthActivity.result = null;
        DropboxManager.instance = new DropboxManager();
        FileTransferUtils.setActiveProvider(null);
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setCurrentRelativeFolder("");
        AppUtils.currentDocument = null;
    }

    /** Lets the main thread run until done holds (at most n rounds of 100 ms). */
    public static void waitFor(BooleanSupplier done, int n) throws InterruptedException {
        // The first two rounds always run, even when done already holds, so work posted by the
        // step just taken gets a chance to start. With n = 500 the wait can last up to about 50 s
        // of looper time.
        for (int i = 0; i < n && (i < 2 || !done.getAsBoolean()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 500);
        // Unlike the two-argument form, this one fails the test if the condition still does not
        // hold after 500 rounds.
        assertTrue(done.getAsBoolean());
    }

    /** The drawer's Dropbox folder; Dropbox's sign-in page in the browser, answered by its redirect. */
    void connect() throws Exception {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Choosing the Dropbox folder from the drawer while signed out starts AuthActivity, which
        // the next lines check.
        drawer.getMenu().performIdentifierAction(R.id.nav_dropbox_folder, 0);
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // The main screen is paused and stopped, as it would be while the sign-in screen is in
        // front.
        controller.pause().stop();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        // The sign-in page that AuthActivity opens carries a state parameter, which has to come
        // back in the redirect.
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        // Delivers the redirect to the sign-in screen as a new intent, echoing the page's state so
        // that the redirect is accepted.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + main.getString(R.string.dropbox_app_key)
                + "://1/connect?oauth_token=oauth2code:&oauth_token_secret=code&uid=1&state=" + Uri.encode(page.getQueryParameter("state")))));
        waitFor(auth.get()::isFinishing);
        auth.pause().stop().destroy();
        // Brings the main screen back to the front, as returning from sign-in would, then waits
        // until Dropbox is enabled and no task is running.
        controller.restart().start().resume();
        waitFor(() -> DropboxManager.getInstance().isEnabled() && BackgroundTask.runningTasks.isEmpty());
    }

    /** The toolbar's cloud button. */
    void sync() throws Exception {
        // Calls the menu handler directly with the cloud item from the shadow's options menu
        // instead of clicking a view.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_cloud));
        waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /** An item of the library's menu (the toolbar's menu button). */
    void menu(int item) throws Exception {
        // Opens the overflow popup and clicks the item's view inside it, so the item must be part
        // of the popup's layout.
        ScanWritrMain.showOverflowMenu(main, main.findViewById(R.id.toolbar_top));
        ScanWritrMain.getPopupWindow(main).getContentView().findViewById(item).performClick();
        waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /** The dialog shown last, answered yes (with text typed into it, when it asks for one). */
    public static void answer(String text) throws Exception {
        // Acts on whichever dialog was created last, so it has to be called right after the step
        // that shows the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        }
        // button1 is the positive button of an AlertDialog.
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /**
     * Searches depth-first and returns the first view of the given type, in child order, or null
     * if there is none.
     */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        // The ViewGroup check is part of the loop condition, so a plain view simply has no
        // children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A document made in the Dropbox folder and synced. */
    File synced(String name) throws Exception {
        File made = document(new File(AppUtils.getCurrentFolderPath()), name);
        // The file is passed to syncFile and then the toolbar sync runs; afterwards the server's
        // folder must hold a file of the same name.
        main.syncFile(made);
        sync();
        assertTrue(new File(server.root, name).exists());
        return made;
    }

    /** Dropbox as another device of the account reaches it. */
    DbxClientV2 otherDevice() throws Exception {
        // A fresh sign-in on the server yields a second access token, parsed from its JSON reply,
        // so changes made with it come from a client other than the app.
        String token = JsonParser.parseString(server.signIn()).getAsJsonObject().get("access_token").getAsString();
        // Shares the app's HTTP requestor, so its requests travel the same way as the app's do.
        return new DbxClientV2(DbxRequestConfig.newBuilder("other").withHttpRequestor(DropboxManager.getHttpRequestor()).build(), token);
    }

    /**
     * Collects the texts of the grid's visible cells in child order; a cell showing Invoice adds
     * "Invoice".
     */
    List<String> names() {
        List<String> names = new ArrayList<>();
        ViewGroup grid = main.findViewById(R.id.gvLibrary);
        for (int i = 0; i < grid.getChildCount(); i++) {
            collect(grid.getChildAt(i), names);
        }
        return names;
    }

    static void collect(View view, List<String> texts) {
        // Hidden views and everything beneath them are skipped, so only texts a user could see are
        // collected.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    File document(File folder, String name) throws Exception {
        // Copies the same bundled sample under the given name, so every test document starts with
        // the same content.
        AppUtils.copyAsset(main, "documents/Lorem Ipsum.swrd", folder, name);
        return new File(folder, name);
    }

    @Test
    public void aDocumentMadeOnTheDeviceGoesUpWithTheSync() throws Exception {
        connect();
        File made = document(new File(AppUtils.getCurrentFolderPath()), "Invoice.swrd");
        main.syncFile(made);
        sync();

        File up = new File(server.root, "Invoice.swrd");
        assertTrue(up.exists());
        assertArrayEquals(Files.readAllBytes(made.toPath()), Files.readAllBytes(up.toPath()));
        // The grid shows names without the extension, so Invoice.swrd appears as Invoice.
        assertEquals(Arrays.asList("Invoice"), names());
    }

    @Test
    public void aFilePutIntoDropboxShowsInTheLibraryWithItsThumbnailAndOpensByDownload() throws Exception {
        // Written straight into the server's folder before sign-in, so the app can only learn of
        // it through Dropbox.
        File put = document(server.root, "Receipt.swrd");
        connect();
        waitFor(() -> names().contains("Receipt"));
        // A cloud-only file is listed through a placeholder of the same name in the manager's temp
        // directory, and its thumbnail is kept at a path derived from that placeholder.
        File placeholder = new File(DropboxManager.getInstance().getTempDirectory(), "Receipt.swrd");
        waitFor(() -> new File(DropboxManager.getInstance().getThumbPath(placeholder)).exists());
        // assertNotSame against the shared empty bitmap shows that a real thumbnail was loaded
        // rather than the default one.
        assertNotSame(AbxDraggableGridView.emptyThumbBitmap, AppUtils.currentDocument.getThumbnail(placeholder));

        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        File local = new File(AppUtils.getCurrentFolderPath(), "Receipt.swrd");
        // Clicking the cell fetches the file into the current folder; the wait ends once it has
        // arrived.
        waitFor(local::exists);
        assertArrayEquals(Files.readAllBytes(put.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void deletesFollowBothWays() throws Exception {
        document(server.root, "Receipt.swrd");
        connect();
        File invoice = synced("Invoice.swrd");
        // Both the synced document and the cloud-only one are listed.
        assertEquals(Arrays.asList("Invoice", "Receipt"), names());

        // on the device: the document and, as the dialog's box says, its Dropbox copy
        AppUtils.currentDocument.setSelected(AppUtils.currentDocument.getPosition(invoice), true);
        menu(R.id.menu_delete);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_checkbox_component)).setChecked(true);
        // With the box ticked, confirming deletes the file on the device and also asks for the
        // Dropbox copy to go.
        answer(null);
        assertTrue(!invoice.exists());
        // The Dropbox delete finishes later, so it is awaited rather than checked at once.
        waitFor(() -> !new File(server.root, "Invoice.swrd").exists());

        // in Dropbox: the library's cloud-only document goes with the next sync
        otherDevice().files().deleteV2("/Receipt.swrd");
        sync();
        // Neither document is left: Invoice went with the device delete and Receipt with the
        // Dropbox one.
        assertEquals(Arrays.asList(), names());
    }

    @Test
    public void movesFollowBothWays() throws Exception {
        connect();
        File invoice = synced("Invoice.swrd");

        // on the device: renamed, the Dropbox file follows with the sync
        menu(R.id.menu_select_all);
        menu(R.id.menu_rename);
        // With the only document selected, rename asks for a new name; the typed Paid keeps its
        // extension and becomes Paid.swrd on the server.
        answer("Paid");
        sync();
        assertTrue(new File(server.root, "Paid.swrd").exists());
        assertTrue(!new File(server.root, "Invoice.swrd").exists());

        // in Dropbox: moved into a folder, the library follows with the sync
        otherDevice().files().moveV2("/Paid.swrd", "/2024/Paid.swrd");
        sync();
        // Only the new folder shows at the top level, listed by name like a document.
        assertEquals(Arrays.asList("2024"), names());
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        // Opening the folder lists the moved document.
        waitFor(() -> names().contains("Paid"));
    }

    @Test
    public void withoutANetworkNothingSyncsUntilItComesBack() throws Exception {
        document(server.root, "Receipt.swrd");
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, this broadcast tells the app it is offline before it signs in.
        shadowOf(network).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        connect();
        // Signed in but offline, nothing is listed, not even the Receipt already on the server.
        assertEquals(Arrays.asList(), names());

        shadowOf(network).setActiveNetworkInfo(connected);
        // Restoring the network and broadcasting again is the only trigger here; no toolbar sync
        // is used.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> names().contains("Receipt"));
    }

    @Test
    public void aRevokedTokenIsDroppedAndTheSignInStartsAgain() throws Exception {
        connect();
        // The app keeps its access token in the shared preferences file named dropbox, under the
        // key accessToken.
        String token = main.getSharedPreferences("dropbox", 0).getString("accessToken", null);
        // The token is revoked outside the app, so the app only finds out at its next request.
        new DbxClientV2(DbxRequestConfig.newBuilder("other").withHttpRequestor(DropboxManager.getHttpRequestor()).build(), token).auth().tokenRevoke();

        sync();
        assertNull(main.getSharedPreferences("dropbox", 0).getString("accessToken", null));
        assertFalse(DropboxManager.getInstance().isEnabled());
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDocumentChangedOnBothSidesKeepsBothVersions() throws Exception {
        connect();
        File invoice = synced("Invoice.swrd");
        byte[] theirs = "edited on another device".getBytes(StandardCharsets.UTF_8);
        Thread.sleep(1000); // Dropbox's times are in seconds
        // OVERWRITE replaces the server's copy whatever revision the app last saw.
        otherDevice().files().uploadBuilder("/Invoice.swrd").withMode(WriteMode.OVERWRITE).uploadAndFinish(new ByteArrayInputStream(theirs));
        // Dating the device copy two seconds later makes it look as though it was edited after the
        // other device's upload.
        invoice.setLastModified(invoice.lastModified() + 2000);

        // the edit goes up as the editor's save sends it: Dropbox refuses it over the newer version
        main.syncFile(invoice);
        waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        // The server still holds the other device's bytes, which shows the device's upload did not
        // replace them.
        assertArrayEquals(theirs, Files.readAllBytes(new File(server.root, "Invoice.swrd").toPath()));
        byte[] mine = Files.readAllBytes(invoice.toPath());

        // the sync keeps the device's edit aside and brings Dropbox's version under the name
        sync();
        // getBackupFile gives the place where the device's version is kept.
        assertArrayEquals(mine, Files.readAllBytes(AppUtils.getBackupFile(invoice).toPath()));
        // There are two versions, yet only one entry shows, because the kept-aside copy is not
        // listed.
        assertEquals(Arrays.asList("Invoice"), names());
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        // The device's file may be absent until it is opened, so the wait ends once it exists
        // again.
        waitFor(() -> invoice.exists());
        assertArrayEquals(theirs, Files.readAllBytes(invoice.toPath()));
    }

    @Test
    public void theLibraryMenuUploadsAndDownloads() throws Exception {
        document(server.root, "Receipt.swrd");
        // Letter is written straight into the app's Dropbox folder on the device, so it is not on
        // the server until it is uploaded.
        File letter = document(DropboxManager.getInstance().getRootDir(), "Letter.swrd");
        File cutShort = new File(DropboxManager.getInstance().getRootDir(), "Notes.swrd");
        assertTrue(cutShort.createNewFile()); // a copy broken off before its first byte
        connect();
        assertFalse(new File(server.root, "Letter.swrd").exists());
        // Clearing the selection first makes each menu action apply to exactly one selected
        // document.
        menu(R.id.menu_clear_selection);
        AppUtils.currentDocument.setSelected(AppUtils.currentDocument.getPosition(cutShort), true);
        menu(R.id.menu_upload_to_cloud);
        // Uploading the empty file fails, and the snackbar shows the upload-failed text.
        assertEquals(main.getString(R.string.upload_failed), ((TextView) main.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        menu(R.id.menu_clear_selection);
        AppUtils.currentDocument.setSelected(AppUtils.currentDocument.getPosition(letter), true);
        menu(R.id.menu_upload_to_cloud);
        waitFor(() -> new File(server.root, "Letter.swrd").exists());
        assertArrayEquals(Files.readAllBytes(letter.toPath()), Files.readAllBytes(new File(server.root, "Letter.swrd").toPath()));

        // The cloud-only Receipt is selected through its placeholder path in the temp directory.
        File placeholder = new File(DropboxManager.getInstance().getTempDirectory(), "Receipt.swrd");
        menu(R.id.menu_clear_selection);
        AppUtils.currentDocument.setSelected(AppUtils.currentDocument.getPosition(placeholder), true);
        menu(R.id.menu_download_from_cloud);
        File receipt = new File(AppUtils.getCurrentFolderPath(), "Receipt.swrd");
        waitFor(receipt::exists);
        assertArrayEquals(Files.readAllBytes(new File(server.root, "Receipt.swrd").toPath()), Files.readAllBytes(receipt.toPath()));
    }

    @Test
    public void signingOutInTheSettingsRevokesTheToken() throws Exception {
        connect();
        String token = main.getSharedPreferences("dropbox", 0).getString("accessToken", null);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_preferences, 0);
        // Settings is started for a result, so its intent is taken from the for-result queue.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Pressing this preference shows a confirmation, which answer(null) accepts.
        screen.settingsFragment.findPreference("pref_delete_dropbox_account").performClick();
        answer(null);

        assertNull(main.getSharedPreferences("dropbox", 0).getString("accessToken", null));
        assertFalse(DropboxManager.getInstance().isEnabled());
        try {
            // A request made with the old token must now be refused with
            // InvalidAccessTokenException; fail() catches the case where the token still works.
            new DbxClientV2(DbxRequestConfig.newBuilder("other").withHttpRequestor(DropboxManager.getHttpRequestor()).build(), token).users().getCurrentAccount();
            fail();
        } catch (InvalidAccessTokenException e) {
            // revoked
        }
    }
}
