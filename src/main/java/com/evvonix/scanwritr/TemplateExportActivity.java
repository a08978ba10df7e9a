/*
 * Lets the user pick a PDF export layout and hands the chosen document back to the activity that
 * started it. Each button handler either returns the default document at once or asks
 * PdfExportManager to start an export. onPdfPrepared then either finishes with the file path, or
 * shows an error and flips back to child 0. The activity registers with PdfExportManager in
 * onCreate and clears that in onDestroy. A RESULT_OK result always carries PDF_PATH, SEND_EMAIL
 * and MAIL_DEFAULT_RECIPIENT. Most handlers log any Throwable instead of letting it escape.
 */
package com.evvonix.scanwritr;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.pdfexport.PdfExportManager;

public class TemplateExportActivity extends AppCompatActivity {

    /**
     * Child 0 is shown again after a failed export, and child 1 is shown by showContentView.
     */
    public AbxViewFlipper viewFlipper = null;
    public TextView headerFormat = null;
    public TextView headerOriginal = null;
    public TextView headerGallery = null;
    public TextView headerNotes = null;
    public LinearLayout galleryTemplatesLayout = null;
    /**
     * Holds the error dialog so that onPause can dismiss it.
     */
    public androidx.appcompat.app.AlertDialog progressDialog = null;
    /**
     * Defaults to true and is replaced by the SEND_EMAIL extra in onCreate. It picks the header
     * texts and is passed back in every OK result.
     */
    public boolean sendEmail = true;
    /**
     * Stays empty unless the starting intent has MAIL_DEFAULT_RECIPIENT.
     */
    public String defaultRecipient = "";

    public void exportDefaultDocument(View anchorView) {
        try {
            Intent sendIntent = new Intent();
            // PDF_PATH holds this marker instead of a file path, and no export is started.
            sendIntent.putExtra("PDF_PATH", "USE_DEFAULT_DOCUMENT");
            sendIntent.putExtra("SEND_EMAIL", sendEmail);
            sendIntent.putExtra("MAIL_DEFAULT_RECIPIENT", defaultRecipient);
            setResult(RESULT_OK, sendIntent);
            finish();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void exportSinglePagePortrait(View anchorView) {
        try {
            // Each named template passes its name with a number that matches the page count in the
            // name. Both album layouts below pass an empty name and 0, and they differ only in the
            // second flag.
            PdfExportManager.startExport(false, false, "single-page-portrait", 1);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void exportPortraitAlbum(View anchorView) {
        try {
            PdfExportManager.startExport(true, true, "", 0);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void exportLandscapeAlbum(View anchorView) {
        try {
            PdfExportManager.startExport(true, false, "", 0);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void exportTwoPagesLandscape(View anchorView) {
        try {
            PdfExportManager.startExport(false, false, "two-pages-landscape", 2);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void exportThreePagesPortrait(View anchorView) {
        try {
            PdfExportManager.startExport(false, false, "three-pages-portrait", 3);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void goBack(View anchorView) {
        try {
            // Calls PdfExportManager.cancel before returning RESULT_CANCELED with no data intent.
            PdfExportManager.cancel();
            setResult(RESULT_CANCELED);
            finish();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    // Returns the prepared PDF to the caller, or shows an error and goes back to the template list.
    public void onPdfPrepared(String outputFileName, boolean success) {
        try {
            if (!success) {
                // On failure no result is set, and the activity stays open with the flipper back
                // on child 0.
                progressDialog = AppUtils.showMessageDialog(
                        TemplateExportActivity.this,
                        getResources().getString(R.string.template_preparing),
                        getResources().getString(R.string.template_preparing_error),
                        true,
                        null);
                viewFlipper.setDisplayedChild(0);
                return;
            }

            Intent sendIntent = new Intent();
            sendIntent.putExtra("PDF_PATH", outputFileName);
            sendIntent.putExtra("SEND_EMAIL", sendEmail);
            sendIntent.putExtra("MAIL_DEFAULT_RECIPIENT", defaultRecipient);
            setResult(RESULT_OK, sendIntent);
            finish();

        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void showContentView() {
        try {
            viewFlipper.setDisplayedChild(1);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // The theme is applied before setContentView so the inflated layout uses it. A null
            // action bar or a failed cast throws here, is logged, and leaves the rest of the setup
            // undone.
            setTheme(R.style.scanWritrMainCompat);
            setContentView(R.layout.activity_export_template);

            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_top);
            setSupportActionBar(mToolbar);
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);

            viewFlipper = (AbxViewFlipper) findViewById(R.id.vfMain);
            headerOriginal = (TextView) findViewById(R.id.txtHeaderOriginal);
            headerGallery = (TextView) findViewById(R.id.txtHeaderGallery);
            headerNotes = (TextView) findViewById(R.id.txtHeaderNotes);
            galleryTemplatesLayout = (LinearLayout) findViewById(R.id.llGalleryTemplates);

            if (AppUtils.isGalleryDisabled()) {
                galleryTemplatesLayout.setVisibility(View.GONE);
            }

            Intent intent = getIntent();
            if (intent != null) {
                // A missing SEND_EMAIL extra keeps the send wording. The recipient is turned into
                // a String by concatenation.
                sendEmail = intent.getBooleanExtra("SEND_EMAIL", true);
                if (intent.hasExtra("MAIL_DEFAULT_RECIPIENT")) {
                    defaultRecipient = "" + intent.getStringExtra("MAIL_DEFAULT_RECIPIENT");
                }
            }

            // Chooses between the send wording and the share-or-upload wording for the title and
            // all three headers.
            if (sendEmail) {
                mActionBar.setTitle(getString(R.string.pdf_send));
                headerOriginal.setText(getString(R.string.template_send_header_original));
                headerGallery.setText(getString(R.string.template_send_header_gallery));
                headerNotes.setText(getString(R.string.template_send_header_notes));
            } else {
                mActionBar.setTitle(getString(R.string.pdf_share_or_upload));
                headerOriginal.setText(getString(R.string.template_share_upload_header_original));
                headerGallery.setText(getString(R.string.template_share_upload_header_gallery));
                headerNotes.setText(getString(R.string.template_share_upload_header_notes));
            }

            // Done after the views are looked up. onDestroy undoes it.
            PdfExportManager.setExportActivity(this);

        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Clears the registration made in onCreate; this runs after the superclass teardown.
            PdfExportManager.clearExportActivity();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            // Keeps the error dialog from staying up once the activity is paused.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the toolbar's home arrow to the back dispatcher, so it acts like the system back
        // key rather than calling goBack.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
