package com.evvonix.scanwritr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.pdfexport.TraceLogger;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Main file-grid activity. Many members are public or reached through the static helpers below, so
 * other classes can read and drive its state directly.
 */
public class ScanWritrMain extends AppCompatActivity implements r8.b_2.a_2, r5.d_2.c_2 {

	/**
	 * Target of an export: the channel the selected documents are sent to or saved through.
	 */
	public enum ExportAction {
		SEND_AN_EMAIL_PDF,
		SAVE_TO_PHOTO_GALLERY,
		SHARE_JPEG,
		SHARE_PDF,
		SHARE_ASK,
		PRINT_IT,
		OPEN_PDF,
		FAX_IT
	}

	/**
	 * Static fields are shared by every instance of the activity and outlive any single one, so a
	 * recreated activity sees the previous values.
	 */
	public static File currentFolder;
	public static boolean actionInProgress;
	/**
	 * Google's drive.file scope only grants access to files this app created or opened, not the
	 * whole Drive.
	 */
	public static final String[] DRIVE_SCOPES = {
			"https://www.googleapis.com/auth/drive.file"
	};
	public static int currentPanel = 0;
	public static String currentFolderPath = "";
	/**
	 * The leading dot gives the local cloud mirror folders hidden names on the device file system.
	 */
	public static String gdriveFolder = ".gdrive";
	public static boolean gdriveSyncing = false;
	public static String dropboxFolder = ".dropbox";
	public static boolean dropboxSyncing = false;
	public static ArrayList selectedFiles = new ArrayList<>();
	public static List documentNames = new ArrayList<>();
	public static ArrayList pendingFiles = new ArrayList<>();
	public static ArrayList clipboardFiles = new ArrayList<>();
	public static boolean awaitingEmailChoice = false;
	public static boolean refreshRequested = false;
	public static Object staticLock = new Object();
	public File exportFile;
	public Snackbar snackbar;
	public boolean layoutPending;
	public boolean reloadPending;
	public String currentName;
	public String currentTitle;
	public String driveUserName;
	public boolean isActive;
	public boolean isBusy;
	public d.b_2 editorLauncher;
	public d.b_2 fileChooserLauncher;
	public d.b_2 dialogLauncher;
	public d.b_2 exportLauncher;
	public d.b_2 activityLauncher;
	public Context appContext;
	public d.b_2 pickImageLauncher;
	public d.b_2 ocrLauncher;
	public d.b_2 cameraLauncher;
	public AbxViewFlipper viewFlipper;
	public d.b_2 searchLauncher;
	public LinearLayout contentLayout;
	public GoogleAccountCredential driveCredential;
	public d.b_2 settingsLauncher;
	public LinearLayout bottomBar;
	public d.b_2 galleryLauncher;
	public d.b_2 backupLauncher;
	public Button actionButton;
	public d.b_2 folderLauncher;
	public AbxDraggableGridView gridView;
	public d.b_2 dropboxLauncher;
	public d.b_2 driveLauncher;
	public d.b_2 shareLauncher;
	public d.b_2 printLauncher;
	public d.b_2 faxLauncher;
	public Bitmap thumbnail;
	public ProgressBar progressBar;
	public d.b_2 emailLauncher;
	public int progressValue;
	public AbxDragView dragView;
	public androidx.appcompat.app.b_2 drawerToggle;
	public DrawerLayout drawerLayout;
	public androidx.appcompat.app.a_2 actionBar;
	public SearchView searchView;
	public MenuItem searchMenuItem;
	public FloatingActionButton addFab;
	public String currentPath = "";
	public String imagePath = null;
	public TraceLogger state = new TraceLogger();
	public boolean columnsReady = false;
	public String searchQuery = "";
	public Integer sortMode = 0;
	public int pageIndex = 0;
	public int pageCount = 0;
	public boolean configChanged = false;
	public boolean scanMode = false;
	public boolean isSearching = false;
	public boolean exportFlag = false;
	public int selectedIndex = -1;
	public AlertDialog alertDialog = null;
	public AlertDialog optionsDialog = null;
	public AlertDialog exportDialog = null;
	public AlertDialog actionMode = null;
	public AlertDialog infoDialog = null;
	public AlertDialog deleteDialog = null;
	public AlertDialog activeDialog = null;
	public Dialog errorDialog = null;
	public PopupMenu overflowMenu = null;
	public Dialog loadingDialog = null;
	public Dialog confirmDialog = null;
	public ProgressDialog progressDialog = null;
	public AlertDialog cropDialog = null;
	public Handler uiHandler = new Handler();
	public boolean cameraLaunching = false;
	public Object stateLock = new Object();
	public boolean adsInitialized = false;
	public AdView adView = null;
	public AdLayout adLayout = null;
	public InterstitialAd interstitialAd = null;
	public RelativeLayout adContainer = null;
	public LinearLayout adBannerFrame = null;
	public LinearLayout adFooterFrame = null;
	public LinearLayout adPlaceholder = null;
	public Button cloudTrialButton = null;
	public boolean adsVisible = false;
	/**
	 * Captured when the instance is constructed, before onCreate, and restored once no caller
	 * holds a requested orientation any longer.
	 */
	public final int originalOrientation = getRequestedOrientation();
	/**
	 * Each caller that locks the orientation adds an entry here and removes it when done; the
	 * screen is unlocked only when the list is empty.
	 */
	public ArrayList requestedOrientations = new ArrayList<>();
	public boolean restoreEnabled = true;
	public BroadcastReceiver receiver = null;
	public MenuItem sortMenuItem = null;
	public MenuItem loginMenuItem = null;
	public MenuItem deleteAccountItem = null;
	public boolean menuStateChanged = false;
	public MenuItem cloudMenuItem = null;
	public PopupWindow popupWindow = null;
	public MenuItem overflowMenuItem = null;
	public boolean driveLinked = false;
	public LinearLayout contentFrame = null;
	public TextView titleView = null;
	public Toolbar toolbar = null;
	public TextView subtitleView = null;
	public boolean documentMode = false;
	public File currentFile = null;
	public boolean created = false;
	public int selectedCount = 0;
	public NavigationView navigationView = null;
	public String pendingFileName = null;
	public boolean dropboxAuthPending = false;
	public boolean driveConnected = false;
	public boolean storagePermissionRequested = false;
	public boolean storageRationaleShown = false;
	public boolean searchActive = false;
	public boolean gridLoaded = false;

