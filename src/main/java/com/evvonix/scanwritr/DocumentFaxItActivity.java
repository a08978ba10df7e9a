/*
 * Sends a PDF as a fax through a web service: it checks the stored account, shows the token
 * balance and price, builds a dialing number from a country prefix and typed digits, gets a
 * confirmation text from the server and then uploads the file. Each network step is a
 * BackgroundTask subclass, and the steps chain through onPostExecute: TestAccountTask starts
 * TokensTask and PriceTask, doSendFax starts ConfirmFaxTask, and confirming starts SendFaxTask.
 * Progress through the flow lives in DocumentFaxState, which the activity attaches to in onCreate,
 * detaches from in onDestroy and informs of page changes, so a recreated instance resumes instead
 * of starting over. Speed-fax contacts are a name-to-"code_number" map serialized to a data file
 * and shown in a spinner and a searchable list. Numbered orientation locks keep the screen
 * orientation fixed while a step runs.
 */
package com.evvonix.scanwritr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.io.Files;

import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentFaxState;

import auth.GoogleAuthConfig;

import account.PasswordUpgrader;
import account.UpgradeMode;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The task and adapter classes are non-static inner classes, so they read and write this
 * activity's fields directly; fields such as phoneNumber, pages, fileLength, transactionId and
 * statusMessage carry data from one step of the flow to the next.
 */
public class DocumentFaxItActivity extends AppCompatActivity {

    /**
     * Path of the PDF to fax, taken from the FILENAME extra or empty when that extra is absent;
     * startFaxing reads its length and SendFaxTask uploads its bytes when the file exists.
     */
    public String filePath = "";
    /**
     * Full dialing string built by doSendFax from the shown country prefix followed by the cleaned
     * digits; ConfirmFaxTask and SendFaxTask both put it in their request URLs.
     */
    public String phoneNumber = "";
    /**
     * First two characters of the default locale's string form, set in startFaxing; for example
     * "en_US" gives "en".
     */
    public String languageCode = "";
    /**
     * Page count from the PAGENO extra, 0 when absent; it is shown on screen and sent with the
     * confirmation and price requests.
     */
    public int pages = 0;
    /**
     * Byte length of filePath, measured in startFaxing. File.length returns 0 for a missing file,
     * and SendFaxTask sends this value as filelength.
     */
    public long fileLength = 0;
    /**
     * Text for statusText. SendFaxTask writes it before each publishProgress, and updateProgress
     * copies it into the view.
     */
    public String statusMessage = "";
    /**
     * Country name read from the last_country_faxed preference in setupCountrySpinner; SendFaxTask
     * compares the selected country with it before saving the preference.
     */
    public String lastCountry = "";
    public AlertDialog saveDialog = null;
    public TextView statusText = null;
    public EditText faxNumberField = null;
    public Spinner countrySpinner = null;
    public Spinner speedFaxSpinner = null;
    public TextView countryCodeText = null;
    public TextView pageCountText = null;
    public TextView costText = null;
    public TextView totalText = null;
    public EditText speedSaveNameField = null;
    public ListView contactsList = null;
    public EditText searchField = null;
    public Button addContactButton = null;
    public Button chooseContactButton = null;
    public AbxViewFlipper flipper = null;
    /**
     * Set only when ConfirmFaxTask gets a non-zero transaction id, and sent by SendFaxTask as the
     * transactionid query value; it is 0 until a confirmation succeeds.
     */
    public long transactionId = 0;
    public AlertDialog faxErrorDialog = null;
    public AlertDialog speedFaxDialog = null;
    public AlertDialog sendErrorDialog = null;
    public AlertDialog priceErrorDialog = null;
    public AlertDialog resultDialog = null;
    public AlertDialog uploadErrorDialog = null;
    public AlertDialog tokenErrorDialog = null;
    public AlertDialog confirmDialog = null;
    /**
     * Registered in onCreate. Its result goes to onSendResult, which either restarts the account
     * check or leaves the screen.
     */
    public ActivityResultLauncher<Intent> accountSettingsLauncher;
    /**
     * Requested orientation read when the instance is constructed; unlockOrientation restores it
     * once no lock id remains.
     */
    public final int originalOrientation = getRequestedOrientation();
    /**
     * Integer ids of the steps that hold the orientation: 1 for the account check, 2 for the
     * confirmation, 3 for the upload. The orientation stays fixed while any id is present.
     */
    public ArrayList orientationLocks = new ArrayList();

    /**
     * Localized country name mapped to its dialing prefix, such as "+44". Several names share one
     * prefix, for example "+61", "+262" and "+672", so going from a prefix back to a name does not
     * give a unique answer.
     */
    public HashMap countryCodes = null;
    /**
     * Static, so it holds the English text until onCreate replaces it with the localized string.
     * loadCountryCodes uses it as a key and setupCountrySpinner as the default preference value,
     * so the replacement has to come first.
     */
    public static String defaultCountryName = "United States and Canada"; // NO STRINGRESID
    /**
     * Contact name mapped to "<code>_<number>", loaded by loadSpeedFaxContacts and written back by
     * saveSpeedFaxContacts after each change. It stays null until loadCountryCodes has run, and
     * that is what the null checks before loading test.
     */
    public HashMap speedFaxContacts = null;
    /**
     * Stored in AppUtils.getDataFolder(true) as a serialized HashMap from name to "<code>_<number>".
     */
    public String contactsFileName = "faxcontacts.dat";
    /**
     * Created by showContacts; the search watcher does nothing while it is still null.
     */
    public ContactsAdapter contactsAdapter = null;

    /**
     * Adds the id only once, so a step that locks twice still needs just one unlock, then fixes
     * the orientation to the value AppUtils.getScreenOrientation gives for this activity. Example:
     * with locks [1], lockOrientation(2) gives [1, 2].
     */
    private void lockOrientation(Integer lockId) {

        if (!orientationLocks.contains(lockId))
        {
            orientationLocks.add(lockId);
        }
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
    }

    /**
     * Because lockId is an Integer, ArrayList.remove(Object) runs and removes the id itself, not
     * the element at that index. The original orientation comes back only when the list is empty:
     * from [1, 2], unlocking 1 leaves [2] and the orientation stays fixed.
     */
    private void unlockOrientation(Integer lockId) {

        orientationLocks.remove(lockId);
        if (orientationLocks.size() < 1)
        {
            setRequestedOrientation(originalOrientation);
        }
    }

    /**
     * Besides enabling the button, dims it to a quarter opacity when disabled. onCreate and the
     * fax-number watcher enable it only when the cleaned number is not empty.
     */
    public final void setAddButtonEnabled(Boolean enable) {

        addContactButton.setEnabled(enable);
        if (enable)
        {
            AppUtils.setViewAlpha(addContactButton, 1f);
        }
        else
        {
            AppUtils.setViewAlpha(addContactButton, 0.25f);
        }
    }

    /**
     * Same pattern for the choose button. onCreate enables it when at least one contact is saved,
     * and saveContact enables it after every save.
     */
    public final void setChooseButtonEnabled(Boolean enable) {

        chooseContactButton.setEnabled(enable);
        if (enable)
        {
            AppUtils.setViewAlpha(chooseContactButton, 1f);
        }
        else
        {
            AppUtils.setViewAlpha(chooseContactButton, 0.25f);
        }
    }

    /**
     * Trims the input and removes spaces, hyphens and parentheses, keeping every other character,
     * such as '+' or '.'. Example: " (020) 7123-4567 " becomes "02071234567". A null argument
     * throws NullPointerException.
     */
    public final String cleanNumber(String strIn) {

        String strOut = strIn.trim();
        strOut = strOut.replace(" ", "");
        strOut = strOut.replace("-", "");
        strOut = strOut.replace("(", "");
        return strOut.replace(")", "");
    }

    /**
     * Starts the account check. onCreate calls it when no flow is under way, and onSendResult
     * calls it after account settings return. It reports page 2, records the file length, takes
     * lock 1 and starts TestAccountTask, whose onPostExecute releases the lock. If anything here
     * throws, the fax error dialog appears and lock 1 is released at once.
     */
    public final void startFaxing(String username, String password)
    {
        try
        {
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P300");

            statusText.setText("");
            DocumentFaxState.notifyPageIndex(2);
            // substring(0, 2) throws when the locale string is shorter than two characters; that
            // case ends in the catch below with the fax error dialog.
            languageCode = Locale.getDefault().toString().substring(0, 2);
            File f = new File(filePath);
            fileLength = f.length();

            // The lock is taken before the task starts, so the orientation stays fixed for the
            // whole check.
            lockOrientation(1);

            TestAccountTask testAccountTask = new TestAccountTask(username, password);
            testAccountTask.execute();
        }
        catch(Exception ex)
        {
            Resources res = getResources();
            faxErrorDialog = AppUtils.showMessageDialog(this, res.getString(R.string.fax), res.getString(R.string.fax_error), true, null);
            AppUtils.logException(this.getApplication(), getApplicationContext(), ex);

            unlockOrientation(1);
        }
    }

