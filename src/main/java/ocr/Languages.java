package ocr;

import com.evvonix.scanwritr.R;

import android.content.Context;

import com.evvonix.scanwritr.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that defines several ways to get a list of ocr languages
 */
public abstract class Languages {
    /**
     * Both lists are static and live for the whole process.
     */
    public static List defaultLanguages;
    public static List onlineLanguages;
    
    /**
     * Get a list of languages
     */
    public static List getLanguages(Context context) {
        if (defaultLanguages == null) {
            // Default list only of four languages
            defaultLanguages = new ArrayList();
            defaultLanguages.add(new LanguageItem(context.getString(R.string.language_english), "eng"));
            defaultLanguages.add(new LanguageItem(context.getString(R.string.language_french), "fra"));
            defaultLanguages.add(new LanguageItem(context.getString(R.string.language_spanish), "spa"));
            defaultLanguages.add(new LanguageItem(context.getString(R.string.language_german), "deu"));
        }
        // Last selected language from settings
        List selected = loadSavedLanguages();
        // Runs on every call and adds only codes not already in the list, so repeated calls do not
        // duplicate entries.
        if (selected != null) {
            List toAdd = new ArrayList();
            for (Object item : selected) {
                if (!defaultLanguages.contains(item)) {
                    toAdd.add(item);
                }
            }
            defaultLanguages.addAll(toAdd);
        }
        return defaultLanguages;
    }
    
    /**
     * Get languages with more details from online to replace defaults
     */
    public static List fetchOnlineLanguages() {
        // Only a non-empty cached list is reused. After a failure or an empty reply, the server is
        // asked again.
        if (onlineLanguages != null && onlineLanguages.size() > 0)
            return onlineLanguages;
        try {
            onlineLanguages = new ArrayList();
            // The first two characters of the default locale, e.g. "fr_FR" gives "fr".
            String locale = Locale.getDefault().toString().substring(0, 2);
            String requestUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/getocrlangs/?lang=" + locale;
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestProperty("Authorization", AppUtils.getAuthorization());
            String result = AppUtils.readStream(connection.getInputStream());
            // Parse json list
            JSONArray jsonArray = new JSONArray(result);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                // Every element needs string fields Name and Code. A missing field throws
                // JSONException, which leads to null and drops the elements read so far.
                String name = jsonObject.getString("Name");
                String code = jsonObject.getString("Code");
                onlineLanguages.add(new LanguageItem(name, code));
            }
            return onlineLanguages;
        } catch (IOException | JSONException ex) { onlineLanguages = null; AppUtils.logException(ex); }
        // Null means failure. OcrHelper shows the error dialog for it.
        return null;
    }

    /**
     * Check if a list contains a language with code
     */
    public static boolean containsCode(List languageList, String code) {
        if (languageList == null) return false;
        try {
            for (Object item : languageList) {
                // An element of another type is caught and logged, and the method returns false.
                LanguageItem language = (LanguageItem)item;
                if (language.getCode().equals(code))
                    return true;
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
        return false;
    }
    
    /**
     * Save codes + languages to settings and reuse later as default
     */
    public static void saveLanguages(String name, String code) {
        // Names and codes are stored as "+"-joined strings in matching order, e.g.
        // "English+French" and "eng+fra".
        try {
            // Last selected language saved as application setting
            AppUtils.setStringPref("languages_last_name", name);
            AppUtils.setStringPref("languages_last_code", code);
        } catch (Exception ex) { AppUtils.logException(ex); }
    }
    
    /**
     * Get codes + language names saved in settings
     */
    public static List loadSavedLanguages() {
        try {
            // Last selected language saved as application setting
            String names = AppUtils.getStringPref("languages_last_name", "");
            String codes = AppUtils.getStringPref("languages_last_code", "");
            // An empty name setting means no selection has been saved yet.
            if (names.isEmpty()) return null;
            List selected = new ArrayList();
            String[] nameSplits = names.split("\\+");
            String[] codeSplits = codes.split("\\+");
            // Names and codes are paired by index. If codes has fewer parts, the method throws and
            // null is returned.
            for (int i = 0; i < nameSplits.length; i++) {
                selected.add(new LanguageItem(nameSplits[i], codeSplits[i]));
            }
            return selected;
        } catch (Exception ex) { AppUtils.logException(ex); }
        return null;
    }

    /**
     * Get language codes like 'eng+fra+spa' for languages saved in setings
     * @param defaultResult Code to return if no language has been selected
     */
    public static String joinCodes(String defaultResult) {
        // For saved "eng+fra" this rebuilds "eng+fra", one item per code.
        List list = loadSavedLanguages();
        if (list == null) return defaultResult;
        String codes = null;
        for (Object item : list) {
            if (codes == null) codes = ((LanguageItem)item).getCode();
            else { codes += "+"; codes += ((LanguageItem)item).getCode(); }
        }
        if (codes == null) return defaultResult;
        return codes;
    }
}
