/*
 * Checks that App.onCreate performs its startup work and a one-time preference migration. The
 * migration is keyed on the integer pref_version. setUp clears the preferences and resets the
 * static state that onCreate writes: the default uncaught-exception handler, AppUtils.nativeInfo
 * and AppUtils.reloadPending. Each assertion therefore proves something onCreate did itself and
 * not something left over from an earlier test.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    App app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so onCreate later reads an empty store and not a pending
        // asynchronous edit.
        prefs.edit().clear().commit();
        // Clearing the handler makes the final assertion of the first test meaningful, because a
        // handler can then only come from onCreate.
        Thread.setDefaultUncaughtExceptionHandler(null);
        AppUtils.nativeInfo = "";
        AppUtils.reloadPending = false;
    }

    @Test
    public void startRunsEveryStepAndMigratesTheOldPreferences() {
        // Seeds version-0 values; the assertions below show the migration maps hiq=true to quality
        // "2", moves the old grid style to pref_snap_grid_style_last and replaces it with
        // "LastUsed", rewrites bind "12" as "10", and stamps version 1.
        prefs.edit().putInt("pref_version", 0).putBoolean("pref_export_hiq", true)
                .putString("pref_snap_grid_style", "Dots").putString("pref_def_bind", "12").commit();

        app.onCreate();

        assertEquals(1, App.getPlatformIdInt());
        assertEquals("lang=en&forcelang=yes", App.getLanguageParams());
        assertSame(app, AppUtils.context);
        assertTrue(new File(AppUtils.getDocumentsDir()).isDirectory());
        assertTrue(AppUtils.nativeInfo.startsWith(new File(app.getPackageResourcePath()).getName() + ":"));
        assertTrue(AppUtils.reloadPending);
        assertEquals("2", prefs.getString("pref_export_default_quality", null));
        assertEquals("Dots", prefs.getString("pref_snap_grid_style_last", null));
        assertEquals("LastUsed", prefs.getString("pref_snap_grid_style", null));
        assertEquals("10", prefs.getString("pref_def_bind", null));
        assertEquals(1, prefs.getInt("pref_version", 0));
        // The installed handler's class is declared inside App, so it is a nested class of App.
        assertSame(App.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
    }

    @Test
    public void migratedPreferencesAreNotMigratedAgain() {
        // With pref_version already 1 the migration must be skipped: the grid style stays "Dots",
        // no _last key is written, and quality ends up "1" instead of the migrated "2".
        prefs.edit().putInt("pref_version", 1).putString("pref_snap_grid_style", "Dots").commit();

        app.onCreate();

        assertEquals("1", prefs.getString("pref_export_default_quality", null));
        assertEquals("Dots", prefs.getString("pref_snap_grid_style", null));
        assertFalse(prefs.contains("pref_snap_grid_style_last"));
    }
}
