/*
 * Runs the app's main screen against a Drive server and a Google sign-in server, both started per
 * test on free ports with their addresses written into preferences. It checks that documents,
 * deletions, renames, moves, edits made on both sides and token renewal all sync both ways.
 * GDriveManager, FileTransferUtils and AppUtils keep static state that outlives a test, so start
 * resets it before the activity is built and stop resets it again once BackgroundTask.runningTasks
 * is empty. connect plays the drawer's sign-in through the browser redirect, and sync presses the
 * cloud button. otherDevice edits Drive directly, so the app meets changes it did not make.
 */
package cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static app.dropbox.DropboxSyncTest.answer;
import static app.dropbox.DropboxSyncTest.find;
import static app.dropbox.DropboxSyncTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.R;
import com.evvonix.scanwritr.ScanWritrMain;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;
import com.evvonix.scanwritr.util.googleauth.GoogleRedirectActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.dropbox.FileTransferUtils;
import app.dropbox.ThumbnailDownloader;
import app.pdfexport.BackgroundTask;
import stubs.drive.DriveServer;
import stubs.signin.GoogleSignIn;

/** The Google Drive folder of the running main screen, signed in from the drawer, against the Drive and Google sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GDriveSyncTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    DriveServer server;
    GoogleSignIn google;
    ActivityController<ScanWritrMain> controller;
    ScanWritrMain main;

    @Before
    public void start() throws Exception {
        // Port 0 lets each server pick a free port; getPort reads it back for the preferences
        // below.
        server = DriveServer.start(temp.newFolder("drive"), 0);
        google = (GoogleSignIn) new GoogleSignIn("bob@example.org").start(0);
        // GDriveManager is a singleton that lives for the whole JVM, so its account and database
        // are cleared before the activity is built.
        GDriveManager.getInstance().resetAccount();
        GDriveManager.getInstance().database = null;
        FileTransferUtils.setActiveProvider(null);
        FileTransferUtils.syncing = false;
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setCurrentRelativeFolder("");
        // The Drive root URL and the Google host point at the two servers' ports, so every Drive
        // call and sign-in call from the app stays on this machine.
        AppUtils.setStringPref("pref_gdrive_root_url", "https://localhost:" + server.getPort() + "/");
        AppUtils.setStringPref("pref_google_host", "localhost:" + google.getPort());
        AppUtils.setStringPref("pref_documents_dir", temp.newFolder("scans").getAbsolutePath());
        AppUtils.setStringPref("show_introduction", "no");
        AppUtils.setStringPref("show_whatsnew", "no");
        AppUtils.setBooleanPref("pref_cloud_mobile_data", true);
        // normal permissions, granted when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        controller = Robolectric.buildActivity(ScanWritrMain.class).setup();
        main = controller.get();
        // The condition is never true, so this waits out the full count of 40 and lets the freshly
        // built main screen finish its start-up work before a test begins.
        waitFor(() -> false, 40);
    }

    @After
    public void stop() throws Exception {
        // Waits for background tasks before stopping the servers, so no sync still running reaches
        // a server that is already gone.
        waitFor(() -> BackgroundTask.runningTasks.isEmpty(), 500);
        server.stop();
        google.stop();
        ThumbnailDownloader.cancelPending();
        if (ThumbnailDownloader.executor != null) {
            // get() on an empty job blocks until the executor has taken it up, so downloads queued
            // ahead of it have started before the shared state below is reset.
            ThumbnailDownloader.executor.submit(() -> { }).get();
        }
        // The next tests start as a new process does: no Drive account, the top folder, no library list.
        GDriveManager.getInstance().resetAccount();
        GDriveManager.getInstance().database = null;
        FileTransferUtils.setActiveProvider(null);
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setCurrentRelativeFolder("");
        AppUtils.currentDocument = null;
    }

    Intent started(Class<?> type) {
        // Drains the started-activity queue in order and consumes every intent it passes over. A
        // null type matches the browser's ACTION_VIEW intent; any other type matches by component
        // class name. When nothing matches, the result is null.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (type == null ? Intent.ACTION_VIEW.equals(started.getAction())
                    : started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        return null;
    }

    /** The drawer's Drive folder; Google's sign-in page in the browser, on the sign-in stand-in, and its redirect into the app. */
    void connect() throws Exception {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_gdrive_folder, 0);
        // The drawer item starts the sign-in screen for a result. The request code in launched is
        // kept so the result can be returned to main by hand further down.
        ShadowActivity.IntentForResult launched = shadowOf(main).getNextStartedActivityForResult();
        // main is paused and stopped, as it would be while the sign-in screen covers it.
        controller.pause().stop();
        ActivityController<GoogleOAuthActivity> signIn = Robolectric.buildActivity(GoogleOAuthActivity.class, launched.intent).setup();
        Intent browser = started(null);
        URL page = new URL(browser.getDataString().replaceFirst("^https://[^/]+", "https://localhost:" + google.getPort()));
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Redirects are not followed, so the 302's Location, which carries the app's redirect URI
        // and its answer, can be handed to GoogleRedirectActivity the way a browser would hand it
        // over.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Robolectric.buildActivity(GoogleRedirectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))).setup();
        // The redirect screen starts the sign-in screen again. That intent reaches the existing
        // sign-in activity as a new intent, which lets it finish.
        signIn.newIntent(started(GoogleOAuthActivity.class));
        waitFor(signIn.get()::isFinishing);
        signIn.pause().stop().destroy();
        controller.restart();
        // Activities built separately here are not linked, so the sign-in screen's result code and
        // intent are handed to main by hand under the original request code.
        shadowOf(main).callOnActivityResult(launched.requestCode, shadowOf(signIn.get()).getResultCode(), shadowOf(signIn.get()).getResultIntent());
        controller.resume();
        // Signing in starts a first sync, so this waits for the manager to be enabled and for that
        // sync's tasks to end.
        waitFor(() -> GDriveManager.getInstance().isEnabled() && BackgroundTask.runningTasks.isEmpty());
    }

    /** The toolbar's cloud button. */
    void sync() throws Exception {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_cloud));
        waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /** Drive as another device of the account reaches it. */
    Drive otherDevice() {
        // Reaches Drive with its own client and a bearer token for the same account under a
        // different suffix, so the server sees the same account arriving from a second client.
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer google:bob@example.org:other"))
                .setApplicationName("other").setRootUrl(GDriveManager.getRootUrl()).build();
    }

    /** The Drive file of that name in the Drive root, or null. */
    com.google.api.services.drive.model.File inDrive(String name) throws Exception {
        List<com.google.api.services.drive.model.File> found = otherDevice().files().list()
                .setQ("'root' in parents and name = '" + name + "' and trashed = false").execute().getFiles();
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    byte[] content(String id) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        otherDevice().files().get(id).executeMediaAndDownloadTo(out);
        return out.toByteArray();
    }

    /** An item of the library's menu (the toolbar's menu button). */
    void menu(int item) throws Exception {
        ScanWritrMain.showOverflowMenu(main, main.findViewById(R.id.toolbar_top));
        ScanWritrMain.getPopupWindow(main).getContentView().findViewById(item).performClick();
        waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /**
     * The library's labels in grid order, gathered as the user sees them; for example, a document
     * Invoice.swrd shows as "Invoice".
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
        // Depth-first. A hidden view is skipped together with everything beneath it, so only text
        // on screen counts.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    File document(File folder, String name) throws Exception {
        // Every document the tests make is a copy of the same bundled asset, saved under the given
        // name.
        AppUtils.copyAsset(main, "documents/Lorem Ipsum.swrd", folder, name);
        return new File(folder, name);
    }

    /** A document made in the Drive folder and synced. */
    File synced(String name) throws Exception {
        // After connect, the current folder is the Drive folder, so the document is made there;
        // syncFile registers it, and the toolbar sync uploads it.
        File made = document(new File(AppUtils.getCurrentFolderPath()), name);
        main.syncFile(made);
        sync();
        return made;
    }

    @Test
    public void aDocumentMadeOnTheDeviceGoesUpWithTheSync() throws Exception {
        connect();
        File made = synced("Invoice.swrd");

        // The uploaded bytes must equal the local file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(made.toPath()), content(inDrive("Invoice.swrd").getId()));
        assertEquals(Arrays.asList("Invoice"), names());
    }

    @Test
    public void aFilePutIntoDriveShowsInTheLibraryWithItsThumbnailAndOpensByDownload() throws Exception {
        File put = document(temp.getRoot(), "Receipt.swrd");
        otherDevice().files().create(new com.google.api.services.drive.model.File().setName("Receipt.swrd").setParents(Collections.singletonList("root")),
                new FileContent("application/octet-stream", put)).execute();
        connect();
        // The file exists only in Drive, so the library shows it before any download and keeps a
        // placeholder in the manager's temp directory.
        waitFor(() -> names().contains("Receipt"));
        File placeholder = new File(GDriveManager.getInstance().getTempDirectory(), "Receipt.swrd");
        waitFor(() -> new File(GDriveManager.getInstance().getThumbPath(placeholder)).exists());
        // The thumbnail fetched for the placeholder must replace the shared empty bitmap.
        assertNotSame(AbxDraggableGridView.emptyThumbBitmap, AppUtils.currentDocument.getThumbnail(placeholder));

        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        // Clicking the cloud-only document downloads it into the current folder, and the copy must
        // match the uploaded bytes.
        File local = new File(AppUtils.getCurrentFolderPath(), "Receipt.swrd");
        waitFor(local::exists);
        assertArrayEquals(Files.readAllBytes(put.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void deletesFollowBothWays() throws Exception {
        File put = document(temp.getRoot(), "Receipt.swrd");
        String receipt = otherDevice().files().create(new com.google.api.services.drive.model.File().setName("Receipt.swrd")
                .setParents(Collections.singletonList("root")), new FileContent("application/octet-stream", put)).execute().getId();
        connect();
        File invoice = synced("Invoice.swrd");
        // Invoice is on the device and in Drive, while Receipt is still only in Drive.
        assertEquals(Arrays.asList("Invoice", "Receipt"), names());

        // on the device: the document and, as the dialog's box says, its Drive copy
        AppUtils.currentDocument.setSelected(AppUtils.currentDocument.getPosition(invoice), true);
        menu(R.id.menu_delete);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_checkbox_component)).setChecked(true);
        answer(null);
        assertTrue(!invoice.exists());
        // A failed list call counts as not yet deleted, so a passing error makes waitFor try again
        // instead of failing the test.
        waitFor(() -> {
            try {
                return inDrive("Invoice.swrd") == null;
            } catch (Exception e) {
                return false;
            }
        });

        // in Drive: the library's cloud-only document goes with the next sync
        otherDevice().files().delete(receipt).execute();
        sync();
        assertEquals(Arrays.asList(), names());
    }

    @Test
    public void movesFollowBothWays() throws Exception {
        connect();
        synced("Invoice.swrd");

        // on the device: renamed, the Drive file follows with the sync
        menu(R.id.menu_select_all);
        menu(R.id.menu_rename);
        answer("Paid");
        sync();
        // After the sync, only the new name is left in the Drive root.
        assertNull(inDrive("Invoice.swrd"));
        String paid = inDrive("Paid.swrd").getId();

        // in Drive: moved into a folder, the library follows with the sync
        String folder = otherDevice().files().create(new com.google.api.services.drive.model.File().setName("2024")
                .setMimeType(GDriveManager.FOLDER_MIME).setParents(Collections.singletonList("root"))).execute().getId();
        // Moving a file means adding the new folder as a parent and removing root in a single
        // update.
        otherDevice().files().update(paid, new com.google.api.services.drive.model.File()).setAddParents(folder).setRemoveParents("root").execute();
        sync();
        // After the sync, the root shows only the folder. Opening it shows the moved document.
        assertEquals(Arrays.asList("2024"), names());
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        waitFor(() -> names().contains("Paid"));
    }

    @Test
    public void aDocumentChangedOnBothSidesKeepsBothVersions() throws Exception {
        connect();
        File invoice = synced("Invoice.swrd");
        byte[] theirs = "edited on another device".getBytes(StandardCharsets.UTF_8);
        // The other client overwrites the file's content in Drive after the last sync.
        otherDevice().files().update(inDrive("Invoice.swrd").getId(), new com.google.api.services.drive.model.File(),
                new ByteArrayContent("application/octet-stream", theirs)).execute();
        byte[] mine = Files.readAllBytes(invoice.toPath());
        // Moving the local modification time 2000 ms later makes the device's copy count as edited
        // too, so both sides have changed.
        invoice.setLastModified(invoice.lastModified() + 2000);

        // the sync keeps the device's edit aside and brings Drive's version under the name
        sync();
        // The device's bytes are kept in the backup file.
        assertArrayEquals(mine, Files.readAllBytes(AppUtils.getBackupFile(invoice).toPath()));
        assertEquals(Arrays.asList("Invoice"), names());
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        waitFor(() -> invoice.exists());
        // Under the original name, the next open downloads Drive's version.
        assertArrayEquals(theirs, Files.readAllBytes(invoice.toPath()));
    }

    @Test
    public void anExpiredTokenIsRenewedWithTheRefreshToken() throws Exception {
        File put = document(temp.getRoot(), "Receipt.swrd");
        otherDevice().files().create(new com.google.api.services.drive.model.File().setName("Receipt.swrd").setParents(Collections.singletonList("root")),
                new FileContent("application/octet-stream", put)).execute();
        connect();

        // the app's next start, once the access token has expired: Drive refuses it, the refresh token renews it
        AppUtils.setStringPref("GDriveAccessToken", "expired");
        GDriveManager.getInstance().resetAccount();
        controller.pause().stop().destroy();
        // Rebuilding the activity repeats the app's start. The library can list Receipt only after
        // the token has been renewed with the refresh token.
        controller = Robolectric.buildActivity(ScanWritrMain.class).setup();
        main = controller.get();
        waitFor(() -> names().contains("Receipt"));
        // The stored token must be a new one issued by the sign-in server for the same account.
        assertTrue(AppUtils.getStringPref("GDriveAccessToken", "").startsWith("google:bob@example.org:"));
    }
}
