/*
 * Runs the OCR language choice and the OCR upload. loadLanguagesAsync fetches the online language
 * list in a BackgroundTask and brackets the wait with the listener's onLoadStart and onLoadEnd. It
 * then shows either the choice dialog or an error. showLanguageDialog lists the given languages,
 * or the defaults plus a button that starts the online load, and marks the saved selection. On OK
 * it saves the checked languages and passes their codes, joined with +, to onLanguagesChosen.
 * uploadForOcr is a blocking two-request exchange with the conversion server that returns the
 * recognized text.
 */
package ocr;

import com.evvonix.scanwritr.R;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.common.io.Files;
import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;

import app.pdfexport.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Some helpers to manage the ocr language choice dialog
 */
public abstract class OcrHelper {
    /**
     * Load the languages and ask the user to select language
     */
    public static void loadLanguagesAsync(final Activity activity, final OcrListener listener) {
        new BackgroundTask() {
            @Override public void onPreExecute() {
                listener.onLoadStart();
            }
            @Override public Object doInBackground(Object[] params) {
                return loadLanguages((Void[]) params);
            }
            public List loadLanguages(Void... urls) {
                // Returns the already loaded list when there is one, and null when the request or
                // parsing fails.
                return Languages.fetchOnlineLanguages();
            }
            @Override public void onPostExecute(Object result) {
                // When the list has been received
                showLoadedLanguages((List)result);
            }
            
            public void showLoadedLanguages(final List languages) {
                // onLoadEnd runs before any dialog appears, on failure as well as on success.
                listener.onLoadEnd();
                // A null list shows the error dialog, because showLanguageDialog would read null
                // as a request for the default list.
                if (languages != null) {
                    showLanguageDialog(activity, listener, languages);
                } else {
                    showOcrError(activity);
                }
            }
        }.execute(new Void[0]);
    }
    
    /**
     * Show the filtered languages
     */
    public static void showLanguageDialog(final Activity activity, final OcrListener listener, List languages) {
        boolean showMoreButton = false;
        // Null means the built-in defaults plus saved languages, with a More button in place of
        // Cancel.
        if (languages == null) {
            languages = Languages.getLanguages(activity);
            showMoreButton = true;
        }
        // Three parallel arrays indexed by list position; checked is also updated by the click
        // listener, so it holds the state read when OK is pressed.
        final String[] names = new String[languages.size()];
        final String[] codes = new String[languages.size()];
        final boolean[] checked = new boolean[languages.size()];
        List selected = Languages.loadSavedLanguages();
        for (int i=0; i < languages.size(); i++) {
            names[i] = ((LanguageItem)languages.get(i)).getName();
            codes[i] = ((LanguageItem)languages.get(i)).getCode();
            // An item starts checked when its code is in the last saved selection; with nothing
            // saved, containsCode receives null and returns false.
            checked[i] = Languages.containsCode(selected, codes[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(R.string.choose_language)
            .setCancelable(true)
            .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // When a language is selected
                    checked[which] = isChecked;
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // When OK is selected get the checked codes
                    String codesSelection = null;
                    String namesSelection = null;
                    // Joins checked entries in list order; with English and French checked the
                    // codes become eng+fra, and the names are joined the same way.
                    for (int i = 0; i < codes.length; i++) {
                        if (checked[i]) {
                            if (codesSelection == null) codesSelection = codes[i];
                            else codesSelection += "+" + codes[i];
                            if (namesSelection == null) namesSelection = names[i];
                            else namesSelection += "+" + names[i];
                        }
                    }
                    // With nothing checked, eng is used for this call only and the saved selection
                    // stays as it was.
                    if (codesSelection == null) {
                        codesSelection = "eng";
                    } else {
                        Languages.saveLanguages(namesSelection, codesSelection);
                    }
                    listener.onLanguagesChosen(codesSelection);
                }
            });
        if (showMoreButton) {
            builder.setNeutralButton(R.string.languages_more, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The defaults dialog closes before the online list loads; the dialog that
                    // follows has Cancel instead of More.
                    dialog.dismiss();
                    pickLanguage(activity, listener);
                }
            });
        } else {
            // Cancel, like dismissing with back, closes the dialog without calling the listener.
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Ask the user to pick a language
     */
    public static void pickLanguage(final Activity activity, final OcrListener listener) {
        loadLanguagesAsync(activity, listener);
    }
    
    /**
     * Show a generic error message dialog
     */
    public static void showOcrError(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.ocr_extract_error)
            .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Send the image to the conversion server and get a txt response
     * This method is blocking, so use only in a background thread
     */
    public static String uploadForOcr(File file, String code, String signupEmail, String pin) throws IOException, JSONException {
        // The byte count is sent as filelength along with the raw file body.
        long length = file.length();
        String spec = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/convert/?" +
                "ocrlang=" + code +
                "&ReturnOCRText=yes" + 
                "&platformid=" + App.getPlatformId() +
                "&data=" + AppUtils.getDeviceData() + "&" + App.getLanguageParams() +
                "&fileformat=jpg" +
                "&dpi=200" +
                "&filelength=" + length;

        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader(signupEmail, pin));
        // The file bytes are streamed as the POST body, and the request completes when the
        // response stream is read.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        Files.copy(file, connection.getOutputStream());

        // The reply must be a JSON object; json.get throws JSONException for a missing key, and
        // the casts throw ClassCastException unless resultcode is an integer and content and
        // transactionid are strings.
        String result = AppUtils.readStream(connection.getInputStream(), true);

        // Get the results as json
        JSONObject json = new JSONObject(result);

        // Error code
        Integer resultcode = (Integer) json.get("resultcode");
        // File name of the result on the server
        String content = (String) json.get("content");
        // This is the transaction id
        String transactionid = (String) json.get("transactionid");

        // A nonzero result code returns null and skips the second request.
        if (resultcode != 0) {
            return null;
        }

        // Get the ocr text result from the file at the server
        spec = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/getjpeg/?" +
            "ocrtext=yes&filename=" + content + "&transactionid=" + transactionid;

        // This GET reads the text stored under the returned file name and transaction id, using
        // the same authorization.
        HttpURLConnection connection2 = (HttpURLConnection) new URL(spec).openConnection();
        connection2.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader(signupEmail, pin));
        connection2.setDoInput(true);
        result = AppUtils.readStream(connection2.getInputStream(), true);
        result = result.trim();
        // Text that is empty after trimming becomes a single space, so a successful run with no
        // recognized text is never confused with the null failure result.
        return result.isEmpty() ? " " : result;
    }
}
