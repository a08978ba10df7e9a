/*
 * Drives DocumentFaxItActivity under Robolectric against a MakerService that runs from a temporary
 * folder created fresh for each test. Sign-in, token balances and prices are set on the service
 * before the screen opens. open resets DocumentFaxState and starts the screen on a two-page PDF,
 * and close cancels and destroys it, so anything a later open still shows (country, contacts) must
 * have been stored by the screen. The flipper's displayed child shows which view is up: 1 is the
 * fax form and 3 is the contact list. After each test, finishBackgroundWork waits for
 * BackgroundTask.runningTasks to empty before it stops the service.
 */
package com.evvonix.scanwritr;

import static com.evvonix.scanwritr.MakerServiceFixture.click;
import static com.evvonix.scanwritr.MakerServiceFixture.dialog;
import static com.evvonix.scanwritr.MakerServiceFixture.message;
import static com.evvonix.scanwritr.MakerServiceFixture.press;
import static com.evvonix.scanwritr.ScanWritrMainTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.apache.pdfbox.Loader;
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

import java.io.File;
import java.util.Arrays;

import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentFaxState;
import stubs.webservice.MakerService;

/** The fax screen, as the Fax action on a document opens it, against the maker's-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentFaxItActivityTest {
    /**
     * Each test gets its own service folder and document files, which are removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    MakerService service;
    ActivityController<DocumentFaxItActivity> controller;

    @Before
    public void startService() throws Exception {
        MakerServiceFixture.newProcess();
        service = MakerServiceFixture.start(temp.newFolder("service"));
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // Stopping the service only after the tasks end keeps a late request from hitting a server
        // that is already down.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        service.stop();
    }

    /** The fax screen for a two-page PDF, started as ScanWritrMain.sendFax starts it. */
    DocumentFaxItActivity open() throws Exception {
        // Because the state is reset here, a value that survives into a second open inside one
        // test can only come from what the screen saved.
        DocumentFaxState.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentFaxItActivity.class)
                .putExtra("FILENAME", MakerServiceFixture.pdf(temp.newFile(), "One", "Two").getPath())
                .putExtra("PAGENO", 2);
        controller = Robolectric.buildActivity(DocumentFaxItActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Leaves the screen the way its Cancel button does. */
    void close() {
        // The Cancel button is found by its text inside the flipper, the way a user would press
        // it.
        click(controller.get().flipper, controller.get().getString(R.string.cancel));
        // Running the full lifecycle lets the screen save its country and contacts before the next
        // open.
        controller.pause().stop().destroy();
    }

    void saveContact(DocumentFaxItActivity screen, String name, String number) {
        // The number has to be in the field before the add button is pressed, because the name
        // dialog only asks for the name.
        screen.faxNumberField.setText(number);
        screen.addContactButton.performClick();
        AlertDialog input = dialog();
        MakerServiceFixture.find(input.getWindow().getDecorView(), EditText.class).setText(name);
        press(input, DialogInterface.BUTTON_POSITIVE);
    }

    void selectCountry(DocumentFaxItActivity screen, int name) throws Exception {
        // The country is picked by its localized name's index in the adapter's list.
        screen.countrySpinner.setSelection(((DocumentFaxItActivity.CountryAdapter) screen.countrySpinner.getAdapter())
                .getCountries().indexOf(screen.getString(name)));
        settle();
    }

    @Test
    public void documentIsFaxedFromItsFaxActionAndChargedThePriceShown() throws Exception {
        MakerServiceFixture.signIn("ann@example.com", "secret1");
        service.addTokens("ann@example.com", 5);
        File scans = temp.newFolder("scans");
        MakerServiceFixture.document(scans, "Letter", "First page", "Second page");
        AppUtils.setStringPref("pref_documents_dir", scans.getAbsolutePath());
        ScanWritrMain main = Robolectric.buildActivity(ScanWritrMain.class).setup().get();
        settle();
        ((android.view.ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        settle();
        // Select all and Fax are both reached through the overflow popup, which has to be reopened
        // for each.
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(R.id.menu_select_all).performClick();
        settle();
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(R.id.menu_fax).performClick();
        settle();
        Intent fax;
        // Other started activities are skipped until the fax screen's intent comes up.
        do {
            fax = shadowOf(main).getNextStartedActivity();
        } while (!fax.getComponent().getClassName().equals(DocumentFaxItActivity.class.getName()));

        controller = Robolectric.buildActivity(DocumentFaxItActivity.class, fax).setup();
        settle();
        DocumentFaxItActivity screen = controller.get();
        // The screen goes straight to the form (child 1), with page count 2 and the five tokens as
        // the total.
        assertEquals(1, screen.flipper.getDisplayedChild());
        assertEquals("2", screen.pageCountText.getText().toString());
        assertEquals("5", screen.totalText.getText().toString());
        // The price is read from the screen, so the balance check follows whatever the service
        // charges.
        int price = Integer.parseInt(screen.costText.getText().toString());
        // The typed number has punctuation; with the default +1 prefix, the confirmation must show
        // the digits only, +15550100200.
        screen.faxNumberField.setText("(555) 0100-200");
        click(screen.flipper, screen.getString(R.string.send_fax));
        settle();
        assertTrue(message(dialog()), message(dialog()).contains("+15550100200"));
        // The first dialog confirms the send and the second reports the result; the screen
        // finishes after both are closed.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        // The balance drops by exactly the cost the screen showed.
        assertEquals(5 - price, MakerService.balance(service.account("ann@example.com")));
        File[] faxes = new File(service.folder, "faxes").listFiles();
        assertEquals(1, faxes.length);
        // The service received one fax holding both pages.
        assertEquals(2, Loader.loadPDF(new File(faxes[0], "fax.pdf")).getNumberOfPages());
    }

    @Test
    public void countryPickerSetsThePrefixAndItsPriceAndIsKeptForTheNextFax() throws Exception {
        MakerServiceFixture.signIn("bob@example.com", "secret2");
        // With two pages at 3 each, the UK cost shown must be 6.
        service.settings.setProperty("fax.price.+44", "3");
        DocumentFaxItActivity screen = open();
        assertEquals("+1", screen.countryCodeText.getText().toString());
        assertEquals("2", screen.costText.getText().toString());

        selectCountry(screen, R.string.fax_country_united_kingdom);
        assertEquals("+44", screen.countryCodeText.getText().toString());
        assertEquals("6", screen.costText.getText().toString());
        close();

        screen = open();
        // The country chosen before close is selected again after a fresh open.
        assertEquals(screen.getString(R.string.fax_country_united_kingdom), screen.countrySpinner.getSelectedItem());
        assertEquals("+44", screen.countryCodeText.getText().toString());
    }

    @Test
    public void savedContactIsInTheSpeedFaxListAfterARestartAndPicksItsNumber() throws Exception {
        MakerServiceFixture.signIn("cat@example.com", "secret3");
        DocumentFaxItActivity screen = open();
        selectCountry(screen, R.string.fax_country_united_kingdom);
        // The contact is saved while the UK prefix is selected.
        saveContact(screen, "Office", "20 7946-0000");
        close();

        screen = open();
        assertEquals(screen.getString(R.string.fax_country_united_kingdom), screen.countrySpinner.getSelectedItem());
        selectCountry(screen, R.string.fax_country_germany);
        // The speed-fax list starts with an empty entry and then the saved contact, even after the
        // country is switched to Germany.
        assertEquals(Arrays.asList("", "Office"), Arrays.asList(screen.speedFaxSpinner.getAdapter().getItem(0), screen.speedFaxSpinner.getAdapter().getItem(1)));
        screen.speedFaxSpinner.setSelection(1);
        settle();
        // Picking the contact restores its own +44 prefix and its number without the space and
        // dash.
        assertEquals("+44", screen.countryCodeText.getText().toString());
        assertEquals("2079460000", screen.faxNumberField.getText().toString());
    }

    @Test
    public void contactsAreListedSearchedPickedAndDeleted() throws Exception {
        MakerServiceFixture.signIn("dan@example.com", "secret4");
        DocumentFaxItActivity screen = open();
        saveContact(screen, "Office", "5550100200");
        saveContact(screen, "Home", "5550100300");
        screen.faxNumberField.setText("");

        screen.chooseContactButton.performClick();
        ListView list = screen.contactsList;
        // Child 3 is the contact list, showing both saved contacts.
        assertEquals(3, screen.flipper.getDisplayedChild());
        assertEquals(2, list.getAdapter().getCount());
        // The search ignores case: "OFF" matches only Office.
        screen.searchField.setText("OFF");
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        // Picking a row returns to the form and fills in that contact's number.
        assertEquals(1, screen.flipper.getDisplayedChild());
        assertEquals("5550100200", screen.faxNumberField.getText().toString());

        screen.chooseContactButton.performClick();
        screen.searchField.setText("");
        // Deleting the first row asks for confirmation, then leaves one contact in the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteContact).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        close();
        // After reopening, the speed-fax list holds the empty entry and the one contact left.
        assertEquals(2, open().speedFaxSpinner.getAdapter().getCount());
    }

    @Test
    public void numberWithNoTokensLeftIsRefusedWithTheServersText() throws Exception {
        MakerServiceFixture.signIn("eve@example.com", "secret5");
        DocumentFaxItActivity screen = open();
        // The account has no tokens, so the total is 0.
        assertEquals("0", screen.totalText.getText().toString());
        screen.faxNumberField.setText("5550100200");
        click(screen.flipper, screen.getString(R.string.send_fax));
        settle();

        // The refusal shows the server's own text, the form stays up and no fax file is written.
        assertTrue(message(dialog()), message(dialog()).startsWith("Not enough tokens"));
        assertEquals(1, screen.flipper.getDisplayedChild());
        assertFalse(new File(service.folder, "faxes/1/fax.pdf").exists());
    }

    @Test
    public void signInComesFirstWithoutAnAccountOrWithARefusedOneAndSkippingItLeaves() throws Exception {
        DocumentFaxItActivity screen = open();
        // With no account, the screen opens sign-in at once and without the inactive warning.
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), signIn.getComponent().getClassName());
        assertFalse(signIn.getBooleanExtra("WARN_INACTIVE", true));
        MakerServiceFixture.signIn("fay@example.com", "secret6");
        // A result code of 1 with an account now set lets the screen continue to the form.
        shadowOf(screen).receiveResult(signIn, 1, null);
        settle();
        assertEquals(1, screen.flipper.getDisplayedChild());
        assertEquals("0", screen.totalText.getText().toString());
        close();

        // A changed password gets the account refused, so sign-in is opened with the inactive
        // warning.
        AppUtils.setStringPref("evvonix_password", "changed");
        screen = open();
        signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("WARN_INACTIVE", false));
        // Result code 0 from sign-in closes the fax screen.
        shadowOf(screen).receiveResult(signIn, 0, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverThatIsDownIsReportedAndClosingTheMessageLeaves() throws Exception {
        MakerServiceFixture.signIn("gus@example.com", "secret7");
        // The service is stopped before the screen opens, so its first check fails.
        service.stop();
        DocumentFaxItActivity screen = open();

        assertEquals(screen.getString(R.string.fax_ws_unavailable), message(dialog()));
        // When the server can't be reached, no sign-in screen is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backFromTheContactsReturnsToTheFormAndCancelLeaves() throws Exception {
        MakerServiceFixture.signIn("hal@example.com", "secret8");
        DocumentFaxItActivity screen = open();
        saveContact(screen, "Office", "5550100200");
        screen.chooseContactButton.performClick();

        // Back on the contact list returns to the form rather than leaving.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, screen.flipper.getDisplayedChild());
        assertFalse(screen.isFinishing());
        click(screen.flipper, screen.getString(R.string.cancel));
        assertTrue(screen.isFinishing());
        // Cancel leaves with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void screenRecreatedDuringTheFlowKeepsItsFormWithoutCheckingAgain() throws Exception {
        MakerServiceFixture.signIn("ida@example.com", "secret9");
        service.addTokens("ida@example.com", 4);
        open();
        // The service is stopped after the first check, so any second check would fail.
        service.stop();

        DocumentFaxItActivity screen = controller.recreate().get();
        settle();
        assertEquals(1, screen.flipper.getDisplayedChild());
        // The recreated screen still shows the form and the balance of 4, so it didn't contact the
        // stopped service again.
        assertEquals("4", screen.totalText.getText().toString());
    }
}