    /**
     * Asks for a name in an input dialog and hands it to saveContact, which stores the current
     * prefix and number under it and ignores an empty name. The dialog is kept in saveDialog so
     * that onPause can dismiss it.
     */
    public void addToContacts(View view)
    {
        try
        {
            saveDialog = AppUtils.showInputDialog(this, R.string.save, "", 255, new AppUtils.InputCallback() {
                @Override
                public void onInput(String name) {
                    try
                    {
                        saveContact(name);
                    }
                    catch (Throwable e)
                    {
                        AppUtils.logException(e);
                    }
                }
            }, null, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns the first key whose value equals item, in HashMap iteration order, which has no
     * defined ordering; when two keys share a value, which one comes back is not fixed. Returns ""
     * when nothing matches. Each value is cast to String before equals, so a null value throws.
     */
    public final String findKeyByValue(HashMap hashMap, String item)
    {
        for (Object objKey : hashMap.keySet())
        {
            String key = (String)objKey;

            String value = (String)hashMap.get(key);
            if (value.equals(item))
            {
                return key;
            }
        }

        return "";
    }

    /**
     * Back handling shared by the system back callback, the toolbar home button, goBack and the
     * fax result dialog. From the contacts page, flipper child 3, it only reports page 1 to
     * DocumentFaxState and keeps the activity open; from any other page it cancels the flow and
     * finishes.
     */
    public void handleBack()
    {
        try
        {
            if (flipper.getDisplayedChild() == 3)
            {
                DocumentFaxState.notifyPageIndex(1);
                return;
            }

            // Cancelling before finish lets later code see isCancelled: SendFaxTask then returns
            // an empty result and shows no dialog, and onCreate stops before building its views.
            DocumentFaxState.cancel();
            finish();
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Click handler that turns the form into phoneNumber and asks the server for a confirmation
     * text. Lock 2 is taken here and released when the confirmation or refusal dialog is
     * dismissed, or at once if this method throws.
     */
    public void doSendFax(android.view.View v)
    {
        try
        {
            lockOrientation(2);

            String fax = faxNumberField.getText().toString();
            fax = cleanNumber(fax);

            // The shown prefix and the cleaned digits are joined with nothing between them, so
            // "+44" and "7123 4567" give "+4471234567".
            phoneNumber = countryCodeText.getText().toString() + fax;

            try
            {
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(faxNumberField.getWindowToken(), 0);
            }
            catch (Throwable e)
            {
            }

            // TestAccountTask stores the credentials in these preferences after a successful
            // check, including a refreshed token or an upgraded password.
            String username = AppUtils.getStringPref("evvonix_username", "");
            String password = AppUtils.getStringPref("evvonix_password", "");
            DocumentFaxState.notifyPageIndex(2);

            ConfirmFaxTask confirmFaxTask = new ConfirmFaxTask(username, password);
            confirmFaxTask.execute();
        }
        catch(Throwable ex)
        {
            AppUtils.logException(ex);

            sendErrorDialog = AppUtils.showMessageDialog(this, R.string.send_fax, R.string.fax_error, false, null);

            unlockOrientation(2);
        }
    }

    /**
     * Rebuilds the name-to-prefix table from localized string resources on each call, then loads
     * the contacts file, so both tables are non-null afterwards. Every key except the default
     * comes from getString, so the keys follow the current locale.
     */
    public final void loadCountryCodes()
    {
        countryCodes = new HashMap();

        // defaultCountryName must already hold the localized name, which onCreate sets before any
        // table is loaded; otherwise this key would not match the default value of
        // last_country_faxed read in setupCountrySpinner.
        countryCodes.put(defaultCountryName, "+1");
        countryCodes.put(getResources().getString(R.string.fax_country_italy), "+39");
        countryCodes.put(getResources().getString(R.string.fax_country_germany), "+49");
        countryCodes.put(getResources().getString(R.string.fax_country_united_kingdom), "+44");
        countryCodes.put(getResources().getString(R.string.fax_country_albania), "+355");
        countryCodes.put(getResources().getString(R.string.fax_country_algeria), "+213");
        countryCodes.put(getResources().getString(R.string.fax_country_american_samoa), "+1684");
        countryCodes.put(getResources().getString(R.string.fax_country_andorra), "+376");
        countryCodes.put(getResources().getString(R.string.fax_country_angola), "+244");
        countryCodes.put(getResources().getString(R.string.fax_country_anguilla), "+1264");
        countryCodes.put(getResources().getString(R.string.fax_country_antarctica), "+672");
        countryCodes.put(getResources().getString(R.string.fax_country_antigua_and_barbuda), "+1268");
        countryCodes.put(getResources().getString(R.string.fax_country_argentina), "+54");
        countryCodes.put(getResources().getString(R.string.fax_country_armenia), "+374");
        countryCodes.put(getResources().getString(R.string.fax_country_aruba), "+297");
        countryCodes.put(getResources().getString(R.string.fax_country_ascension_island), "+247");
        countryCodes.put(getResources().getString(R.string.fax_country_australia), "+61");
        countryCodes.put(getResources().getString(R.string.fax_country_austria), "+43");
        countryCodes.put(getResources().getString(R.string.fax_country_azerbaijan), "+994");
        countryCodes.put(getResources().getString(R.string.fax_country_bahamas), "+1242");
        countryCodes.put(getResources().getString(R.string.fax_country_bahrain), "+973");
        countryCodes.put(getResources().getString(R.string.fax_country_bangladesh), "+880");
        countryCodes.put(getResources().getString(R.string.fax_country_barbados), "+1246");
        countryCodes.put(getResources().getString(R.string.fax_country_belarus), "+375");
        countryCodes.put(getResources().getString(R.string.fax_country_belgium), "+32");
        countryCodes.put(getResources().getString(R.string.fax_country_belize), "+501");
        countryCodes.put(getResources().getString(R.string.fax_country_benin), "+229");
        countryCodes.put(getResources().getString(R.string.fax_country_bermuda), "+1441");
        countryCodes.put(getResources().getString(R.string.fax_country_bhutan), "+975");
        countryCodes.put(getResources().getString(R.string.fax_country_bolivia), "+591");
        countryCodes.put(getResources().getString(R.string.fax_country_bosnia_and_herzegovina), "+387");
        countryCodes.put(getResources().getString(R.string.fax_country_botswana), "+267");
        countryCodes.put(getResources().getString(R.string.fax_country_brazil), "+55");
        countryCodes.put(getResources().getString(R.string.fax_country_british_virgin_islands), "+1284");
        countryCodes.put(getResources().getString(R.string.fax_country_brunei), "+673");
        countryCodes.put(getResources().getString(R.string.fax_country_bulgaria), "+359");
        countryCodes.put(getResources().getString(R.string.fax_country_burkina_faso), "+226");
        countryCodes.put(getResources().getString(R.string.fax_country_burundi), "+257");
        countryCodes.put(getResources().getString(R.string.fax_country_cambodia), "+855");
        countryCodes.put(getResources().getString(R.string.fax_country_cameroon), "+237");
        countryCodes.put(getResources().getString(R.string.fax_country_cape_verde), "+238");
        countryCodes.put(getResources().getString(R.string.fax_country_cayman_islands), "+1345");
        countryCodes.put(getResources().getString(R.string.fax_country_central_african_republic), "+236");
        countryCodes.put(getResources().getString(R.string.fax_country_chad), "+235");
        countryCodes.put(getResources().getString(R.string.fax_country_chile), "+56");
        countryCodes.put(getResources().getString(R.string.fax_country_china), "+86");
        countryCodes.put(getResources().getString(R.string.fax_country_christmas_island), "+61");
        countryCodes.put(getResources().getString(R.string.fax_country_colombia), "+57");
        countryCodes.put(getResources().getString(R.string.fax_country_comoros), "+269");
        countryCodes.put(getResources().getString(R.string.fax_country_congo), "+242");
        countryCodes.put(getResources().getString(R.string.fax_country_cook_islands), "+682");
        countryCodes.put(getResources().getString(R.string.fax_country_costa_rica), "+506");
        countryCodes.put(getResources().getString(R.string.fax_country_croatia), "+385");
        countryCodes.put(getResources().getString(R.string.fax_country_cuba), "+53");
        countryCodes.put(getResources().getString(R.string.fax_country_cyprus), "+357");
        countryCodes.put(getResources().getString(R.string.fax_country_czech_republic), "+420");
        countryCodes.put(getResources().getString(R.string.fax_country_denmark), "+45");
        countryCodes.put(getResources().getString(R.string.fax_country_diego_garcia), "+246");
        countryCodes.put(getResources().getString(R.string.fax_country_djibouti), "+253");
        countryCodes.put(getResources().getString(R.string.fax_country_dominica), "+1767");
        countryCodes.put(getResources().getString(R.string.fax_country_dominican_republic), "+1809");
        countryCodes.put(getResources().getString(R.string.fax_country_dominican_republic), "+1829");
        countryCodes.put(getResources().getString(R.string.fax_country_dominican_republic), "+1849");
        countryCodes.put(getResources().getString(R.string.fax_country_ecuador), "+593");
        countryCodes.put(getResources().getString(R.string.fax_country_egypt), "+20");
        countryCodes.put(getResources().getString(R.string.fax_country_el_salvador), "+503");
        countryCodes.put(getResources().getString(R.string.fax_country_equatorial_guinea), "+240");
        countryCodes.put(getResources().getString(R.string.fax_country_eritrea), "+291");
        countryCodes.put(getResources().getString(R.string.fax_country_estonia), "+372");
        countryCodes.put(getResources().getString(R.string.fax_country_ethiopia), "+251");
        countryCodes.put(getResources().getString(R.string.fax_country_faroe_islands), "+298");
        countryCodes.put(getResources().getString(R.string.fax_country_falkland_islands), "+500");
        countryCodes.put(getResources().getString(R.string.fax_country_fiji), "+679");
        countryCodes.put(getResources().getString(R.string.fax_country_finland), "+358");
        countryCodes.put(getResources().getString(R.string.fax_country_france), "+33");
        countryCodes.put(getResources().getString(R.string.fax_country_french_antilles), "+596");
        countryCodes.put(getResources().getString(R.string.fax_country_french_guiana), "+594");
        countryCodes.put(getResources().getString(R.string.fax_country_french_polynesia), "+689");
        countryCodes.put(getResources().getString(R.string.fax_country_gabon_), "+241");
        countryCodes.put(getResources().getString(R.string.fax_country_gambia), "+220");
        countryCodes.put(getResources().getString(R.string.fax_country_georgia), "+995");
        countryCodes.put(getResources().getString(R.string.fax_country_ghana), "+233");
        countryCodes.put(getResources().getString(R.string.fax_country_gibraltar), "+350");
        countryCodes.put(getResources().getString(R.string.fax_country_greece_), "+30");
        countryCodes.put(getResources().getString(R.string.fax_country_greenland), "+299");
        countryCodes.put(getResources().getString(R.string.fax_country_grenada), "+1473");
        countryCodes.put(getResources().getString(R.string.fax_country_guadeloupe), "+590");
        countryCodes.put(getResources().getString(R.string.fax_country_guantanamo_bay), "+5399");
        countryCodes.put(getResources().getString(R.string.fax_country_guatemala), "+502");
        countryCodes.put(getResources().getString(R.string.fax_country_guinea), "+224");
        countryCodes.put(getResources().getString(R.string.fax_country_guinea_bissau), "+245");
        countryCodes.put(getResources().getString(R.string.fax_country_guyana), "+592");
        countryCodes.put(getResources().getString(R.string.fax_country_haiti), "+509");
        countryCodes.put(getResources().getString(R.string.fax_country_honduras), "+504");
        countryCodes.put(getResources().getString(R.string.fax_country_hong_kong), "+852");
        countryCodes.put(getResources().getString(R.string.fax_country_hungary), "+36");
        countryCodes.put(getResources().getString(R.string.fax_country_iceland), "+354");
        countryCodes.put(getResources().getString(R.string.fax_country_india), "+91");
        countryCodes.put(getResources().getString(R.string.fax_country_indonesia), "+62");
        countryCodes.put(getResources().getString(R.string.fax_country_inmarsat), "+870");
        countryCodes.put(getResources().getString(R.string.fax_country_iran), "+98");
        countryCodes.put(getResources().getString(R.string.fax_country_iraq), "+964");
        countryCodes.put(getResources().getString(R.string.fax_country_ireland), "+353");
        countryCodes.put(getResources().getString(R.string.fax_country_israel), "+972");
        countryCodes.put(getResources().getString(R.string.fax_country_ivory_coast), "+225");
        countryCodes.put(getResources().getString(R.string.fax_country_jamaica), "+1876");
        countryCodes.put(getResources().getString(R.string.fax_country_japan), "+81");
        countryCodes.put(getResources().getString(R.string.fax_country_jordan), "+962");
        countryCodes.put(getResources().getString(R.string.fax_country_kazakhstan), "+76");
        countryCodes.put(getResources().getString(R.string.fax_country_kazakhstan), "+77");
        countryCodes.put(getResources().getString(R.string.fax_country_kenya), "+254");
        countryCodes.put(getResources().getString(R.string.fax_country_kiribati), "+686");
        countryCodes.put(getResources().getString(R.string.fax_country_korea_north), "+850");
        countryCodes.put(getResources().getString(R.string.fax_country_korea_south), "+82");
        countryCodes.put(getResources().getString(R.string.fax_country_kosovo), "+383");
        countryCodes.put(getResources().getString(R.string.fax_country_kuwait), "+965");
        countryCodes.put(getResources().getString(R.string.fax_country_kyrgystan), "+996");
        countryCodes.put(getResources().getString(R.string.fax_country_laos), "+856");
        countryCodes.put(getResources().getString(R.string.fax_country_latvia), "+371");
        countryCodes.put(getResources().getString(R.string.fax_country_lebanon), "+961");
        countryCodes.put(getResources().getString(R.string.fax_country_lesotho), "+266");
        countryCodes.put(getResources().getString(R.string.fax_country_liberia), "+231");
        countryCodes.put(getResources().getString(R.string.fax_country_libya), "+218");
        countryCodes.put(getResources().getString(R.string.fax_country_liechtenstein), "+423");
        countryCodes.put(getResources().getString(R.string.fax_country_lithuania), "+370");
        countryCodes.put(getResources().getString(R.string.fax_country_luxembourg), "+352");
        countryCodes.put(getResources().getString(R.string.fax_country_macao), "+853");
        countryCodes.put(getResources().getString(R.string.fax_country_macedonia), "+389");
        countryCodes.put(getResources().getString(R.string.fax_country_madagascar), "+261");
        countryCodes.put(getResources().getString(R.string.fax_country_malawi), "+265");
        countryCodes.put(getResources().getString(R.string.fax_country_malaysia), "+60");
        countryCodes.put(getResources().getString(R.string.fax_country_maldives), "+960");
        countryCodes.put(getResources().getString(R.string.fax_country_mali_republic), "+223");
        countryCodes.put(getResources().getString(R.string.fax_country_malta), "+356");
        countryCodes.put(getResources().getString(R.string.fax_country_marshall_islands), "+692");
        countryCodes.put(getResources().getString(R.string.fax_country_mauritania), "+222");
        countryCodes.put(getResources().getString(R.string.fax_country_mauritius), "+230");
        countryCodes.put(getResources().getString(R.string.fax_country_mayotte_island), "+262");
        countryCodes.put(getResources().getString(R.string.fax_country_mexico_all_zones), "+52");
        countryCodes.put(getResources().getString(R.string.fax_country_micronesia), "+691");
        countryCodes.put(getResources().getString(R.string.fax_country_moldova), "+373");
        countryCodes.put(getResources().getString(R.string.fax_country_monaco), "+377");
        countryCodes.put(getResources().getString(R.string.fax_country_mongolia), "+976");
        countryCodes.put(getResources().getString(R.string.fax_country_montenegro), "+382");
        countryCodes.put(getResources().getString(R.string.fax_country_montserrat), "+1664");
        countryCodes.put(getResources().getString(R.string.fax_country_morocco), "+212");
        countryCodes.put(getResources().getString(R.string.fax_country_mozambique), "+258");
        countryCodes.put(getResources().getString(R.string.fax_country_myanmar_burma), "+95");
        countryCodes.put(getResources().getString(R.string.fax_country_namibia), "+264");
        countryCodes.put(getResources().getString(R.string.fax_country_nauru), "+674");
        countryCodes.put(getResources().getString(R.string.fax_country_nepal), "+977");
        countryCodes.put(getResources().getString(R.string.fax_country_netherlands), "+31");
        countryCodes.put(getResources().getString(R.string.fax_country_netherlands_antilles), "+599");
        countryCodes.put(getResources().getString(R.string.fax_country_new_caledonia), "+687");
        countryCodes.put(getResources().getString(R.string.fax_country_new_zealand), "+64");
        countryCodes.put(getResources().getString(R.string.fax_country_nicaragua), "+505");
        countryCodes.put(getResources().getString(R.string.fax_country_niger_republic), "+227");
        countryCodes.put(getResources().getString(R.string.fax_country_nigeria), "+234");
        countryCodes.put(getResources().getString(R.string.fax_country_niue_island), "+683");
        countryCodes.put(getResources().getString(R.string.fax_country_norfolk_island), "+672");
        countryCodes.put(getResources().getString(R.string.fax_country_norway), "+47");
        countryCodes.put(getResources().getString(R.string.fax_country_oman_), "+968");
        countryCodes.put(getResources().getString(R.string.fax_country_pakistan), "+92");
        countryCodes.put(getResources().getString(R.string.fax_country_palau), "+680");
        countryCodes.put(getResources().getString(R.string.fax_country_panama), "+507");
        countryCodes.put(getResources().getString(R.string.fax_country_papua_new_guinea), "+675");
        countryCodes.put(getResources().getString(R.string.fax_country_paraguay), "+595");
        countryCodes.put(getResources().getString(R.string.fax_country_peru), "+51");
        countryCodes.put(getResources().getString(R.string.fax_country_philippines), "+63");
        countryCodes.put(getResources().getString(R.string.fax_country_poland), "+48");
        countryCodes.put(getResources().getString(R.string.fax_country_portugal), "+351");
        countryCodes.put(getResources().getString(R.string.fax_country_qatar), "+974");
        countryCodes.put(getResources().getString(R.string.fax_country_reunion_island), "+262");
        countryCodes.put(getResources().getString(R.string.fax_country_romania), "+40");
        countryCodes.put(getResources().getString(R.string.fax_country_russia), "+7");
        countryCodes.put(getResources().getString(R.string.fax_country_rwanda), "+250");
        countryCodes.put(getResources().getString(R.string.fax_country_san_marino), "+378");
        countryCodes.put(getResources().getString(R.string.fax_country_sao_tome), "+239");
        countryCodes.put(getResources().getString(R.string.fax_country_saudi_arabia), "+966");
        countryCodes.put(getResources().getString(R.string.fax_country_senegal_republic), "+221");
        countryCodes.put(getResources().getString(R.string.fax_country_serbia), "+381");
        countryCodes.put(getResources().getString(R.string.fax_country_seychelle_islands), "+248");
        countryCodes.put(getResources().getString(R.string.fax_country_sierra_leon), "+232");
        countryCodes.put(getResources().getString(R.string.fax_country_singapore), "+65");
        countryCodes.put(getResources().getString(R.string.fax_country_slovakia), "+421");
        countryCodes.put(getResources().getString(R.string.fax_country_slovenia), "+386");
        countryCodes.put(getResources().getString(R.string.fax_country_solomon_islands), "+677");
        countryCodes.put(getResources().getString(R.string.fax_country_somalia), "+252");
        countryCodes.put(getResources().getString(R.string.fax_country_south_africa), "+27");
        countryCodes.put(getResources().getString(R.string.fax_country_spain), "+34");
        countryCodes.put(getResources().getString(R.string.fax_country_sri_lanka), "+94");
        countryCodes.put(getResources().getString(R.string.fax_country_st_kitts), "+1869");
        countryCodes.put(getResources().getString(R.string.fax_country_st_helena), "+290");
        countryCodes.put(getResources().getString(R.string.fax_country_st_lucia), "+1758");
        countryCodes.put(getResources().getString(R.string.fax_country_st_pierre), "+508");
        countryCodes.put(getResources().getString(R.string.fax_country_st_vincent), "+1784");
        countryCodes.put(getResources().getString(R.string.fax_country_sudan), "+249");
        countryCodes.put(getResources().getString(R.string.fax_country_suriname), "+597");
        countryCodes.put(getResources().getString(R.string.fax_country_swaziland), "+268");
        countryCodes.put(getResources().getString(R.string.fax_country_sweden), "+46");
        countryCodes.put(getResources().getString(R.string.fax_country_switzerland), "+41");
        countryCodes.put(getResources().getString(R.string.fax_country_syria), "+963");
        countryCodes.put(getResources().getString(R.string.fax_country_taiwan), "+886");
        countryCodes.put(getResources().getString(R.string.fax_country_tajikistan), "+992");
        countryCodes.put(getResources().getString(R.string.fax_country_tanzania), "+255");
        countryCodes.put(getResources().getString(R.string.fax_country_thailand), "+66");
        countryCodes.put(getResources().getString(R.string.fax_country_togo), "+228");
        countryCodes.put(getResources().getString(R.string.fax_country_tonga), "+676");
        countryCodes.put(getResources().getString(R.string.fax_country_trinidad_tobago), "+1868");
        countryCodes.put(getResources().getString(R.string.fax_country_tunisia), "+216");
        countryCodes.put(getResources().getString(R.string.fax_country_turkey), "+90");
        countryCodes.put(getResources().getString(R.string.fax_country_turkmenistan), "+993");
        countryCodes.put(getResources().getString(R.string.fax_country_turks_caicos_island), "+1649");
        countryCodes.put(getResources().getString(R.string.fax_country_tuvalu), "+688");
        countryCodes.put(getResources().getString(R.string.fax_country_uganda), "+256");
        countryCodes.put(getResources().getString(R.string.fax_country_ukraine), "+380");
        countryCodes.put(getResources().getString(R.string.fax_country_united_arab_emirates), "+971");
        countryCodes.put(getResources().getString(R.string.fax_country_uruguay), "+598");
        countryCodes.put(getResources().getString(R.string.fax_country_uzbekistan), "+998");
        countryCodes.put(getResources().getString(R.string.fax_country_vanuatu), "+678");
        countryCodes.put(getResources().getString(R.string.fax_country_venezuela), "+58");
        countryCodes.put(getResources().getString(R.string.fax_country_vietnam), "+84");
        countryCodes.put(getResources().getString(R.string.fax_country_wallis), "+681");
        countryCodes.put(getResources().getString(R.string.fax_country_western_samoa), "+685");
        countryCodes.put(getResources().getString(R.string.fax_country_yemen_arab_republic), "+967");
        countryCodes.put(getResources().getString(R.string.fax_country_zaire), "+3166");
        countryCodes.put(getResources().getString(R.string.fax_country_zambia), "+260");
        countryCodes.put(getResources().getString(R.string.fax_country_zimbabwe), "+263");

        // The contacts are loaded here as well, which is why setupCountrySpinner and
        // setupSpeedFaxSpinner test speedFaxContacts for null before calling this method.
        loadSpeedFaxContacts();
    }

    /**
     * Fills the spinner from countryCodes sorted by name and selects the country faxed last,
     * falling back to defaultCountryName when no preference is stored.
     */
    public final void setupCountrySpinner(Spinner countrySpinner)
    {
        if (speedFaxContacts == null) {

            loadCountryCodes();
        }

        // CountryAdapter sorts the names in natural order; selectContact relies on the same sort
        // to turn a country name into a spinner position.
        CountryAdapter countryAdapter = new CountryAdapter(this, countryCodes);
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(new CountrySelectionListener());

        lastCountry = AppUtils.getStringPref("last_country_faxed", defaultCountryName);
        ArrayList countries = countryAdapter.getCountries();
        // Selecting the matching position fires CountrySelectionListener, which shows that prefix,
        // requests its price and saves the country again. If no name matches, no selection is made
        // here and the spinner keeps its default entry.
        for (int i = 0; i < countries.size(); i++) {

            String country = (String)countries.get(i);
            if (country.equals(lastCountry))
            {
                countrySpinner.setSelection(i, true);
            }
        }
    }

    /**
     * Makes sure the code and contact tables are loaded and fills the spinner with the contacts'
     * names, after a blank first entry; picking a name puts that contact on the form.
     */
    public final void setupSpeedFaxSpinner(Spinner speedFaxSpinner)
    {
        // The null check avoids reloading both tables. After the first call the method only
        // rebuilds the adapter from the current map, which is how a save or a delete refreshes the
        // list of names.
        if (speedFaxContacts == null)
        {
            loadCountryCodes();
        }

        ArrayList names = new ArrayList(speedFaxContacts.keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        // The blank entry sits at position 0 and the spinner shows it first; the listener ignores
        // position 0, so only a real name fills in the form.
        names.add(0, "");
        speedFaxSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, names));
        speedFaxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position > 0)
                {
                    selectContact(speedFaxContacts, (String) adapterView.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Click handler that also serves as the cancel path. The result is set to RESULT_CANCELED
     * before handleBack, so a caller sees a cancel even when handleBack only returns from the
     * contacts page to page 1.
     */
    public void goBack(android.view.View v)
    {
        try
        {
            AppUtils.logAnalyticsEvent(this.getApplication(), getApplicationContext(), "P032");
            setResult(RESULT_CANCELED);
            handleBack();
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Receives the result of account settings. Code 1 equals Activity.RESULT_FIRST_USER, not
     * RESULT_OK (-1). Only that code leads to a new attempt; every other code, including a plain
     * back press (RESULT_CANCELED, 0), leaves through goBack.
     */
    public final void onSendResult(String username, ActivityResult activityResult)
    {
        try
        {
            int resultCode = activityResult.getResultCode();
            if (resultCode == 1)
            {
                // The username argument is replaced by the stored value, since account settings
                // may have changed it; an empty stored username also leaves through goBack.
                username = AppUtils.getStringPref("evvonix_username", "");
                String password = AppUtils.getStringPref("evvonix_password", "");

                if (username.length() > 0) {

                    startFaxing(username, password);
                } else {

                    goBack(null);
                }
            }
            else
            {
                goBack(null);
            }
        }
        catch(Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }

    @SuppressWarnings("all")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        try
        {
            // The theme is set before super.onCreate so that it applies to every view created
            // afterwards.
            setTheme(R.style.scanWritrMainCompat);

            super.onCreate(savedInstanceState);

            // A cancelled flow leaves onCreate before any view is bound, so every view field stays
            // null; the analytics event after the try still runs.
            if  (DocumentFaxState.isCancelled())
            {
                return;
            }

            setContentView(R.layout.activity_document_fax_it);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(R.string.send_fax);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            Resources res = getResources();
            // Replaced before setupCountrySpinner, so both the default key of countryCodes and the
            // default preference value are the localized name.
            defaultCountryName = res.getString(R.string.fax_country_united_states_and_canada);

            // A missing FILENAME extra becomes "", for which startFaxing measures a length of 0
            // and SendFaxTask finds no file to upload.
            filePath = getIntent().getStringExtra("FILENAME");
            if (filePath == null)
            {
                filePath = "";
            }

            pages = getIntent().getIntExtra("PAGENO", 0);
            statusText = (TextView)findViewById(R.id.txtStatus);
            faxNumberField = (EditText)findViewById(R.id.txtFaxNo);
            flipper = (AbxViewFlipper)findViewById(R.id.vfMain);
            countrySpinner = (Spinner)findViewById(R.id.spnCountry);
            speedFaxSpinner = (Spinner)findViewById(R.id.spnSpeedFax);
            countryCodeText = (TextView)findViewById(R.id.tvPhoneCountryCode);
            pageCountText = (TextView)findViewById(R.id.tvNoPages);
            costText = (TextView)findViewById(R.id.tvCostTokens);
            totalText = (TextView)findViewById(R.id.tvTotalTokens);
            speedSaveNameField = (EditText) findViewById(R.id.etSpeedSaveName);
            addContactButton = (Button)findViewById(R.id.btnAddToContacts);
            chooseContactButton = (Button)findViewById(R.id.btnChooseFromContacts);
            contactsList = (ListView)findViewById(R.id.lvContacts);
            searchField = (EditText)findViewById(R.id.txtSearch);
            // setupCountrySpinner loads both tables through loadCountryCodes, so
            // setupSpeedFaxSpinner and the size check below find speedFaxContacts non-null.
            setupCountrySpinner(countrySpinner);
            setupSpeedFaxSpinner(speedFaxSpinner);


            // Runs only if the spinner setup left the code table unloaded.
            if (countryCodes == null)
            {
                loadCountryCodes();
            }

            // Sets the initial button states: adding a contact needs a non-empty cleaned number,
            // and choosing one needs at least one saved contact.
            String strNumber = cleanNumber(faxNumberField.getText().toString());
            setAddButtonEnabled(strNumber.length() > 0);
            setChooseButtonEnabled(speedFaxContacts.size() > 0);
            faxNumberField.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Re-checked after each edit, so clearing the field disables the add button
                    // again.
                    String strNumber = cleanNumber(faxNumberField.getText().toString());
                    setAddButtonEnabled(strNumber.length() > 0);
                }
            } );

            searchField.addTextChangedListener( new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Typing before showContacts has created the adapter does nothing; the current
                    // text is applied when the adapter is created.
                    if (contactsAdapter == null)
                    {
                        return;
                    }

                    // filterContacts lowercases the text again, and it treats blank text as
                    // matching every contact.
                    String strText = searchField.getText().toString().toLowerCase(Locale.getDefault());
                    contactsAdapter.filterContacts(strText);
                }
            } );

            // Shows the page count taken from the intent; a missing PAGENO extra shows "0".
            pageCountText.setText("" + pages);

            String username = AppUtils.getStringPref("evvonix_username", "");
            String password = AppUtils.getStringPref("evvonix_password", "");

            // Read before attachActivity, which clears it: idle means no fax flow is under way.
            boolean idle = DocumentFaxState.isIdle();
            DocumentFaxState.attachActivity(this);

            // When the flipper already shows the contacts page at this point, the adapter is
            // rebuilt, because contactsAdapter starts out null in each new instance.
            if (flipper.getDisplayedChild() == 3)
            {
                showContacts(null);
            }

            // Registered during onCreate, as the activity result API requires before the activity
            // reaches STARTED. The lambda keeps the username read above, and onSendResult replaces
            // it with the stored value anyway.
            accountSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    activityResult -> {
                        onSendResult(username, activityResult);
            });

            // An idle state means no fax flow is under way yet, so it starts from the
            // account check. Without a stored username, account settings opens first.
            if (idle)
            {
                if (username.length() > 0)
                {
                    startFaxing(username, password);
                }
                else
                {
                    openAccountSettings(false, true, false);
                }
            }
            else
            {
                // In a flow already under way, the token balance that TokensTask stored in
                // DocumentFaxState is shown again instead of starting a new check.
                totalText.setText(DocumentFaxState.getPageSelection());
            }

            // Enabled from the start, so every system back press goes through handleBack instead
            // of finishing the activity directly.
            OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
                    {
                @Override
                public void handleOnBackPressed() {
                    handleBack();
                }
            };
            getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        }
        catch(Exception ex)
        {
            AppUtils.logException(this.getApplication(), getApplicationContext(), ex);
        }

        // Sits outside the try, so it is logged even when onCreate returned early for a cancelled
        // flow or threw.
        AppUtils.logAnalyticsEvent(this.getApplication(), getApplicationContext(), "P031", filePath);
    }

    /**
     * Account check against the test endpoint. doInBackground fills success and message and
     * returns "UNAUTH" only for rejected credentials, "" otherwise; onPostExecute branches on
     * these three values. The username and password fields can be replaced during the check, and
     * the replaced values are passed on to the next tasks.
     */
    public class TestAccountTask extends BackgroundTask<String, Void, String> {

        public String username;
        public String password;
        public boolean success = false;
        public String message = "";

        public TestAccountTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        public String doInBackground(String... args) {

            try
            {
                message = "";
                success = false;

                Resources res = getResources();

                String strUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2/test/?platformid=" + App.getPlatformId();

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P301", strUrl);

                JSONObject[] data = new JSONObject[1];
                AppUtils.LoginResult loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                // For "google_auth", a rejection is retried once with a fresh token from
                // GoogleAuthConfig. If no token is returned, password becomes null and the result
                // stays INVALID_AUTH.
                if (loginResult == AppUtils.LoginResult.INVALID_AUTH && username.equals("google_auth"))
                {
                    password = GoogleAuthConfig.getToken();
                    if (password != null)
                    {
                        loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                    }
                }
                else if (loginResult == AppUtils.LoginResult.INVALID_AUTH && username.equals("evvonix_auth"))
                {
                    // For "evvonix_auth", a rejected password is upgraded and stored, and the login
                    // is treated as OK without calling the service again. If the upgrade reports
                    // an error, the result stays INVALID_AUTH.
                    UpgradeMode mode = UpgradeMode.PASSWORD;
                    PasswordUpgrader passwordUpgrader = new PasswordUpgrader();
                    PasswordUpgrader.UpgradeResult upgradeResult = passwordUpgrader.upgrade(mode, password, "");
                    if (!upgradeResult.error.isEmpty())
                    {
                        final String error = upgradeResult.error;
                        // The upgrade error is shown through runOnUiThread. The result then stays
                        // INVALID_AUTH, so onPostExecute also opens account settings.
                        runOnUiThread(() -> AppUtils.showMessageDialog(DocumentFaxItActivity.this, R.string.evvonix_account, error, false, null));
                    }
                    else
                    {
                        AppUtils.setStringPref("evvonix_password", upgradeResult.password);
                        password = upgradeResult.password;
                        loginResult = AppUtils.LoginResult.OK;
                    }
                }

                // The OK case stores the credentials actually used, which may be a refreshed token
                // or an upgraded password, so that later steps read the working values from
                // preferences.
                switch (loginResult)
                {
                    case OK:
                    {
                        AppUtils.setStringPref("evvonix_username", username);
                        AppUtils.setStringPref("evvonix_password", password);

                        success = true;
                        break;
                    }

                    case INVALID_AUTH:
                    {
                        message = res.getString(R.string.invalid_credentials);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";
                    }

                    case WS_UNAVAILABLE:
                    {
                        message = res.getString(R.string.fax_ws_unavailable);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W101");
                        break;
                    }
                }

                // Results that did not return above reach this line with success false, so
                // onPostExecute shows message in the error dialog.
                return "";
            }
            catch (Exception ex)
            {
                AppUtils.logException(getApplication(), getApplicationContext(), ex);

                // Any unexpected failure also gives success false and an empty result, which
                // onPostExecute treats like a service failure: the generic fax error text is
                // shown.
                message = getResources().getString(R.string.fax_error);
                return("");
            }
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // Rejected credentials go to account settings. Any other failure shows its message,
                // and closing it leaves the fax screen.
                if (!success)
                {
                    DocumentFaxState.notifyPageIndex(0);

                    if (result.equals("UNAUTH"))
                    {
                        openAccountSettings(false, true, true);
                    }
                    else
                    {
                        faxErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, getString(R.string.fax), message, true, null);
                        faxErrorDialog.setOnDismissListener(dialogInterface -> handleBack());
                    }
                }
                else
                {
                    // On success the flow moves to page 1, and the balance and price requests
                    // start with the credentials this task ended with; each of those tasks updates
                    // only its own view.
                    DocumentFaxState.notifyPageIndex(1);
                    faxNumberField.requestFocus();

                    TokensTask tokensTask = new TokensTask(username, password);
                    tokensTask.execute();

                    PriceTask priceTask = new PriceTask(username, password);
                    priceTask.execute();
                }

                // Releases the lock taken in startFaxing, on both the success and the failure
                // branch.
                unlockOrientation(1);
            }
            catch (Throwable e)
            {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Asks the service for the text to show before sending, for phoneNumber and pages. Success
     * needs a non-zero transactionid: the id is then stored in the activity and the server's text
     * is returned, and onPostExecute shows it in a yes/no dialog.
     */
    public class ConfirmFaxTask extends BackgroundTask<String, Void, String> {

        public String username;
        public String password;
        public boolean success = false;
        public boolean serverAnswered = false;
        public String message = "";

        public ConfirmFaxTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        public String doInBackground(String... args) {

            try
            {
                message = "";
                success = false;
                serverAnswered = false;

                Resources res = getResources();

                String strUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2/confirmationtext/?telno=" + phoneNumber + "&pages=" + pages + "&" + App.getLanguageParams();

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P302", strUrl);

                JSONObject[] data = new JSONObject[1];
                AppUtils.LoginResult loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                // Same "google_auth" retry as in TestAccountTask: one retry with a fresh token,
                // and the result stays INVALID_AUTH if no token is returned.
                if (loginResult == AppUtils.LoginResult.INVALID_AUTH && username.equals("google_auth"))
                {
                    password = GoogleAuthConfig.getToken();
                    if (password != null)
                    {
                        loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                    }
                }

                switch (loginResult)
                {
                    case OK:
                    {
                        try
                        {
                            serverAnswered = true;
                            // A missing key, or a value that is not an Integer, throws inside this
                            // try, and the message becomes the service-unavailable text.
                            Integer transactionId = (Integer)data[0].get("transactionid");
                            // A zero id means the server declined. Its text becomes message, which
                            // onPostExecute shows while the flow stays on page 1.
                            if (transactionId != 0)
                            {
                                success = true;
                                DocumentFaxItActivity.this.transactionId = transactionId.intValue();
                                return (String) data[0].get("text");
                            }
                            else
                            {
                                message = (String) data[0].get("text");

                                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W102", transactionId.toString(), message);
                                return "";
                            }
                        }
                        catch (Exception ex)
                        {
                            AppUtils.logException(getApplication(), getApplicationContext(), ex);
                            message = res.getString(R.string.fax_ws_unavailable);

                            return "";
                        }
                    }

                    case INVALID_AUTH:
                    {
                        message = res.getString(R.string.invalid_credentials);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";
                    }

                    case WS_UNAVAILABLE:
                    {
                        message = res.getString(R.string.fax_ws_unavailable);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W101");
                        break;
                    }
                }

                return "";
            }
            catch (Exception ex)
            {
                AppUtils.logException(getApplication(), getApplicationContext(), ex);

                message = getResources().getString(R.string.fax_error);
                return("");
            }
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                if (!success)
                {
                    // With rejected credentials, the flow goes back to
                    // page 0 and account settings. With a server refusal, it stays on page 1 and
                    // shows the server's text.
                    DocumentFaxState.notifyPageIndex(result.equals("UNAUTH") ? 0 : 1);

                    if (result.equals("UNAUTH"))
                    {
                        openAccountSettings(false,true, true);
                    }
                    else
                    {
                        Resources res = getResources();

                        confirmDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, res.getString(R.string.fax), message, true, null);
                        // Dismissing the refusal dialog releases lock 2, so the orientation can
                        // change again while the form is edited for another try.
                        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                unlockOrientation(2);
                            }
                        });
                    }
                }
                else
                {
                    Resources res = getResources();

                    // Yes starts SendFaxTask with this task's credentials. No goes through goBack,
                    // which cancels and finishes unless the contacts page is showing.
                    confirmDialog = AppUtils.showConfirmDialog(DocumentFaxItActivity.this, res.getString(R.string.fax), result, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            SendFaxTask sendFaxTask = new SendFaxTask(username, password);
                            sendFaxTask.execute();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            goBack(null);
                        }
                    });
                    // Dismissal follows either button, so lock 2 is released for both answers and
                    // also when onPause dismisses the dialog.
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                            unlockOrientation(2);
                        }
                    });
                }
            }
            catch (Throwable ex)
            {
                // A failure while building the dialogs shows the generic error and releases lock
                // 2, which no dismiss listener would release here.
                priceErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, R.string.send_fax, R.string.fax_error, false, null);
                unlockOrientation(2);
            }
        }
    }

    /**
     * Uploads the PDF as the body of a POST to the fax endpoint. It returns the server's text, the
     * localized fax error text, or "" when the flow was cancelled. Progress text reaches
     * statusText through statusMessage and publishProgress.
     */
    public class SendFaxTask extends BackgroundTask<String, Void, String> {

        public String username;
        public String password;

        public SendFaxTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        /**
         * Called from onProgressUpdate. It calls super.onProgressUpdate rather than the override,
         * so the two methods do not call each other endlessly.
         */
        public void updateProgress(Void... values) {
            super.onProgressUpdate(values);

            statusText.setText(statusMessage);
            statusText.invalidate();
        }

        @Override
        @SuppressLint("WrongThread")
        public String doInBackground(String... args) {

            HttpURLConnection conn = null;
            try
            {
                // Lock 3 is added through runOnUiThread, so orientationLocks is changed on the UI
                // thread, the same thread that runs the dismiss listeners that unlock.
                runOnUiThread(() -> lockOrientation(3));

                Resources res = getResources();

                // The query carries phoneNumber, fileLength and transactionId from earlier steps.
                // The length is the one measured in startFaxing, not at upload time.
                String strUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2/fax/?platformid=" + App.getPlatformId() + "&data=" + AppUtils.getDeviceData() + "&telno=" + phoneNumber + "&" + App.getLanguageParams() + "&fileformat=pdf&filelength=" + fileLength + "&transactionid=" + transactionId;

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P102", strUrl);

                URL url = new URL(strUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Method, output flag and the Authorization header are all set before
                // getOutputStream, because HttpURLConnection no longer accepts them once the
                // connection is open.
                conn.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader(username, password));
                conn.setRequestMethod("POST");

                File pdf = new File(filePath);

                statusMessage = getString(R.string.uploading_document);
                // onProgressUpdate copies statusMessage into statusText. So statusMessage must be set
                // before each publishProgress.
                publishProgress();

                // When the file is missing, no body is written and the request goes straight to
                // reading the response.
                if (pdf.exists()) {

                    OutputStream os = conn.getOutputStream();
                    Files.copy(pdf, os);
                    os.close();
                }

                statusMessage = getString(R.string.faxing_document);
                publishProgress();

                // Reading the response completes the request. For an error status,
                // HttpURLConnection.getInputStream throws, and that ends in the catch below.
                String inputStr = AppUtils.readStream(conn.getInputStream());

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P105", inputStr);

                JSONObject received = new JSONObject(inputStr);

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P106", strUrl);

                // A response without "text", or with a non-string value there, throws and becomes
                // the fax error text.
                return (String) received.get("text");
            }
            catch (Exception ex)
            {
                // A cancelled flow returns "", so onPostExecute shows nothing; otherwise the
                // generic fax error text is returned and shown.
                if (!DocumentFaxState.isCancelled())
                {
                    AppUtils.logException(getApplication(), getApplicationContext(), ex);

                    return getResources().getString(R.string.fax_error);
                }
                else
                {
                    return "";
                }
            }
            finally
            {
                // Runs on success and on failure, so the connection is always disconnected.
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void onProgressUpdate(Void... values)
        {
            updateProgress(values);
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                if (!DocumentFaxState.isCancelled())
                {
                    // An empty result shows no dialog. Otherwise both the OK button and dismissal
                    // lead to handleBack, which leaves the screen unless the contacts page is
                    // showing.
                    if (!result.equals(""))
                    {
                        Resources res = getResources();
                        resultDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, res.getString(R.string.fax), result, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                handleBack();
                            }
                        });
                        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                                handleBack();
                            }
                        });
                    }

                    // The country picked is saved, not a name looked up by its code: a shared
                    // prefix such as "+61" belongs to several countries.
                    String country = (String)countrySpinner.getSelectedItem();
                    if (!country.equals(lastCountry))
                    {
                        AppUtils.setStringPref("last_country_faxed", country);
                    }
                }
            }
            catch (Throwable e)
            {
                // Lock 3 is released when this error dialog is dismissed.
                uploadErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, R.string.send_fax, R.string.fax_error, false, null);
                uploadErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        unlockOrientation(3);
                    }
                });

                return;
            }
        }
    }


    /**
     * Fetches the account's token balance. A value of 0 or more counts as success and is returned
     * as text; a negative value means the server put its reason in "text".
     */
    public class TokensTask extends BackgroundTask<String, Void, String> {

        public String username;
        public String password;
        public boolean success = false;
        public boolean serverAnswered = false;
        public String message = "";

        public TokensTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        public String doInBackground(String... args) {

            try
            {
                message = "";
                success = false;
                serverAnswered = false;

                Resources res = getResources();

                // temp is the current time in whole seconds, so calls made in different seconds
                // use different URLs. For example, 1234567890123 ms gives temp=1234567890.
                String strUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2/gettokens/?temp=" + new Long(new Date().getTime() / 1000).toString() + "&" + App.getLanguageParams();

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P302", strUrl);

                JSONObject[] data = new JSONObject[1];
                AppUtils.LoginResult loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                // Same single "google_auth" retry with a fresh token as in the other tasks.
                if (loginResult == AppUtils.LoginResult.INVALID_AUTH && username.equals("google_auth"))
                {
                    password = GoogleAuthConfig.getToken();
                    if (password != null)
                    {
                        loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                    }
                }

                switch (loginResult)
                {
                    case OK:
                    {
                        try
                        {
                            serverAnswered = true;
                            // A missing key or a value that is not an Integer throws and lands in
                            // the catch below, which reports the service as unavailable.
                            Integer tokens = (Integer)data[0].get("tokens");
                            if (tokens >= 0)
                            {
                                success = true;
                                return tokens.toString();
                            }
                            else
                            {
                                message = (String) data[0].get("text");
                                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W102", tokens.toString(), message);
                                return "";
                            }
                        }
                        catch (Exception ex)
                        {
                            AppUtils.logException(getApplication(), getApplicationContext(), ex);
                            message = res.getString(R.string.fax_ws_unavailable);

                            return "";
                        }
                    }

                    case INVALID_AUTH:
                    {
                        message = res.getString(R.string.invalid_credentials);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";
                    }

                    case WS_UNAVAILABLE:
                    {
                        message = res.getString(R.string.fax_ws_unavailable);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W101");
                        break;
                    }
                }

                return "";
            }
            catch (Exception ex)
            {
                AppUtils.logException(getApplication(), getApplicationContext(), ex);

                message = getResources().getString(R.string.fax_error);
                return("");
            }
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                if (success)
                {
                    totalText.setText(result);
                    // The balance is also stored in DocumentFaxState, which onCreate reads back
                    // when a flow is under way.
                    DocumentFaxState.setPageSelection(result);
                }
                else if (serverAnswered)
                {
                    // The server answered with a refusal; the account check reports the other
                    // failures.
                    tokenErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, getString(R.string.fax), message, true, null);
                }
            }
            catch (Throwable ex)
            {
                // The generic error dialog replaces any price error still held in
                // priceErrorDialog, and lock 2 is released.
                priceErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, R.string.send_fax, R.string.fax_error, false, null);
                unlockOrientation(2);
            }
        }
    }

    /**
     * Fetches the cost of sending pages to the selected country prefix. It is started after a
     * successful account check and again on every country selection.
     */
    public class PriceTask extends BackgroundTask<String, Void, String> {

        public String username;
        public String password;
        public String countryPrefix;
        public boolean success = false;
        public boolean serverAnswered = false;
        public String message = "";

        public PriceTask(String username, String password)
        {
            this.username = username;
            this.password = password;

            // The prefix is read from countryCodeText when the task is created, so a later country
            // change does not affect a task already running. CountrySelectionListener sets that
            // text before it creates the task.
            countryPrefix = countryCodeText.getText().toString();
        }

        @Override
        public String doInBackground(String... args) {

            try
            {
                message = "";
                success = false;
                serverAnswered = false;

                Resources res = getResources();

                // The request carries only the prefix and the page count, not the typed number;
                // for example "+44" with 3 pages gives telno=+44&pages=3.
                String strUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2/getprice/?telno=" + countryPrefix + "&pages=" + pages + "&" + App.getLanguageParams();

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P302", strUrl);

                JSONObject[] data = new JSONObject[1];
                AppUtils.LoginResult loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                if (loginResult == AppUtils.LoginResult.INVALID_AUTH && username.equals("google_auth"))
                {
                    password = GoogleAuthConfig.getToken();
                    if (password != null)
                    {
                        loginResult = AppUtils.checkLogin(strUrl, username, password, true, data);
                    }
                }

                switch (loginResult)
                {
                    case OK:
                    {
                        try
                        {
                            serverAnswered = true;
                            Integer tokens = (Integer)data[0].get("tokens");
                            // Same rule as TokensTask: 0 or more is a price, and a negative value
                            // comes with the server's reason in "text".
                            if (tokens >= 0)
                            {
                                success = true;
                                return tokens.toString();
                            }
                            else
                            {
                                message = (String) data[0].get("text");
                                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W102", tokens.toString(), message);
                                return "";
                            }
                        }
                        catch (Exception ex)
                        {
                            AppUtils.logException(getApplication(), getApplicationContext(), ex);
                            message = res.getString(R.string.fax_ws_unavailable);

                            return "";
                        }
                    }

                    case INVALID_AUTH:
                    {
                        message = res.getString(R.string.invalid_credentials);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";
                    }

                    case WS_UNAVAILABLE:
                    {
                        message = res.getString(R.string.fax_ws_unavailable);

                        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W101");
                        break;
                    }
                }

                return "";
            }
            catch (Exception ex)
            {
                AppUtils.logException(getApplication(), getApplicationContext(), ex);

                message = getResources().getString(R.string.fax_error);
                return("");
            }
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // costText gets the returned token count. A refusal from the server shows its
                // text; other failures show nothing here.
                if (success)
                {
                    costText.setText(result);
                }
                else if (serverAnswered)
                {
                    priceErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, getString(R.string.send_fax), message, true, null);
                }
            }
            catch (Throwable ex)
            {
                priceErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this, R.string.send_fax, R.string.fax_error, false, null);
                unlockOrientation(2);
            }
        }
    }

    /**
     * Runs on every selection, including the one made in setupCountrySpinner and the one made by
     * selectContact. It shows the prefix, requests a new price with the stored credentials and
     * saves the country as the last one faxed.
     */
    public class CountrySelectionListener implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

            String country = (String)adapterView.getItemAtPosition(position);
            String countryCode = (String)countryCodes.get(country);
            // The prefix text must be set before PriceTask is built, because its constructor reads
            // countryCodeText.
            countryCodeText.setText(countryCode);

            String strUsername = AppUtils.getStringPref("evvonix_username", "");
            String strPassword = AppUtils.getStringPref("evvonix_password", "");
            PriceTask priceTask = new PriceTask(strUsername, strPassword);
            priceTask.execute();

            AppUtils.setStringPref("last_country_faxed", country);

            Log.i("CountryItemSelected", "Country: " + country + ", code: " + countryCode + ", pos: " + position + ", id: " + id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * One row of the contacts list: the name and the stored value with its underscore shown as a
     * space, for example "+49 301234567".
     */
    public class ContactEntry {

        public String contactName;
        public String contactNumber;

        public ContactEntry(String contactName, String contactNumber)
        {
            this.contactName = contactName;
            this.contactNumber = contactNumber;
        }

    }

    /**
     * Spinner adapter over two parallel lists built once from the map: countries in sorted order,
     * and prefixes holding each country's prefix at the same index.
     */
    public class CountryAdapter extends BaseAdapter {

        public Activity activity;
        public ArrayList countries = new ArrayList();
        public ArrayList prefixes = new ArrayList();

        public LayoutInflater inflater;

        @SuppressWarnings("unchecked")
        public CountryAdapter(Activity activity, HashMap items)
        {
            this.activity = activity;
            this.countries = new ArrayList(items.keySet());
            // Natural String order is case-sensitive and compares character codes; selectContact
            // sorts the same way, so its indexes match spinner positions.
            Collections.sort(this.countries); // Natural

            prefixes.clear();

            for (Object objCountry : countries) {

                String country = (String) objCountry;
                // Filled in the same order as countries, so position i of one list matches
                // position i of the other.
                prefixes.add(items.get(country));
            }

            inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList getCountries()
        {
            return countries;
        }

        @Override
        public int getCount()
        {
            return countries.size();
        }

        @Override
        public Object getItem(int pos)
        {
            return countries.get(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        /**
         * Reuses the recycled row when one is passed in. BaseAdapter's getDropDownView calls
         * getView, so the open dropdown shows the same name-and-prefix rows.
         */
        @Override
        public View getView(int pos, View view, ViewGroup parent)
        {
            View vi = view;
            if (vi == null)
            {
                vi = inflater.inflate(R.layout.spinner_country, null);
            }

            TextView country = (TextView)vi.findViewById(R.id.text1);
            TextView prefix = (TextView)vi.findViewById(R.id.text2);

            country.setText((String)countries.get(pos));
            prefix.setText((String)prefixes.get(pos));

            return vi;
        }
    }

    /**
     * List adapter over the contacts map that shows only names matching the search text.
     * filteredContacts is rebuilt from the map on each filter, while a delete removes rows from it
     * directly.
     */
    public class ContactsAdapter extends BaseAdapter {

        public Context context;
        public HashMap contacts = null;
        public ArrayList filteredContacts = new ArrayList();
        public LayoutInflater inflater;

        public ContactsAdapter(Context context, HashMap contacts)
        {
            this.context = context;
            this.contacts = contacts;

            inflater = LayoutInflater.from(context);

            // Filters with the current search text at once, so a list reopened with text in the
            // search field starts out filtered; searchField must already be bound.
            filterContacts(searchField.getText().toString());
        }

        public void filterContacts(String search)
        {
            // Names are compared in lowercase with contains, so "ann" matches "Joanne". Only the
            // blank check trims: " ann" with a leading space matches only names that contain "
            // ann".
            search = search.toLowerCase(Locale.getDefault());
            filteredContacts.clear();

            ArrayList contactNames = new ArrayList(contacts.keySet());
            // Rows follow case-insensitive name order, the same order as the speed-fax spinner.
            Collections.sort(contactNames, String.CASE_INSENSITIVE_ORDER);

            for (Object objName : contactNames) {

                String contactName = (String) objName;
                if (search.trim().length() < 1 || contactName.toLowerCase(Locale.getDefault()).contains(search)) {

                    filteredContacts.add(new ContactEntry(contactName, ((String) contacts.get(contactName)).replace("_", " ")));
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public ContactEntry getItem(int pos)
        {
            return (ContactEntry) this.filteredContacts.get(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        @Override
        public int getCount() {
            return filteredContacts.size();
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent)
        {
            View vi = view;
            if (vi == null)
            {
                vi = inflater.inflate(R.layout.listview_contacts, null);
            }

            String contactName = ((ContactEntry)filteredContacts.get(pos)).contactName;
            TextView name = (TextView) vi.findViewById(R.id.contactName);
            name.setText(contactName);

            TextView number = (TextView) vi.findViewById(R.id.contactNumber);
            number.setText(((ContactEntry)filteredContacts.get(pos)).contactNumber);

            ImageButton delete = (ImageButton) vi.findViewById(R.id.deleteContact);
            // The name travels in the delete button's tag and is read when the button is clicked,
            // because a recycled row and its button are reused for other positions.
            delete.setTag(contactName);

            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {

                        final String selectedContactName = view.getTag().toString();

                        Resources res = getResources();
                        confirmDialog = AppUtils.showConfirmDialog(DocumentFaxItActivity.this, res.getString(R.string.fax), res.getString(R.string.fax_delete_contact), true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                try {

                                    // The name is removed from both maps, and the file is
                                    // rewritten before the spinner is rebuilt, so the rebuilt
                                    // spinner lists only the remaining names.
                                    contacts.remove(selectedContactName);
                                    speedFaxContacts.remove(selectedContactName);

                                    saveSpeedFaxContacts();
                                    setupSpeedFaxSpinner(speedFaxSpinner);
                                    // With no contacts left the flow returns to page 1; otherwise
                                    // the matching rows are dropped from the filtered list and the
                                    // rest stay.
                                    if (speedFaxContacts.size() < 1) {

                                        DocumentFaxState.notifyPageIndex(1);
                                    }
                                    else
                                    {
                                        // Walks backwards so that removing an index does not shift
                                        // rows that are still to be checked.
                                        for(int index = filteredContacts.size() - 1; index >= 0; index--)
                                        {
                                            if (((ContactEntry)filteredContacts.get(index)).contactName.equals(selectedContactName))
                                            {
                                                filteredContacts.remove(index);
                                            }
                                        }

                                        notifyDataSetChanged();
                                    }
                                } catch (Throwable e) {

                                    AppUtils.logException(e);
                                }
                            }
                        }, null);
                    } catch (Throwable e) {

                        AppUtils.logException(e);
                    }
                }
            });

            // Row clicks read the name from the row's tag, which is set just below; the tag is
            // read at click time, so a recycled row uses its current name.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = (String)view.getTag();
                    selectContact(contacts, name);
                }
            });

            vi.setTag(contactName);

            return vi;
        }
    }

    /**
     * Puts a saved contact's country and number on the fax form, from the contact list or the
     * speed-fax spinner.
     */
    public void selectContact(HashMap contacts, String name)
    {
        try {

            String contact = ((String)contacts.get(name)).toString();
            if (contact == null) {

                return;
            }

            if (contact.equals("")) {

                return;
            }

            // Values without "_" are left alone. For "+61_291234567" the split gives code "+61"
            // and number "291234567".
            if (contact.contains("_")) {

                String[] parts = contact.split("_");
                if (parts.length < 2) {

                    return;
                }

                String code = parts[0];
                String number = parts[1];

                String country = "";
                int countryIndex = -1;

                // The names are sorted in the same natural order CountryAdapter uses, so index i
                // is the spinner position of that name. The first name whose prefix matches wins,
                // so a shared prefix such as "+61" picks whichever of its names sorts first.
                ArrayList countryNames = new ArrayList(countryCodes.keySet());
                Collections.sort(countryNames);
                for (int i = 0; i < countryNames.size(); i++) {

                    String currentCountry = (String) countryNames.get(i);
                    if (((String) countryCodes.get(currentCountry)).equals(code)) {

                        countryIndex = i;
                        country = currentCountry;
                        break;
                    }
                }

                if (country.equals("") ||countryIndex == -1) {

                    return;
                }

                // Setting the selection fires CountrySelectionListener, which shows the prefix and
                // requests a new price before the number is filled in.
                countrySpinner.setSelection(countryIndex, true);
                faxNumberField.setText(number);
            }
        } catch (Throwable e) {

            AppUtils.logException(e);
        } finally {

            // In the finally block, so page 1 is reported on every path, including early returns
            // and exceptions, even when the contact could not be applied.
            DocumentFaxState.notifyPageIndex(1);
        }
    }

    public void saveContact(String name)
    {
        // An empty name, for example from an empty input dialog, stores nothing.
        if (name.equals(""))
        {
            return;
        }

        // Stored as "<country code>_<number>"
        String value = countryCodeText.getText().toString() + "_" + cleanNumber(faxNumberField.getText().toString());
        // An existing name is overwritten, because HashMap.put replaces its value; "+49" with "30
        // 123-4567" stores "+49_301234567".
        speedFaxContacts.put(name, value);
        saveSpeedFaxContacts();
        setupSpeedFaxSpinner(speedFaxSpinner);

        setChooseButtonEnabled(true);
    }

    public void showPage(int pageNo)
    {
        try
        {
            // Any exception from the flipper is logged here and not passed on to the caller.
            flipper.setDisplayedChild(pageNo);
        }
        catch(Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Builds a fresh adapter over speedFaxContacts on each call, filtered by the current search
     * text, then reports page 3, which handleBack treats as the contacts page.
     */
    @SuppressWarnings("unchecked")
    public void showContacts(android.view.View v)
    {
        try
        {
            contactsAdapter = new ContactsAdapter(this, speedFaxContacts);
            contactsList.setAdapter(contactsAdapter);
            DocumentFaxState.notifyPageIndex(3);
        }
        catch(Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Reads the whole map as one serialized object. A missing file raises FileNotFoundException,
     * an IOException, so the first run starts with an empty map; a class that cannot be resolved
     * gives an empty map too.
     */
    @SuppressWarnings("unchecked")
    public final void loadSpeedFaxContacts()
    {
        try
        {
            File f = new File(AppUtils.getDataFolder(true) + File.separator + contactsFileName);
            FileInputStream fip = new FileInputStream(f);
            ObjectInputStream ois = new ObjectInputStream(fip);
            speedFaxContacts = (HashMap)ois.readObject();
            ois.close();
        }
        catch (IOException e) {
            Log.e("storeSpeedFax", "Could not store speedFax: " + e.getMessage());
            e.printStackTrace();

            speedFaxContacts = new HashMap();
        }
        catch (ClassNotFoundException e) {
            Log.e("storeSpeedFax", "Could not store speedFax: " + e.getMessage());
            e.printStackTrace();

            speedFaxContacts = new HashMap();
        }
    }

    /**
     * Writes the whole map and replaces the file. An IOException is only logged, so the in-memory
     * map keeps the change even when the file does not.
     */
    public final void saveSpeedFaxContacts()
    {
        try
        {
            File f = new File(AppUtils.getDataFolder(true) + File.separator + contactsFileName);
            FileOutputStream fop = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(fop);
            oos.writeObject(speedFaxContacts);
            oos.close();
            fop.close();
        }
        catch (IOException e) {
            Log.e("storeSpeedFax", "Could not store speedFax: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts account settings through the launcher registered in onCreate, passing the three flags
     * as boolean extras; the result reaches onSendResult. onCreate passes warnInactive false when
     * no username is stored, and the tasks pass true after rejected credentials.
     */
    public final void openAccountSettings(boolean showToolbar, boolean showSkip, boolean warnInactive)
    {
        try
        {
            accountSettingsLauncher.launch(new Intent(DocumentFaxItActivity.this, AccountSettingsActivity.class)
                .putExtra("SHOW_TOOLBAR", showToolbar)
                .putExtra("SHOW_SKIP", showSkip)
                .putExtra("WARN_INACTIVE", warnInactive));
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, goes through handleBack just like system
        // back.
        if (id == android.R.id.home){

            handleBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void  onDestroy()
    {
        try
        {
            super.onDestroy();

            // Runs before the finishing check, so DocumentFaxState is detached from this instance
            // on every destroy, including one caused by a configuration change.
            DocumentFaxState.detachActivity();
            // State is reset only when the activity really finishes. After a configuration change
            // it stays, so the recreated instance's onCreate sees a non-idle state and resumes
            // where the flow was.
            if (isFinishing())
            {
                DocumentFaxState.reset();
            }
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }

    /**
     * Dismisses each tracked dialog that is still showing. Dismissing also runs each dialog's
     * dismiss listener: faxErrorDialog and resultDialog call handleBack, and confirmDialog
     * releases lock 2.
     */
    @Override
    public void onPause() {

        try
        {
            super.onPause();

            if (faxErrorDialog != null && faxErrorDialog.isShowing()) {

                faxErrorDialog.dismiss();
            }

            if (speedFaxDialog != null && speedFaxDialog.isShowing()) {

                speedFaxDialog.dismiss();
            }

            if (sendErrorDialog != null && sendErrorDialog.isShowing()) {

                sendErrorDialog.dismiss();
            }

            if (priceErrorDialog != null && priceErrorDialog.isShowing()) {

                priceErrorDialog.dismiss();
            }

            if (resultDialog != null && resultDialog.isShowing()) {

                resultDialog.dismiss();
            }

            if (uploadErrorDialog != null && uploadErrorDialog.isShowing()) {

                uploadErrorDialog.dismiss();
            }

            if (tokenErrorDialog != null && tokenErrorDialog.isShowing()) {

                tokenErrorDialog.dismiss();
            }

            // A confirmation dismissed here also reports page 1, the page the form uses after a
            // refusal. flipper is null when onCreate returned early for a cancelled flow, and then
            // no page is reported.
            if (confirmDialog != null && confirmDialog.isShowing())
            {
                confirmDialog.dismiss();
                if (flipper != null)
                {
                    DocumentFaxState.notifyPageIndex(1);
                }
            }

            if (saveDialog != null && saveDialog.isShowing())
            {
                saveDialog.dismiss();
            }
        }
        catch(Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void onStart() {

        try
        {
            super.onStart();

            // Reports the start to Google Analytics; onStop reports the matching stop, so the two
            // calls stay paired.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onStop() {

        try
        {
            super.onStop();

            // Matches the reportActivityStart call in onStart.
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }
}
