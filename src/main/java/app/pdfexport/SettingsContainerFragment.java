package app.pdfexport;

import com.evvonix.scanwritr.SettingsActivity;

/**
 * The preference fragment SettingsActivity puts in its settings_container: res/xml/preferences.xml
 * with the summaries, click handlers and account rows of SettingsActivity.SettingsFragment.
 */
public class SettingsContainerFragment extends SettingsActivity.SettingsFragment {
}