	// Handles the entries of the popup menu on the file grid
	public View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Any exception from a menu action, including an empty selection at the rename entry,
			// is logged instead of crashing the click.
			try {
				int id = view.getId();
				// The selection is read before the popup is dismissed, so the actions below see
				// the items that were selected when the menu was used.
				List list = ((FileGridAdapter) ScanWritrMain.getGridView(ScanWritrMain.this).getAdapter())
						.getSelectedItems();
				ScanWritrMain.getPopupWindow(ScanWritrMain.this).dismiss();
				if (id == R.id.menu_add_new_folder) {
					ScanWritrMain.this.addNewFolder();
					return;
				}
				if (id == R.id.menu_add_from_camera) {
					ScanWritrMain.this.addFromCamera();
					return;
				}
				if (id == R.id.menu_add_from_gallery) {
					ScanWritrMain.this.addFromGallery();
					return;
				}
				if (id == R.id.menu_copy) {
					ScanWritrMain.runCopySelection(ScanWritrMain.this, false);
					return;
				}
				if (id == R.id.menu_cut) {
					ScanWritrMain.runCopySelection(ScanWritrMain.this, true);
					return;
				}
				if (id == R.id.menu_ocr) {
					ScanWritrMain.runStartOcr(ScanWritrMain.this, list);
					return;
				}
				if (id == R.id.menu_paste) {
					ScanWritrMain.runPasteClipboard(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_duplicate) {
					ScanWritrMain.this.doDuplicate(null);
					return;
				}
				if (id == R.id.menu_rename) {
					// Rename works on the first selected item only; with nothing selected, get(0)
					// throws and the catch below logs it.
					ScanWritrMain.this.renameFile(null, (File) list.get(0));
					return;
				}
				if (id == R.id.menu_sort_by) {
					ScanWritrMain.showSortDialog(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_clear_selection) {
					ScanWritrMain.runClearSelection(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_select_all) {
					ScanWritrMain.selectAll(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_share) {
					ScanWritrMain.this.doShare(null);
					return;
				}
				if (id == R.id.menu_download_from_cloud) {
					ScanWritrMain.runDownloadFromCloud(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_upload_to_cloud) {
					ScanWritrMain.runUploadToCloud(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_delete_local_copy) {
					ScanWritrMain.this.deleteSelected(null, true);
					return;
				}
				if (id == R.id.menu_delete) {
					ScanWritrMain.this.doDelete(null);
					return;
				}
				if (id == R.id.menu_settings) {
					ScanWritrMain.this.openSettings();
					return;
				}
				if (id == R.id.menu_email) {
					ScanWritrMain.runSendEmail(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_print) {
					ScanWritrMain.runPrintSelection(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_fax) {
					ScanWritrMain.runExportSelection(ScanWritrMain.this, ExportAction.FAX_IT);
				}
			} catch (Throwable ex) {
				AppUtils.logException(ex);
			}
		}
	};

	/**
	 * Static forwarders: each one calls the matching instance member, letting code that holds only
	 * the activity reference reach private methods and fields.
	 */
	public static void deliverScanResult(ScanWritrMain main, ActivityResult result) {
		main.onScanResult(result);
	}

	public static void setDocumentMode(ScanWritrMain main, boolean value) {
		main.documentMode = value;
	}

	public static void runRefreshView(ScanWritrMain main) {
		main.refreshView();
	}

	public static void deliverGalleryResult(ScanWritrMain main, ActivityResult result) {
		main.onGalleryResult(result);
	}

	public static void setMenuStateChanged(ScanWritrMain main, boolean value) {
		main.menuStateChanged = value;
	}

	public static void runExportFiles(ScanWritrMain main, List list, ExportAction action) {
		main.exportFiles(list, action);
	}

	public static void deliverAccountResult(ScanWritrMain main, ActivityResult result) {
		main.onAccountResult(result);
	}

	public static void runLaunchForResult(ScanWritrMain main, Intent intent, int requestCode) {
		main.launchForResult(intent, requestCode);
	}

	public static void runExportSelection(ScanWritrMain main, ExportAction action) {
		main.exportSelection(action);
	}

	/**
	 * No-op callback for launched activities whose result is not used.
	 */
	public static void ignoreResult(ActivityResult result) {}

	public static void runConfirmAction(ScanWritrMain main, DialogInterface.OnClickListener listener) {
		main.confirmAction(listener);
	}

	public static void runSendEmail(ScanWritrMain main) {
		main.sendEmail();
	}

	/**
	 * Back press precedence: an open popup, then an open document, then an active search. Only
	 * when none of these apply, and no camera launch is in progress, does it fall through to
	 * openDocumentOrPrompt.
	 */
	private void handleBackPressed() {
		try {
			DrawerLayout drawer = drawerLayout;
			// Closing the drawer does not return, so the checks below still run on the same press.
			if (drawer != null && drawer.C(GravityCompat.START)) {
				drawerLayout.d(GravityCompat.START);
			}
			PopupWindow popup = popupWindow;
			if (popup != null && popup.isShowing()) {
				popupWindow.dismiss();
				return;
			}
			if (AppUtils.isDocumentOpen()) {
				closeDocument();
				return;
			}
			// ".search" is the tag of the search results view; leaving it resets search instead of
			// leaving the folder.
			if (AppUtils.getCurrentTag().equals(".search")) {
				resetSearchState(true);
				return;
			}
			if (!cameraLaunching) {
				openDocumentOrPrompt();
			}
		} catch (Throwable ex) {
			AppUtils.logException(ex);
		}
	}

	public static void deliverSettingsResult(ScanWritrMain main, ActivityResult result) {
		main.onSettingsResult(result);
	}

	public static void runCheckExternalStoragePermission(ScanWritrMain main) {
		main.checkExternalStoragePermission();
	}

	public static void runShowStatus(ScanWritrMain main, String text) {
		main.showStatus(text);
	}

	public static void deliverAuthorizationResult(ScanWritrMain main, ActivityResult result) {
		main.onAuthorizationResult(result);
	}

	public static boolean runCheckReady(ScanWritrMain main) {
		return main.checkReady();
	}

	public static void runPrintSelection(ScanWritrMain main) {
		main.printSelection();
	}

	public static void deliverFolderResult(ScanWritrMain main, ActivityResult result) {
		main.onFolderResult(result);
	}

	public static void runApplyPending(ScanWritrMain main) {
		main.applyPending();
	}

	public static void runShowSelected(ScanWritrMain main) {
		main.showSelected();
	}

	public static void deliverUploadResult(ScanWritrMain main, ActivityResult result) {
		main.onUploadResult(result);
	}

	public static void runTransferFiles(ScanWritrMain main, List source, List target) {
		main.transferFiles(source, target);
	}

	public static void runShareFiles(ScanWritrMain main, List list, boolean flag, String text) {
		main.shareFiles(list, flag, text);
	}

	public static void deliverDownloadResult(ScanWritrMain main, ActivityResult result) {
		main.onDownloadResult(result);
	}

	public static void runClearSelection(ScanWritrMain main) {
		main.clearSelection();
	}

	public static void runShowShareChooser(ScanWritrMain main, boolean flag, String text) {
		main.showShareChooser(flag, text);
	}

	public static void deliverOcrResult(ScanWritrMain main, ActivityResult result) {
		main.onOcrResult(result);
	}

	public static void runOpenFolder(ScanWritrMain main, String path) {
		main.openFolder(path);
	}

	public static void runStartShareIntent(ScanWritrMain main, List list, Intent intent, String text, boolean flag,
			String subject, String type) {
		main.startShareIntent(list, intent, text, flag, subject, type);
	}

	public static AlertDialog getCropDialog(ScanWritrMain main) {
		return main.cropDialog;
	}

	public static void runOpenFile(ScanWritrMain main, File file, boolean flag) {
		main.openFile(file, flag);
	}

	public static void runUpdateEmptyView(ScanWritrMain main) {
		main.updateEmptyView();
	}

	/**
	 * Does nothing when no view has focus, since there is no window token to hide the keyboard
	 * from.
	 */
	private void hideKeyboard() {
		try {
			View currentFocus = getCurrentFocus();
			if (currentFocus != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(currentFocus.getWindowToken(),
								0);
			}
		} catch (Throwable th) {
			AppUtils.logException(th);
		}
	}

	public static ProgressDialog getProgressDialog(ScanWritrMain main) {
		return main.progressDialog;
	}

	public static void runCopySelection(ScanWritrMain main, boolean cut) {
		main.copySelection(cut);
	}

	public static void runUpdateMenuItems(ScanWritrMain main, boolean first, boolean second) {
		main.updateMenuItems(first, second);
	}

	public static Dialog getConfirmDialog(ScanWritrMain main) {
		return main.confirmDialog;
	}

	public static void runClearClipboard(ScanWritrMain main) {
		main.clearClipboard();
	}

	public static void runUpdateAds(ScanWritrMain main) {
		main.updateAds();
	}

	public static AdLayout getAdLayout(ScanWritrMain main) {
		return main.adLayout;
	}

	public static void runCollapseSearch(ScanWritrMain main) {
		main.collapseSearch();
	}

	public static void runOpenEditor(ScanWritrMain main, String path, boolean flag, int first, int second,
			boolean option1, boolean option2, boolean option3) {
		main.openEditor(path, flag, first, second, option1, option2, option3);
	}

	public static AdView getAdView(ScanWritrMain main) {
		return main.adView;
	}

	public static void runDeleteFiles(ScanWritrMain main, List list, boolean flag) {
		main.deleteFiles(list, flag);
	}

	public static void runUpdateBusyState(ScanWritrMain main, boolean busy) {
		main.updateBusyState(busy);
	}

	private void dismissPopupMenu() {
		PopupMenu menu = overflowMenu;
		if (menu != null) {
			menu.dismiss();
		}
	}

	public static int getPageIndex(ScanWritrMain main) {
		return main.pageIndex;
	}

	public static void runRemoveFile(ScanWritrMain main, File file) {
		main.removeFile(file);
	}

	public static void runShowPopupMenu(ScanWritrMain main, View view) {
		main.showPopupMenu(view);
	}

	public static int getPageCount(ScanWritrMain main) {
		return main.pageCount;
	}

	public static void runHandleFabClick(ScanWritrMain main, View view) {
		main.handleFabClick(view);
	}

	public static void runStartSync(ScanWritrMain main) {
		main.startSync();
	}

	public static BroadcastReceiver getReceiver(ScanWritrMain main) {
		return main.receiver;
	}

	public static void runDownloadFromCloud(ScanWritrMain main) {
		main.downloadFromCloud();
	}

	public static void runStartCamera(ScanWritrMain main) {
		main.startCamera();
	}

	public static boolean isBusy(ScanWritrMain main) {
		return main.isBusy;
	}

	public static void runDownloadFile(ScanWritrMain main, File file) {
		main.downloadFile(file);
	}

	public static void runStartOcr(ScanWritrMain main, List list) {
		main.startOcr(list);
	}

	public static MenuItem getDeleteAccountItem(ScanWritrMain main) {
		return main.deleteAccountItem;
	}

	public static void runOpenDocument(ScanWritrMain main, File file) {
		main.openDocument(file);
	}

	public static void runOcrFiles(ScanWritrMain main, List files, List pages, String language) {
		main.ocrFiles(files, pages, language);
	}

	public static DrawerLayout getDrawerLayout(ScanWritrMain main) {
		return main.drawerLayout;
	}

	public static String runBuildPdf(ScanWritrMain main, List list, boolean flag, String name) {
		return main.buildPdf(list, flag, name);
	}

	public static void runUpdateTitle(ScanWritrMain main) {
		main.updateTitle();
	}

	public static boolean isGridLoaded(ScanWritrMain main) {
		return main.gridLoaded;
	}

	public static String runUniqueName(ScanWritrMain main, String name) {
		return main.uniqueName(name);
	}

	public static void runUpdateToolbarState(ScanWritrMain main) {
		main.updateToolbarState();
	}

	public static String getCurrentName(ScanWritrMain main) {
		return main.currentName;
	}

	public static String runResolveName(ScanWritrMain main, String name, File file) {
		return main.resolveName(name, file);
	}

	public static void runUpdateCloudState(ScanWritrMain main) {
		main.updateCloudState();
	}

	public static String getCurrentTitle(ScanWritrMain main) {
		return main.currentTitle;
	}

	public static String runCurrentStoragePath(ScanWritrMain main) {
		return main.currentStoragePath();
	}

	public static void runUpdateSelectionMenu(ScanWritrMain main) {
		main.updateSelectionMenu();
	}

	/**
	 * Passing an Integer calls remove(Object), removing the value, not the entry at that index.
	 * For example, with entries [1, 7], remove(Integer 1) leaves [7], while remove(int 1) would
	 * leave [1]. Only the first equal entry is removed, so a value added twice needs two removals
	 * before the orientation is restored.
	 */
	private void removeRequestedOrientation(Integer num) {
		requestedOrientations.remove(num);
		if (requestedOrientations.size() < 1) {
			setRequestedOrientation(originalOrientation);
		}
	}

	public static String getSearchQuery(ScanWritrMain main) {
		return main.searchQuery;
	}

	public static String runExportPage(ScanWritrMain main, File file, int width, int height, String name) {
		return main.exportPage(file, width, height, name);
	}

	public static void runUploadToCloud(ScanWritrMain main) {
		main.uploadToCloud();
	}

	public static AbxDraggableGridView getGridView(ScanWritrMain main) {
		return main.gridView;
	}

	public static String runReadText(ScanWritrMain main, File file, String encoding) {
		return main.readText(file, encoding);
	}

	public static String[] getDriveScopes() {
		return DRIVE_SCOPES;
	}

	public static boolean isCameraLaunching(ScanWritrMain main) {
		return main.cameraLaunching;
	}

	public static File[] runListCurrentFiles(ScanWritrMain main) {
		return main.listCurrentFiles();
	}

	public static String getDropboxFolder() {
		return dropboxFolder;
	}

	public static MenuItem getLoginMenuItem(ScanWritrMain main) {
		return main.loginMenuItem;
	}

	public static void runHandleBackPressed(ScanWritrMain main) {
		main.handleBackPressed();
	}

	public static String getGdriveFolder() {
		return gdriveFolder;
	}

	public static boolean isSearchActive(ScanWritrMain main) {
		return main.searchActive;
	}

	public static void runHideSearch(ScanWritrMain main) {
		main.hideSearch();
	}

	public static String getCurrentFolderPath() {
		return currentFolderPath;
	}

	/**
	 * Request code 22 must match the code passed to r8.b_2.f below so the grant result comes back
	 * to this method.
	 */
	@r8.a_2(22)
	private void checkExternalStoragePermission() {
		// On API 33 and later WRITE_EXTERNAL_STORAGE is no longer granted to apps, so the check is
		// skipped and setup proceeds directly.
		if (Build.VERSION.SDK_INT >= 33) {
			storagePermissionRequested = true;
			addDemoDocument();
			// Old-file conversion runs only while the activity is active; otherwise isBusy is set
			// and the conversion is left for later.
			if (isActive) {
				convertOldTwfFiles();
			} else {
				isBusy = true;
			}
			refreshGallery(false);
			return;
		}
		// The permission is already granted, so the same setup path as on API 33 runs.
		if (r8.b_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			storagePermissionRequested = true;
			addDemoDocument();
			if (isActive) {
				convertOldTwfFiles();
			} else {
				isBusy = true;
			}
			refreshGallery(false);
		} else if (!storagePermissionRequested) {
			storagePermissionRequested = true;
			r8.b_2.f(this,
					getString(R.string.request_external_storage_access),
					22, "android.permission.WRITE_EXTERNAL_STORAGE");
		} else if (r8.b_2.e(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") & !storageRationaleShown) {
			storageRationaleShown = true;
			new AppSettingsDialog.Builder(this)
					.b(R.string.permissions_storage_rationale)
					.build()
					.show();
		} else {
			// Last resort: without write access the activity cannot work, so the only button
			// finishes it and the dialog cannot be cancelled.
			new AlertDialog.Builder(this).setMessage(
							R.string.error_no_write_permission)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg1,
										int arg2) {
									ScanWritrMain.this.finish();
								}
							})
					.show();
		}
	}

	/**
	 * Request code 17 matches the GET_ACCOUNTS request below so a grant re-enters this method.
	 */
	@r8.a_2(17)
	private void chooseAccount() {
		Log.d("ScanWritrMain", "chooseAccount: Choosing account");
		if (r8.b_2.a(this, "android.permission.GET_ACCOUNTS")) {
			Log.d("ScanWritrMain", "chooseAccount: we have permission");
			// An account name saved earlier in the activity preferences skips the chooser and
			// connects straight away.
			String string = getPreferences(0)
					.getString("pref_google_account_name", null);
			if (string != null) {
				driveCredential.setSelectedAccountName(string);
				connectToGDriveWithPlayServices(true);
			} else if (!driveLinked) {
				driveLinked = true;
				fileChooserLauncher.a(driveCredential.newChooseAccountIntent());
			}
		} else {
			r8.b_2.f(this,
					getString(R.string.request_accounts_for_gdrive),
					17, "android.permission.GET_ACCOUNTS");
		}
	}

	public static PopupWindow getPopupWindow(ScanWritrMain main) {
		return main.popupWindow;
	}

	public static void runShowLoading(ScanWritrMain main, boolean show) {
		main.showLoading(show);
	}

	/**
	 * Returns pendingFiles; the selection list is the separate selectedFiles field.
	 */
	public static ArrayList getSelectedFiles() {
		return pendingFiles;
	}

	public static boolean isStoragePermissionRequested(ScanWritrMain main) {
		return main.storagePermissionRequested;
	}

	public static void runHideLoading(ScanWritrMain main) {
		main.hideLoading();
	}

	public static ArrayList getClipboardFiles() {
		return clipboardFiles;
	}

	public static SearchView getSearchView(ScanWritrMain main) {
		return main.searchView;
	}

	public static boolean runIsCloudFolder(ScanWritrMain main) {
		return main.isCloudFolder();
	}

	public static boolean isDriveConnected(ScanWritrMain main) {
		return main.driveConnected;
	}

	public static boolean runCheckLogin(ScanWritrMain main, Context context, boolean flag, String account) {
		return main.checkLogin(context, flag, account);
	}

	public static File getCurrentFile(ScanWritrMain main) {
		return main.currentFile;
	}

	public static void runPasteClipboard(ScanWritrMain main) {
		main.pasteClipboard();
	}

	public static boolean isDocumentMode(ScanWritrMain main) {
		return main.documentMode;
	}

	public static void runPasteFiles(ScanWritrMain main, List list) {
		main.pasteFiles(list);
	}

	public static Toolbar getToolbar(ScanWritrMain main) {
		return main.toolbar;
	}

	public static void runMoveFiles(ScanWritrMain main, List list) {
		main.moveFiles(list);
	}

	public static MenuItem getSortMenuItem(ScanWritrMain main) {
		return main.sortMenuItem;
	}

	public static void runRefreshFile(ScanWritrMain main, File file) {
		main.refreshFile(file);
	}
}
