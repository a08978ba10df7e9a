package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import cloud.GDriveManager;
import dialogs.DialogHelper;
import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentEnhanceState;
import app.pdfexport.SelectableArrayAdapter;
import index.FolderIndex;
import index.IndexException;
import ocr.OcrCache;
import permissions.PermissionHelper;
import text.FileTextExtractor;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ScanWritrMain extends AppCompatActivity implements PermissionHelper.PermissionCallbacks, DialogHelper.DialogCallback {

   public static File currentFolder;

   public ActivityResultLauncher<Intent> fileChooserLauncher;
   public ActivityResultLauncher<Intent> pickImageLauncher;
   public ActivityResultLauncher<Intent> ocrLauncher;
   public ActivityResultLauncher<Intent> scanLauncher;
   public ActivityResultLauncher<Intent> cameraLauncher;
   public ActivityResultLauncher<Intent> secondDialog;
   public ActivityResultLauncher<Intent> mailLauncher;
   public ActivityResultLauncher<Intent> deleteDialog2;
   public ActivityResultLauncher<Intent> accountLauncher;
   public ActivityResultLauncher<Intent> driveLauncher;
   public ActivityResultLauncher<Intent> backupLauncher;
   public ActivityResultLauncher<Intent> filePickLauncher;
   public ActivityResultLauncher<Intent> emailLauncher;
   public ActivityResultLauncher<Intent> faxLauncher;

   public Context appContext;
   public AbxDraggableGridView gridView;
   public String currentPath = "";
   public String imagePath = null;
   public boolean columnsReady = false, documentModified;
   public Integer sortMode = 0;
   public boolean adsVisible = false;
   public boolean adsEnabled = false;
   public boolean lastLayoutId;

   public Button actionButton;
   public LinearLayout contentLayout;
   public LinearLayout bottomBar2;

   /**
    * Holds the last request code passed to dispatchLauncherResult; -1 until one is dispatched.
    */
   public int selectedIndex = -1;

   public AlertDialog optionsDialog = null;
   public AlertDialog actionMode = null;
   public AlertDialog activeDialog = null;
   public Dialog errorDialog = null;

   public boolean cameraLaunching = false;

   public AdView adView = null;
   public AdLayout adLayout = null;
   public InterstitialAd interstitialAd = null;
   public LinearLayout adContainer3 = null;
   public MenuItem cloudMenuItem = null;
   public PopupWindow popupWindow = null;
   public boolean documentMode = false;


   public boolean isProUser = false;
   public boolean created = false;

   /**
    * These statics are shared by every instance of the activity and survive its recreation.
    */
   public static String gdriveFolderName = ".gdrive";
   public static boolean driveAccountReset = false;
   public static String dropboxFolder = ".dropbox";
   public static boolean dropboxLoggedOut = false;
   public static ArrayList<File> pendingFiles = new ArrayList<>();

   public static boolean awaitingEmailChoice = false;
   public boolean dropboxAuthPending = false;


   /**
    * Only runs when handleCloudActivityResult accepts request code 11. Ads are skipped when
    * purchase flag bit 1 is set. On RESULT_OK the hook runs before the ad. On other results the ad
    * is shown only for code 0 (RESULT_CANCELED), and before the hook.
    */
   public final void handleSaveResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(11, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) {
            if ((AppUtils.purchases.getFlags() & 1) == 0) {
               onEmptyHook();
               showInterstitialAd();
            }
         } else {
            if ((AppUtils.purchases.getFlags() & 1) == 0) {
               if (result.getResultCode() == 0) showInterstitialAd();
               onEmptyHook();
            }
         }
      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Copies `file` to a sibling named `fileName` with the source's extension: "a.swrp" with name
    * "b" gives "b.swrp". Any type other than swrp or twf2 gets ".swrd". Returns false only when
    * the target name already exists. The folder index, transfer state and OCR cache are then moved
    * from the old file to the new one.
    */
   public final boolean duplicateDocument(File file, String fileName) {
      String path = file.getParent();
      boolean ok = true;

      fileName = AppUtils.sanitizeFileName(fileName);
      File newFile;
      if (AppUtils.isSwrpFile(file))
         newFile = new File(path, fileName + ".swrp");
      else if (AppUtils.isTwf2File(file))
         newFile = new File(path, fileName + ".twf2");
      else newFile = new File(path, fileName + ".swrd");

      if (AppUtils.findExisting(newFile) != null) {
         showSnackbarLong(getString(R.string.file_exists));
         return false;
      }

      AppUtils.copyFile(file, newFile);
      FolderIndex index = AppUtils.getIndexDatabase();
      if (index != null) {
         index.rename(file, newFile);
         index.save();
      }
      FileTransferUtils.moveFile(file, newFile);
      OcrCache.rename(appContext, file, newFile);

      return ok;
   }

   public final void showAboutDialog() {
      AppUtils.trackEvent(getApplication(), getApplicationContext(), "P025");
      try {
         PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
         String version = packageInfo.versionName;
         try {
            // Kept in its own try so a failure here still leaves the plain version name.
            version += " (" + packageInfo.versionCode + ")";
         } catch (Throwable ex) {
            AppUtils.logError(ex);
         }
         String aboutText = getString(R.string.about_app_version) + " " + version + "\n\n";
         aboutText += getString(R.string.about_text);
         aboutText += "\n\n" + getString(R.string.about_privacy_policy);

         String aboutRateText = getString(R.string.about_review_text_link);
         String aboutRateLink = getString(R.string.about_review_link);

         // The icons and the links below must stay in the same order, since they are paired by
         // index.
         ArrayList<Drawable> drawables_follow = new ArrayList<>();
         drawables_follow.add(ContextCompat.getDrawable(appContext, R.drawable.follow_facebook));
         drawables_follow.add(ContextCompat.getDrawable(appContext, R.drawable.follow_twitter));
         drawables_follow.add(ContextCompat.getDrawable(appContext, R.drawable.follow_google_plus));
         drawables_follow.add(ContextCompat.getDrawable(appContext, R.drawable.follow_newsletter));

         ArrayList<String> follow_links = new ArrayList<>();
         follow_links.add(getResources().getString(R.string.about_share_link_facebook));
         follow_links.add(getResources().getString(R.string.about_share_link_twitter));
         follow_links.add(getResources().getString(R.string.about_share_link_gplus));
         follow_links.add(getResources().getString(R.string.about_share_link_newsletter));

         errorDialog = AppUtils.buildAboutDialog(this, this, getString(R.string.about_title), aboutText,
               aboutRateText, aboutRateLink, drawables_follow, follow_links);
         errorDialog.show();

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Maps a request code to its launcher. Codes 5, 7, 15 and any unlisted value launch nothing.
    * selectedIndex still takes the code. Launch failures are logged and not rethrown.
    */
   public final void dispatchLauncherResult(Intent intent, int requestCode) {
      try {
         selectedIndex = requestCode;
         switch (requestCode) {
            case 1:
               fileChooserLauncher.launch(intent);
               break;
            case 2:
               pickImageLauncher.launch(intent);
               break;
            case 3:
               ocrLauncher.launch(intent);
               break;
            case 4:
               scanLauncher.launch(intent);
               break;
            case 6:
               secondDialog.launch(intent);
               break;
            case 8:
               mailLauncher.launch(intent);
               break;
            case 9:
               deleteDialog2.launch(intent);
               break;
            case 10:
               accountLauncher.launch(intent);
               break;
            case 11:
               driveLauncher.launch(intent);
               break;
            case 12:
               backupLauncher.launch(intent);
               break;
            case 13:
               filePickLauncher.launch(intent);
               break;
            case 14:
               emailLauncher.launch(intent);
               break;
            case 16:
               faxLauncher.launch(intent);
               break;
         }
      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }


   public final void onCreateClick(View view) {
      try {
         showImportSheet();

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }


   /**
    * Same flow as handleSaveResult, but for request code 12, gated on purchase flag bit 2.
    */
   public final void handleDropboxResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(12, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) {
            if ((AppUtils.purchases.getFlags() & 2) == 0) {
               onEmptyHook();
               showInterstitialAd();
            }
         } else {
            if ((AppUtils.purchases.getFlags() & 2) == 0) {
               if (result.getResultCode() == 0) showInterstitialAd();
               onEmptyHook();
            }
         }
      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Renames the folder `file` to `name` inside the same parent, despite the method name. Returns
    * false without touching anything when the target already exists. IndexException comes from
    * creating or saving the folder's own index.
    */
   public final boolean isFileReadable(final File file, String name) throws IndexException {
      File parent = file.getParentFile();
      name = AppUtils.sanitizeFileName(name);
      File newFolder = new File(parent, name);
      if (newFolder.exists()) {
         showSnackbarLongRes(R.string.file_exists);
         return (false);
      }

      //create index and name in it
      FolderIndex index = new FolderIndex(file.getAbsolutePath() + File.separator + ".index.twd");
      index.create();
      index.setName(name);
      index.save();

      String oldName = file.getName();
      file.renameTo(newFolder);

      //new folder in thumbnail cache
      (new File(AppUtils.getThumbDir(), oldName)).renameTo(new File(AppUtils.getThumbDir(), name));

      FolderIndex currentIndex = AppUtils.getIndexDatabase();
      if (currentIndex != null) {
         currentIndex.rename(file, newFolder);
         currentIndex.save();
      }
      FileTransferUtils.moveFile(file, newFolder);
      // OCR entries under the old path are cleaned up first, then the renamed folder is indexed
      // again.
      OcrIndexService.startCleanup(appContext, file.getAbsolutePath());
      OcrIndexService.startIndexDir(appContext, newFolder.getAbsolutePath());
      return true;
   }

   public final void openAccountSettings(boolean includeToolbar, boolean includeSkip) {
      try {
         Intent accountSettingsIntent = new Intent(this, AccountSettingsActivity.class);
         accountSettingsIntent.putExtra("SHOW_TOOLBAR", includeToolbar);
         accountSettingsIntent.putExtra("SHOW_SKIP", includeSkip);
         dispatchLauncherResult(accountSettingsIntent, 10);

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Only user-resolvable errors get a dialog. Success and unresolvable errors pass silently.
    */
   public final void checkPlayServices() {
      GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
      int result = gapi.isGooglePlayServicesAvailable(this);
      if (gapi.isUserResolvableError(result)) showPlayServicesError(result);
   }

   /**
    * The view tag must hold the item's absolute path. Cloud root entries are checked before the
    * file type, so they always navigate into the cloud folder.
    */
   public void onFileItemClick(final GridItemView view) {
      AppUtils.prepareItemClick();

      resetSearchState(false);

      String path = view.getTag().toString();
      File file = new File(path);

      if (AppUtils.isPathInRoot(path, GDriveManager.getInstance())) {
         navigateToPath(gdriveFolderName);
         columnsReady = false;
         return;
      }
      if (AppUtils.isPathInRoot(path, DropboxManager.getInstance())) {
         navigateToPath(dropboxFolder);
         columnsReady = false;
         return;
      }

      // TWF files are opened only when file transfer is unavailable. The text is extracted to a
      // new file and that file is opened. With an empty document name the source directory stays
      // empty.
      if (AppUtils.isTwfFile(file)) {
         if (!FileTransferUtils.isAvailable()) {
            String sourceDir = "";
            String name = AppUtils.getDocumentName(file);
            if (!name.equals("")) {
               sourceDir = AppUtils.getExternalRoot() + "Documents" + File.separator + name + File.separator;
            }

            File srcFile = FileTextExtractor.extractText(this, name, sourceDir, file,
                  null, false, false, true, false);
            if (srcFile != null) openFile(srcFile.getAbsolutePath(), true);
         }
         return;
      }

      // Remote SWRD files go through the cloud open path; local ones open in the editor or the
      // viewer depending on documentMode.
      if (AppUtils.isSwrdFile(file)) {
         if (FileTransferUtils.isAvailable() && FileTransferUtils.isRemoteFile(file)) {
            openCloudFile(file);
            return;
         }
         if (documentMode) openDocumentEdit(path);
         else openFile(path, false);
         return;
      }

      // Anything not matched above is treated as a folder. columnsReady is cleared so the grid
      // lays out its columns again.
      navigateToPath(AppUtils.getDocumentName(new File(path)));
      columnsReady = false;
   }


   /**
    * Only runs when handleCloudActivityResult accepts request code 14. SEND_EMAIL defaults to
    * true. The "" + prefix turns a missing PDF_PATH or recipient extra into the text "null". The
    * value USE_DEFAULT_DOCUMENT is passed on as an empty file name.
    */
   public final void handleMailResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(14, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) {
            String fileName = "" + data.getStringExtra("PDF_PATH");
            boolean sendEmail = data.getBooleanExtra("SEND_EMAIL", true);
            String email = "";
            if (data.hasExtra("MAIL_DEFAULT_RECIPIENT"))
               email = "" + data.getStringExtra("MAIL_DEFAULT_RECIPIENT");
            List files = AppUtils.currentScan.getFiles();
            if (fileName.equals("USE_DEFAULT_DOCUMENT"))
               if (sendEmail) sendEmail(files, "", email);
               else shareOrOpenPdf(files, false, "");
            else
               if (sendEmail) sendEmail(files, fileName, email);
               else shareOrOpenPdf(files, false, fileName);
         }
      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Builds one PDF from the current scan's files in the background, then returns it to the caller
    * through setResult and finishes. The PDF name comes from the first file, so the list must not
    * be empty. keepOrder is true only when neither purchase flag bit 1 nor bit 2 is set.
    */
   public final void exportPdfAsync() {
      try {
         final List files = AppUtils.currentScan.getFiles();
         boolean keepOrder = (AppUtils.purchases.getFlags() & 2) == 0 && (AppUtils.purchases.getFlags() & 1) == 0;
         new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
               return buildPdfInBackground((Void[]) params);
            }

            @Override
            public void onPostExecute(Object fileName) {
               sharePdf((String) fileName);
            }

            // Returns null on any failure; the error is only logged.
            public String buildPdfInBackground(Void... params) {
               try {
                  String fileName = pdfNameFor(ScanWritrMain.this, AppUtils.getPdfBaseName((File) files.get(0)));
                  return mergeToPdf(ScanWritrMain.this, files, keepOrder, fileName + ".pdf");
               } catch (Throwable ex) {
                  AppUtils.logError(ex);
               }
               return null;
            }

            public void sharePdf(String fileName) {
               try {
                  Uri uri = FileProvider.getUriForFile(appContext, authorityOf(ScanWritrMain.this), new File(fileName));
                  Intent intentShare = new Intent();
                  intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intentShare.setDataAndType(uri, getContentResolver().getType(uri));
                  intentShare.setData(uri);
                  // The read grant flag lets the receiving app open the FileProvider URI. The scan
                  // is closed before finish so its resources are released with the activity.
                  setResult(RESULT_OK, intentShare);
                  ScanDocument currentScan = AppUtils.currentScan;
                  if (currentScan != null) currentScan.close();
                  finish();

               } catch (Throwable ex) {
                  AppUtils.logError(ex);
               }
            }
         }.execute(new Void[0]);

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Shows nothing unless an ad is ready, one has been loaded, and ads are currently visible.
    */
   public final void showInterstitialAd() {
      try {
         if( !AppState.isAdReady() || interstitialAd == null || !adsVisible)
            return;
         interstitialAd.showAd();
      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * The header is always hidden; ads are toggled only for mode 1.
    */
   public void onViewModeChanged(int newMode) {
      try {
         setHeaderVisible(false);
         if( newMode == 1)
            toggleAds();

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Extensions are matched exactly against these lowercase lists. Images go to cropping with the
    * display name cleared, office and PDF formats go to the converter, and swrp or swrd files are
    * converted into a new path built from their display name.
    */
   public final void openFileByPath(String path) {
      String ext = AppUtils.getExtension(path);
      List<String> imageExtensions = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
      List<String> pdfExtensions = Arrays.asList("pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx",
            "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key");

      if (imageExtensions.contains(ext)) {
         AppUtils.trackEvent(getApplication(), getApplicationContext(), "P006", path);
         DocumentEnhanceState.setDisplayName(null);
         startCropActivity(path, AppUtils.getRotation(path), 0, 0, true, true, "");


      } else if (pdfExtensions.contains(ext)) {
         AppUtils.trackEvent(getApplication(), getApplicationContext(), "P007", path);
         launchConverterForFile(path, ext);

      } else if (Arrays.asList("swrp", "swrd").contains(ext)) {
         File file = new File(path);
         String displayName = AppUtils.getDisplayName(file);
         String swrdPath = AppUtils.buildPathFor(displayName, ext, false);

         try {
            AppUtils.convertSwrpFile(file, new File(swrdPath));
            refreshGallery(false);

         } catch (java.lang.Exception ex) {
            AppUtils.logError(ex);
         }
      } else
         showSnackbarShortRes(R.string.unsupported_file_format);
   }

   /**
    * Request code 16 is the same code showPlayServicesError gives the Play Services error dialog.
    * On RESULT_OK the Drive connection is retried.
    */
   public final void handleGalleryResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(16, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) connectToGDriveWithPlayServices(true);
         else showSnackbarShort(getString(R.string.play_services_not_available));

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * After a Drive account reset or a Dropbox logout, the view leaves that cloud folder for the
    * root. cloudConfigChanged compares the cached fields against both managers' current state.
    * This method clears the reset flags but never updates those cached fields. The gallery is
    * refreshed only at the root.
    */
   public final void syncCloudState() {
      if (driveAccountReset && AppUtils.getCurrentFolderName().startsWith(".gdrive"))
         navigateToPath("");
      if (dropboxLoggedOut && AppUtils.getCurrentFolderName().startsWith(".dropbox"))
         navigateToPath("");

      boolean cloudConfigChanged = (documentModified != DropboxManager.getInstance().isFolderShown()
            || lastLayoutId != GDriveManager.getInstance().getVersion());
      if (dropboxLoggedOut || driveAccountReset || cloudConfigChanged) {
         dropboxLoggedOut = false;
         driveAccountReset = false;

         if (AppUtils.getCurrentFolderName().equals("")) refreshGalleryView(false, true);
      }
   }

   /**
    * With no favourite addresses the task starts directly. Otherwise the custom entry is added
    * last and preselected: with 2 emails, rows 0 and 1 send to a favourite and row 2 asks for a
    * custom address.
    */
   public final void showFavEmailDialog() {
      try {
         final String emails[] = getFavoriteEmails();
         if (emails.length == 0) startTask();
         else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            SelectableArrayAdapter arrayAdapter = new SelectableArrayAdapter(this, R.layout.alert_dialog_fav_email);
            arrayAdapter.setSelectedPosition(emails.length);

            for (String email : emails) arrayAdapter.add(email);
            arrayAdapter.add(getResources().getString(R.string.fav_email_custom));

            alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  try {
                     if (which < emails.length) sendToFavEmail(ScanWritrMain.this, emails[which]);
                     else chooseCustomEmail(ScanWritrMain.this);

                  } catch (Throwable ex) {
                     AppUtils.logError(ex);
                  }
               }
            });
            activeDialog = alert.show();
         }

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Mode 0 shows the AdView and mode 1 the AdLayout; any other value hides both.
    */
   public void showAdForMode(int view) {
      try {
         if( adView != null)
            adView.setVisibility(view == 0 ? View.VISIBLE : View.GONE);
         if( adLayout != null)
            adLayout.setVisibility(view == 1 ? View.VISIBLE : View.GONE);

         if( AppState.adsEnabled) setHeaderVisible(true);

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * The button is disabled so it can't be pressed twice while the dialog is open. It is enabled
    * again on dismiss or on an error. Files that still need downloading only get a snackbar
    * offering the download.
    */
   public void renameFile(View button, final File file) {
      try {
         if( button != null) button.setEnabled(false);
         if (FileTransferUtils.isAvailable() && FileTransferUtils.isDownloadRequired(file)) {
            showActionSnackbarRes(R.string.download_first, R.string.download, new View.OnClickListener() {
               @Override public void onClick(View view) {
                  FileTransferUtils.downloadFile(file);
               }
            });
            return;
         }

         AppUtils.logAction("gallery","renameAsync", null, null);

         //Show dialog with input
         String name = AppUtils.hasDisplayName(file) ? AppUtils.getDisplayName(file) : file.getName();

         final ScanWritrMain b = this;
         // Names are limited to 50 characters. SWRD keeps ".swrd", TWF becomes ".twf2", and
         // folders get no extension. Other types rename nothing, but the grid is still refreshed.
         activeDialog = AppUtils.showRenameDialog(this, R.string.rename_to, name, 50, new AppUtils.RenameCallback() {
            @Override public void onRename(String to) {
               try {
                  if (AppUtils.isSwrdFile(file)) {
                     if (!checkFileWritable(ScanWritrMain.this, file, to)) return;

                     File fSwrd = new File(file.getParent(), to + ".swrd");
                     replaceSelectedFile(file, fSwrd, false);

                  } else if (AppUtils.isTwfFile(file)) {
                     if (!checkFileWritable(ScanWritrMain.this, file, to)) return;

                     File fExport = new File(file.getParent(), to + ".twf2");
                     replaceSelectedFile(file, fExport, false);

                  } else if (file.isDirectory()) {
                     if (!checkFileReadable(ScanWritrMain.this, file, to)) return;
                     File fExport = new File(file.getParent(), to);
                     replaceSelectedFile(file, fExport,true);
                  }

                  ((ScanDocument) getGridView(ScanWritrMain.this).getAdapter()).refreshItem(file.getAbsolutePath());
                  getGridView(ScanWritrMain.this).invalidateViews();
                  refreshGallery(false);
               }
               catch (Exception ex) {
                  AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                  setBusyDialog(ScanWritrMain.this, AppUtils.buildErrorDialog((Activity) b, R.string.rename, R.string.error_could_not_rename, true, null));
               }
            }
         }, null, new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
               if( button != null) button.setEnabled(true);
            }
         });
      } catch (Exception ex) {
         AppUtils.reportError(getApplication(), getApplicationContext(), ex);
         errorDialog = AppUtils.buildErrorDialog(this, R.string.rename, R.string.error_could_not_rename, true, null);
         if( button != null) button.setEnabled(true);
      }
   }

   /**
    * Request code 24. Whenever the cloud handler lets the result through, isProUser is reset to
    * false.
    */
   public final void handlePurchaseResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(24, result.getResultCode(), data)) return;

         isProUser = false;

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Store Drive API tokens in preferences
    */
   public final void saveGoogleTokens(String accessToken, String refreshToken, String userName) {
      AppUtils.setPref("GDriveAccessToken", accessToken);
      if (refreshToken != null) AppUtils.setPref("GDriveRefreshToken", refreshToken);
      if (userName != null) {
         SharedPreferences settings = getPreferences(MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString("pref_google_account_name", userName);
         editor.apply();
         AppUtils.setPref("GDriveUser", userName);
      }
   }

   public void showPlayServicesError(final int result) {
      // Request code 16 routes this dialog's outcome to the code 16 handling in
      // handleGalleryResult.
      GoogleApiAvailability.getInstance().getErrorDialog(this,
            result, 16).show();
   }

   public void iapUpgradeAndHideAds(View view) {
      try {
         AppUtils.purchases.showUpgrade(2, this);

      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   /**
    * Runs only for unpurchased installs, and only once. The flag is set to "no" before copying, so
    * a failed copy is not retried. The demo is added only when the folder holds no twf, twf2 or
    * swrd file. nullSafe covers listFiles returning null for a missing folder.
    */
   public final void addDemoDocument() {
      try {
         if (!AppUtils.isPurchased() && AppUtils.getStringPref("add_demo_document", "yes").equals("yes")) {
            AppUtils.setPref("add_demo_document", "no");

            File demoPath = new File(AppUtils.getDocumentsDir());
            File[] demoFiles = demoPath.listFiles(new FilenameFilter() {
               @Override
               public boolean accept(File dir, String name) {
                  Locale locale = Locale.US;
                  // Locale.US keeps the lowercase conversion independent of the device language.
                  return name.toLowerCase(locale).endsWith(".twf") || name.toLowerCase(locale).endsWith(".twf2") || name.toLowerCase(locale).endsWith(".swrd");
               }
            });
            // Add demo documents, if empty
            if (AppUtils.nullSafe(demoFiles).length == 0) {
               final String[] sourceName = {"Lorem Ipsum.swrd"};
               AppUtils.copyAsset(this, "documents/" + sourceName[0], demoPath, sourceName[0]);
            }
         }
      } catch (Throwable ex) {
         AppUtils.logError(ex);
      }
   }

   
}
