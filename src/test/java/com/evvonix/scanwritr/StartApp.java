/*
 * Runs the app as a one-off program rather than a check. It starts the maker's service on a free
 * port of the loopback, points the app at it and, if -Dscan.folder is given, at that scan folder.
 * It then starts the launcher and settles it as the launcher tests do. It prints the folder, the
 * toolbar title, the library items, the visible texts, any open dialogs and the activities
 * started, and saves the drawn window as a PNG. The service is stopped in the finally block, even
 * when a step throws.
 */
package com.evvonix.scanwritr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.webservice.MakerService;

/**
 * Starts the app (README, "Start"), not a test (its name keeps it out of `mvn test`): App and the
 * launcher ScanWritrMain in Robolectric, with the maker's-service stand-in on a free port of the
 * loopback as pref_server_host, on the scan folder -Dscan.folder (pref_documents_dir; without it the
 * app's own). Prints what the screen shows and writes it as a PNG to -Dscreen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The service keeps its files in a fresh temporary directory, and port 0 lets the system
        // pick a free port.
        MakerService service = MakerService.start(Files.createTempDirectory("maker-service").toFile(), 0);
        try {
            AppUtils.setStringPref("pref_server_host", "localhost:" + service.getPort());
            // Without the property the preference stays unset, and the app uses its own folder.
            if (System.getProperty("scan.folder") != null) {
                AppUtils.setStringPref("pref_documents_dir", new File(System.getProperty("scan.folder")).getAbsolutePath());
            }
            ScanWritrMain main = Robolectric.buildActivity(ScanWritrMain.class).setup().get();
            ScanWritrMainTest.settle();

            System.out.println("Scan folder: " + AppUtils.getCurrentFolderPath());
            System.out.println("Toolbar title: " + main.getSupportActionBar().getTitle());
            // After settling, currentDocument holds the listing the library shows, folders and
            // documents alike.
            for (int i = 0; i < AppUtils.currentDocument.getCount(); i++) {
                File item = AppUtils.currentDocument.getItem(i);
                System.out.println((item.isDirectory() ? "Folder: " : "Document: ") + AppUtils.getDisplayName(item));
            }
            System.out.println("Visible texts: " + ScanWritrMainTest.texts(main.getWindow().getDecorView()));
            // getShownDialogs() also returns dialogs that were later dismissed, so only those
            // still showing are printed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("Dialog: " + ScanWritrMainTest.texts(dialog.getWindow().getDecorView()));
                }
            }
            // Each call takes one started intent off the queue, so the loop prints them all in
            // start order and ends on null.
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                System.out.println("Started: " + started.getComponent().getClassName());
            }

            View screen = main.getWindow().getDecorView();
            // The bitmap takes the size of the laid-out window, so the PNG matches the screen as
            // it is drawn.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // Without -Dscreen.png the file is screen.png in the working directory.
            File png = new File(System.getProperty("screen.png", "screen.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png);
        } finally {
            service.stop();
        }
    }
}
