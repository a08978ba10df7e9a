/*
 * Hosts the preference screen. onCreate puts a SettingsContainerFragment into settings_container
 * on first creation, then looks up the fragment in that container and keeps it as
 * settingsFragment. Between onResume and onPause the activity listens for shared-preference
 * changes; each change refreshes every summary, and a change to pref_send_ana also reapplies the
 * analytics setting. The nested SettingsFragment inflates R.xml.preferences and fills summaries
 * from stored values. It also wires click handlers for clearing source files, choosing OCR
 * languages fetched in the background, and removing the Google Drive or Dropbox account. Every
 * lifecycle callback catches Throwable and passes it to AppUtils.logException instead of letting
 * it propagate.
 */
package com.evvonix.scanwritr;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import cloud.GDriveManager;
import app.pdfexport.BackgroundTask;
import app.pdfexport.SettingsContainerFragment;
import app.pdfexport.TempFileCleaner;
import ocr.LanguageItem;
import ocr.Languages;
import ocr.OcrHelper;

import java.util.List;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stored in onCreate alongside settingsFragment; nothing else in this class reads it.
     */
    public FragmentManager fragmentManager;
    /**
     * Assigned only at the end of onCreate, so it stays null if anything earlier in that try block
     * throws. getPreferenceScreenSafe checks for that case; onSharedPreferenceChanged relies on
     * its catch block instead.
     */
    public SettingsActivity.SettingsFragment settingsFragment;

    /**
     * Returns null while no fragment is held, which makes onPause and onResume skip listener
     * (un)registration rather than throw.
     */
    private PreferenceScreen getPreferenceScreenSafe()
    {
        if ( settingsFragment == null )
            return null;

        return settingsFragment.getPreferenceScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            setTheme(R.style.scanWritrMainCompatActionBar);
            setContentView(R.layout.activity_settings);

            // Runs only on first creation; after recreation the FragmentManager restores the
            // fragment itself. commitNow executes synchronously, so the findFragmentById call
            // below already sees the new fragment.
            if(savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new SettingsContainerFragment())
                        .commitNow();
            }

            // If the theme provides no action bar, this returns null. The exception that follows
            // lands in the catch below, which leaves settingsFragment unset.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(R.string.preferences_title);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The preference screen is the fragment in settings_container, new or restored.
            fragmentManager = getSupportFragmentManager();
            settingsFragment = (SettingsFragment) fragmentManager.findFragmentById(R.id.settings_container);
        }
        catch ( Throwable ex ) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The action-bar Up arrow is handled exactly like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // super runs outside the try, so only the listener removal is guarded.
        super.onPause();

        try
        {
            // Unregistering here mirrors the registration in onResume, so no change callbacks
            // arrive while the activity is paused.
            final PreferenceScreen pref = getPreferenceScreenSafe();
            if ( pref != null )
                pref.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        catch ( Throwable ex ) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // listen for changes
            final PreferenceScreen pref = getPreferenceScreenSafe();
            if ( pref != null )
                pref.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        catch ( Throwable ex ) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Refreshes all summaries on any key, not just the changed one. Only pref_send_ana has an
     * extra side effect.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        try
        {
            settingsFragment.updateSummaries();

            if (key.equals("pref_send_ana")) {
                AppUtils.applyAnalyticsSetting();
            }
        }
        catch ( Throwable ex ) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void onStart() {
        try
        {
            super.onStart();
            // Paired with reportActivityStop in onStop. super.onStart sits inside the try, so an
            // exception from it is logged rather than propagated.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch ( Throwable ex ) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void onStop() {
        try
        {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch ( Throwable ex ) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Preference UI built from R.xml.preferences; its summaries are recomputed by updateSummaries
     * whenever the activity reports a change.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Both account preferences are kept as fields so that either removal handler can pass the
         * pair to FileTransferUtils.removeAccount.
         */
        public Preference driveAccountPref;
        public Preference dropboxAccountPref;

        public void showLanguageDialog(final Preference pref, List<LanguageItem> onlineLanguages)
        {
            // names, codes and checked are parallel arrays indexed like onlineLanguages. The
            // dialog and the OK handler both read them by the same index.
            final String[] names = new String[ onlineLanguages.size() ];
            final String[] codes = new String[ onlineLanguages.size() ];
            final boolean[] checked = new boolean[ onlineLanguages.size() ];

            final List<LanguageItem> currentLangs = Languages.loadSavedLanguages();

            for( int i=0; i< onlineLanguages.size(); i++ )
            {
                names[i] = onlineLanguages.get(i).getName();
                codes[i] = onlineLanguages.get(i).getCode();

                // Pre-ticks every online language whose code appears among the saved languages.
                checked[i] = Languages.containsCode(currentLangs, codes[i]);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.choose_language)
                    .setCancelable(true).setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Writes into the same checked array that was given to
                            // setMultiChoiceItems, so the OK handler sees the user's final ticks.
                            checked[which] = isChecked;
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Joins the ticked entries with "+" in list order. For example,
                            // ticking entries with codes c1 and c3 and names N1 and N3 gives
                            // joinedCodes "c1+c3" and joinedNames "N1+N3".
                            String joinedNames = null, joinedCodes = null;
                            for (int i = 0; i < codes.length; i++) {
                                if (checked[i]) {
                                    if ( joinedCodes == null )
                                        joinedCodes = codes[i];
                                    else
                                        joinedCodes = joinedCodes + "+" + codes[i];

                                    if ( joinedNames == null )
                                        joinedNames = names[i];
                                    else
                                        joinedNames = joinedNames + "+" + names[i];
                                }
                            }

                            // With nothing ticked both strings stay null, so OK changes neither
                            // the stored preferences nor the summary.
                            if ( joinedCodes != null ) {
                                // "choose" is what the other methods compare against "last" to
                                // decide between the two summary texts.
                                AppUtils.setStringPref("pref_ocr_language", "choose");
                                AppUtils.setStringPref("pref_ocr_lang_autoimport_names", joinedNames);
                                AppUtils.setStringPref("pref_ocr_lang_autoimport_codes", joinedCodes);

                                pref.setSummary(getActivity().getString(R.string.ocr_language_use_selection).replace("#langs#", joinedNames));
                            }
                        }
                    });

            // A null listener means Cancel only dismisses the dialog and discards the ticks.
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }

        /**
         * Asks for confirmation first; only the Yes button starts TempFileCleaner.startCleanup
         * with type -1 and then shows the completion toast.
         */
        public final void deleteSourceFiles()
        {
            try {
                AppUtils.showConfirmDialog(getActivity(), R.string.preferences_delete_source_files, R.string.preferences_delete_source_files_prompt, false,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    int type = -1;

                                    TempFileCleaner.startCleanup(type);
                                    Toast.makeText(getActivity(), R.string.preferences_delete_source_files_completed, Toast.LENGTH_SHORT).show();
                                }
                                catch ( Throwable ex ) {
                                    AppUtils.logException( ex );
                                }
                            }
                        }, null, R.string.yes, R.string.no );
            }
            catch ( Throwable ex ) {
                AppUtils.logException(ex);
            }
        }

        public final void loadLanguages(final Preference pref)
        {
            try
            {
                // Fetches the online language list in doInBackground; onPostExecute then opens the
                // dialog on the UI thread.
                BackgroundTask<Object, Void, List<LanguageItem>> task = new BackgroundTask<Object, Void, List<LanguageItem>>()
                {
                    @Override
                    public void onPostExecute(List<LanguageItem> languages) {
                        onLanguagesLoaded(languages); }

                    @Override
                    public List<LanguageItem> doInBackground(Object... params) {
                        return Languages.fetchOnlineLanguages();
                    }

                    public void onLanguagesLoaded(List<LanguageItem> onlineLanguages)
                    {
                        // A null list shows the OCR error through OcrHelper instead of the dialog,
                        // and leaves the preference untouched.
                        if ( onlineLanguages != null )
                            showLanguageDialog(pref, onlineLanguages);
                        else
                        {
                            OcrHelper.showOcrError(getActivity());
                        }
                    }
                };

                // Only the task's start is guarded here. Failures in onPostExecute happen later
                // and are not caught by this block.
                task.execute();
            }
            catch ( Exception X ) {
                AppUtils.logException( X );
            }
        }

        /**
         * Offers two options: index 0 uses the last language, index 1 chooses languages.
         */
        public final void showLanguageChoice(final Preference pref)
        {
            String langCode = AppUtils.getStringPref("pref_ocr_language", "last");

            String[] settings = new String[] { getActivity().getString(R.string.ocr_language_use_last), getActivity().getString(R.string.ocr_language_choose) };

            // Any stored value other than "last", such as "choose", preselects index 1. The
            // default "last" preselects index 0.
            final int selected = !langCode.equals("last") ? 1 : 0;

            new AlertDialog.Builder(getActivity()).setTitle(R.string.choose_language).setSingleChoiceItems(settings, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    // Re-picking "use last" when it is already selected does nothing. Picking it
                    // from index 1 stores "last". Picking index 1 always reloads the online list,
                    // even if it is already selected, so an existing selection can be edited.
                    if ( which == 0 && which == selected )
                    {
                        // do nothing
                        return;
                    }
                    else if ( which == 0 ) {
                        AppUtils.setStringPref("pref_ocr_language", "last");
                        pref.setSummary(getActivity().getString(R.string.ocr_language_use_last));
                    }
                    else
                        loadLanguages(pref);
                }
            }).show();
        }

        /**
         * Falls back to the language_english string when no names have been stored yet.
         */
        public final void updateLanguageSummary()
        {
            Preference ocrLang = findPreference("pref_ocr_language");
            String ocrLangOption = AppUtils.getStringPref("pref_ocr_language", "last");
            String langNames = AppUtils.getStringPref("pref_ocr_lang_autoimport_names", getString(R.string.language_english));

            if ( ocrLangOption.equals("last") )
                ocrLang.setSummary(getActivity().getString(R.string.ocr_language_use_last));
            else
                ocrLang.setSummary(getActivity().getString(R.string.ocr_language_use_selection).replace("#langs#", langNames));
        }

        /**
         * Each summary is looked up as a string resource whose name embeds the stored value. For
         * example, the default grid style "LastUsed" yields
         * preferences_default_grid_style_LastUsed_summary.
         */
        public final void updateSummaries()
        {
            try
            {
                final String pkgName = getActivity().getPackageName();

                Log.d("PREFS", "updateSummaries: " + pkgName);

                try {
                    final Resources res = getResources();

                    // getIdentifier returns 0 for an unknown name. getString(0) then throws, the
                    // inner catch swallows it, and the remaining summaries in this block are
                    // skipped; the document-name summary below still runs.
                    final int resId1 = res.getIdentifier("preferences_default_grid_style_" + AppUtils.getStringPref("pref_snap_grid_style", "LastUsed") + "_summary", "string", pkgName);
                    findPreference("pref_snap_grid_style").setSummary(getString(resId1));

                    final int resId2 = res.getIdentifier("preferences_default_paper_size_" + AppUtils.getStringPref("pref_paper_format_basic", "LastUsed") + "_summary", "string", pkgName);
                    findPreference("pref_paper_format_basic").setSummary(getString(resId2));

                    final int resId3 = res.getIdentifier("preferences_default_share_format_" + AppUtils.getStringPref("pref_export_share_format", "0") + "_summary", "string", pkgName);
                    findPreference("pref_export_share_format").setSummary(getString(resId3));

                    // Resource names cannot contain '-', so a stored "-1" becomes
                    // preferences_default_enhance_type__1_summary.
                    final int resId4 = res.getIdentifier("preferences_default_enhance_type_" + AppUtils.getStringPref("pref_def_document_enhance_type", "-1").replace("-", "_") + "_summary", "string", pkgName);
                    findPreference("pref_def_document_enhance_type").setSummary(getString(resId4));

                    final int resId5 = res.getIdentifier("preferences_delete_old_source_files_" + AppUtils.getStringPref("pref_def_auto_del_old_source_files", "0") + "_summary", "string", pkgName);
                    findPreference("pref_def_auto_del_old_source_files").setSummary(getString(resId5));

                    final int resId6 = res.getIdentifier("preference_export_default_quality_" + AppUtils.getStringPref("pref_export_default_quality", "1") + "_summary", "string", pkgName);
                    findPreference("pref_export_default_quality").setSummary(getString(resId6));

                    final int resId7 = res.getIdentifier("preferences_ocr_" + AppUtils.getStringPref("pref_ocr", "never") + "_summary", "string", pkgName);
                    findPreference("pref_ocr").setSummary(getString(resId7));

                    updateLanguageSummary();

                    // Favourite e-mail summaries show the raw stored address, or an empty summary
                    // when none is set.
                    if (AppUtils.isFavoritesEnabled()) {
                        findPreference("pref_fav_email_1").setSummary(AppUtils.getStringPref("pref_fav_email_1", ""));
                        findPreference("pref_fav_email_2").setSummary(AppUtils.getStringPref("pref_fav_email_2", ""));
                        findPreference("pref_fav_email_3").setSummary(AppUtils.getStringPref("pref_fav_email_3", ""));
                    }
                }
                catch ( Exception ignored ) {
                    // ignore
                }
                Log.d("PREFS", "updateSummaries: continue");

                // Trimming makes a whitespace-only name count as empty. For example, "  Scan "
                // becomes "Scan" and replaces #name#, while "   " falls back to the generic
                // summary.
                String docName = AppUtils.getStringPref("pref_def_doc_name", "").trim();
                if (docName.length() < 1) {
                    findPreference("pref_def_doc_name").setSummary(getString(R.string.preferences_default_document_name_summary));
                } else {
                    String docNameSummary = getString(R.string.preferences_default_document_name_summary_name).replace("#name#", docName);
                    findPreference("pref_def_doc_name").setSummary(docNameSummary);
                }
                Log.d("PREFS", "updateSummaries: done");
            }
            catch ( Throwable ex )
            {
                AppUtils.logException(ex);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Must follow setPreferencesFromResource, because updateSummaries and the
            // findPreference calls below need the inflated screen.
            updateSummaries();

            Preference deleteCached = findPreference("pref_delete_cached_files");
            deleteCached.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        deleteSourceFiles();
                        // Both paths return true, so a click is always reported as handled, even
                        // when deleteSourceFiles throws.
                        return true;
                    }
                    catch( Throwable X ) {
                        AppUtils.logException( X );
                    }
                    return true;
                }
            });

            Preference ocrPref = findPreference("pref_ocr_language");
            ocrPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showLanguageChoice(preference);
                    // Returning false leaves the click unconsumed, so the preference's own default
                    // click handling can still run after this dialog is shown.
                    return false;
                }
            });

            // The handlers below read dropboxAccountPref, which is assigned only further down.
            // This works because they run on a later click, after onCreatePreferences has
            // finished.
            driveAccountPref = findPreference("pref_delete_google_drive_account" );
            driveAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.remove_google_drive_account);
                    alert.setMessage(R.string.remove_gdrive_dialog_info);
                    alert.setNegativeButton(R.string.cancel, null );
                    alert.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            // Both preferences are passed so that removeAccount can update either
                            // one.
                            FileTransferUtils.removeAccount(GDriveManager.getInstance(), getActivity(), driveAccountPref, dropboxAccountPref);
                        }
                    });
                    alert.show();

                    return true;
                }
            });
            String driveUserName = AppState.getGoogleAccountName();
            // A null account name disables the removal entry and shows the "no account" summary
            // instead of a user name.
            if ( driveUserName != null )
            {
                driveAccountPref.setEnabled(true);
                driveAccountPref.setSummary(getContext().getString(R.string.user_account).replace("#user#", driveUserName));
            }
            else
            {
                driveAccountPref.setEnabled(false);
                driveAccountPref.setSummary(R.string.no_gdrive_account);
            }

            dropboxAccountPref = findPreference("pref_delete_dropbox_account" );
            dropboxAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.remove_dropbox_account);
                    alert.setMessage(R.string.remove_dropbox_dialog_info);
                    alert.setNegativeButton(R.string.cancel, null );
                    alert.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            FileTransferUtils.removeAccount(DropboxManager.getInstance(), getActivity(), driveAccountPref, dropboxAccountPref);
                        }
                    });
                    alert.show();

                    return true;
                }
            });

            // A non-null but empty Dropbox name enables the preference yet keeps whatever summary
            // it already had. Only a non-empty name is substituted for #user#.
            String dropboxUserName = AppState.getDropboxAccountName();
            if ( dropboxUserName != null )
            {
                dropboxAccountPref.setEnabled(true);
                if ( dropboxUserName.isEmpty() == false)
                    dropboxAccountPref.setSummary(getContext().getString(R.string.user_account).replace("#user#", dropboxUserName));
            }
            else
            {
                dropboxAccountPref.setEnabled(false);
                dropboxAccountPref.setSummary(R.string.no_dropbox_account);
            }
        }
    }
}
