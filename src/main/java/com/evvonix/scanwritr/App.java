package com.evvonix.scanwritr;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evvonix.crop.AbxNativeCPPWrapper;


/**
 * Holds app-wide static values that are set in onCreate; the getters return null until then.
 */
public class App extends Application {
    public static Context appContext;
    public static String platformId;
    public static String language;

    public static Context getAppContext() {
        return appContext;
    }

    public static String getLanguageParams() {
        try {
            // For example, a language of "de" gives "lang=de&forcelang=yes".
            return "lang=" + language + "&forcelang=yes";
        }
        catch (Throwable e) {
            AppUtils.logException(e);

            return "lang=en";
        }
    }

    public static String getPlatformId(){
        return platformId;
    }

    public static int getPlatformIdInt(){
        // Integer.parseInt throws NumberFormatException if platformId is still null or not
        // numeric.
        return Integer.parseInt(platformId);
    }

    /**
     * Prints the trace and ends the process with exit status 1.
     */
    public void handleUncaughtException(Thread t, Throwable ex) {
        Log.getStackTraceString(ex);
        ex.printStackTrace();
        System.exit(1);
    }

    //When upgrading to new prefs model
    public final void migratePreferences() {
        // Each step is guarded, so running this on every start only changes prefs that still need
        // migrating.
        try {
            String exportQuality = AppUtils.getStringPref("pref_export_default_quality", "-1");
            // "-1" marks a quality that was never set. The older high-quality flag maps to "2",
            // otherwise "1".
            if (exportQuality.equals("-1")) {
                //Derive the default quality from the older HI/LO quality setting
                Boolean hiQuality = AppUtils.getBooleanPref("pref_export_hiq", false);
                if (hiQuality) {
                    AppUtils.setStringPref("pref_export_default_quality", "2");
                } else {
                    AppUtils.setStringPref("pref_export_default_quality", "1");
                }
            }

            // Everything in this block runs only while pref_version is below 1.
            int prefsVersion = AppUtils.getIntPref("pref_version", 0);
            if (prefsVersion < 1) {
                //Snap grid - keep current value as last used, default becomes LastUsed
                String currentGridStyle = AppUtils.getStringPref("pref_snap_grid_style", "Lines");
                AppUtils.setStringPref("pref_snap_grid_style_last", currentGridStyle);

                //Paper format - keep current value as last used, default becomes LastUsed
                String currentFormat = AppUtils.getStringPref("pref_paper_format_basic", "Auto");
                AppUtils.setStringPref("pref_paper_format_basic_last", currentFormat);

                //Document filter (enhance type) - keep current value as last used, default becomes -1
                String currentFilter = AppUtils.getStringPref("pref_def_document_enhance_type", "0");
                AppUtils.setStringPref("pref_def_document_enhance_type_last", currentFilter);

                AppUtils.setStringPref("pref_snap_grid_style", "LastUsed");
                AppUtils.setStringPref("pref_paper_format_basic", "LastUsed");
                AppUtils.setStringPref("pref_def_document_enhance_type", "-1");

                //Export original doc vs export use template - only one of them should be enabled
                Boolean exportOriginalDoc = AppUtils.getBooleanPref("pref_export_original_doc", false);
                if (AppUtils.isTemplateExportUnsupported()) {
                    AppUtils.setBooleanPref("pref_export_use_template", false);
                }
                else {
                    // Template export is the inverse of exporting the original document, so
                    // exactly one of them is enabled.
                    AppUtils.setBooleanPref("pref_export_use_template", !exportOriginalDoc);
                }

                //Binding default - max is 10
                int bindingLines = Integer.parseInt(AppUtils.getStringPref("pref_def_bind", "5"));
                if (bindingLines > 10) {
                    AppUtils.setStringPref("pref_def_bind", "10");
                }

                // Written last, so a throw earlier in the block leaves the version at 0 and the
                // block runs again next start.
                AppUtils.setIntPref("pref_version", 1);
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // A throw anywhere in this block is logged by the catch and skips every later step,
            // including the exception handler.
            App.appContext = getApplicationContext();

            //Used in various places, to avoid repeating the following.
            platformId = "" + appContext.getResources().getInteger(R.integer.platform_id);

            language = appContext.getString(R.string.sw_lang);

            AppUtils.initialize(this);

            AppUtils.initDefaults();

            AbxNativeCPPWrapper.inte(getPackageResourcePath());

            AppUtils.setNativeInfo(AbxNativeCPPWrapper.getinte());

            AppUtils.initAfterNative();

            AppUtils.refreshState(true, 0);

            migratePreferences();

            //Setup exception handler
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    handleUncaughtException(t, ex);
                }
            });
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }
}
