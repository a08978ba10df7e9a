/*
 * Drives the main screen under Robolectric to check the ad banner and the in-app purchase paths a
 * new user meets. Each test runs newUser first, which clears the static ad and document state,
 * starts the service in a fresh temporary folder, and then calls start to build the library before
 * acting. The device has no billing, so storeAnsweredWithPrice writes the ready flag and a price
 * straight into the purchase manager's helper. That lets the offer be listed, while the purchase
 * itself still ends in the export_pay_error dialog. finishBackgroundWork waits for every
 * BackgroundTask to end before the service stops.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pdfexport.AdManager;
import app.pdfexport.BackgroundTask;
import stubs.webservice.MakerService;

/**
 * Purchases and ads (issue 14) as a new user meets them: the library on a scan folder made for the
 * run, the maker's-service stand-in naming the ad network, and no store on this machine (Play
 * Billing answers unavailable).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Each test gets its own root. Both newUser and start make named subfolders in it, so start
     * can run only once per test: newFolder refuses a name already used.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    MakerService service;
    ScanWritrMain main;

    /** The ad views and the ad network's answer as a new process has them (the tests share one). */
    @Before
    public void newUser() throws Exception {
        // Static state left by earlier tests in the same process is cleared, so AdManager takes
        // its network afresh from the service and no document is open.
        AppState.bannerAd = null;
        AdManager.setAdNetwork(null);
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setCurrentRelativeFolder("");
        // Settings changed on this service before start are the ones the app sees, as
        // aNetworkOtherThanAdMobBringsNoAd relies on.
        service = MakerServiceFixture.start(temp.newFolder("service"));
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // The service stops only after the task list is empty, so no late task reaches a stopped
        // service.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        service.stop();
    }

    /** The library on a scan folder holding a document of this many pages, the document selected. */
    void start(int pages) throws Exception {
        File scans = temp.newFolder("scans");
        // Every page gets the same text: start(3) makes one document, Report, of three identical
        // pages.
        String[] texts = new String[pages];
        Arrays.fill(texts, "Page");
        MakerServiceFixture.document(scans, "Report", texts);
        // These preferences must be in place before the activity is built, because setup runs its
        // creation at once.
        AppUtils.setStringPref("pref_documents_dir", scans.getAbsolutePath());
        AppUtils.setStringPref("show_introduction", "no");
        AppUtils.setStringPref("show_whatsnew", "no");
        // setup() takes the activity through create, start and resume; settle then lets posted
        // work run so the grid holds the document.
        main = Robolectric.buildActivity(ScanWritrMain.class).setup().get();
        ScanWritrMainTest.settle();
        ((GalleryItemView) ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0)).checkView.performClick();
        ScanWritrMainTest.settle();
    }

    /** The store's answer to the setup that no store gives here: ready, with the large pack's price. */
    static void storeAnsweredWithPrice(String price) {
        InAppPurchaseManager store = AppUtils.purchaseManager;
        store.playHelper.ready = true;
        // The price is keyed by largeSku. The offer's first option then reads the pack's
        // description, " - ", and this price, for example "… - 4,99 €".
        store.playHelper.skuDetails.put(store.largeSku, price);
    }

    void emailSelection() throws Exception {
        // The overflow button opens main.popupWindow, and the email item is looked up in its
        // content view, so this click must come first.
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(R.id.menu_email).performClick();
        ScanWritrMainTest.settle();
    }

    /** The screen takes taps: nothing is loading and the grid is enabled. */
    void assertUsable() {
        assertEquals(View.GONE, main.progressBar.getVisibility());
        assertTrue(main.findViewById(R.id.gvLibrary).isEnabled());
    }

    /**
     * AdMob took the banner's request: it is loading the ad, or has answered that none can come
     * (this machine has no network for it), which hides the banner as the app does on a failure.
     */
    boolean adMobAsked() {
        // Either state counts as the request having gone out. False means the banner stayed
        // visible without loading.
        return main.adView.isLoading() || main.adView.getVisibility() == View.GONE;
    }

    static String message(Dialog dialog) {
        // The body of an AlertDialog sits in the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String title(Dialog dialog) {
        // The title uses the appcompat id because the dialogs are androidx AlertDialogs.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void unpaidUserSeesTheBannerOfTheNetworkTheMakersServiceNamesUntilAPurchase() throws Exception {
        start(1);

        assertEquals("AdMob", AdManager.getAdNetwork());
        // The ad view has to sit inside adLayout, with its wrapper shown, before the purchase.
        assertEquals(main.findViewById(R.id.adLayout), main.adView.getParent());
        assertTrue(main.findViewById(R.id.adLayoutWrapper).isShown());
        assertTrue(adMobAsked());

        InAppPurchaseManager store = AppUtils.purchaseManager;
        // The finished purchase of the large pack is reported directly, because no real purchase
        // can complete here. After settle, the wrapper must be hidden.
        store.onPurchaseFinished(main, store.largeSku, store.largeSku, false, 0);
        ScanWritrMainTest.settle();
        assertFalse(main.findViewById(R.id.adLayoutWrapper).isShown());
    }

    @Test
    public void aNetworkOtherThanAdMobBringsNoAd() throws Exception {
        // Any value other than AdMob must leave the banner unrequested.
        service.settings.setProperty("ad.network", "none");
        start(1);

        assertEquals("none", AdManager.getAdNetwork());
        assertFalse(adMobAsked());
    }

    @Test
    public void exportOverThePageLimitShowsTheOfferWhosePurchaseTheStoreAnswersUnavailable() throws Exception {
        // A document one page over the limit makes the email export show the purchase offer
        // instead of sending.
        start(AppUtils.purchaseManager.getPageLimit(2) + 1);
        storeAnsweredWithPrice("4,99 €");

        emailSelection();
        // The offer is kept so that it can be dismissed later, after the error dialog covers it.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.export_pay_purchase_offer_title), title(offer));
        // The option list is looked up by type in the dialog's view tree.
        ListView options = MakerServiceFixture.find(offer.getWindow().getDecorView(), ListView.class);
        assertEquals(main.getString(R.string.export_pay_pack_l_desc) + " - 4,99 €", options.getItemAtPosition(0));

        // Tapping the first option starts the purchase. It fails here with the export_pay_error
        // dialog, no entitlement and a usable screen.
        options.performItemClick(options.getChildAt(0), 0, 0);
        ScanWritrMainTest.settle();
        assertEquals(main.getString(R.string.export_pay_error), message(ShadowDialog.getLatestDialog()));
        assertEquals(0, AppUtils.purchaseManager.getEntitlements());
        assertUsable();

        // With both dialogs gone, a second email export must show the offer again, so a failed
        // purchase does not block a later one.
        ShadowDialog.getLatestDialog().dismiss();
        offer.dismiss();
        emailSelection();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.export_pay_purchase_offer_title), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theDrawersUpgradeGoesStraightToThePurchaseWhoseRefusalLeavesTheScreenUsable() throws Exception {
        start(1);
        storeAnsweredWithPrice("4,99 €");
        // With the store answered, the drawer's upgrade item is visible.
        assertTrue(main.upgradeMenuItem.isVisible());

        // Runs the item's action as a tap would, without opening the drawer.
        main.navigationView.getMenu().performIdentifierAction(R.id.drawer_upgrade, 0);
        ScanWritrMainTest.settle();

        assertEquals(main.getString(R.string.export_pay_error), message(ShadowDialog.getLatestDialog()));
        assertEquals(0, AppUtils.purchaseManager.getEntitlements());
        assertUsable();
    }

    @Test
    public void billingFailuresReachTheirListeners() throws Exception {
        start(1);
        // A fresh manager rather than AppUtils.purchaseManager, so the listeners hear only this
        // manager's answers.
        InAppPurchaseManager store = new InAppPurchaseManager();
        List<Object> answers = new ArrayList<>();
        // Both listeners add to one list, so its order shows which fired: the error code as a
        // boxed int, then the failed flags as Booleans.
        store.setErrorListener(code -> answers.add(code));
        store.setResultListener(failed -> answers.add(failed));

        store.initBilling(main);
        // The billing setup answers asynchronously; waitFor turns the main looper until its one
        // error arrives.
        ScanPhotos.waitFor(() -> answers.size() == 1);
        assertEquals(Arrays.asList(BillingResponseCode.BILLING_UNAVAILABLE), answers);

        // The purchase's product query on the unconnected client, then the store's cancel of a purchase.
        store.purchase(main, store.largeSku);
        // The second answer, true, is the failed product query the purchase makes on the
        // unconnected client.
        ScanPhotos.waitFor(() -> answers.size() == 2);
        BillingResult cancelled = BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build();
        // The store's cancel is delivered by calling the helper's purchase listener directly, with
        // USER_CANCELED and no purchases. This adds the third answer, true.
        store.playHelper.purchaseListener.onPurchasesUpdated(cancelled, null);
        assertEquals(Arrays.asList(BillingResponseCode.BILLING_UNAVAILABLE, true, true), answers);
        // Neither the failed query nor the cancel grants an entitlement.
        assertEquals(0, store.getEntitlements());
    }
}
