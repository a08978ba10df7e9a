package com.evvonix.scanwritr;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;
import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.AppState;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.dragndrop.DragDropHelper;
import com.evvonix.scanwritr.introanim.MainActivity;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;

import access.CloudAccess;
import account.SubscriptionCheck;
import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import app.dropbox.SyncProvider;
import app.dropbox.ThumbnailDownloader;
import app.pdfexport.AdManager;
import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentEnhanceState;
import app.pdfexport.DocumentFaxState;
import app.pdfexport.OptionItem;
import app.pdfexport.PdfExportManager;
import app.pdfexport.ProgressDialogFragment;
import app.pdfexport.SelectableArrayAdapter;
import app.pdfexport.TempFileCleaner;
import app.pdfexport.TraceLogger;
import pdfwriter.PdfPage;
import pdfwriter.PdfWriter;
import auth.GoogleAuthConfig;
import cloud.GDriveManager;
import crop.CropData;
import document.DocumentPages;
import document.FileTextExtractor;
import imaging.ImageSlots;
import index.FolderIndex;
import index.IndexException;
import index.IndexFormatException;
import ocr.OcrCache;
import ocr.OcrHelper;
import ocr.OcrListener;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import session.AppSession;
import session.SessionInfo;
import sync.SyncDialog;
import sync.SyncDialogBase;
import sync.SyncQueue;
import sync.SyncSettings;
import sync.SyncStatus;
import twf.TwfDocument;
import twf.TwfException;
import util.ProgressOverlay;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Main file-grid activity. Many members are public or reached through the static helpers below, so
 * other classes can read and drive its state directly.
 */
public class ScanWritrMain extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, SyncDialog.Listener {
	/**
	 * Target of an export: the channel the selected documents are sent to or saved through.
	 */
    public enum ExportAction
    {
        SEND_AN_EMAIL_PDF,
        SAVE_TO_PHOTO_GALLERY,
        SHARE_JPEG,
        SHARE_PDF,
        SHARE_ASK,
        PRINT_IT,
        OPEN_PDF,
        FAX_IT;

        public static ExportAction[] allActions()
        {
             // The order matches the declaration order, and a new array is returned on every call.
             return new ExportAction[]{
                     ExportAction.SEND_AN_EMAIL_PDF,
                     ExportAction.SAVE_TO_PHOTO_GALLERY,
                     ExportAction.SHARE_JPEG,
                     ExportAction.SHARE_PDF,
                     ExportAction.SHARE_ASK,
                     ExportAction.PRINT_IT,
                     ExportAction.OPEN_PDF,
                     ExportAction.FAX_IT};
        }
    }

	/**
	 * Static fields are shared by every instance of the activity and outlive any single one, so a
	 * recreated activity sees the previous values.
	 */
	public static File clipboardDocument;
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
	public static boolean gdriveSyncing = false;
	public static String dropboxFolder = ".dropbox";
	public static boolean dropboxSyncing = false;
    /**
     * Holds File objects; collectSelectedFiles() reads and then clears it.
     */
    public static ArrayList<File> selectedFiles = new ArrayList<>();
	public static List documentNames = new ArrayList<>();
   public static ArrayList<File> pendingFiles = new ArrayList<>();
	public static ArrayList clipboardFiles = new ArrayList<>();
	public static boolean clipboardFromDocument = false;
	public static boolean refreshRequested = false;
	public static Object staticLock = new Object();
	public File exportFile;
	public Snackbar snackbar;
	public boolean layoutPending;
	public boolean reloadPending;
	public String driveUserName;
	public boolean isActive;
	public boolean isBusy;
	public ActivityResultLauncher<Intent> editorLauncher;
	public ActivityResultLauncher<Intent> snapLauncher;
	public ActivityResultLauncher<Intent> dialogLauncher;
	public ActivityResultLauncher<Intent> exportLauncher;
	public ActivityResultLauncher<Intent> activityLauncher;
	public Context appContext;
	public ActivityResultLauncher<Intent> pickImageLauncher;
	public ActivityResultLauncher<Intent> openFileLauncher;
	public ActivityResultLauncher<Intent> cameraLauncher;
	public AbxViewFlipper viewFlipper;
	public ActivityResultLauncher<Intent> searchLauncher;
	public LinearLayout contentLayout;
	public GoogleAccountCredential driveCredential;
	public ActivityResultLauncher<Intent> settingsLauncher;
	public LinearLayout bottomBar;
	public ActivityResultLauncher<Intent> galleryLauncher;
	public ActivityResultLauncher<Intent> shareIntentLauncher;
	public Button actionButton;
	public ActivityResultLauncher<Intent> folderLauncher;
	public AbxDraggableGridView gridView;
	public ActivityResultLauncher<Intent> dropboxLauncher;
	public ActivityResultLauncher<Intent> sendEmailLauncher;
	public ActivityResultLauncher<Intent> shareLauncher;
	public ActivityResultLauncher<Intent> printLauncher;
	public ActivityResultLauncher<Intent> playServicesLauncher;
	public Bitmap thumbnail;
	public ProgressBar progressBar;
	public ActivityResultLauncher<Intent> templateExportLauncher;
	public int progressValue;
	public AbxDragView dragView;
	public ActionBarDrawerToggle drawerToggle;
	public DrawerLayout drawerLayout;
	public ActionBar actionBar;
	public SearchView searchView;
	public MenuItem favEmailMenuItem;
	public FloatingActionButton addFab;
	public String currentPath = "";
	public String imagePath = null;
	public TraceLogger state = new TraceLogger();
	public boolean columnsReady = false;
	public String searchQuery = "";
	public Integer lastGridWidth = 0;
	public int columnCount = 0;
	public int columnWidth = 0;
	public boolean configChanged = false;
	public boolean scanMode = false;
	public boolean isSearching = false;
	public boolean upgradeItemVisible = false;
   /**
    * Holds the last request code passed to dispatchLauncherResult; -1 until one is dispatched.
    */
	public int lastRequestCode = -1;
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
	public MenuItem loginMenuItem = null;
	public MenuItem deleteAccountItem = null;
	public MenuItem cloudMenuItem = null;
	/**
	 * PopupWindow for showing hints
	 */
	public PopupWindow popupWindow = null;
	public MenuItem overflowMenuItem = null;
	public boolean driveLinked = false;
	public LinearLayout contentFrame = null;
    //handling to display placeholder if the gallery is empty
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
				List list = ((ScanDocument) ScanWritrMain.getGridView(ScanWritrMain.this).getAdapter())
						.getSelectedFiles();
				ScanWritrMain.getPopupWindow(ScanWritrMain.this).dismiss();
				if (id == R.id.menu_add_new_folder) {
					ScanWritrMain.this.createNewFolder();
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
					ScanWritrMain.this.showSortOptions();
					return;
				}
				if (id == R.id.menu_clear_selection) {
					ScanWritrMain.runClearSelection(ScanWritrMain.this);
					return;
				}
				if (id == R.id.menu_select_all) {
					AppUtils.currentDocument.selectAll();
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
					ScanWritrMain.this.confirmDelete(null, true);
					return;
				}
				if (id == R.id.menu_delete) {
					ScanWritrMain.this.doDelete(null);
					return;
				}
				if (id == R.id.menu_settings) {
					ScanWritrMain.this.openPreferences();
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
	public static void deliverCropResult(ScanWritrMain main, ActivityResult result) {
		main.handleCropResult(result);
	}

	public static void setDocumentMode(ScanWritrMain main, boolean value) {
		main.documentMode = value;
	}

	public static void runRefreshView(ScanWritrMain main) {
		main.refreshGallery(false);
	}

	public static void deliverPlayServicesResult(ScanWritrMain main, ActivityResult result) {
		main.handlePlayServicesResult(result);
	}

	public static void setUpgradeItemVisible(ScanWritrMain main, boolean value) {
		main.upgradeItemVisible = value;
	}

	public static void runExportFiles(ScanWritrMain main, List list, ExportAction action) {
		main.exportFiles(list, action);
	}

	public static void deliverAccountResult(ScanWritrMain main, ActivityResult result) {
		main.handleAccountSettingsResult(result);
	}

	public static void startIntent(ScanWritrMain main, Intent intent, int requestCode) {
		main.dispatchLauncherResult(intent, requestCode);
	}

	public static void runExportSelection(ScanWritrMain main, ExportAction action) {
		main.startExportAction(action);
	}

	/**
	 * No-op callback for launched activities whose result is not used.
	 */
	public static void ignoreResult(ActivityResult result) {}

	public static void runConfirmAction(ScanWritrMain main, DialogInterface.OnClickListener listener) {
		main.chooseExportFormat(listener);
	}

	public static void runSendEmail(ScanWritrMain main) {
		main.showFavEmailDialog();
	}

	/**
	 * Back press precedence: an open drawer, an open popup, an open document, an active search. Only
	 * when none of these apply, and no camera launch is in progress, does it fall through to
	 * openDocumentOrPrompt.
	 */
	private void handleBackPressed() {
		try {
			DrawerLayout drawer = drawerLayout;
			// An open drawer is only closed; the checks below wait for the next press.
			if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
				return;
			}
			PopupWindow popup = popupWindow;
			if (popup != null && popup.isShowing()) {
				popupWindow.dismiss();
				return;
			}
			if (AppUtils.isDocumentOpen()) {
				closeDocument(this);
				return;
			}
			// ".search" is the tag of the search results view; leaving it resets search instead of
			// leaving the folder.
			if (AppUtils.getCurrentRelativeFolder().equals(".search")) {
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
		main.handleFileResult(result);
	}

	public static void runCheckExternalStoragePermission(ScanWritrMain main) {
		main.checkExternalStoragePermission();
	}

	public static void runShowStatus(ScanWritrMain main, String text) {
		main.showSnackbarLong(text);
	}

	public static void deliverAuthorizationResult(ScanWritrMain main, ActivityResult result) {
		main.handleGDriveOAuthResult(result);
	}

	public static boolean runCheckReady(ScanWritrMain main) {
		return main.isCloudConfigured();
	}

	public static void runPrintSelection(ScanWritrMain main) {
		main.startLoadTask();
	}

	public static void deliverSnapResult(ScanWritrMain main, ActivityResult result) {
		main.handleSnapResult(result);
	}

	public static void runChooseOcrLanguage(ScanWritrMain main, List source, List target) {
		main.chooseOcrLanguage(source, target);
	}

	public static void shareFiles(ScanWritrMain main, List list, boolean flag, String text) {
		main.sharePdf(list, flag, text);
	}

	public static void runClearSelection(ScanWritrMain main) {
		AppUtils.currentDocument.clearSelection();
	}

	public static void runShowShareChooser(ScanWritrMain main, boolean flag, String text) {
		main.collectAndSharePdf(flag, text);
	}

	public static void deliverOpenFileResult(ScanWritrMain main, ActivityResult result) {
		main.handleOpenFileResult(result);
	}

	public static void openFolder(ScanWritrMain main, String path) {
		main.navigateToPath(path);
	}

	public static void launchExportApps(ScanWritrMain main, List files, Intent intent, String title, boolean withAds,
			String cachedPath, String fileName) {
		main.showExportApps(files, intent, title, withAds, cachedPath, fileName);
	}

	public static AlertDialog getCropDialog(ScanWritrMain main) {
		return main.cropDialog;
	}

	public static void runOpenFile(ScanWritrMain main, File file, boolean flag) {
		main.openFileOrConvert(file.getAbsolutePath(), flag);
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
		main.copyToClipboard(cut);
	}

	public static Dialog getDialog(ScanWritrMain main) {
		return main.confirmDialog;
	}

	public static void runClearClipboard(ScanWritrMain main) {
		main.clearClipboard();
	}

	public static void runToggleAds(ScanWritrMain main) {
		main.toggleAds();
	}

	public static AdLayout getAdLayout(ScanWritrMain main) {
		return main.adLayout;
	}

	public static void runCollapseSearch(ScanWritrMain main) {
		main.setSearchIconified(true);
	}

	public static void forwardLoadFileList(ScanWritrMain main, String query, boolean invalidate, int columnWidth, int columnCount,
			boolean setupAdapter, boolean attachAdapter, boolean forceReload) {
		main.loadFileList(query, invalidate, columnWidth, columnCount, setupAdapter, attachAdapter, forceReload);
	}

	public static AdView getAdView(ScanWritrMain main) {
		return main.adView;
	}

	public static void runDeleteFiles(ScanWritrMain main, List list, boolean flag) {
		main.deleteFiles(list, flag);
	}

	public static void runUpdateBusyState(ScanWritrMain main, boolean busy) {
		main.setBusy(busy);
	}

	private void dismissPopupMenu() {
		PopupMenu menu = overflowMenu;
		if (menu != null) {
			menu.dismiss();
		}
	}

	public static int getColumnCount(ScanWritrMain main) {
		return main.columnCount;
	}

	public static void showOverflowMenu(ScanWritrMain main, View view) {
		main.showMenuPopup(view);
	}

	public static int getColumnWidth(ScanWritrMain main) {
		return main.columnWidth;
	}

	public static void runHandleFabClick(ScanWritrMain main, View view) {
		main.onCreateClick(view);
	}

	public static void runStartSync(ScanWritrMain main) {
		main.startDropboxSync();
	}

	public static BroadcastReceiver getConnectivityReceiver(ScanWritrMain main) {
		return main.receiver;
	}

	public static void runDownloadFromCloud(ScanWritrMain main) {
		List files = new ArrayList<>();
		main.collectCloudOnlyFiles(files);
		FileTransferUtils.downloadFiles(main.appContext, files);
	}

	public static void runStartCamera(ScanWritrMain main) {
		main.startCamera();
	}

	public static boolean isBusy(ScanWritrMain main) {
		return main.isBusy;
	}

	/**
	 * The start-up callback clears the initializing state once the init task has run; the screen
	 * counts as initialized from then on.
	 */
	public static void setInitializing(ScanWritrMain main, boolean initializing) {
		main.initialized = !initializing;
	}

	public static boolean isInitialized(ScanWritrMain main) {
		return main.initialized;
	}

	public static void runDownloadFile(ScanWritrMain main, File file) {
		FileTransferUtils.downloadToLocal(file, false);
	}

	public static void runStartOcr(ScanWritrMain main, List list) {
		main.collectFilesInBackground(list);
	}

	public static MenuItem getSignedInMenuItem(ScanWritrMain main) {
		return main.deleteAccountItem;
	}

	public static void runOpenDocument(ScanWritrMain main, File file) {
		main.openDocumentEdit(file.getAbsolutePath());
	}

	public static void runOcrFiles(ScanWritrMain main, List files, List pages, String language) {
		main.runOcr(files, pages, language);
	}

	public static DrawerLayout getDrawerLayout(ScanWritrMain main) {
		return main.drawerLayout;
	}

	public static String runBuildPdf(ScanWritrMain main, List list, boolean flag, String name) {
		return main.createPdfFile(list, flag, name);
	}

	public static boolean isGridLoaded(ScanWritrMain main) {
		return main.gridLoaded;
	}

	public static void runUpdateToolbarState(ScanWritrMain main) {
		main.refreshOptionsMenu();
	}

	public static String getDriveAccessToken(ScanWritrMain main) {
		return main.driveAccessToken;
	}

	public static String runResolveName(ScanWritrMain main, String name, File file) {
		return main.nameFromTemplate(name, file);
	}

	public static void runUpdateCloudState(ScanWritrMain main) {
		main.syncCloudState();
	}

	public static String getDriveRefreshToken(ScanWritrMain main) {
		return main.driveRefreshToken;
	}

	public static void runUpdateSelectionMenu(ScanWritrMain main) {
		main.updateSelectionState();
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

	public static String buildImageFile(ScanWritrMain main, File file, int width, int height, String name) {
		return main.exportPageAsJpeg(file, width, height, name);
	}

	public static void runUploadToCloud(ScanWritrMain main) {
		FileTransferUtils.uploadFiles(main.appContext, ((ScanDocument) main.gridView.getAdapter()).getSelectedFiles());
	}

	public static AbxDraggableGridView getGridView(ScanWritrMain main) {
		return main.gridView;
	}

	public static String[] getDriveScopes() {
		return DRIVE_SCOPES;
	}

	public static boolean isCameraLaunching(ScanWritrMain main) {
		return main.cameraLaunching;
	}

	public static File[] getSelectedFilesOf(ScanWritrMain main) {
		return main.collectSelectedFiles();
	}

	public static String getDropboxFolder() {
		return dropboxFolder;
	}

	public static MenuItem getAccountMenuItem(ScanWritrMain main) {
		return main.loginMenuItem;
	}

	public static void handleBackNavigation(ScanWritrMain main) {
		main.handleBackPressed();
	}

	public static String getGdriveFolder() {
		return gdriveFolderName;
	}

	public static boolean isSearchActive(ScanWritrMain main) {
		return main.searchActive;
	}

	public static void setSearchActive(ScanWritrMain main, boolean active) {
		main.searchActive = active;
	}

	public static void runHideSearch(ScanWritrMain main) {
		main.resetSearchState(true);
	}

	public static String getCurrentFolderPath() {
		return currentFolderPath;
	}

	/**
	 * Request code 22 must match the code passed to EasyPermissions.requestPermissions below so the grant result comes back
	 * to this method.
	 */
	@AfterPermissionGranted(22)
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
		if (EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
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
			EasyPermissions.requestPermissions(this,
					getString(R.string.request_external_storage_access),
					22, "android.permission.WRITE_EXTERNAL_STORAGE");
		} else if (EasyPermissions.permissionPermanentlyDenied(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") & !storageRationaleShown) {
			storageRationaleShown = true;
			new AppSettingsDialog.Builder(this)
					.setRationale(R.string.permissions_storage_rationale)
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
	@AfterPermissionGranted(17)
	private void chooseAccount() {
		Log.d("ScanWritrMain", "chooseAccount: Choosing account");
		if (EasyPermissions.hasPermissions(this, "android.permission.GET_ACCOUNTS")) {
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
				accountChooserLauncher.launch(driveCredential.newChooseAccountIntent());
			}
		} else {
			EasyPermissions.requestPermissions(this,
					getString(R.string.request_accounts_for_gdrive),
					17, "android.permission.GET_ACCOUNTS");
		}
	}

	public static PopupWindow getPopupWindow(ScanWritrMain main) {
		return main.popupWindow;
	}

	public static void runShowLoading(ScanWritrMain main, boolean show) {
		main.setBusy(show);
	}

	/**
	 * The selected items the last collectSelectedFiles expanded into their contents.
	 */
	public static ArrayList getSelectedFiles() {
		return expandedSources;
	}

	public static boolean isStoragePermissionRequested(ScanWritrMain main) {
		return main.storagePermissionRequested;
	}

	public static void runHideLoading(ScanWritrMain main) {
		main.setBusy(false);
	}

	public static ArrayList getClipboardFiles() {
		return clipboardFiles;
	}

	public static SearchView getSearchView(ScanWritrMain main) {
		return main.searchView;
	}

	public static boolean isDriveConnected(ScanWritrMain main) {
		return main.driveConnected;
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

	public static Toolbar getToolbar(ScanWritrMain main) {
		return main.toolbar;
	}

	public static MenuItem getUpgradeMenuItem(ScanWritrMain main) {
		return main.upgradeMenuItem;
	}
    public static String gdriveFolderName = ".gdrive";
    public static boolean driveAccountReset = false;
    public static boolean dropboxLoggedOut = false;
    // Selected items that were expanded into their contents by collectSelectedFiles()
    public static ArrayList expandedSources = new ArrayList<>();
    public File pendingFile;
    public boolean driveWasEnabled;
    public boolean dropboxWasEnabled;
    public String driveAccessToken;
    public String driveRefreshToken;
    public ActivityResultLauncher<Intent> authResultLauncher;
    public ActivityResultLauncher<Intent> exportResultLauncher;
    public ActivityResultLauncher<Intent> accountChooserLauncher;
    public ActivityResultLauncher<Intent> scanResultLauncher;
    public ActivityResultLauncher<Intent> folderResultLauncher;
    public int actionBarHeight;
    public boolean showTextIndex = false;
    public boolean busy = false;
    public boolean selectionMode = false;
    public boolean operationInProgress = false;
    public boolean adsLoaded = false;
    public MenuItem optionsMenuItem = null;
    public boolean documentDirty = false;
    public boolean androidAuthPending = false;

    /**
     * These static setters and call-throughs let the anonymous inner classes and other code reach
     * members by a single entry point, including private methods such as refreshGridAdapter().
     */
    public static void setErrorDialog(ScanWritrMain main, Dialog dialog) {
        main.errorDialog = dialog;
    }

    public static void callUpdateSyncState(ScanWritrMain main, boolean enabled) {
        main.setSyncActive(enabled);
    }

    public static void setProgressDialog(ScanWritrMain main, ProgressDialog dialog) {
        main.progressDialog = dialog;
    }

    public static boolean runRenameDocument(ScanWritrMain main, File file, String name) {
        return main.renameDocument(file, name);
    }

    // Panel 3 shows the bottom panel and hides the add button; all others do the opposite.
    private void setPanel(int panel) {
        currentPanel = panel;
        if (panel != 3) {
            contentLayout.setVisibility(View.GONE);
            addFab.setVisibility(View.VISIBLE);
            return;
        }
        contentLayout.setVisibility(View.VISIBLE);
        addFab.setVisibility(View.GONE);
    }

    public static void setConfirmDialog(ScanWritrMain main, Dialog dialog) {
        main.confirmDialog = dialog;
    }

    public static boolean runRenameFolder(ScanWritrMain main, File file, String name) throws IndexException {
        return main.renameFolder(file, name);
    }

    private void refreshGridAdapter() {
        AppUtils.currentDocument.refresh(getApplicationContext(), gridView, searchQuery, true);
        AppUtils.currentDocument.notifyDataSetInvalidated();
    }

    public static void setReceiver(ScanWritrMain main, BroadcastReceiver broadcastReceiver) {
        main.receiver = broadcastReceiver;
    }

    public static void callOnDriveTokensReceived(ScanWritrMain main, String accessToken, String refreshToken, String user) {
        main.saveGoogleTokens(accessToken, refreshToken, user);
    }

    public static void setDriveCredential(ScanWritrMain main, GoogleAccountCredential credential) {
        main.driveCredential = credential;
    }

    public static void callSaveToPhotoGallery(ScanWritrMain main, List list) throws FileNotFoundException, TwfException {
        main.saveToPhotoGallery(list);
    }

    /**
     * Each lock value is stored at most once, so repeated calls with the same value do not stack.
     * The requested orientation is recomputed from the full list every time, not just from this
     * value.
     */
    private void lockOrientation(Integer lock) {
        if (!requestedOrientations.contains(lock)) {
            requestedOrientations.add(lock);
        }
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
    }

    public static void setAdsLoaded(ScanWritrMain main, boolean loaded) {
        main.adsLoaded = loaded;
    }

    public static void setAndroidAuthPending(ScanWritrMain main, boolean pending) {
        main.androidAuthPending = pending;
    }

    public static void callOpenFile(ScanWritrMain main, File file) {
        main.openFile(file);
    }

    public static void setDriveAccessToken(ScanWritrMain main, String token) {
        main.driveAccessToken = token;
    }

    public static void callRefreshGridAdapter(ScanWritrMain main) {
        main.refreshGridAdapter();
    }

    /**
     * The value 21 here matches the request code passed to the permission request below.
     */
    @AfterPermissionGranted(21)
    private void startCamera() {
        if (EasyPermissions.hasPermissions(this, "android.permission.CAMERA")) {
            Intent intent = new Intent(this, DocumentSnapActivity.class);
            // The scan session is reset before every launch, so a new scan never starts with pages
            // from an earlier one.
            ScanSession.reset();
            intent.putExtra("ALLOW_MULTISCAN", true);
            intent.putExtra("ALLOW_ED", true);
            dispatchLauncherResult(intent, 1);
            // Launched: the next tap may start the camera again.
            cameraLaunching = false;
            return;
        }
        // Without the camera permission nothing is launched; only the permission request is made.
        EasyPermissions.requestPermissions(this, getString(R.string.request_camera_permission), 21, "android.permission.CAMERA");
    }

    public static void setDriveRefreshToken(ScanWritrMain main, String token) {
        main.driveRefreshToken = token;
    }

    public static void callReloadList(ScanWritrMain main) {
        main.refreshGallery(false);
    }

    public static void setImportBlocked(ScanWritrMain main, boolean inProgress) {
        main.operationInProgress = inProgress;
    }

    public static void callUpdateToolbar(ScanWritrMain main) {
        main.refreshOptionsMenu();
    }

    public static void setPendingFile(ScanWritrMain main, File file) {
        main.pendingFile = file;
    }

    public static void setDropboxAuthPending(ScanWritrMain main, boolean pending) {
        main.dropboxAuthPending = pending;
    }

    public static void callEmailFiles(ScanWritrMain main, List list, String recipient) {
        main.emailFilesTo(list, recipient);
    }

    public static void setShowTextIndex(ScanWritrMain main, boolean show) {
        main.showTextIndex = show;
    }

    public static void callUpdateNavigationSelection(ScanWritrMain main, String path) {
        main.updateNavigationSelection(path);
    }

    public static void setDocumentDirty(ScanWritrMain main, boolean dirty) {
        main.documentDirty = dirty;
    }

    public static void setCurrentFile(ScanWritrMain main, File file) {
        main.currentFile = file;
    }

    /**
     * Connection happens in up to three stages. An existing client is reused. Otherwise a stored
     * session is restored. Only if that also yields no client does interactive authentication
     * start, and then this method returns without syncing.
     */
    public void connectToDropbox() {
        DropboxManager dropbox = DropboxManager.getInstance();
        if (dropbox.getClient() != null) {
            Log.d("ScanWritrMain", "connectToDropbox: already connected");
            return;
        }
        dropbox.initClient(appContext);
        if (dropbox.getClient() == null) {
            dropbox.startAuthentication(appContext);
            return;
        }
        // Look up the account e-mail in the background, then report the connection.
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return fetchAccountEmail((DbxClientV2[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                showConnectedMessage((String) result);
            }

            // A cached account e-mail is returned without any network call. The e-mail is stored
            // only after a successful lookup. If the lookup throws DbxException, an empty string
            // comes back and nothing is cached, so the next connect tries again.
            public String fetchAccountEmail(DbxClientV2... clients) {
                DbxClientV2Base client = clients[0];
                SharedPreferences sharedPreferences = ScanWritrMain.this.getSharedPreferences("dropbox", 0);
                String email = "";
                String cached = sharedPreferences.getString("userAccount", "");
                if (!cached.isEmpty()) {
                    return cached;
                }
                try {
                    email = client.users().getCurrentAccount().getEmail();
                    ScanWritrMain.this.getSharedPreferences("dropbox", 0).edit().putString("userAccount", email).apply();
                    return email;
                } catch (DbxException e) {
                    Log.e("ScanWritrMain", "doInBackground: ", e);
                    return email;
                }
            }

            public void showConnectedMessage(String email) {
                // An empty e-mail suppresses the message, but sync still starts.
                if (!email.isEmpty()) {
                    ScanWritrMain main = ScanWritrMain.this;
                    main.showSnackbarLong(main.getString(R.string.connected_to_dropbox_as).replace("#user#", email));
                }
                DropboxManager.getInstance().refresh();
            }
        }.execute(new DbxClientV2[]{DropboxManager.getInstance().getClient()});
    }

    /**
     * Same as exportDocument with the three middle arguments fixed at 0, 0 and false.
     */
    public final String exportDocumentDefault(File file, String name) {
        return exportPageAsJpeg(file, 0, 0, false, name);
    }

    /**
     * Returns false when template export is turned off, which is on by default, so the caller can
     * take another export path. Returns true once the template activity has been launched.
     */
    public final boolean openTemplateExport(Context context, boolean sendEmail, String recipient) {
        boolean useTemplate = AppUtils.getBooleanPref("pref_export_use_template", Boolean.TRUE);
        if (!useTemplate) {
            return false;
        }
        // Restriction depends on license flag bits. When sending e-mail, either bit 2 or bit 1
        // lifts it. Otherwise only bit 2 does. For flags = 1: e-mail is unrestricted, plain export
        // is restricted. For flags = 2 or 3: both are unrestricted. For flags = 0: both are
        // restricted.
        PdfExportManager.setWideMode(sendEmail
                ? (AppUtils.purchaseManager.getEntitlements() & 2) == 0 && (AppUtils.purchaseManager.getEntitlements() & 1) == 0
                : (AppUtils.purchaseManager.getEntitlements() & 2) == 0);
        Intent intent = new Intent(context, TemplateExportActivity.class);
        intent.putExtra("SEND_EMAIL", sendEmail);
        intent.putExtra("MAIL_DEFAULT_RECIPIENT", recipient);
        // The export manager is prepared before the activity starts, and the result comes back
        // under request code 14.
        PdfExportManager.reset();
        dispatchLauncherResult(intent, 14);
        return true;
    }

    public final void setSelectionMode(boolean enabled) {
        try {
            selectionMode = enabled;
            refreshGallery(false);
            return;
        } catch (Throwable e) {
            AppUtils.logException(e);
            return;
        }
    }

    public void showProgressDialog(String title, String message, int progress, int max) {
        try {
            // Posted to uiHandler, which was created on the thread that built this activity, so
            // this method may be called from a worker thread. Each call builds a new dialog and
            // replaces the stored reference.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScanWritrMain.setProgressDialog(ScanWritrMain.this, new ProgressDialog(ScanWritrMain.this));
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setTitle(title);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setMessage(message);
                        // Style 1 is ProgressDialog.STYLE_HORIZONTAL, which shows progress against
                        // max.
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setProgress(progress);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setMax(max);
                        // The user cannot dismiss the dialog; code that holds the reference has to
                        // close it.
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setCancelable(false);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).show();
                        return;
                    } catch (Throwable e) {
                        AppUtils.logException(e);
                        return;
                    }
                }
            });
            return;
        } catch (Throwable e) {
            AppUtils.logException(e);
            return;
        }
    }

    /**
     * Play Services present means the account-credential flow is used; otherwise the browser-style
     * OAuth flow with stored tokens is used.
     */
    public void connectToGDrive(boolean sync) {
        if (isGooglePlayAvailable()) {
            connectToGDriveWithPlayServices(sync);
            return;
        }
        connectToGDriveRestWithOAuth();
    }

    public final NavigationView.OnNavigationItemSelectedListener createNavigationListener() {
        ScanWritrMain activity = this;
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.drawer_preferences) {
                    ScanWritrMain.this.openPreferences();
                } else if (itemId == R.id.drawer_settings) {
                    ScanWritrMain.this.openAccountSettings(true, false);
                } else if (itemId == R.id.drawer_upgrade) {
                    ScanWritrMain.this.iapUpgradeAndHideAds(null);
                } else if (itemId == R.id.drawer_rate) {
                    try {
                        AppUtils.rateApp((Activity) activity);
                    } catch (Exception e) {}
                } else if (itemId == R.id.drawer_about) {
                    ScanWritrMain.this.showAboutDialog();
                } else if (itemId == R.id.nav_local_folder) {
                    ScanWritrMain.openFolder(ScanWritrMain.this, "");
                } else if (itemId == R.id.nav_dropbox_folder) {
                    ScanWritrMain.openFolder(ScanWritrMain.this, ScanWritrMain.getDropboxFolder());
                    // The folder's service is connected as it opens (sign-in when there is no session yet).
                    ScanWritrMain.this.updateCloudProvider(true);
                } else if (itemId == R.id.nav_gdrive_folder) {
                    ScanWritrMain.openFolder(ScanWritrMain.this, ScanWritrMain.getGdriveFolder());
                    ScanWritrMain.this.updateCloudProvider(true);
                } else if (itemId == R.id.nav_login) {
                    ScanWritrMain.this.openLogin();
                } else if (itemId == R.id.drawer_delete_account) {
                    // The grid stays disabled until the deletion callback runs. It is re-enabled
                    // whether or not deletion succeeded.
                    ScanWritrMain.this.setBusy(true);
                    ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(false);
                    new AccountDeleter(ScanWritrMain.this.appContext, new AccountDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            try {
                                ScanWritrMain.this.setBusy(false);
                                ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                                return;
                            } catch (Throwable e) {
                                AppUtils.logException(e);
                                return;
                            }
                        }
                    }).loginWithStoredCredentials();
                }
                // The drawer is closed after every item, including unmatched ones, and the event
                // is always reported as handled.
                ScanWritrMain.getDrawerLayout(ScanWritrMain.this).closeDrawer(GravityCompat.START);
                return true;
            }
        };
    }

    public void openDocumentEdit(String path) {
        editDocument(path, false);
    }

    public final void setButtonEnabled(boolean enabled) {
        try {
            if (enabled) {
                AppUtils.setViewAlpha(actionButton, 1.0F);
                actionButton.setEnabled(true);
                return;
            }
            AppUtils.setViewAlpha(actionButton, 0.25F);
            actionButton.setEnabled(false);
            return;
        } catch (Throwable e) {
            AppUtils.logException(e);
            return;
        }
    }

    public void startSearch() {
        // The search path is stored before navigating, so currentPath no longer points at the
        // folder that was open.
        currentPath = AppUtils.getCurrentRelativeFolder();
        addFab.hide();
        dismissSnackBar();
        navigateToPath(".search");
    }

    public final void connectToGDriveRestWithOAuth() {
        if (GDriveManager.getInstance().isConnected()) {
            return;
        }
        try {
            // Tokens are loaded from preferences only when none is held in memory. A token already
            // set on this instance takes precedence over the stored one.
            if (driveAccessToken == null) {
                driveAccessToken = AppUtils.getStringPref("GDriveAccessToken", null);
                driveRefreshToken = AppUtils.getStringPref("GDriveRefreshToken", null);
                driveUserName = AppUtils.getStringPref("GDriveUser", null);
            }
            String accessToken = driveAccessToken;
            // With no token at all, the OAuth activity is started; its result arrives through
            // authResultLauncher, and this method does not connect.
            if (accessToken == null) {
                Intent intent = new Intent(this, GoogleOAuthActivity.class);
                intent.putExtra("GDriveScope", "https://www.googleapis.com/auth/drive.file");
                authResultLauncher.launch(intent);
                return;
            }
            connectGDrive(accessToken, driveRefreshToken, driveUserName);
            return;
        } catch (Throwable e) {
            AppUtils.logException(e);
            return;
        }
    }

    /**
     * Consumes the selection: selectedFiles is always empty afterwards, so a second call returns
     * an empty array. In document mode each selected item is expanded into its contained files,
     * and the items that were folders or documents are recorded in expandedSources for the caller.
     * Other items add their listing but are not recorded.
     */
    public final File[] collectSelectedFiles() {
        if (documentMode) {
            List list = new ArrayList<>();
            // Cleared on every document-mode call, so it describes only the most recent
            // collection.
            expandedSources.clear();
            ArrayList selection = selectedFiles;
            int size = selection.size();
            int index = 0;
            while (index < size) {
                Object item = selection.get(index);
                index++;
                File file = (File) item;
                list.addAll(AppUtils.collectFiles(file, true, false));
                if (!AppUtils.isFolder(file) && !AppUtils.isDocument(file)) {
                    continue;
                }
                expandedSources.add(file);
            }
            selectedFiles.clear();
            File[] files = new File[list.size()];
            list.toArray(files);
            return files;
        }
        File[] files = new File[selectedFiles.size()];
        selectedFiles.toArray(files);
        selectedFiles.clear();
        return files;
    }

    public void editDocument(String path, boolean showCategory) {
        Intent intent = new Intent(this, DocumentEditActivity.class);
        intent.putExtra("TWF_PATH", path);
        // The name and dirty flag are forwarded only when the index file exists in the work
        // folder; otherwise the editor gets the path alone.
        File file = new File(AppUtils.getWorkingPath(), "swrd_index.txt");
        if (file.exists()) {
            intent.putExtra("SWRD_NAME", FileTextExtractor.readDocumentName(file));
            intent.putExtra("SWRD_DIRTY", documentDirty);
        }
        if (showCategory) {
            intent.putExtra("SHOW_DOC_CATEGORY", true);
        }
        // Results come back under request code 6.
        dispatchLauncherResult(intent, 6);
    }

    // One-time default settings for the partner build.
    public final void applyPartnerDefaults() {
        try {
            // Runs at most once per install on partner builds. The guard flag is written before
            // the other settings, so if a later write throws, the remaining defaults are not
            // retried.
            if (!AppUtils.isFavoritesEnabled() || AppUtils.getBooleanPref("legeregnskap_settings_set", Boolean.FALSE)) {
                return;
            }
            AppUtils.setBooleanPref("legeregnskap_settings_set", true);
            AppUtils.setBooleanPref("pref_show_gdrive_folder", false);
            AppUtils.setBooleanPref("pref_show_dropbox_folder", false);
            AppUtils.setStringPref("pref_fav_email_1", "orgnumber@invoices.example");
            AppUtils.setStringPref("pref_fav_email_2", "caseworker@accounting.example");
            AppUtils.setStringPref("pref_fav_email_3", "post@accounting.example");
            AppUtils.setBooleanPref("pref_export_use_template", false);
            return;
        } catch (Throwable e) {
            AppUtils.logException(e);
            return;
        }
    }

    public void openPreferences() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // The enabled state of both cloud services is captured just before settings open, so it
        // reflects the values as they were before any change made there.
        driveWasEnabled = GDriveManager.getInstance().isEnabled();
        dropboxWasEnabled = DropboxManager.getInstance().isEnabled();
        settingsLauncher.launch(intent);
    }

    public void connectToGDriveWithPlayServices(boolean sync) {
        if (GDriveManager.getInstance().isConnected()) {
            Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: Already connected");
            return;
        }
        Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: called.");
        // Availability is checked again here because this method is public and can be called
        // without going through connectToGDrive().
        if (!isGooglePlayAvailable()) {
            Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: google play services not available");
            showSnackbarShort(getString(R.string.play_services_not_available));
            return;
        }
        // With no account chosen, the account picker is shown and no connection is attempted in
        // this call.
        if (driveCredential.getSelectedAccountName() == null) {
            Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: no account selected");
            chooseAccount();
            return;
        }
        Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: OK");
        // The connected message is shown before the connection is made and regardless of whether
        // sync is enabled.
        showSnackbarLong(getString(R.string.connected_to_gdrive_as).replace("#user#", driveCredential.getSelectedAccountName()));
        // When sync is off, the manager is only marked enabled and no connection is opened.
        if (SyncSettings.instance.getSyncMode() == 1) {
            GDriveManager.getInstance().connect(this, driveCredential, sync);
            return;
        }
        GDriveManager.getInstance().setEnabled(true);
    }

    public void showImportDialog() {
        // Ignored while another operation is running, so no second import can start on top of it.
        if (operationInProgress) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.import_dialog_view, null);
        dialog.setContentView(view);
        // In landscape the sheet's peek height is set to 400 pixels so more of it shows at once.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(400);
        }
        View newFolderButton = view.findViewById(R.id.btnNewFolder);
        View galleryButton = view.findViewById(R.id.btnNewFromGallery);
        View cameraButton = view.findViewById(R.id.btnNewFromCamera);
        // Folders cannot be created inside a document, so that option is hidden there.
        if (documentMode) {
            newFolderButton.setVisibility(View.GONE);
        }
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Every option closes the sheet before acting, including when folder creation is
                // refused.
                dialog.dismiss();
                if (ScanWritrMain.this.isDisallowedLocation()) {
                    ScanWritrMain main = ScanWritrMain.this;
                    main.showSnackbarLong(main.getString(R.string.note_allowed_here));
                    return;
                }
                ScanWritrMain.this.createNewFolder();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dialog.dismiss();
                ScanWritrMain.this.addFromGallery();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dialog.dismiss();
                ScanWritrMain.this.addFromCamera();
            }
        });
        dialog.show();
    }

    /**
     * Exactly one of the three folder entries ends up checked. Any path that does not start with
     * the Dropbox or Drive prefix counts as local, including search and empty paths.
     */
    public final void updateNavigationSelection(String path) {
        if (path.startsWith(".dropbox")) {
            navigationView.getMenu().findItem(R.id.nav_dropbox_folder).setChecked(true);
            navigationView.getMenu().findItem(R.id.nav_gdrive_folder).setChecked(false);
            navigationView.getMenu().findItem(R.id.nav_local_folder).setChecked(false);
            return;
        }
        if (path.startsWith(".gdrive")) {
            navigationView.getMenu().findItem(R.id.nav_dropbox_folder).setChecked(false);
            navigationView.getMenu().findItem(R.id.nav_gdrive_folder).setChecked(true);
            navigationView.getMenu().findItem(R.id.nav_local_folder).setChecked(false);
            return;
        }
        navigationView.getMenu().findItem(R.id.nav_dropbox_folder).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_gdrive_folder).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_local_folder).setChecked(true);
    }
    public LinearLayout searchModeBar;
    public ActivityResultLauncher<Intent> faxScreenLauncher;
    public MenuItem uiState;
    public boolean adsEnabled = false;
    public boolean userDeleting = false;
    public AlertDialog alertDialog2 = null;
    public boolean reloadNeeded = false;
    public LinearLayout adWrapper = null;
    public LinearLayout mOcrError = null;
    public LinearLayout mOcrIcon = null;
    public boolean pendingRefresh = false;

    public void navigateToPath(String path) {
        try {
            ThumbnailDownloader.cancelPending();
            // Pending thumbnail downloads are cancelled first so they don't keep running for the
            // folder being left.
            if (path.startsWith(".gdrive") || path.startsWith(".dropbox")) {
                // Cloud folders need access first; if the check fails, navigation stops and
                // nothing below runs.
                if (!CloudAccess.check(this, CloudAccess.PERMISSIONS, path)) {
                    return;
                }
            }
            // Only the exact cloud root resets link state; subfolders such as ".gdrive/x" keep it.
            if (path.equals(".gdrive")) {
                driveLinked = false;
            } else if (path.equals(".dropbox")) {
                DropboxManager.getInstance().resetAuthState();
            }
            // The new relative folder is stored before the drawer, menu and gallery refresh calls
            // that follow.
            AppUtils.setCurrentRelativeFolder(path);
            if (pendingRefresh) {
                dismissSnackBar();
            }
            updateNavigationSelection(path);
            setLoadingState(true);
            setupCurrentTitle(path);
            refreshOptionsMenu();
            SyncStatus.clear();
            refreshGallery(true);
            setLoadingState(false);
            // The folder is open: the block its tap set on imports ends.
            setImportBlocked(this, false);
            if (FileTransferUtils.isSyncing()) {
                FileTransferUtils.onFolderOpened(path);
            }
            // Search results from the previous folder are dropped so they don't show in the new
            // one.
            if (AppUtils.currentDocument != null) {
                AppUtils.currentDocument.setSearchResults(null);
            }
            AppState.notifyFolderChanged();
        } catch (Throwable e1) {
            AppUtils.logException(e1);
        }
    }

    /**
     * Builds a Google credential from stored tokens and hands it to GDriveManager; a failure is
     * logged only, so no connection is made.
     */
    public final void connectGDrive(final String accessToken, final String refreshToken, final String email) {
        try {
            HttpTransport httpTransport = new NetHttpTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            GoogleCredential.Builder builder = new GoogleCredential.Builder();
            // Only the client ID for this package is given; the client secret is passed as null.
            GoogleCredential credential1 = builder.setClientSecrets(
                    GoogleAuthConfig.getClientId(App.getAppContext().getPackageName()), null)
                    .setTransport(httpTransport)
                    .setJsonFactory(jsonFactory)
                    .setTokenServerEncodedUrl(GoogleAuthConfig.url(GoogleOAuthConstants.TOKEN_SERVER_URL))
                    .addRefreshListener(new CredentialRefreshListener() {
                        @Override
                        public void onTokenResponse(Credential credential, TokenResponse tokenResponse) {
                            // Tokens from each refresh are stored, so a later connect starts from
                            // the newest pair.
                            setDriveAccessToken(ScanWritrMain.this, tokenResponse.getAccessToken());
                            setDriveRefreshToken(ScanWritrMain.this, tokenResponse.getRefreshToken());
                            saveGoogleTokens(getDriveAccessToken(ScanWritrMain.this), getDriveRefreshToken(ScanWritrMain.this), null);
                        }

                        @Override
                        public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) {

                        }
                    }).build();
            credential1.setAccessToken(accessToken);
            credential1.setRefreshToken(refreshToken);
            // The "#user#" placeholder in the message is replaced by the account email.
            showSnackbarLong(getString(R.string.connected_to_gdrive_as).replace("#user#", email));
            GDriveManager.getInstance().connect(ScanWritrMain.this, credential1, false);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Routes a Drive error by type; a null exception does nothing.
     */
    public void handleGDriveError(Exception exception) {
        if (exception != null) {
            // This check must stay ahead of the UserRecoverableAuthIOException branch, since the
            // Play Services exception is a subclass of it and would otherwise be handled as an
            // auth prompt.
            if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                showPlayServicesError(((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
            } else if (exception instanceof UserRecoverableAuthIOException) {
                activityLauncher.launch(((UserRecoverableAuthIOException) exception).getIntent());
            } else if (exception instanceof UnknownHostException) {
                // No network is only logged; the user sees nothing.
                Log.d("ScanWritrMain", "handleGDriveConnectionError: NO NETRORK");
            } else if (exception instanceof GoogleJsonResponseException) {
                // Only HTTP 401 is acted on; other JSON error codes are dropped silently.
                if (((GoogleJsonResponseException) exception).getDetails().getCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                    // The unauthorized handler is posted to the UI thread, because this method can
                    // be called from a background thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshGdriveToken();
                        }
                    });
                }
            } else {
                // Any other error puts its full stack trace on the clipboard and shows only the
                // message in a short toast, on the UI thread as well.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Debug data", Log.getStackTraceString(exception));
                        clipboard.setPrimaryClip(clip);
                        android.widget.Toast.makeText(appContext, "The following error occurred (error details copied to clipboard):\n"
                                + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("ScanWritrMain", "handleGDriveConnectionError: " + exception.getClass());
            }
        }
    }

    /**
     * In document mode, reopens a page of the current document or asks what to do with an empty
     * one; otherwise goes to the parent folder.
     */
    public void openDocumentOrPrompt() {
        if (this.documentMode) {
            DocumentPages documents = AppUtils.getCurrentDocument();
            // The pending page is used only if it still exists and still belongs to the document;
            // otherwise the first page is opened.
            if (this.pendingFile != null && this.pendingFile.exists() && documents.contains(this.pendingFile)) {
                openDocumentEdit(this.pendingFile.getAbsolutePath());
                return;
            }
            ArrayList<File> files = documents.getPages();
            if (files.size() > 0) {
                openDocumentEdit(files.get(0).getAbsolutePath());
                return;
            }
            // An empty document offers three choices: No closes it and keeps the file, Yes deletes
            // the file and then closes, Cancel leaves it open.
            new AlertDialog.Builder(this).setTitle(R.string.delete_document).setMessage(R.string.delete_document_message).setCancelable(false)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeDocument(ScanWritrMain.this);
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getCurrentFile(ScanWritrMain.this).delete();
                            closeDocument(ScanWritrMain.this);
                        }
                    })
                    .setNeutralButton(R.string.cancel, null).show();
            return;
        }
        goToParentFolderDefault();
    }

    /**
     * Leaves the open document for the folder that holds it; leaveDocument asks first when the
     * document was changed.
     */
    public static void closeDocument(ScanWritrMain main) {
        main.leaveDocument(AppUtils.getCurrentRelativeFolder());
    }

    // Uses a smaller text size on narrow grids when a word of the label is long.
    public final void fitButtonText(Button button) {
        // Before layout the grid width is 0, which counts as a small screen.
        int gridWidth = gridView.getWidth();
        String text = button.getText().toString();
        // Example: a 400dp grid with the label "Synchronization" (15 letters) gets 10dip; "Open
        // file" gets 12dip. On grids of 500dp or more it is always 12dip.
        boolean isSmallScreen = gridWidth < AppUtils.dpToPx(this, 500);
        boolean isLongText = false;
        if (isSmallScreen) {
            for (String s : text.split(" ")) {
                if (s.length() > 10) {
                    isLongText = true;
                    break;
                }
            }
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLongText ? 10 : 12);
    }

    public final void goToParentFolderDefault() {
        switchToParentFolder(true);
    }

    /**
     * Handle conversion of old style files.
     */
    public void convertOldTwfFiles() {
        // Without read permission the conversion is skipped altogether.
        if (!EasyPermissions.hasPermissions(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        // If the activity isn't active, isBusy is set and the conversion is not started here.
        if (!isActive) {
            isBusy = true;
            return;
        }

        ProgressDialogFragment alert = ProgressDialogFragment.newInstance();

        alert.setTitle(getResources().getString(R.string.files_upgrading_title));
        alert.setMessage(getResources().getString(R.string.files_upgrading_msg));

        BackgroundTask currentTask;
        Log.d("ScanWritrMain", "convertOldTwfFiles: starting conversion");
        currentTask = new BackgroundTask() {

            @Override
            public Object doInBackground(Object[] params) {
                return convertFiles((String[]) params);
            }

            @Override
            public void onCancelled() {
                try {
                    ProgressDialogFragment.getCurrent().dismiss();
                } catch (Throwable e1) {
                    AppUtils.logException(e1);
                }
            }

            @Override
            public void onPostExecute(Object result) {
                onConversionFinished((Boolean) result);
            }

            @Override
            public void onProgressUpdate(Object[] values) {
                onConversionProgress((Integer[]) values);
            }

            /**
             * @param params <ul>
             *               <li>params[0] = path to search</li>
             *               </ul>
             */
            public Boolean convertFiles(String... params) {
                // params[0] is the root folder; its index.twd lists the entries to convert.
                File homeDir = new File(params[0]);
                int totalCount = ScanWritrMain.this.countPageFiles(homeDir);
                // The counter counts down per imported file, so progress is published as remaining
                // and total.
                int counter = totalCount;
                File dir;
                try {
                    String indexFile = homeDir.getAbsolutePath() + File.separator + "index.twd";
                    FolderIndex indexedFile = new FolderIndex(indexFile);
                    // The new index is written as ".index.twd" next to the old one, which is
                    // deleted only after all entries are handled.
                    FolderIndex newIndex = new FolderIndex(homeDir.getAbsolutePath() + File.separator + ".index.twd");
                    indexedFile.read();
                    DataOutputStream output = new DataOutputStream(newIndex.openOutputStream());
                    // Entries missing on disk, and directories not ending in ".twfolder", are
                    // skipped without progress.
                    for (String name : (List<String>) indexedFile.getEntries()) {
                        dir = new File(homeDir, name);
                        if (dir.exists()) {
                            if (dir.isDirectory()) {
                                // process all subfiles and create new index
                                if (dir.getName().toLowerCase(Locale.US).endsWith(".twfolder")) {
                                    File aDir = dir;
                                    String indexFile2 = aDir.getAbsolutePath() + File.separator + "index.twd";
                                    DataOutputStream subOutput = null;
                                    try {
                                        String docName = aDir.getName();
                                        FolderIndex indexedFile2 = new FolderIndex(indexFile2);
                                        indexedFile2.read();
                                        // The new document name comes from the old folder title,
                                        // sanitized and made unique so an existing document is not
                                        // overwritten.
                                        File newDoc = new File(AppUtils.getUniqueFilePath(AppUtils.sanitizeFileName(indexedFile2.getTitle()), "swrd", false));
                                        // build index
                                        newIndex = new FolderIndex(aDir.getAbsolutePath() + File.separator + ".index.twd");
                                        subOutput = new DataOutputStream(newIndex.openOutputStream());
                                        for (String name2 : (List<String>) indexedFile2.getEntries()) {
                                            File aFile = new File(aDir, name2);
                                            if (aFile.exists()) {
                                                --counter;
                                                publishProgress(new Integer[]{counter, totalCount});
                                                // import file
                                                File newFile = FileTextExtractor.importFile(ScanWritrMain.this, docName, aDir.getAbsolutePath(), aFile, null, true, true, false, false);
                                                // Each name is written as UTF-8 bytes, as
                                                // FolderIndex reads it, and ended by a 0 byte.
                                                subOutput.write(newFile.getName().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                                                subOutput.write(0);
                                                subOutput.flush();
                                            }
                                        }
                                        // package up a new file
                                        new File(indexFile2).delete();
                                        AppUtils.packageFolder(aDir, newDoc);
                                        // A second 0 ends the list, e.g. "a\0b\0\0".
                                        subOutput.write(0);
                                        subOutput.close();
                                        output.write(newDoc.getName().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                                        output.write(0);
                                        output.flush();
                                    } catch (Exception e) {
                                        android.util.Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                                        if (subOutput != null) {
                                            try { subOutput.close(); } catch (IOException ignored) { }
                                        }
                                    }
                                }
                            } else {
                                try {
                                    if (dir.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                                        --counter;
                                        publishProgress(new Integer[]{counter, totalCount});
                                        // import file
                                        File newFile = FileTextExtractor.importFile(ScanWritrMain.this, "", "", dir, null, true, true, false, false);
                                        output.write(newFile.getName().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                                        output.write(0);
                                        output.flush();
                                    }
                                } catch (Exception e) {
                                    android.util.Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                                }
                            }
                        }
                    }
                    // Delete old index
                    File _oldIndex = new File(indexFile);
                    _oldIndex.delete();
                    output.write(0);
                    output.close();

                } catch (IndexFormatException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    AppUtils.logException(e);
                }
                // The result is always TRUE, so onConversionFinished can't tell success from
                // failure.
                return Boolean.TRUE;
            }

            public void onConversionFinished(Boolean result) {
                // Dismiss failures are logged, so the gallery refresh below still runs.
                try {
                    ProgressDialogFragment.getCurrent().dismiss();
                } catch (Throwable e1) {
                    AppUtils.logException(e1);
                }
                ScanWritrMain.this.refreshGallery(false);
            }

            public void onConversionProgress(Integer... args) {
                int remaining = args[0];
                int total = args[1];
                // Example: total 5, remaining 3 gives "Converting file 2 of 5."; since the counter
                // drops before publishing, the first message reads 1 of N.
                int done = total - remaining;
                try {
                    ProgressDialogFragment.getCurrent().setMessage(
                            "Converting file " + done + " of " + total + ".");
                } catch (Throwable e1) {
                    AppUtils.logException(e1);
                }
            }
        };
        ProgressDialogFragment.disableCancelButton(false);
        alert.show(getSupportFragmentManager(), "AbxProgressDialog");
        currentTask.execute(new String[]{AppUtils.getOldTwfFolder().getAbsolutePath()});
    }

    public final void setupDragListener() {
        try {
            // The grid is the event delegate of the drag view, so drag events reach the grid.
            dragView.setEventDelegate(gridView);
            dragView.setOnDragListener(new AbxDragView.OnDragListener() {
                @Override
                public void onDragStart(float x, float y, AbxDragView.DragStartInfo dragItem) {
                    // Imports are blocked only if the drag really started.
                    if (DragDropHelper.beginDrag(getGridView(ScanWritrMain.this), x, y, dragItem))
                        setImportBlocked(ScanWritrMain.this, true);
                }

                @Override
                public void onDragEnd(float x, float y) {
                    DragDropHelper.cancelDrag(getGridView(ScanWritrMain.this));
                    // Imports are always unblocked on drag end, whether or not the drag started.
                    setImportBlocked(ScanWritrMain.this, false);
                }

                @Override
                public void onDragMove(float x, float y) {
                    DragDropHelper.doDrag(getGridView(ScanWritrMain.this), x, y);
                }
            });
        } catch (Throwable e1) {
            AppUtils.logException(e1);
        }
    }

    public void openPath(String path) {
        openSwrdFile(path, false, false);
    }

    /**
     * For any language other than ko, jp or zh, the buttons inside the view get their text fitted;
     * for those three the view is left as is.
     */
    public final void fitButtonTextsUnlessCjk(View view) {
        try {
            String lang = getResources().getString(R.string.sw_lang);
            if (!lang.equals("ko") && !lang.equals("jp") && !lang.equals("zh")) {
                fitButtonTextsIn(view);
            }
        } catch (Throwable e1) {
            AppUtils.logException(e1);
        }
    }

    public final void switchToParentFolder(Boolean fromEvent) {

        try {
            Log.d("ScanWritrMain", "switchToParentFolder: ");
            // An open document's parent is the folder that holds it.
            if (documentMode) {
                closeDocument(this);
                return;
            }
            // Nothing happens at the top folder (empty relative path) or when the folder path is
            // "/".
            if (!AppUtils.getCurrentRelativeFolder().isEmpty()
                    && !AppUtils.getCurrentFolderPath().equals("/")) {
                String root = AppUtils.getCurrentFolderPath();
                String relativePath = AppUtils.getCurrentRelativeFolder();
                // Example: "a/b/c" gives "a/b"; "a" gives null, which becomes "" (the top); "/a"
                // gives "/", which becomes "".
                String newPath = new File(relativePath).getParent();
                // A trailing separator is removed before the path goes to onLeaveFolder, e.g.
                // "/x/y/" becomes "/x/y".
                String rootPath = root.endsWith(File.separator) ? root.substring(0, root.length() - 1) : root;
                AppUtils.currentDocument.onLeaveFolder(rootPath);
                if (newPath == null) {
                    newPath = "";
                } else {
                    if (newPath.startsWith(File.separator)) {
                        newPath = newPath.substring(1);
                    }
                }

                // The current file and its dirty flag are read before the folder changes, then
                // used to restore the selection.
                File thisFile = currentFile;
                boolean ended = documentDirty;
                AppUtils.setCurrentRelativeFolder(newPath);
                if (pendingRefresh) {
                    dismissSnackBar();
                }
                updateNavigationSelection(newPath);
                setLoadingState(true);
                if (thisFile != null) {
                    selectFile(thisFile);
                } else {
                    Log.d("ScanWritrMain", "switchToParentFolder: have selection " + selectedFiles.size());
                }
                AppUtils.sessionState.refresh();
                setupCurrentTitle(newPath);
                refreshOptionsMenu();
                SyncStatus.clear();
                refreshGallery(fromEvent);
                setLoadingState(false);
                if (FileTransferUtils.isSyncing()) {
                    FileTransferUtils.onFolderOpened(newPath);
                }
                AppState.notifyFolderChanged();
            }
        } catch (Throwable e1) {
            AppUtils.logException(e1);
        }
    }

    /**
     * Copies or moves files into selectedFolder on a background task; the grid stays disabled
     * until onCopyOrMoveDone re-enables it.
     */
    public void copyOrMoveFiles(final File selectedFolder, final File[] files,
                                final boolean moving, final boolean overwrite) {
        BackgroundTask task;
        try {
            setProgressVisible(true);
            gridView.setEnabled(false);
            task = new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return runCopyOrMove((Void[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    onCopyOrMoveDone((Void) result);
                }

                public Void runCopyOrMove(Void... params) {
                    // In document mode files are always copied, even when moving.
                    if (moving && !isDocumentMode(ScanWritrMain.this))
                        AppUtils.moveFiles(selectedFolder, files, overwrite);
                    else
                        AppUtils.copyFiles(selectedFolder, files, overwrite);
                    if (isDocumentMode(ScanWritrMain.this)) {
                        DocumentPages documents = AppUtils.getCurrentDocument();
                        ArrayList<File> newFiles = new ArrayList<>();
                        // Every transferred target becomes a new page of the current document.
                        for (AppUtils.TransferredFile component : (List<AppUtils.TransferredFile>) AppUtils.transferredFiles) {
                            newFiles.add(component.getTarget());
                        }
                        documents.addPages(newFiles);
                        getClipboardFiles().clear();
                        // When moving in document mode, the selected files except the current file
                        // go into the clipboard list.
                        if (moving) {
                            for (File selectedFile : (ArrayList<File>) getSelectedFiles()) {
                                if (!selectedFile.equals(getCurrentFile(ScanWritrMain.this))) {
                                    getClipboardFiles().add(selectedFile);
                                }
                            }
                        }
                        getSelectedFiles().clear();
                        documents.save();
                        setDocumentDirty(ScanWritrMain.this, true);
                        AppUtils.refreshFolder(selectedFolder);
                    }
                    // move indexes
                    for (AppUtils.TransferredFile component : (List<AppUtils.TransferredFile>) AppUtils.transferredFiles) {
                        File f = component.getSource();
                        File n = component.getTarget();
                        // f = old file, n = new file
                        if (n.isDirectory())
                            OcrIndexService.startIndexDir(appContext, n.getAbsolutePath());
                        else
                            OcrIndexService.startUpdateFile(appContext, n.getAbsolutePath());
                        if (moving && !isDocumentMode(ScanWritrMain.this)) {
                            // The source type is taken from the target, since after a move the
                            // source path no longer exists on disk.
                            if (n.isDirectory())
                                OcrIndexService.startCleanup(appContext, f.getAbsolutePath());
                            else
                                OcrIndexService.startRemoveFile(appContext, f.getAbsolutePath());
                        }
                    }
                    clearClipboard();

                    return null;
                }

                public void onCopyOrMoveDone(Void result) {
                    try {
                        // The adapter reloads with the current search query, so an active search
                        // stays applied after the transfer.
                        AppUtils.currentDocument.refresh(getApplicationContext(),
                                getGridView(ScanWritrMain.this), getSearchQuery(ScanWritrMain.this), true);
                        AppUtils.currentDocument.notifyDataSetChanged();
                        setProgressVisible(false);
                        getGridView(ScanWritrMain.this).setEnabled(true);
                        updateSelectionState();
                        if (moving) {
                            showSnackbarShort(getString(R.string.files_moved));
                            FileTransferUtils.logTransfer(appContext, false);
                        } else {
                            showSnackbarShort(getString(R.string.files_copied));
                            FileTransferUtils.logTransfer(appContext, true);
                        }
                    } catch (Throwable e1) {
                        AppUtils.logException(e1);
                    }
                }

            };
            task.execute(new Void[0]);
        } catch (Exception e) {
            AppUtils.logException(getApplication(), getApplicationContext(), e);
            showSnackbarShort(getString(R.string.error_copy_move));
        }
    }
    public static List fileList = new ArrayList<>();
    public static Object flipperLock = new Object();
    public LinearLayout menuLayout;
    public ActivityResultLauncher<Intent> resultLauncher;
    public ActivityResultLauncher<Intent> importLauncher;
    public Bitmap previewBitmap;
    public Integer currentPage = 0;
    public int savedPosition = 0;
    public int savedOffset = 0;
    public boolean refreshPending = false;
    /**
     * -1 means no request is pending. handleActivityResult resets it.
     */
    public int pendingRequestCode = -1;
    public Dialog currentDialog = null;
    public boolean activityResultPending = false;
    public LinearLayout bannerLayout = null;
    public LinearLayout footerLayout = null;
    public PopupWindow menuPopup = null;
    public MenuItem refreshMenuItem = null;
    public boolean menuShown = false;
    public boolean documentModified = false;
    /**
     * 0 is the only index at which the empty placeholder can show, and 1 shows cloud progress.
     */
    public int cloudStatusIndex = 0;

    /**
     * An empty resolved path shows a long toast. Any exception is logged and shows a short toast
     * instead.
     */
    public void openDocumentFromIntent(Intent intent) {
        try {
            imagePath = AppUtils.getIntentFilePath(this, intent);
            if (!imagePath.equals("")) {
                openFileByPath(imagePath);
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_document, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            state.logMessage("Caught Exception: " + ex.getMessage());
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_file_open), Toast.LENGTH_SHORT).show();
        }
    }

    /** Open an exported SWRD file in document mode. */
    public void openSwrdFile(final String openPath, final boolean readOnly, final boolean forceEdit)
    {
        setBusy(true);
        gridView.setVisibility(View.INVISIBLE);

        AppState.setScanDirectory(new File(openPath));
        new BackgroundTask() {

            @Override
            public Object doInBackground(Object[] args)
            { return extractSwrd((String[])args); }

            @Override
            public void onPostExecute(Object result)
            { onExtracted((FileTextExtractor)result); }

            public FileTextExtractor extractSwrd(String... params) {
                FileTextExtractor ext;
                File outputDir;
                try {
                    final String path = params[0];
                    ScanWritrMain.setCurrentFile(ScanWritrMain.this, new File(path));
                    // A missing file returns null, which takes the failure branch in onExtracted.
                    if (!ScanWritrMain.getCurrentFile(ScanWritrMain.this).exists()) { return null; }
                    ScanWritrMain.setDocumentDirty(ScanWritrMain.this, false); //leaving document

                    ext = new FileTextExtractor(ScanWritrMain.getCurrentFile(ScanWritrMain.this));
                    ext.setReadOnly(readOnly);
                    outputDir = ext.getOutputDir();
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                    return null;
                }
                // A null output directory counts as a failed extraction, just like an exception.
                if (outputDir == null) { return null; }

                return ext;
            }

            public void onExtracted(FileTextExtractor ext) {
                // Loading state is cleared first, in both the success and the failure branch.
                ScanWritrMain.this.setBusy(false);
                if (ext != null) {
                    File sourceFile = ext.getSourceFile();
                    try {
                        //load as swrd
                        ScanWritrMain.setDocumentMode(ScanWritrMain.this, true);
                        ScanWritrMain.setPendingFile(ScanWritrMain.this, null);
                        String currentDocPath = AppUtils.getSwrdDisplayName(sourceFile, true);
                        ScanWritrMain.this.setDocumentTitle(AppUtils.getDisplayName(new File(openPath)));
                        AppUtils.setCurrentDocumentPath(currentDocPath);
                        SyncStatus.clear();
                        AppUtils.currentDocument.refresh(ScanWritrMain.this.getApplicationContext(),
                                ScanWritrMain.getGridView(ScanWritrMain.this),
                                ScanWritrMain.getSearchQuery(ScanWritrMain.this), true);
                        final List files = ext.getExtractedFiles();

                        Log.d("ScanWritrMain", "onPostExecute: files " + files.size());
                        ScanWritrMain.this.dismissSnackBar();
                        //need to finish loading document before we can use the data immediately
                        if (files.size() > 0) {
                            ScanWritrMain.setImportBlocked(ScanWritrMain.this, true);
                            // Only the name of the first extracted file is used, resolved against
                            // the open directory, so that file must sit there under the same name.
                            final File path2 = new File(AppUtils.getWorkingPath(), ((File) files.get(0)).getName());
                            Log.d("ScanWritrMain", "onPostExecute: opening " + path2.getAbsolutePath());
                            ScanWritrMain.this.editDocument(path2.getAbsolutePath(), forceEdit);
                        } else {
                            AppUtils.currentDocument.notifyDataSetChanged();
                            ScanWritrMain.this.refreshGallery(false);
                        }

                        //delete output file if it was a temp file
                        if (ext.hasTempFile()) {
                            File tmpFile = ext.getTempFile();
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }
                } else {
                    // Undoes the flags set for this open, shows an error and brings the grid back.
                    ScanWritrMain main = ScanWritrMain.this;
                    main.showSnackbarLong(main.getString(R.string.error_extract_swrd));
                    ScanWritrMain.setImportBlocked(ScanWritrMain.this, false);
                    ScanWritrMain.setDocumentMode(ScanWritrMain.this, false);
                    ScanWritrMain.setCurrentFile(ScanWritrMain.this, null);
                    ScanWritrMain.getGridView(ScanWritrMain.this).setVisibility(View.VISIBLE);
                    ScanWritrMain.this.refreshGallery(false);
                }
            }

        }.execute(new String[]{openPath});
    }

    /** Enable or disable the items of the selection menu according to the current selection. */
    public final void updateMenuVisibility(View layout) {
        // The cloud flags start true only when something is selected, then each file can clear
        // them: a transferring file clears both, a cloud-only file clears upload, and a local file
        // clears download. For example, one local file plus one cloud-only file leaves both false.
        // Folders are skipped here but disable both cloud items below.
        selectedCount = 0;
        boolean hasClipboard = selectedFiles.size() > 0;
        boolean isConfigured = FileTransferUtils.isCloudEnabled();
        // true while every selected file can be uploaded / downloaded
        boolean allCanUpload;
        boolean allCanDownload;
        boolean anySelectedFolder;
        ScanDocument doc = AppUtils.currentDocument;
        if (doc != null) {
            int num = doc.getSelectedFiles().size();
            selectedCount = num;
            allCanUpload = (num > 0);
            allCanDownload = (num > 0);
            anySelectedFolder = false;
            for (int i = 0; i < selectedCount; i++) {
                File file = (File) AppUtils.currentDocument.getSelectedFiles().get(i);
                if (file.isDirectory()) {
                    anySelectedFolder = true;
                }
                else {
                    FileTransferUtils.refreshFileStatus(file);
                    if (FileTransferUtils.isTransferring(file)) {
                        allCanDownload = false;
                        allCanUpload = false;
                    } else if (FileTransferUtils.isCloudOnlyFile(file)) {
                        allCanUpload = false;
                    } else {
                        allCanDownload = false;
                    }
                }
            }
        } else {
            allCanDownload = false;
            allCanUpload = false;
            anySelectedFolder = false;
        }
        boolean hasSelection = (selectedCount > 0);

        setButtonEnabled(layout.findViewById(R.id.menu_add_new_folder), !documentMode);
        setButtonEnabled(layout.findViewById(R.id.menu_copy), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_cut), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_sort_by), !documentMode);
        setButtonEnabled(layout.findViewById(R.id.menu_share), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_email), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_fax), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_print), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_paste), hasClipboard);
        setButtonEnabled(layout.findViewById(R.id.menu_duplicate), hasSelection);
        // Rename needs exactly one selected item and is never offered in document mode.
        setButtonEnabled(layout.findViewById(R.id.menu_rename), hasSelection && !documentMode && selectedCount == 1);
        setButtonEnabled(layout.findViewById(R.id.menu_ocr), hasSelection);
        // Select all and clear selection are opposites, so exactly one of them is visible at a
        // time.
        layout.findViewById(R.id.menu_select_all).setVisibility((hasSelection ? View.GONE : View.VISIBLE));
        layout.findViewById(R.id.menu_clear_selection).setVisibility((hasSelection ? View.VISIBLE : View.GONE));
        setButtonEnabled(layout.findViewById(R.id.menu_download_from_cloud), isConfigured && !anySelectedFolder && allCanDownload);
        setButtonEnabled(layout.findViewById(R.id.menu_upload_to_cloud), isConfigured && !anySelectedFolder && allCanUpload);
        setButtonEnabled(layout.findViewById(R.id.menu_ocr), !anySelectedFolder && hasSelection);
        // Upload shows only when every selected file is local. In every other case the download
        // item shows instead, even when it is disabled.
        if (allCanUpload && !anySelectedFolder) {
            layout.findViewById(R.id.menu_download_from_cloud).setVisibility(View.GONE);
            layout.findViewById(R.id.menu_upload_to_cloud).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.menu_download_from_cloud).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.menu_upload_to_cloud).setVisibility(View.GONE);
        }
        setButtonEnabled(layout.findViewById(R.id.menu_delete), hasSelection);
        // !allCanDownload holds when any selected item is local, transferring or a folder, so this
        // item needs at least one such item and a linked cloud.
        setButtonEnabled(layout.findViewById(R.id.menu_delete_local_copy), hasSelection && isConfigured && !allCanDownload);
    }

    public final void toggleAds() {
        try {
            Log.d("ScanWritrMain", "toggleAds: called");
            // Billing flag bits are tested separately. With bit 4 set, ads are hidden and the
            // upgrade item shows only while bit 2 is clear: flags 6 hides both, flags 4 hides ads
            // but keeps the upgrade item. With bit 4 clear, ads and the upgrade item are always
            // shown.
            if ((AppUtils.purchaseManager.getEntitlements() & 4) != 0) {
                adsVisible = false;
                AppState.adsEnabled = false;
                showUpgradeMenuItem((AppUtils.purchaseManager.getEntitlements() & 2) == 0);
            } else {
                adsVisible = true;
                AppState.adsEnabled = true;
                showUpgradeMenuItem(true);
            }
            if (adsVisible) {
                adWrapper.setVisibility(View.VISIBLE);
                AdManager.loadAdsIfAllowed(adView, adLayout, this);
            } else {
                adWrapper.setVisibility(View.GONE);
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /** Put the selected files (or pages in document mode) on the clipboard; cut removes pages from the document. */
    public final void copyToClipboard(boolean cut) {
        // If any selected file exists only in the cloud, nothing goes on the clipboard. The
        // snackbar offers to download those files first.
        List selection = AppUtils.currentDocument.getSelectedFiles();
        dismissPopupMenu();
        final List cloudOnlyFiles = new ArrayList<>();
        for (File file : (List<File>) selection) {
            if (FileTransferUtils.isCloudOnlyFile(file)) {
                cloudOnlyFiles.add(file);
            }
        }
        if (cloudOnlyFiles.size() > 0) {
            showPersistentActionSnackbarRes(R.string.download_files_first, R.string.download, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileTransferUtils.downloadFiles(ScanWritrMain.this.appContext, cloudOnlyFiles);
                }
            }, true);
            return;
        }
        clipboardCut = cut;
        if (documentMode) {
            clipboardFromDocument = true;
            clipboardDocument = currentFile;
        } else {
            clipboardFromDocument = false;
        }
        selectedFiles.clear();
        for (File file : (List<File>) selection) {
            selectedFiles.add(file);
        }
        if (selectedFiles.size() == 0) {
            showSnackbarLong(getString(R.string.no_selection));
            return;
        }
        String message;
        if (documentMode) {
            message = getString(R.string.pages_to_clipboard);
            // Cut in document mode removes the pages and saves the document right away. In folder
            // mode cut only sets clipboardCut, and the files stay in place.
            if (cut) {
                DocumentPages activeDocument = AppUtils.getCurrentDocument();
                if (activeDocument != null) {
                    activeDocument.removePages(selection);
                    activeDocument.save();
                    setDocumentModified(true);
                    refreshGallery(false);
                }
            }
        } else if (selectedFiles.size() == 1) {
            String name = AppUtils.getDisplayName((File) selectedFiles.get(0));
            // The localized strings carry the #file# and #count# placeholders that are replaced
            // here.
            message = getString(R.string.file_to_clipboard).replace("#file#", name);
        } else {
            message = getString(R.string.files_to_clipboard).replace("#count#", "" + selectedFiles.size());
        }
        showActionSnackbar(message, getString(R.string.paste), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanWritrMain.runPasteClipboard(ScanWritrMain.this);
            }
        });
        setSelectionMode(false);
    }

    /**
     * Returns false only for actions other than VIEW, EDIT and SEND. An unsupported extension
     * still returns true, because the toast counts as handling the intent. The extension must
     * match a list entry exactly.
     */
    public final boolean handleDocumentUri(Intent intent) {
        String action = intent.getAction();
        String uri = intent.getData().toString();
        String extension = AppUtils.getExtension(uri);
        if (!"android.intent.action.VIEW".equals(action) && !"android.intent.action.EDIT".equals(action)
                && !"android.intent.action.SEND".equals(action)) {
            return false;
        }
        if (!uri.equals("") && Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx",
                "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"}).contains(extension)) {
            convertDocumentUrl(uri, extension);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_document, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public final void openFileOrConvert(String path, boolean readOnly) {
        convertAndOpenFile(path, readOnly, false);
    }

    /** Attach the menu click listener to the back item and to every button of the menu layout. */
    public final void setMenuClickListeners(View view) {
        // The back item gets the listener itself. Buttons and the back item get it as children,
        // while other view groups are searched recursively and get no listener of their own.
        if (view.getId() == R.id.menuBackLinearLayout) {
            view.setOnClickListener(menuClickListener);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The back item is not descended into, so views inside it never get the listener.
                if (!(child instanceof Button) && child.getId() != R.id.menuBackLinearLayout) {
                    setMenuClickListeners(child);
                } else {
                    child.setOnClickListener(menuClickListener);
                }
            }
        }
    }

    public void toggleCloudStatusFlipper(int index) {
        // The static lock covers the flipper and cloudStatusIndex. The child is switched only when
        // it differs. Progress shows only for index 1 while the cloud menu item is visible, but
        // the index and the empty view are always updated.
        synchronized (flipperLock) {
            ViewAnimator flipper = viewFlipper;
            if (flipper != null) {
                int displayedChild = flipper.getDisplayedChild();
                Log.d("ScanWritrMain", "toggleCloudStausFlipper: " + index + " (" + displayedChild + ")");
                if (displayedChild != index) {
                    viewFlipper.setDisplayedChild(index);
                    setProgressShown(index == 1 && cloudMenuItem.isVisible(), false);
                }
                cloudStatusIndex = index;
                updateEmptyView();
            }
        }
    }

    /** Recursively copy a folder with its index file and its document files. */
    public final void copyFolder(File source, File target) {
        // The index file is copied first, and a failure there is logged without stopping the copy.
        // Subfolders whose names start with a dot are skipped, and only document files are copied.
        if (!target.exists()) {
            target.mkdirs();
        }
        File sourceIndex = new File(source, ".index.twd");
        File targetIndex = new File(target, ".index.twd");
        if (sourceIndex.exists()) {
            try {
                AppUtils.copyFile(sourceIndex, targetIndex);
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
        for (File child : AppUtils.safeFiles(source.listFiles())) {
            File targetChild = new File(target, child.getName());
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                copyFolder(child, targetChild);
            } else if (AppUtils.isDocument(child)) {
                AppUtils.copyFile(child, targetChild);
            }
        }
    }

    /**
     * Returns false when the action is unsupported or the intent has no MIME type. Images are
     * opened directly, and any other type must have an extension from the document list.
     */
    public final boolean handleSharedIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (!"android.intent.action.VIEW".equals(action) && !"android.intent.action.EDIT".equals(action)
                && !"android.intent.action.SEND".equals(action) || type == null) {
            return false;
        }
        if (type.startsWith("image/")) {
            imagePath = AppUtils.getIntentFilePath(this, intent);
            if (!imagePath.equals("")) {
                // Clears the enhance state before a shared image is opened.
                DocumentEnhanceState.setTargetFolder(null);
                int orientation = AppUtils.readImageRotation(imagePath);
                startCropActivity(imagePath, orientation, 0, 0, true, true, "");
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_image, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        String path = AppUtils.getIntentFilePath(this, intent);
        String extension = AppUtils.getExtension(path);
        if (!path.equals("") && Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx",
                "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"}).contains(extension)) {
            convertDocumentFile(path, extension);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_document, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public final void convertAndOpenFile(String path, boolean readOnly, boolean forceEdit) {
        File file = new File(path);
        // Leaves the search view for the file's containing folder before opening it.
        if (AppUtils.getCurrentRelativeFolder().equals(".search")) {
            navigateToPath(AppUtils.getParentPath(file));
        }
        // A legacy file is converted first and the path then points at the result. A failed
        // conversion shows an error and nothing is opened.
        if (AppUtils.isMultiPageFile(file)) {
            file = FileTextExtractor.convertToSwrd(file);
            if (file != null) {
                path = file.getAbsolutePath();
            }
        }
        if (file == null) {
            showSnackbarLong(getString(R.string.swrd_conversion_failed));
            return;
        }
        openSwrdFile(path, readOnly, forceEdit);
    }

    /** Keep the menu no wider than 500dp on wide screens. */
    public final void limitMenuWidth(View view) {
        // Only ever narrows the menu. At density 2, 500dp is 1000px, so a 1600px wide window sets
        // the scroll view to 1000px, while a 900px window leaves it unchanged.
        int maxWidth = AppUtils.dpToPx(this, 500);
        View scrollView = view.findViewById(R.id.menuScrollView);
        if (getWindow().getDecorView().getWidth() > maxWidth && scrollView != null) {
            scrollView.getLayoutParams().width = maxWidth;
            scrollView.requestLayout();
        }
    }

    public final void updateEmptyView() {
        try {
            if (titleView != null) {
                ScanDocument doc = AppUtils.currentDocument;
                if (doc != null) {
                    boolean noItems = doc.getCount() == 0;
                    boolean empty = AppUtils.currentDocument.getAllFiles().isEmpty();
                    // The placeholder shows only outside search, when both the adapter count and
                    // the full item list are empty and the cloud status index is 0.
                    if (!AppUtils.getCurrentRelativeFolder().equals(".search") && noItems && empty && cloudStatusIndex == 0) {
                        titleView.setVisibility(View.VISIBLE);
                        if (documentMode) {
                            titleView.setText(String.format(getResources().getString(R.string.empty_document), actionBar.getTitle()));
                            return;
                        }
                        titleView.setText(String.format(getResources().getString(R.string.empty_folder), actionBar.getTitle()));
                        return;
                    }
                    // The text is cleared whenever the placeholder is hidden.
                    titleView.setText("");
                    titleView.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public final void onEmptyHook() {}

    /**
     * Pending request state is reset before anything else. Returns false when billing consumed the
     * result. A billing exception falls through to normal handling, and request code 2 refreshes
     * the gallery before the settings callback runs.
     */
    public boolean handleCloudActivityResult(int requestCode, int resultCode, Intent intent) {
        activityResultPending = false;
        pendingRequestCode = -1;
        try {
            if (AppUtils.purchaseManager.handleActivityResult(requestCode, resultCode, intent)) {
                return false;
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
        if (requestCode == 2) {
            refreshGallery(true);
            syncCloudState();
        }
        return true;
    }

    public final void pasteClipboard() {
        // An empty clipboard returns silently, before the cloud check.
        if (selectedFiles.size() == 0) {
            return;
        }
        if (!isCloudConfigured()) {
            showSnackbarLong(getString(R.string.cloud_not_configured));
            return;
        }
        pasteFiles(clipboardCut);
    }

    public void setDocumentModified(boolean modified) {
        documentModified = modified;
    }

    /**
     * Errors while switching the loading state are logged, never thrown.
     */
    public final void setLoadingState(boolean state) {
        try {
            setBusy(state);
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /** Count the .twf files in a folder and in its direct subfolders. */
    public int countPageFiles(File folder) {
        try {
            if (!folder.isDirectory()) {
                return 0;
            }
            File[] files = AppUtils.safeFiles(folder.listFiles());
            int count = 0;
            for (int i = 0; i < files.length; i++) {
                File child = files[i];
                if (child.isDirectory()) {
                    File[] subFiles = AppUtils.safeFiles(child.listFiles());
                    for (File subFile : subFiles) {
                        if (subFile.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                            count++;
                        }
                    }
                } else if (child.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                    count++;
                }
            }
            return count;
        } catch (Throwable ex) {
            AppUtils.logException(ex);
            return 0;
        }
    }

    public final void collectCloudOnlyFiles(List list) {
        // Assumes the grid adapter is a ScanDocument. Files are appended to the caller's list,
        // which is not cleared first.
        for (File file : (List<File>) ((ScanDocument) gridView.getAdapter()).getSelectedFiles()) {
            if (FileTransferUtils.isCloudOnlyFile(file)) {
                list.add(file);
            }
        }
    }

    /**
     * The drawer indicator is on only at the root, where the folder is empty. Inside a folder, an
     * open document's display name is used as the title instead of the folder name.
     */
    public final void setupCurrentTitle(String folder) {
        if (folder.isEmpty()) {
            actionBar.setTitle(R.string.app_name);
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
        } else if (folder.equals(".search")) {
            actionBar.setTitle("");
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else if (folder.equals(".dropbox")) {
            actionBar.setTitle(DropboxManager.getInstance().getRootDir().getName());
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else if (folder.equals(".gdrive")) {
            actionBar.setTitle(GDriveManager.getInstance().getRootDir().getName());
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else {
            DocumentPages activeDocument = AppUtils.getCurrentDocument();
            String title = activeDocument != null
                    ? AppUtils.getDisplayName(activeDocument.getDocument().getSourceFile())
                    : new File(folder).getName();
            actionBar.setTitle(title);
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        }
    }

    /** Exchange the Google Drive refresh token for a new access token. */
    public final void refreshGdriveToken() {
        driveRefreshToken = AppUtils.getStringPref("GDriveRefreshToken", null);
        if (driveRefreshToken == null) {
            showSnackbarLong(R.string.gdrive_error);
            return;
        }
        new BackgroundTask() {

            @Override
            public Object doInBackground(Object[] args) {
                return requestAccessToken((Void[]) args);
            }

            @Override
            public void onPostExecute(Object result) {
                onTokenReceived((String) result);
            }

            // Sends the refresh token, client id and client secret to the OAuth2 token endpoint.
            // An IOException yields null, which onTokenReceived ignores.
            public String requestAccessToken(Void... params) {
                try {
                    return new RefreshTokenRequest(new NetHttpTransport(), new JacksonFactory(),
                            new GenericUrl(GoogleAuthConfig.url("https://www.googleapis.com/oauth2/v4/token")),
                            ScanWritrMain.getDriveRefreshToken(ScanWritrMain.this))
                            .setClientAuthentication(new ClientParametersAuthentication(
                                    GoogleAuthConfig.getClientId(App.getAppContext().getPackageName()),
                                    GoogleAuthConfig.getClientSecret(App.getAppContext().getPackageName())))
                            .execute()
                            .getAccessToken();
                } catch (IOException ex) {
                    AppUtils.logException(ex);
                    return null;
                }
            }

            public void onTokenReceived(String accessToken) {
                if (accessToken != null) {
                    // Only the access token is passed here. The other two arguments are null.
                    ScanWritrMain.callOnDriveTokensReceived(ScanWritrMain.this, accessToken, null, null);
                    ScanWritrMain.this.refreshGallery(false);
                }
            }
        }.execute(new Void[0]);
    }

    public final void autoDeleteOldSourceFiles() {
        try {
            // The preference is stored as a string. The default "0", or any negative value, starts
            // no cleanup, and a non-numeric value throws and is logged.
            int days = Integer.parseInt(AppUtils.getStringPref("pref_def_auto_del_old_source_files", "0"));
            if (days > 0) {
                TempFileCleaner.startCleanup(days);
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Dismisses only a dialog that is still showing. Any error is logged.
     */
    public void dismissDialog() {
        try {
            Dialog dialog = currentDialog;
            if (dialog != null && dialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }
    public Bitmap bitmap;
    public AlertDialog forgetDialog = null;
    public MenuItem upgradeMenuItem = null;
    public boolean isProUser = false;

    public final void addSelectedFilesTo(List<File> files)
    {
        // If the adapter has no selection, the static pendingFiles list is used instead. It is
        // then replaced with a fresh list, so those files are handed out once only.
        ScanDocument adapter = (ScanDocument) this.gridView.getAdapter();
        List<File> selectedFiles = new ArrayList<File>();

        try{
            selectedFiles = adapter.getSelectedFiles();
            if (selectedFiles.size() == 0){
                if(pendingFiles != null && pendingFiles.size() > 0){
                    selectedFiles = pendingFiles;
                    pendingFiles = new ArrayList<>();
                }
            }
        } catch (Throwable t) {
            AppUtils.logException(t);
        }

        // Results are appended to the caller's list, which is never cleared here. Protected
        // entries add nothing.
        for (File file : selectedFiles) {
            if (AppUtils.isProtected(file)) continue;
            files.addAll(AppUtils.getFilesIn(file));
        }
    }

    public final void setDocumentTitle(String folderName)
    {
        this.actionBar.setTitle(folderName);
        ActionBarDrawerToggle drawerToggle =this.drawerToggle;
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            this.drawerToggle.syncState();
        }
    }

    public void updateProgressMessage(final String message, final int progress)
    {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                // isShowing is checked when the update is posted. The dialog is read again on the
                // UI thread when the Runnable runs.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ScanWritrMain.getProgressDialog(ScanWritrMain.this).setMessage(message);
                            ScanWritrMain.getProgressDialog(ScanWritrMain.this).setProgress(progress);
                        } catch (Throwable t) {
                           AppUtils.logException(t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
           AppUtils.logException(t);
        }
    }

    public final void deleteFiles(List<File> filePaths, boolean permanent)
    {
        String names = new String();
        for (File file : filePaths) {
            // Protected entries are skipped; a permanent delete still removes them.
            if (AppUtils.isProtected(file)){
              if (permanent) FileTransferUtils.deletePermanently(file);

              continue;
            }
            // Names are joined with a trailing space, for example "a.jpg b.jpg ".
            names = names + file.getName()+ " ";
            boolean isDirectory = file.isDirectory();
            if (permanent){
                FileTransferUtils.deletePermanently(file);
            }
            else
            {
                FileTransferUtils.moveToTrash(file);
            }
            AppUtils.unindexFile(file);

            if(isDirectory)
            {
                OcrIndexService.startCleanup(appContext, file.getAbsolutePath());
            }
            else
            {
                OcrCache.remove(appContext, file.getAbsolutePath());
            }
        }
        if(documentMode)
        {
            // Queue the changed files for sync
            SyncQueue queue = AppUtils.getSyncQueue();
            // In document mode the whole input list is queued, protected entries included.
            queue.enqueueAll(filePaths);
            queue.flush();
            this.documentDirty = true;
        }
        AppUtils.logAnalyticsEvent(getApplication(),getApplicationContext(),"P020",names);

    }

    public final void hideFavEmailMenuItem()
    {
        if (!AppUtils.isFavoritesEnabled()) {
            if (this.favEmailMenuItem != null) {
                this.favEmailMenuItem.setVisible(false);
            }
        }
    }

    public final void printFiles(final List<File> files)
    {
        try
        {
            printDocuments(files);
        }
        catch (Throwable t)
        {
             AppUtils.logException(t);
             errorDialog = AppUtils.showMessageDialog(this.appContext,R.string.export_print_it,R.string.error_could_not_share,true,null);
        }
    }

    public final void setupToolbarTouchListener()
    {
        try {
            this.toolbar.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    try {
                        int toolbarHeight = ScanWritrMain.getToolbar(ScanWritrMain.this).getHeight();
                        int toolbarWidth = ScanWritrMain.getToolbar(ScanWritrMain.this).getWidth();
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The toolbar height serves as the width of a square zone at each end.
                            // With width 1080 and height 168, a release between x 168 and 912
                            // starts a search, and x of 912 or more opens the overflow menu. At x
                            // 168 or less nothing is done here.
                            if (event.getX() > toolbarHeight && event.getX() < (toolbarWidth - toolbarHeight)) {
                                if (ScanWritrMain.getSearchView(ScanWritrMain.this) != null) {
                                    ScanWritrMain.setSearchActive(ScanWritrMain.this, false);
                                    ScanWritrMain.this.startSearch();
                                }
                            }
                            else if (event.getX() >= (toolbarWidth - toolbarHeight)) {
                                View anchorView = ScanWritrMain.this.findViewById(R.id.menu_overflow);
                                if (anchorView != null) ScanWritrMain.showOverflowMenu(ScanWritrMain.this, anchorView);
                            }
                        }
                    } catch (Throwable t){ AppUtils.logException(t);}
                    // Returning false leaves the touch unconsumed, so the toolbar still gets its
                    // own handling of the event.
                    return false;
                }
            });
        } catch (Throwable t){ AppUtils.logException(t); }

    }

    public final void openFile(final File file)
    {

        // Outside this branch, and always for the root directory, the path opens directly.
        if (isGdriveConnectable()&&!file.equals(FileTransferUtils.getRootDir()))
        {
            BackgroundTask<Void, Void, Void> t = new BackgroundTask<Void, Void, Void>()
            {
                @Override
                public Void doInBackground(Void... params)
                {
                    FileTransferUtils.removeLocalCopy(file);
                    return null;
                }

                @Override
                public void onPostExecute(Void result)
                {

                    ScanWritrMain.this.setBusy(false);
                    // A file of size zero skips the checks below and opens its own path.
                    if (FileTransferUtils.getFileSize(file)!=0)
                    {
                        if (AppUtils.isFolder(file))
                        {
                            ScanWritrMain.this.openPath(file.getAbsolutePath());
                        }
                        else
                        {
                            if (FileTransferUtils.isCloudOnlyFile(file))
                            {
                                FileTransferUtils.downloadToLocal(file,true);
                            }
                            else if (FileTransferUtils.isPinnedFile(file))
                            {
                                ScanWritrMain.this.openPath(file.getAbsolutePath());
                            }
                            else
                            {
                                // The copy and its metadata are taken before the original goes to
                                // trash, then the copy is opened.
                                File myCopy = FileTransferUtils.createCopy(file);
                                AppUtils.copyMetadata(file, myCopy);
                                FileTransferUtils.moveToTrash(file);
                                ScanWritrMain.this.openPath(myCopy.getAbsolutePath());
                            }
                        }
                    }
                    else
                    {
                        ScanWritrMain.this.openPath(file.getAbsolutePath());
                    }
                }};
            // The busy flag is set before the task starts and cleared in onPostExecute on every
            // path.
            this.setBusy(true);
            t.execute(new Void[0]);
        }
        else
        {
            openPath(file.getAbsolutePath());
        }
    }

    public void finishPendingActivity()
    {
        try {
            // -1 means no pending request.
            if (this.lastRequestCode > -1) {
                this.finishActivity(this.lastRequestCode);
            }
        } catch (Throwable t){ AppUtils.logException(t);}
    }

    public final void setSearchIconified(boolean collapse){
        if (this.searchView == null) return;
         this.searchView.setIconified(collapse);
        // A collapsed search view shows the favourite e-mail item, and an expanded one hides that
        // item.
        if (collapse)
            showFavEmailMenuItem();
        else
            hideFavEmailMenuItem();
    }

    /*
     * Call this method to print the whole list of files contained
     * one per page in a pdf file, then print that.
     */
    public final void printDocuments(final List<File> files)
    {

        // Returns before touching the busy flag or the grid when there is nothing to print.
        if (files==null||files.size()<1) return;

        // Busy state and the disabled grid stay in place until the adapter's onFinish runs.
        this.setBusy(true);
        this.gridView.setEnabled(false);

        // Get a print manager instance
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        // Assigning name to document
        String title = this.getString(R.string.app_name)+" Document";

        // Passing document adapter to print manager
        printManager.print(title, new PrintDocumentAdapter()
        {
            private int pageHeight;
            private int pageWidth;
            private int colorMode;
            private int topMargin;
            private int bottomMargin;
            private int leftMargin;
            private int rightMargin;
            private int lastHeight;
            private int lastWidth;
            private int lastColorMode;
            private int lastTopMargin;
            private int lastBottomMargin;
            private int lastLeftMargin;
            private int lastRightMargin;

            private PdfWriter writer = null;
            private boolean layoutChanged = true;
            private PrintAttributes attributes=null;
            private FileOutputStream output=null;



            // Page numbers are zero-based, matching the loop index in onWrite. PageRange.ALL_PAGES
            // spans 0 to Integer.MAX_VALUE, so it matches every file. An empty array matches none,
            // so nothing is written.
            private boolean isInRange(PageRange[] pageRanges, int pageNumber)
            {

                for (PageRange r: pageRanges) {
                    if (r.getStart()<= pageNumber&&r.getEnd()>=pageNumber) return true;
                }
                return false;
            }

            /*
            *Called when printing was canceled or finished.
            */
            @Override
            public void onFinish() {
               // This undoes the busy state and disabled grid set up in printDocuments, whether
               // the print job finished or was cancelled.
               try
               {
                    ScanWritrMain.this.dismissProgressDialog();
                    ScanWritrMain.this.setBusy(false);
                    ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                }
               catch(Throwable t){AppUtils.logException(t);}
            }

            /*
             * Layout the PDF document according to the selected print attributes.
             */
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata)
            {
                try
                {
                    // Mils are thousandths of an inch and PDF points are 1/72 inch. The multiply
                    // runs before the division, so 8500 mils gives 612 points and 8267 mils 595.
                    this.pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
                    this.pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
                    this.colorMode =newAttributes.getColorMode();
                    this.topMargin = newAttributes.getMinMargins().getTopMils() * 72 / 1000;
                    this.bottomMargin = newAttributes.getMinMargins().getBottomMils() * 72 / 1000;
                    this.leftMargin = newAttributes.getMinMargins().getLeftMils() * 72 / 1000;
                    this.rightMargin = newAttributes.getMinMargins().getRightMils() * 72 / 1000;

                    // Setup pdf writer based on these attributes.
                    this.attributes = newAttributes;
                    writer = new PdfWriter(App.getAppContext(), newAttributes);
                    // The writer is built before this check, so a cancelled layout still leaves a
                    // writer for onWrite to reuse.
                    if (cancellationSignal.isCanceled() )
                    {
                        callback.onLayoutCancelled();
                        return;
                    }

                    // One page per file.
                    int pages = files.size();
                    PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("scanwritrdoc.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build();

                    // The layout changed if any attribute differs from the last layout
                    this.layoutChanged = (this.lastHeight != this.pageHeight)||
                            (this.lastWidth != this.pageWidth)||
                            (this.lastColorMode != this.colorMode)||
                            (this.lastTopMargin != this.topMargin)||
                            (this.lastBottomMargin != this.bottomMargin)||
                            (this.lastLeftMargin != this.leftMargin)||
                            (this.lastRightMargin != this.rightMargin);

                    // These must be stored after the comparison above, or the next layout would
                    // always compare equal.
                    this.lastHeight = this.pageHeight;
                    this.lastWidth = this.pageWidth;
                    this.lastColorMode = this.colorMode;
                    this.lastTopMargin = this.topMargin;
                    this.lastBottomMargin = this.bottomMargin;
                    this.lastLeftMargin = this.leftMargin;
                    this.lastRightMargin = this.rightMargin;

                    // Send the layout notificaton
                    callback.onLayoutFinished(pdi, this.layoutChanged);
                }
                catch(Throwable t) {AppUtils.logException(t);}
            }

            /*
             * Render the content into a PDF file.
             */
            @Override
            public void onWrite(final PageRange[] pageRanges,
                                final ParcelFileDescriptor destination,
                                final CancellationSignal cancellationSignal,
                                final WriteResultCallback callback)
            {

                try {
                    // Start to write files as pages from the first page.
                    this.output = new FileOutputStream(destination.getFileDescriptor());
                    if (this.writer == null)
                    {
                        this.writer = new PdfWriter(App.getAppContext(), this.attributes);
                    }


                    for (int index = 0; index < files.size(); index++)
                    {
                        // Check if this page is in the specified range.
                        if (isInRange(pageRanges, index))
                        {
                            // Cancellation is checked only before pages inside the requested
                            // ranges. Pages outside them never stop the loop.
                            if (cancellationSignal.isCanceled())
                            {
                                callback.onWriteCancelled();
                                this.writer.close();
                                this.writer = null;
                                return;
                            }

                            File file = files.get(index);
                            String text = exportDocumentDefault(file, AppUtils.pdfPassword);
                            writer.writePage(text,output);
                        }
                    }
                    this.writer.close();
                    this.writer = null;
                    callback.onWriteFinished(pageRanges);
                }
                catch(Throwable t)
                {
                    callback.onWriteFailed(ScanWritrMain.this.getString(R.string.error_save_file));
                    AppUtils.logException(t);
                }
                finally
                {
                    // Normal and cancelled exits have already closed and cleared the writer. This
                    // only closes one left open by an exception part way through the pages.
                    if (this.writer!=null)
                    {
                        this.writer.close();
                        this.writer = null;
                    }
                }
            }

        }, null);
    }

    public void showUpgradeMenuItem(final boolean visible)
    {
        try
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("ScanWritrMain", "run: requesting upgrade menu item");
                        // The flag is stored even when the menu item does not exist yet.
                        ScanWritrMain.setUpgradeItemVisible(ScanWritrMain.this, visible);
                        if (ScanWritrMain.getUpgradeMenuItem(ScanWritrMain.this) != null) {
                            ScanWritrMain.getUpgradeMenuItem(ScanWritrMain.this).setVisible(visible);
                        }
                    } catch (Throwable t){ AppUtils.logException(t);}
                }
            });
        } catch (Throwable t) { AppUtils.logException(t); }

    }

    public void updateSelectionState()
    {
        // The empty view is refreshed even when there is no current document.
        this.updateEmptyView();

        ScanDocument document = AppUtils.currentDocument;
        if (document == null)
            return;

        int selectedCount = document.getSelectedFiles().size();

        boolean hasCloudSelection = FileTransferUtils.isCloudEnabled();
        boolean hasLocalSelection = false;
        if (selectedCount > 0)
        {
            hasLocalSelection = true;
        }
        // Needs at least one selected item. When cloud is available, the current document must
        // also support local files.
        boolean allowAction = hasLocalSelection && (!hasCloudSelection
                || AppUtils.currentDocument.hasKind(AppUtils.FileKind.LOCAL_FILE));

        this.setButtonEnabled(allowAction);
    }


    public final void updateGridColumns()
    {
        try
        {
            // Check available width of grid
            int availableWidth = this.gridView.getWidth();

            // Determine if it is time to update the columns
            boolean isChanged = !this.columnsReady&& availableWidth > 0;
            // lastGridWidth holds the last grid width seen. The columns are recomputed on the first
            // nonzero width, after a configuration change, or whenever the width differs from that
            // stored value.
            if
            (
                isChanged || this.configChanged  ||
                this.lastGridWidth.intValue() != availableWidth
            )
            {
                this.configChanged = false;
                this.lastGridWidth = availableWidth;
                // Buckets below 500 give 3 columns, 500 to 899 give 5, and 900 or more give 7. For
                // example, a 1080 wide grid in the smallest bucket gets 1080 / 3 = 360 per column.
                int screenSize = AppUtils.screenBucket(this.appContext,availableWidth);
                int columns;
                int columnWidth;
                if (screenSize < 500)
                {
                    columns = 3;
                    columnWidth = (int) ((float) availableWidth / 3);
                    this.gridView.setNumColumns(3);
                }
                else if (screenSize >= 500 && screenSize < 900)
                {
                    columns = 5;
                    columnWidth = (int) ((float) availableWidth / 5);
                    this.gridView.setNumColumns(5);
                }
                else if (screenSize >= 900)
                {
                    columns = 7;
                    columnWidth = (int) ((float) availableWidth / 7);
                    this.gridView.setNumColumns(7);
                }
                else
                {
                    columnWidth = 0;
                    columns = 0;
                }

                this.columnWidth = columnWidth;
                this.columnCount = columns;
                this.gridView.setColumnWidth(columnWidth);
                this.columnsReady = true;
                if (AppUtils.currentDocument == null)
                {
                    this.reloadFolder("", false, this.columnWidth, this.columnCount);
                }
                else
                {
                    this.searchQuery = AppUtils.currentDocument.getQuery();
                    AppUtils.currentDocument.bindTo(this.getApplicationContext(), this.gridView);
                    this.loadFileList(this.searchQuery, false, this.columnWidth, this.columnCount, true, true, AppUtils.reloadPending);
                    // Cleared right after use so a pending reload is applied to one open only.
                    AppUtils.reloadPending = false;

                    if(AppUtils.gridScrollPosition >0) this.scrollToPosition(AppUtils.gridScrollPosition);
                }
            }
        }
        catch (Throwable t){ AppUtils.logException(t);}
    }

    public final boolean handleIncomingIntent()
    {
        try
        {
            Intent intent = this.getIntent();
            // Cleared before the intent is examined, so only the GET_CONTENT or PICK handler can
            // set a new value.
            AppState.clearPickType();
            if (intent != null)
            {
                if ("android.intent.action.GET_CONTENT".equals(intent.getAction()) || "android.intent.action.PICK".equals(intent.getAction()))
                {
                    return this.handleGetContentIntent(intent);
                }
                else
                {
                    Set<String> categories = intent.getCategories();
                    boolean isDocumentOpen = categories != null && categories.contains("android.intent.category.BROWSABLE");
                    if (isDocumentOpen)
                    {
                        this.handleDocumentUri(intent);
                    }
                    else
                    {
                        this.handleSharedIntent(intent);
                    }
                    // Only the GET_CONTENT or PICK path can return true. Any exception shows the
                    // toast and returns false.
                    return false;
                }
            }
        }
        catch(Throwable t)
        {
            Toast.makeText(this.getApplicationContext(),R.string.error_unable_to_open_image,Toast.LENGTH_LONG).show();
            AppUtils.logException(t);
        }
        return false;
    }


    public final void openLogin()
    {
        this.openAccountSettings( true, false);
    }

    public final void shareSelectedFiles()
    {
        if (FileTransferUtils.isCloudEnabled())
        {
            List<File> ids = new ArrayList<File>();
            List<AppUtils.SelectedItem> selectedItems = AppUtils.selectedItems;
            for (AppUtils.SelectedItem item: selectedItems)
            {
                ids.add(item.getFile());
            }

            // With nothing selected nothing is shared. One file goes through shareFile and several
            // through shareFiles.
            if (ids.size() != 0)
            {
                if (ids.size() == 1)
                {
                    FileTransferUtils.uploadFile(this.appContext, ids.get(0));
                    return;
                }
                FileTransferUtils.uploadFiles(this.appContext, ids);
            }
        }
    }

    public void dismissProgressDialog()
    {
        try
        {
            if (this.progressDialog != null && this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
            }
        }catch (Throwable t){ AppUtils.logException(t);}
    }

    public final void refreshOptionsMenu()
    {
        this.invalidateOptionsMenu();
    }

    public final boolean handleGetContentIntent(Intent intent)
    {
        try
        {
            BaseBundle extra = intent.getExtras();
            if (extra != null)
            {
                String packageName = extra.getString("com.evvonix.scanwritr.package.name");
                if (packageName != null)
                {
                    // A request carrying this app's own package name gets a toast and returns
                    // true. Every other request returns false.
                    if (packageName.equals(App.getAppContext().getPackageName()))
                    {
                        Toast.makeText(this, this.getString(R.string.files_already_in_scanwritr), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            }
            // Locale.ENGLISH keeps the lowercase mapping independent of the device locale, so
            // "IMAGE/PNG" still matches. Image types set index 1, and all other types set index 0.
            if (intent.getType().toLowerCase(Locale.ENGLISH).trim().startsWith("image/"))
            {
                AppState.setPickType(1);
            } else
            {
                AppState.setPickType(0);
            }
            return false;
        }catch(Throwable t)
        {
            AppUtils.logException(t);
            return false;
        }
    }

    public final void setupBillingListeners()
    {
        try
        {
            // Both listeners are registered before initBilling, so results produced during
            // initialization have a listener to reach.
            AppUtils.purchaseManager.setResultListener(new InAppPurchaseManager.PurchaseResultListener()
            {

                @Override
                public void onResult(boolean success) {
                    // runToggleAds runs on the UI thread, while refresh runs on the thread that
                    // delivered the result.
                    ScanWritrMain.this.runOnUiThread(() -> onPurchaseDone());
                    AppState.refreshView();
                }

                private void onPurchaseDone() {
                    ScanWritrMain.runToggleAds(ScanWritrMain.this);
                }
            });
            AppUtils.purchaseManager.setErrorListener(new InAppPurchaseManager.PurchaseErrorListener()
            {

                private void onPurchaseError()
                {
                    ScanWritrMain.runToggleAds(ScanWritrMain.this);
                }

                @Override
                public void onError(int errorCode) {
                   try
                   {
                       // The syncing flag and adsEnabled change on the callback thread before the
                       // UI work is posted.
                       ScanWritrMain.callUpdateSyncState(ScanWritrMain.this, false);
                       AppState.adsEnabled = false;
                       ScanWritrMain.this.runOnUiThread(() -> onPurchaseError());
                    }catch (Throwable t)
                    {
                        AppUtils.logException(t);
                    }
                }
            });
            AppUtils.purchaseManager.initBilling(ScanWritrMain.this);
        }catch (Throwable t)
        {
            AppUtils.logException(t);
        }
    }

    public final void sendFiles()
    {
        // currentDocument must be set. An empty selection sends nothing.
        List<File> files = AppUtils.currentDocument.getSelectedFiles();
        if (files.size() == 1)
            FileTransferUtils.uploadFile(this.appContext, files.get(0));
        else if (files.size() > 0)
            FileTransferUtils.uploadFiles(this.appContext, files);
     }

    public void dismissSnackBar()
    {
        if (this.snackbar == null) return;
        this.snackbar.dismiss();
        // Cleared so a second call does nothing.
        this.snackbar = null;
    }

    public final boolean isCloudConfigured() {
        SyncProvider cloudFileShare = FileTransferUtils.getActiveProvider();
        // With no active provider, or a provider of another type, storage counts as available.
        if (cloudFileShare == null) return true;

        if (cloudFileShare instanceof GDriveManager) {
            return hasGoogleAccount();

        } else if (cloudFileShare instanceof DropboxManager) {
            return hasDropboxAccount();
        }
        return true;
    }

    public final void reprocessFile(File file)
    {
        try {
            // When the resolved file is missing, the fallback is tried. If neither exists, the
            // method returns with no error dialog.
            File source = AppUtils.getOriginalFile(file, false);
            if (!source.exists()) {
                source = AppUtils.getImageFile(file, false, true);
            }
            if (!source.exists()) {
                return;
            }
            DocumentEnhanceState.setTargetFolder(file.getAbsolutePath());
            String sourcePath = source.getAbsolutePath();
            int orientation = AppUtils.readImageRotation(sourcePath);
            // Stored crop data, when valid, supplies the orientation in its last slot
            int[] stamps = new int[9];
            CropData.read(file, stamps);
            startCropActivity(sourcePath, CropData.isValid(stamps) ? stamps[8] : orientation, 0, 0, true, false, file.getAbsolutePath());
        } catch (Throwable t) {
            AppUtils.logException(t);
            errorDialog = AppUtils.showMessageDialog(this,
                    R.string.crop_and_enhance,
                    R.string.error_could_not_reprocess,
                    true,
                    null);
        }
    }

    public final void exportFiles(final List<File> files, final ExportAction action)
    {
        this.setBusy(true);
        this.gridView.setEnabled(false);
        final ScanWritrMain activity = this;


        new BackgroundTask<String, Integer, String>()
        {

            private boolean showOffer = false;

            @Override
            public String doInBackground(String... params)
            {
                String fileName = "";
                try {
                    // Only FAX_IT and SAVE_TO_PHOTO_GALLERY work here; the other actions start in
                    // onPostExecute, on the main thread, through their own code.
                    switch (action)
                    {
                        case FAX_IT:
                            sendFax(files);
                            break;
                        case SAVE_TO_PHOTO_GALLERY:
                            // Without entitlement bit 2, the import is skipped and an offer
                            // flagged when the store type is 0 or less or the page limit is below
                            // the file count. The break leaves the switch with the result still
                            // "OK".
                            if ((AppUtils.purchaseManager.getEntitlements() & 2) == 0)
                            {
                                if ((AppUtils.purchaseManager.getDefaultStoreType()<=0)||
                                        (AppUtils.purchaseManager.getPageLimit(2) < files.size()))
                                {
                                    showOffer = true;
                                    break;
                                }
                            }
                            callSaveToPhotoGallery(ScanWritrMain.this, files);
                            break;
                    }
                    // "OK" marks success. An exception leaves the empty string, which
                    // onPostExecute treats as failure.
                    fileName = "OK";
                }
                catch (Throwable t)
                {
                    AppUtils.logException(ScanWritrMain.this.getApplication(), ScanWritrMain.this.getApplicationContext(), t);
                }
                return fileName;
            }

            @Override
            public void onPostExecute(String fileName)
            {
                // The busy state and disabled grid are undone before either outcome is shown.
                ScanWritrMain.this.dismissProgressDialog();
                ScanWritrMain.this.setBusy(false);
                ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                if (fileName.equals(""))
                {
                    ScanWritrMain.setErrorDialog(ScanWritrMain.this,
                            AppUtils.showMessageDialog(activity,
                                    R.string.share,
                                    R.string.error_could_not_share,
                                    true,
                                    null));
                }
                else
                {
                    if(showOffer)
                    {
                        AppUtils.purchaseManager.offerPurchase(1,activity);
                    }
                    else if(action == ExportAction.SAVE_TO_PHOTO_GALLERY)
                    {
                        // After a successful gallery import without entitlement bit 2, the gallery
                        // prompt is shown.
                        if ((AppUtils.purchaseManager.getEntitlements() & 2)==0)
                        {
                            AppUtils.purchaseManager.offerPurchase(2, activity);
                        }
                    }
                    else
                    {
                        switch (action)
                        {
                            case SEND_AN_EMAIL_PDF:
                                exportFiles(files);
                                break;
                            case SHARE_JPEG:
                                if (hasQuotaFor(files.size())) saveWithDefaultName(files);
                                break;
                            case SHARE_PDF:
                                if (hasQuotaFor(files.size()) && !openTemplateExport(activity, false, "")) sharePdf(files, false, "");
                                break;
                            case SHARE_ASK:
                                new ScanWritrMain$ExportTask(activity, activity).onExportReady(files);
                                break;
                            case PRINT_IT:
                                printSelection(files);
                                break;
                            case OPEN_PDF:
                                if (hasQuotaFor(files.size())) sharePdf(files, true, "");
                                break;
                        }
                    }

                }
            }

        }.execute(new String[0]);
    }

	public ActivityResultLauncher<Intent> tokenLauncher;

	public ActivityResultLauncher<Intent> accountLauncher;

	public ActivityResultLauncher<Intent> documentLauncher;

	public ActivityResultLauncher<Intent> editLauncher;

	public ActivityResultLauncher<Intent> pickerLauncher;

	public LinearLayout upgradeCloudBar = null;
	
	/**
	 * snackbar for displaying on main screen
	 * @param resid resource id of string message to display
	 */
	public void showSnackbarLong(int resid) {
		showSnackbarLong(getString(resid));
	}

	/**
	 * Only the presence of a stored access token is checked, not whether it is still valid.
	 */
	public final boolean hasDropboxAccount() {
		return getSharedPreferences("dropbox", Context.MODE_PRIVATE).getString("accessToken", null) != null;
	}

	public void showOfflineExportDialog(boolean hasNetwork) {
		try {
			// The info dialog appears only when hasNetwork is true. The loading state is cleared
			// in either case.
			if (hasNetwork) {
				errorDialog = AppUtils.showMessageDialog(this,
						R.string.export_pay_offline_title,
						R.string.export_pay_offline_body,
						false, null);
			}

			setLoadingState(false);
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}

	public final void startExportAction(ExportAction action) {
		ArrayList output = new ArrayList<>();
		ArrayList inputs = new ArrayList<>();
		setBusy(true);
		new ScanWritrMain$SyncTask(this, inputs, output, action).execute(new Void[0]);
	}
	
	/**
	 * Show SNACKBAR_LONG snackbar with specified message
	 * @param msg to display
	 */
	public void showSnackbarLong(String msg) {
		snackbar = Snackbar.make(findViewById(R.id.content_frame), msg, Snackbar.LENGTH_LONG);
		pendingRefresh = false;
		AppUtils.showSnackbar(this, snackbar);
	}

	public boolean hasQuotaFor (int size) {
		return checkQuota(size, false);
	}

	public void startExport() {
		try {
			setLoadingState(true);
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}

	public void exportFiles(List selected) {
		emailFilesTo(selected, "");
	}
	
	public Snackbar showActionSnackbarRes (int msgId, int actionId, View.OnClickListener listener) {
		return showPersistentActionSnackbar(getString(msgId), getString(actionId), listener, false);
	}

	/**
	 * Quota gate for a batch of size files. Exports get an extra chance first: they pass when bit
	 * value 2 of the quota flags is set, or when there is at least one purchase and slot 1 covers
	 * size. Otherwise slot 2 decides. For example, with size 3, one purchase, slot 1 at 2 and slot
	 * 2 at 5, an export fails the first test but passes the second. A refusal always shows the
	 * upgrade prompt before returning false.
	 */
	public boolean checkQuota(int size, boolean isExport) {
		if (isExport && ((AppUtils.purchaseManager.getEntitlements() & 2) != 0
				|| AppUtils.purchaseManager.getDefaultStoreType() > 0 && AppUtils.purchaseManager.getPageLimit(1) >= size))
			return true;

		if ((AppUtils.purchaseManager.getEntitlements() & 2) == 0
				&& (AppUtils.purchaseManager.getDefaultStoreType() <= 0 || AppUtils.purchaseManager.getPageLimit(2) < size)) {
			AppUtils.purchaseManager.offerPurchase(1, this);
			return false;
		}

		return true;
	}

	/**
	 * Shows the gallery at the position of a freshly scanned file.
	 * @return position of that file, or 0 if there is none
	 */
	public final int refreshGalleryFromFile() {
		File file = AppState.getScanDirectory();
		if (file == null || AppUtils.currentDocument == null)
			return 0;
		// The scan directory is cleared before the position lookup, so it is used at most once. A
		// later call, or a file not in the adapter, returns 0, which is the same value as the
		// first position.
		AppState.setScanDirectory(null);
		
		int idx = AppUtils.currentDocument.getPosition(file);
		if (idx < 0)
			return 0;
		
		// UI
		
		for (int i=0; i<gridView.getChildCount(); i++)
			gridView.getChildAt(i).setTag(null);
		gridView.setVisibility(View.VISIBLE);
		AppUtils.startAlphaAnimation(gridView, 0.0f, 1.0f, 1000, Boolean.FALSE);

		AppUtils.currentDocument.notifyDataSetChanged();

		gridView.invalidateViews();
		return idx;
	}

	public void emailFilesTo(List selected, String recipient) {
		// The email is sent only when the quota passes and the template export returns false.
		if (checkQuota(selected.size(), true) && !openTemplateExport(this, true, recipient)) {
			sendEmail(selected, "", recipient);
		}
	}
	
	public Snackbar showPersistentActionSnackbarRes (int msgId, int actionId, View.OnClickListener listener, boolean refreshOnDismissal) {
		return showPersistentActionSnackbar(getString(msgId), getString(actionId), listener, refreshOnDismissal);
	}

	/**
	 * return true if there is a Google account in the preferences, else false
	 */
	public final boolean hasGoogleAccount() {
		return getPreferences(Context.MODE_PRIVATE).getString("pref_google_account_name", null) != null;
	}

	public void refreshGallery (boolean scroll) {
		refreshGalleryView (scroll, true);
	}

	public final void startEmailTask() {
		startEmailTaskTo( "" );
	}
	
	public Snackbar showActionSnackbar (String msg, String action, View.OnClickListener listener) {
		return showPersistentActionSnackbar(msg, action, listener, false);
	}
	
	public final boolean isGooglePlayAvailable() {
		return AppUtils.isGooglePlayServicesAvailable(getApplicationContext());
	}

	/**
	 * Reloads the gallery, updates the views that depend on it and,
	 * if asked, scrolls back to the top of the list.
	 */
	public void refreshGalleryView (final boolean scroll, boolean refresh) {
		try {
			
			Log.d("ScanWritrMain", "refreshGallery: " + scroll + " " + refresh);
			ScanDocument adapter = AppUtils.currentDocument;
			// Without an adapter there is nothing to refresh, and the views are left as they are.
			if (adapter == null) {
				return;
			}

			adapter.refresh(getApplicationContext(), gridView, searchQuery, refresh);

			AppUtils.currentDocument.notifyDataSetChanged();
	
			updateEmptyView();
			
			updateSelectionState();

			if (scroll) {
				gridView.smoothScrollToPosition(0);
				// After 100 ms the grid stops any remaining scroll and jumps to the first item, so
				// it ends at the top even if the smooth scroll has not got there.
				gridView.postDelayed(new Runnable() {
					@Override
					public void run() {
						gridView.smoothScrollBy(0,  0);
						gridView.setSelection(0);
					}
				}, 100L);
			}
			
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}

	public final void startEmailTaskTo(final String recipient) {
		ArrayList output = new ArrayList<>();
		ArrayList inputs = new ArrayList<>();
		setBusy(true);
		new ScanWritrMain$DownloadTask(this, inputs, output, recipient).execute(new Void[0]);
	}
	
	/**
	 * An indefinite snackbar stays up until dismissed. pendingRefresh remembers whether dismissal
	 * should refresh. Every other snackbar helper resets it to false, so a newer snackbar cancels
	 * a refresh requested by an older one.
	 */
	public Snackbar showPersistentActionSnackbar (String msg, String action, View.OnClickListener listener, boolean refreshOnDismissal) {
		snackbar = Snackbar.make(findViewById(R.id.content_frame), msg, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(action, listener);
		pendingRefresh = refreshOnDismissal;
		AppUtils.showSnackbar(this, snackbar);
		return snackbar;
	}
	
	/**
	 * Return true if any of the given files, or any file inside a given folder, is selected
	 * @param selFiles files and folders to check
	 * @return true if any are selected; else false
	 */
	public boolean containsSelected (List<File> selFiles) {
		
		// A folder matches when it or any file inside it is selected. A plain file must be equal
		// to a selected one.
		for (File f : selFiles) {
			if (f.isDirectory()) {
				for (File f2 : selectedFiles) {
					if ((f2.getAbsolutePath() + File.separator).startsWith(f.getAbsolutePath() + File.separator))
						return true;
				}
			} else {
				for (File f2 : selectedFiles) {
					if (f2.equals(f))
						return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Picks the cloud provider that matches the current location and connects to it.
	 */
	public final void updateCloudProvider(boolean connect) {
		// Location must not be null. Its prefix picks the provider.
		String location = AppUtils.getCurrentRelativeFolder();
		boolean sessionState = AppUtils.sessionState.refresh();
		// A true session state wins over the location: no provider is active and sync is off. Sync
		// is switched on for Dropbox or Drive only when the sync mode is 1.
		if (sessionState) {
			FileTransferUtils.setActiveProvider(null);
			setSyncActive(false);
		} else if (location.startsWith(".dropbox")) {
			connectToDropbox();
			DropboxManager.getInstance().setEnabled(true);
			FileTransferUtils.setActiveProvider(DropboxManager.getInstance());
			setSyncActive(SyncSettings.instance.getSyncMode() == 1);
		} else if (location.startsWith(".gdrive")) {
			connectToGDrive(connect);
			GDriveManager.getInstance().setEnabled(true);
			FileTransferUtils.setActiveProvider(GDriveManager.getInstance());
			setSyncActive(SyncSettings.instance.getSyncMode() == 1);
		} else {
			FileTransferUtils.setActiveProvider(null);
			setSyncActive(false);
		}
		refreshOptionsMenu();
	}

	/**
	 * Starts syncing with the active provider when active, otherwise stops any running sync.
	 */
	public final void setSyncActive(boolean active) {
		if (active) {
			startDropboxSync();
		} else {
			FileTransferUtils.stopSyncing();
		}
	}

	public void printSelection(List files) {
		if (hasQuotaFor(files.size())) {
			printFiles(files);
		}
	}
	
	public final void showFileCreatedSnackbar(final File f) {
		snackbar = Snackbar.make(findViewById(R.id.content_frame), getString(R.string.created_file).replace("#file#", AppUtils.getDisplayName(f)), Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.open, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPath(f.getAbsolutePath());
			}
		});
		pendingRefresh = false;
		AppUtils.showSnackbar(this, snackbar);
	}
	
	public boolean isDisallowedLocation() {
		return documentMode;
	}

	public final void startLoadTask() {
		ArrayList output = new ArrayList<>();
		ArrayList inputs = new ArrayList<>();
		setBusy(true);
		new ScanWritrMain$SyncTask2(this, inputs, output).execute(new Void[0]);
	}

	/**
	 * snackbar for displaying on main screen
	 * @param resid resource id of string message to display
	 */
	public void showSnackbarShort(int resid) {
		showSnackbarShort(getString(resid));
	}
	
	public final void handleGDriveOAuthResult(ActivityResult result) {
		try {
			Intent data = result.getData();

			// Request code 24 must match the launch. The tokens are stored before connecting, so
			// the connection uses what was just saved.
			if (handleCloudActivityResult(24, result.getResultCode(), data) && result.getResultCode() == Activity.RESULT_OK) {
				String accessToken = data.getStringExtra("AccessToken");
				String refreshToken = data.getStringExtra("RefreshToken");
				String userEmail = data.getStringExtra("UserEmail");

				saveGoogleTokens(accessToken, refreshToken, userEmail);
				connectGDrive(accessToken, refreshToken, userEmail);
			}
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}
	
	public final void saveGalleryState () {
		try {
			ScanDocument adapter = AppUtils.currentDocument;
			// Without an adapter the saved selection is left unchanged.
			if (adapter == null)
				return;
			AppState.updateSelectedFiles(adapter.getSelectedFiles(), AppUtils.currentDocument.getAllFiles());
		} catch (Throwable t) {AppUtils.logException(t);}
	}
	
	public final void startRefreshTask () {
		setBusy(true);
		new ScanWritrMain$ExportTask(this, this).execute(new Void[0]);
	}
	
	/**
	 * Show SNACKBAR_SHORT snackbar with specified message
	 * @param msg to display
	 */
	public void showSnackbarShort(String msg) {
		snackbar = Snackbar.make(findViewById(R.id.content_frame), msg, Snackbar.LENGTH_SHORT);
		pendingRefresh = false;
		AppUtils.showSnackbar(this, snackbar);
	}

	public final void handleAccountChooserResult(ActivityResult result) {
		try {
			Intent data = result.getData();

			if (handleCloudActivityResult(24, result.getResultCode(), data) && result.getResultCode() == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					// This writes the same activity preferences key that hasGoogleAccount reads.
					// The account is then set on the credential before connecting.
					SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("pref_google_account_name", accountName);
					editor.apply();
					driveCredential.setSelectedAccountName(accountName);

					connectToGDriveWithPlayServices(true);
					return;
				}
			}
			return;
		} catch (Throwable t) {AppUtils.logException(t);}
	}

	public void disconnectProvider(SyncProvider provider) {
		// Providers other than Drive and Dropbox are ignored.
		if (provider instanceof GDriveManager) {
			resetDriveAccount();
			return;
		}
		if (provider instanceof DropboxManager) {
			logoutDropbox();
		}
	}

	public final void sharePdf(List files, boolean open, String sourcePath) {
		// Opening uses ACTION_VIEW and anything else uses ACTION_SEND. Ads are shown when the same
		// flag bit that lets checkQuota pass is unset.
		Intent intent = open ? new Intent(Intent.ACTION_VIEW) : new Intent(Intent.ACTION_SEND);
		intent.setType("application/pdf");
		boolean withAds = (AppUtils.purchaseManager.getEntitlements() & 2) == 0;
		exportWithChooser(files, intent, getResources().getString(open ? R.string.export_open_in : R.string.export_share), withAds, sourcePath);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List perms) {
		// Cleared first so a denied request does not leave a camera launch marked as in progress.
		cameraLaunching = false;
		// A storage denial goes back through the storage check and never shows the settings
		// dialog.
		if (perms.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
			checkExternalStoragePermission();
			return;
		}
		// Only permanently denied permissions send the user to the app settings screen.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	public void convertDocumentFile(String fileName, String fileType) {
		Intent intent = new Intent(this, DocumentConvertActivity.class);
		// Exactly one of URL and FILENAME is filled and the other is an empty string. The overlay
		// shown here is dismissed in handleDocumentConvertResult when the result is not OK.
		intent.putExtra("URL", "");
		intent.putExtra("FILENAME", fileName);
		intent.putExtra("FILETYPE", fileType);
		ProgressOverlay.show();
		// Request code 8 is what handleDocumentConvertResult checks for.
		dispatchLauncherResult(intent, 8);
	}

	public final void handleDocumentConvertResult(ActivityResult result) {
		try {
			Intent data = result.getData();
			// When the cloud handler declines code 8, this returns before the overlay is
			// dismissed.
			if (!handleCloudActivityResult(8, result.getResultCode(), data)) {
				return;
			}
			if (result.getResultCode() == Activity.RESULT_OK) {
				ProgressOverlay.dismiss();
				String document = data.getStringExtra("RETURN_DOCUMENT");
				// Marks documents as changed before the folder is reopened with reload set, on the
				// current page and count.
				AppUtils.reloadPending = true;
				openFolder(searchQuery, document, true, columnWidth, columnCount);
				showInterstitialAd();
				if (document != null) {
					syncFile(new File(document));
				}
				return;
			}
			// The conversion was cancelled, so hide the progress that was shown before starting it
			if (ProgressOverlay.isShowing()) {
				ProgressOverlay.dismiss();
			}
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}

	public void logoutDropbox() {
		DropboxManager dropbox = DropboxManager.getInstance();
		SharedPreferences.Editor editor = getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit();
		editor.remove("accessToken");
		editor.remove("userAccount");
		// commit writes synchronously, so hasDropboxAccount returns false as soon as this returns,
		// before logout runs.
		editor.commit();
		dropbox.logout();
		dropboxLoggedOut = true;
	}

	public final void collectAndSharePdf(final boolean open, final String sourcePath) {
		new BackgroundTask() {
			@Override
			public Object doInBackground(Object[] params) {
				return collectFiles((Void[]) params);
			}

			@Override
			public void onPostExecute(Object result) {
				shareCollected((List) result);
			}

			final List pending = new ArrayList<>();

			public List collectFiles(Void... params) {
				ArrayList files = new ArrayList<>();
				// Selected files are collected only when nothing is pending. Pending files are
				// offered for download instead, and nothing is shared.
				ScanWritrMain.this.collectCloudOnlyFiles(pending);
				if (pending.size() == 0) {
					ScanWritrMain.this.addSelectedFilesTo(files);
				}
				return files;
			}

			public void shareCollected(List files) {
				if (pending.size() > 0) {
					showPersistentActionSnackbarRes(R.string.download_files_first, R.string.download, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileTransferUtils.downloadFiles(appContext, pending);
						}
					}, true);
				} else if (ScanWritrMain.this.hasQuotaFor(files.size())) {
					ScanWritrMain.shareFiles(ScanWritrMain.this, files, open, sourcePath);
				}
			}
		}.execute(new Void[0]);
	}

	@Override
	public void onSyncDialogResult(SyncDialogBase dialog, Object data) {
		if (data != null) {
			try {
				// data is the chosen location string. A non-string lands in the catch and is only
				// logged.
				String location = (String) data;
				if (location.startsWith(".gdrive")) {
					FileTransferUtils.notifyProviderChanged(GDriveManager.getInstance());
				}
				if (location.startsWith(".dropbox")) {
					FileTransferUtils.notifyProviderChanged(DropboxManager.getInstance());
				}
			} catch (Throwable t) {
				AppUtils.logException(t);
			}
		}
	}

	public void convertDocumentUrl(String url, String fileType) {
		Intent intent = new Intent(this, DocumentConvertActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("FILENAME", "");
		intent.putExtra("FILETYPE", fileType);
		ProgressOverlay.show();
		dispatchLauncherResult(intent, 8);
	}

	public final void handleImageEditResult(ActivityResult result) {
		try {
			Intent data = result.getData();
			if (handleCloudActivityResult(5, result.getResultCode(), data) && result.getResultCode() == Activity.RESULT_OK) {
				Log.d("ScanWritrMain", "onActivityResult: IMAGE_EDIT");
				showInterstitialAd();
			}
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}

	/**
	 * Remove the given files, and everything inside the given folders, from the selection
	 * @param selFiles files and folders to remove
	 */
	public void removeFromSelection (List<File> selFiles) {
		ArrayList<File> remaining = new ArrayList<File>();
		
		// Order of the kept files is preserved. The same prefix rule as containsSelected applies
		// to folders.
		for (File f : selectedFiles) {
			boolean include = true;
			for (File f2 : selFiles) {
				if (f2.isDirectory() ? (f.getAbsolutePath() + File.separator).startsWith(f2.getAbsolutePath() + File.separator) : f2.equals(f)) {
					include = false;
					break;
				}
			}
			if (include)
				remaining.add(f);
		}
		
		// The static list is replaced, not edited, so code still holding the old list does not see
		// the removal.
		selectedFiles = remaining;
	}

	/**
	 * Works out the PDF name, asking the user for it if the preferences say so,
	 * then shows the apps the PDF can be handed to.
	 */
	public final void exportWithChooser(final List files, final Intent intent, final String title, final boolean withAds, final String sourcePath) {
		try {
			boolean askName = AppUtils.getBooleanPref("pref_def_doc_name_ask", Boolean.FALSE);
			String defaultName = AppUtils.getStringPref("pref_def_doc_name", "");
			if (askName) {
				activeDialog = AppUtils.showNameDialog(this, defaultName, new AppUtils.NameListener() {
					@Override
					public void onNameEntered(String name) {
						try {
							// An empty entered name falls back to the default name of the first
							// file. The pref_def_doc_name template only prefills the dialog.
							String baseName = name.length() < 1 ? AppUtils.getDefaultFileName((File) files.get(0)) : name;
							String exportName = ScanWritrMain.runResolveName(ScanWritrMain.this, baseName, (File) files.get(0));
							if (sourcePath.length() > 0) {
								// The source is copied into the cache under the export name, so
								// the PDF handed on carries that name, e.g. "Invoice" gives
								// "Invoice.pdf".
								String pdfPath = AppUtils.getCacheFilePath(exportName + ".pdf", false);
								AppUtils.copyFile(sourcePath, pdfPath, true);
								ScanWritrMain.launchExportApps(ScanWritrMain.this, files, intent, title, withAds, pdfPath, exportName + ".pdf");
								return;
							}
							ScanWritrMain.launchExportApps(ScanWritrMain.this, files, intent, title, withAds, "", exportName + ".pdf");
						} catch (Throwable t) {
							AppUtils.logException(t);
						}
					}
				});
				return;
			}
			String exportName;
			// Without a dialog, the saved template is used when it is set, and the first file's
			// default name otherwise.
			if (defaultName.length() > 0) {
				exportName = nameFromTemplate(defaultName, (File) files.get(0));
			} else {
				exportName = nameFromTemplate(AppUtils.getDefaultFileName((File) files.get(0)), (File) files.get(0));
			}
			if (sourcePath.length() > 0) {
				String pdfPath = AppUtils.getCacheFilePath(exportName + ".pdf", false);
				AppUtils.copyFile(sourcePath, pdfPath, true);
				showExportApps(files, intent, title, withAds, pdfPath, exportName + ".pdf");
				return;
			}
			showExportApps(files, intent, title, withAds, "", exportName + ".pdf");
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}

	@Override
	public void onSyncDialogCancel(SyncDialogBase dialog, Object data) {
		try {
			iapUpgradeAndHideAds(null);
		} catch (Throwable t) {
			AppUtils.logException(t);
		}
	}
    public boolean isStarted;

    /**
     * Asks before deleting the adapter's selected files. keepLocal picks which cloud warnings
     * apply when sync is on. The calling view stays disabled while the dialog is open and is
     * enabled again on dismiss or when building the dialog fails.
     */
    public void confirmDelete(View view, boolean keepLocal) {

        try {
            if (view != null) {
                view.setEnabled(false);
            }

            AppUtils.trackEvent("gallery", "remove", null, null);

            Resources r = getResources();

            ScanDocument adapter = (ScanDocument) gridView.getAdapter();
            List<File> files = adapter.getSelectedFiles();
            // An empty selection enables the view again and returns without showing a dialog.
            if (files.size() < 1) {
                if (view != null) view.setEnabled(true);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(r.getString(R.string.delete));
            String alertMsg = null;
            boolean anyInClipboard = false;

            try {
                File f = (File) files.get(0);

                String name = null;
                if (AppUtils.isDocument(f))
                    name = AppUtils.getDisplayName(f);
                else
                    name = f.getName();

                // The clipboard hint further down depends on this result, not on the name shown in
                // the message.
                anyInClipboard = containsSelected(files);
                // In document mode the items are pages, so the message counts pages and has no
                // name. Otherwise one file is named and several are counted.
                if (documentMode)
                    alertMsg = getString(files.size() == 1 ? R.string.confirm_delete_page : R.string.confirm_delete_pages);
                else
                    alertMsg = String
                            .format(r.getString(files.size() == 1 ? R.string.confirm_delete_1_file
                                            : R.string.confirm_delete_more_files),
                                    files.size() == 1 ? name : files.size());

                // Just in case something has gone wrong and we still can't
                // get the selected list of image paths
            } catch (Throwable t) {
                alertMsg = r.getString(R.string.confirm_delete_one_or_more_files);
                AppUtils.logException(t);
            }

            // Encoding happens before any "<br>" is added, so markup in a file name is shown as
            // text while the breaks added below still work in fromHtml.
            alertMsg = TextUtils.htmlEncode(alertMsg);

            // Warnings about cloud copies only apply when the cloud is enabled
            boolean deleteCloudCopy = false;
            boolean cloudWarning = false;
            boolean localFiltered = false;
            boolean cloudFiltered = false;
            if (FileTransferUtils.isCloudEnabled()) {

                // The local copy is kept here, so a warning is needed only for kinds whose changes
                // are not in the cloud.
                if (keepLocal) {

                    // Removing a file that has no up to date cloud copy
                    if (adapter.hasKind(AppUtils.FileKind.LOCAL_FILE)
                            || adapter.hasKind(AppUtils.FileKind.CLOUD_LOCALLY_CHANGED_FILE)) {
                        cloudWarning = true;
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_cloud_copy_warning);
                    }

                } else {

                    // localFiltered covers LOCAL_FILE and CLOUD_LOCALLY_CHANGED_FILE items.
                    localFiltered = adapter.hasKind(AppUtils.FileKind.LOCAL_FILE)
                            || adapter.hasKind(AppUtils.FileKind.CLOUD_LOCALLY_CHANGED_FILE);
                    // cloudFiltered covers LOCAL_DIRECTORY and CLOUD_FILE items.
                    cloudFiltered = adapter.hasKind(AppUtils.FileKind.LOCAL_DIRECTORY)
                            || adapter.hasKind(AppUtils.FileKind.CLOUD_FILE);
                    boolean cloudOnly = adapter.hasKind(AppUtils.FileKind.CLOUD_DIRECTORY)
                            || adapter.hasKind(AppUtils.FileKind.CLOUD_ONLY_FILE);

                    // The checkbox to also remove the cloud copy appears only when a selected item
                    // is of a cloudFiltered or localFiltered kind. A purely cloud-only selection gets
                    // no choice.
                    if (cloudFiltered || localFiltered) {
                        View checkboxView = View.inflate(this, R.layout.alert_dialog_checkbox, null);
                        ((CheckBox) checkboxView.findViewById(R.id.alert_dialog_checkbox_component))
                                .setText(getResources().getString(R.string.confirm_delete_cloud_copy));
                        builder.setView(checkboxView);
                    }

                    // Only one of these warnings is added. A mix of cloud-only and local-only
                    // items gets the no-backup warning, not both.
                    if (cloudOnly && localFiltered) {
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_backup_warning);
                        cloudWarning = true;
                    } else if (cloudOnly) {
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_offline_copy_warning);
                        cloudWarning = true;
                        // With only cloud-only items and none of the cloudFiltered kinds, the cloud
                        // copy is the only copy, so deleteCloudCopy is set true without offering
                        // the checkbox.
                        if (!cloudFiltered)
                            deleteCloudCopy = true;
                    } else if (localFiltered) {
                        cloudWarning = true;
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_cloud_copy_warning);
                    }
                }
            }

            // Without a cloud warning, tell the user the files leave the clipboard
            if (!cloudWarning && anyInClipboard) {
                alertMsg += "<br><br>" + getString(R.string.remove_from_clipboard);
            }

            builder.setMessage(AppUtils.fromHtml(alertMsg));
            builder.setPositiveButton(r.getString(R.string.yes),
                    new ScanWritrMain$DeleteConfirmListener(this, deleteCloudCopy, files, this));
            builder.setNegativeButton(r.getString(R.string.no), null);

            confirmDialog = builder.show();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (view != null) {
                        view.setEnabled(true);
                    }
                }
            });

        } catch (Exception ex) {
            AppUtils.logException(getApplication(), getApplicationContext(), ex);
            int dialogId = R.string.delete;
            errorDialog = AppUtils.showMessageDialog(this, dialogId, R.string.error_could_not_delete, true, null);

            if (view != null) {
                view.setEnabled(true);
            }

        }

    }

    /**
     * Handles the edit screen result, request code 6. The cloud handler sees it first, and a false
     * answer stops all further handling.
     */
    public final void handleEditResult(ActivityResult result) {

        try {

            int rtn = result.getResultCode();

            Intent data = result.getData();
            if (!handleCloudActivityResult(6, rtn, data))
                return;
            // The editor is back: the block the document's opening set on imports ends.
            setImportBlocked(this, false);

            if (rtn == RESULT_OK) {

                gridView.setVisibility(View.VISIBLE);

                AppUtils.reloadPending = true;

                String imgPath = data.getStringExtra("IMG_PATH");

                // The grid is rebuilt with the saved search and paging values before the file at
                // IMG_PATH is deleted.
                reloadFolder(searchQuery, true, columnWidth, columnCount);

                if (imgPath != null) {
                    Log.d("ScanWritrMain", "onActivityResult: IMAGE_ZOOM " + imgPath);
                    syncFile(new File(imgPath));
                }

                // Same extra as imgPath above.
                imagePath = data.getStringExtra("IMG_PATH");
                pendingFile = imagePath != null ? new File(imagePath) : null;
                documentDirty = data.getBooleanExtra("SWRD_DIRTY", false);
                String action = data.hasExtra("ACTION") ? data.getStringExtra("ACTION") : "";

                // Each export action first selects every item in the current adapter, so the whole
                // set is exported, not the earlier selection.
                if (action.equals("CROP")) {
                    reprocessFile(pendingFile);
                } else if (action.equals("SHARE")) {

                    AppUtils.currentDocument.selectAll();

                    showShareSheet();

                } else if (action.equals("PRINT")) {

                    AppUtils.currentDocument.selectAll();

                    printSelection(AppUtils.currentDocument.getSelectedFiles());

                } else if (action.equals("MAIL")) {

                    AppUtils.currentDocument.selectAll();

                    exportFiles(AppUtils.currentDocument.getSelectedFiles());

                } else if (action.equals("FAX")) {

                    AppUtils.currentDocument.selectAll();

                    exportFiles(AppUtils.currentDocument.getSelectedFiles(), ExportAction.FAX_IT);

                } else if (action.equals("SAVE")) {

                    // With sync on, the gallery is reloaded and scrolled to the top. Otherwise the
                    // selected item is brought into view.
                    switchToParentFolder(false);

                    if (FileTransferUtils.isCloudEnabled()) {
                        refreshGalleryFromFile();
                        scrollToPosition(0);
                    } else {
                        scrollToCurrent();
                    }

                } else if (action.equals("OCR")) {
                    AppUtils.currentDocument.selectAll();
                    collectFilesInBackground(AppUtils.currentDocument.getSelectedFiles());
                } else if (action.equals("ORGANIZE")) {
                    // Organizing needs nothing further here
                }

                // Both the OK path and the other path end by trying to show an interstitial.
                showInterstitialAd();

            } else {
                // A non-OK result may come without data, so the dirty flag is read only when an
                // Intent is present.
                if (data != null) {
                    documentDirty = data.getBooleanExtra("SWRD_DIRTY", false);
                }

                switchToParentFolder(false);

                if (FileTransferUtils.isCloudEnabled()) {
                    refreshGalleryFromFile();
                    scrollToPosition(0);
                } else {
                    scrollToCurrent();
                }

                showInterstitialAd();
            }

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

    }

    /**
     * Unlinks the Drive account. With Play services, a fresh credential with the drive.file scope
     * replaces the old one. Without them, the stored user and tokens are cleared. Both paths
     * remove the remembered account name.
     */
    public void resetDriveAccount() {

        GDriveManager dr = GDriveManager.getInstance();

        if (isGooglePlayAvailable()) {

            // Start over with a fresh credential
            driveCredential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(DRIVE_SCOPES)).setBackOff(
                    new ExponentialBackOff());

        } else {

            AppUtils.setStringPref("GDriveUser", null);
            AppUtils.setStringPref("GDriveAccessToken", null);
            AppUtils.setStringPref("GDriveRefreshToken", null);

            driveUserName = null;
            driveAccessToken = null;
            driveRefreshToken = null;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.remove("pref_google_account_name");
        // commit() writes synchronously, so the account name is gone before resetAccount runs.
        edit.commit();
        dr.resetAccount();
        driveLinked = false;
        // This field is static, so the flag outlives this activity instance.
        driveAccountReset = true;
    }

    /**
     * Lists the apps that can handle the intent and lets the user pick one. A null or empty
     * files returns without any dialog.
     */
    public final void showExportApps(List files, Intent intent, String title,
                                     boolean withAds, String cachedPath, String fileName) {

        if (files == null || files.size() < 1)
            return;

        Resources r = getResources();

        PackageManager pm = getPackageManager();

        List<ResolveInfo> lstInfo = pm.queryIntentActivities(intent, 0);

        // Offer every app that handles the intent, except this app and the system fallback
        List<OptionItem> shareItemList = new ArrayList<OptionItem>();
        for (ResolveInfo ri : lstInfo) {
            String name = ri.loadLabel(pm).toString();
            Drawable icon = ri.loadIcon(pm);
            String packageName = ri.activityInfo.packageName;
            // This is a prefix match, so every package whose name starts with this app's package
            // is excluded.
            if (packageName.startsWith("com.evvonix.scanwritr") || packageName.equals("com.android.fallback"))
                continue;

            shareItemList.add(new OptionItem(name, icon, packageName));
        }

        if (shareItemList.size() < 1) {
            // The empty-list message depends on the action: ACTION_VIEW means opening a PDF, any
            // other action means sending one.
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                errorDialog = AppUtils.showMessageDialog(this, title, R.string.export_no_app_open_pdf_text, false, null);
            } else {
                errorDialog = AppUtils.showMessageDialog(this, title, R.string.export_no_app_pdf_text, false, null);
            }

        } else {

            // child is built from shareItemList and keeps the same order.
            OptionItem[] child = (OptionItem[]) shareItemList
                    .toArray(new OptionItem[shareItemList.size()]);
            DialogInterface.OnClickListener l1 = new ScanWritrMain$ShareClickListener(
                    this, cachedPath, files, withAds, fileName, this,
                    title, intent, shareItemList);

            exportDialog = AppUtils.showOptionDialog(this, title, child, r, l1, null);
        }
    }

    /**
     * Moving focus to the main layout takes it off the search field. A failure while hiding the
     * keyboard is ignored.
     */
    public void clearFocus(View v) {
        RelativeLayout lfm = (RelativeLayout) findViewById(R.id.mainLinearLayout);
        lfm.requestFocus();

        InputMethodManager imm = null;
        try {

            imm = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(
                    ((EditText) findViewById(R.id.txtSearch)).getWindowToken(), 0);

        } catch (Exception ex) {
            // Do nothing because this just hides the keyboard
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List perms) {
    }

    /**
     * Copies files on a background task. The grid stays disabled and setBusy(true)
     * stays set until finishCopy reloads the adapter from the current path.
     */
    public void duplicateFiles(final List files, final Activity activity) {

        try {
            setBusy(true);

            gridView.setEnabled(false);

            AppUtils.pendingFiles.clear();

            new BackgroundTask() {

                @Override
                public Object doInBackground(Object[] params) {
                    return this.copyFiles((String[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    this.finishCopy((String) result);
                }

                public String copyFiles(String... payload) {

                    // The first exception stops the loop. Items copied before it remain.
                    try {
                        // Copy from the last file to the first
                        for (int i = files.size() - 1; i >= 0; i--) {
                            File file = (File) files.get(i);
                            if (AppUtils.isDocument(file))
                                ScanWritrMain.this.duplicateFile(file);
                            else
                                ScanWritrMain.this.duplicateFile(file);
                        }
                        // Both paths return "", so finishCopy always runs and enables the grid
                        // again.
                        return "";

                    } catch (Exception ex) {
                        AppUtils.logException(ScanWritrMain.this.getApplication(),
                                ScanWritrMain.this.getApplicationContext(), ex);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScanWritrMain.setErrorDialog(ScanWritrMain.this, AppUtils.showMessageDialog(activity,
                                        R.string.rename, R.string.error_could_not_duplicate, true, null));
                            }
                        });
                        return "";
                    }
                }

                public void finishCopy(String payload) {

                    try {

                        AppUtils.currentDocument.refresh(ScanWritrMain.this.getApplicationContext(),
                                ScanWritrMain.getGridView(ScanWritrMain.this),
                                ScanWritrMain.getSearchQuery(ScanWritrMain.this), true);
                        AppUtils.currentDocument.notifyDataSetChanged();

                        ScanWritrMain.this.setBusy(false);

                        ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                        ScanWritrMain.this.updateSelectionState();
                        ScanWritrMain.runUpdateToolbarState(ScanWritrMain.this);
                    } catch (Throwable t) {
                        AppUtils.logException(t);
                    }

                }

            }.execute(new String[0]);

        } catch (Exception ex) {
            AppUtils.logException(getApplication(), getApplicationContext(), ex);
            errorDialog = AppUtils.showMessageDialog(activity, R.string.delete,
                    R.string.error_could_not_duplicate, true, null);
        }
    }

    /**
     * Handles the account settings result, request code 10. Ads are toggled only when the cloud
     * handler accepts the result and it is OK.
     */
    public final void handleAccountSettingsResult(ActivityResult result) {

        try {
            Intent data = result.getData();

            if (handleCloudActivityResult(10, result.getResultCode(), data)) {

                if (result.getResultCode() == RESULT_OK) {
                    toggleAds();
                }
            }

        } catch (Throwable t) {
            AppUtils.logException(t);
        }

    }

    /**
     * Rewrites selectedFiles after a file or folder moves. In path mode, with fromFile /a/x and
     * toFile /b/y, /a/x/p.jpg becomes /b/y/p.jpg and entries outside /a/x are kept. Otherwise only
     * an entry equal to fromFile is swapped. A new list replaces the static field, so anyone
     * holding the old list does not see the change.
     */
    public void replaceSelectedFile(File fromFile, File toFile, boolean pathMode) {

        // In path mode every selected file below fromFile is moved below toFile
        ArrayList replFiles = new ArrayList<>();
        if (pathMode) {

            for (File sf : (List<File>) selectedFiles) {

                String initialPath = fromFile.getAbsolutePath();
                String newPath = toFile.getAbsolutePath();
                String sourcePath = sf.getAbsolutePath();
                if (sourcePath.equals(initialPath) || sourcePath.startsWith(initialPath + File.separator)) {

                    sourcePath = sourcePath.substring(initialPath
                            .length());
                    replFiles.add(new File(
                            (newPath + sourcePath)));

                } else {
                    // Keep the file in the selected files
                    replFiles.add(sf);
                }

            }

        } else {

            for (File sf : (List<File>) selectedFiles) {

                if (sf.equals(fromFile))
                    replFiles.add(toFile);

                else
                    replFiles.add(sf);
            }

        }

        // Set the new selected file list
        selectedFiles = replFiles;

    }

    /**
     * Decides whether the launch intent should be acted on. A fresh start with no saved state and
     * any error both answer true.
     */
    public final boolean shouldProcessIntent(Bundle savedInstanceState) {

        try {

            if (savedInstanceState != null) {
                boolean ignoreIntent = savedInstanceState.getBoolean(
                        "ignore_intent", false);

                // When state is restored with ignore_intent set, only GET_CONTENT and PICK are
                // handled again. Every other action is skipped.
                if (ignoreIntent) {

                    Intent intent = getIntent();
                    if (intent == null)
                        return false;

                    // Picking content is always handled
                    if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)
                            || intent.getAction().equals(Intent.ACTION_PICK)) {
                        return true;
                    }

                    // ignoreIntent is always true at this point, so this returns false.
                    return !ignoreIntent;

                }
            }

            return true;

        } catch (Throwable t) {
            AppUtils.logException(t);
            return true;
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * The result is set before finish so the caller receives a cancel.
     */
    public void doCancelSelectFile(View v) {

        try {
            setResult(RESULT_CANCELED);

            if (AppUtils.currentDocument != null) {
                AppUtils.currentDocument.release();
            }

            finish();

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

    }

    public void doConfirmSelectFile(View v) {
        try {

            exportPdfAsync();

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

    }

    public void doDelete(View v) {
        confirmDelete(v, false);
    }

    /**
     * Duplicating needs local files. If any selected item is cloud-only, a download offer is shown
     * instead and nothing is copied.
     */
    public void doDuplicate(View view) {

        try {

            final List files = ((ScanDocument) gridView.getAdapter()).getSelectedFiles();

            // Files that only exist in the cloud have to be downloaded first
            List<File> downloadList = new ArrayList<File>();
            for (File f : (List<File>) files) {
                if (FileTransferUtils.isCloudOnlyFile(f))
                    downloadList.add(f);
            }

            if (downloadList.size() > 0) {
                showPersistentActionSnackbarRes(R.string.download_files_first, R.string.download,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                FileTransferUtils.downloadFiles(appContext, downloadList);
                            }
                        }, true);
                return;
            }

            if (view != null)
                view.setEnabled(false);

            AppUtils.trackEvent("gallery", "copy", null, null);
            Resources r = getResources();

            if (files.size() < 1) {
                if (view != null) view.setEnabled(true);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(r.getString(R.string.duplicate));
            String alertMsg = null;
            try {
                File f = (File) files.get(0);

                String name = null;
                if (AppUtils.isDocument(f))
                    name = AppUtils.getDisplayName(f);
                else
                    name = f.getName();

                if (documentMode)
                    alertMsg = getString(files.size() == 1 ? R.string.duplicate_page : R.string.duplicate_pages);
                else
                    alertMsg = String
                            .format(r.getString(files.size() == 1 ? R.string.confirm_duplicate_1_file
                                            : R.string.confirm_duplicate_more_files),
                                    files.size() == 1 ? name : files.size());

                // Just in case something has gone wrong and we still can't
                // get the selected list of image paths
            } catch (Throwable t) {

                alertMsg = r.getString(R.string.confirm_duplicate_one_or_more_files);
                AppUtils.logException(t);

            }

            // This message is plain text, not HTML like the delete dialog, so it is not encoded.
            builder.setMessage(alertMsg);

            final Activity main = this;
            final View buttonView = view;

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    duplicateFiles(files, main);
                }

            };

            builder.setPositiveButton(r.getString(R.string.yes), listener);
            builder.setNegativeButton(r.getString(R.string.no), null);

            this.confirmDialog = builder.show();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (buttonView != null)
                        buttonView.setEnabled(true);
                }
            });

        } catch (Exception ex) {
            AppUtils.logException(getApplication(), getApplicationContext(), ex);
            int dialogId = R.string.duplicate;

            errorDialog = AppUtils.showMessageDialog(this, dialogId, R.string.error_could_not_duplicate,
                    true, null);

            if (view != null)
                view.setEnabled(true);

        }

    }

    /**
     * Processes only the first selected file again. A document with more than one page asks first.
     * Any other page count goes straight to reprocessFile.
     */
    public void doProcessAgain(View view) {

        try {

            ScanDocument adapter = (ScanDocument) gridView.getAdapter();

            List<File> files = adapter.getSelectedFiles();
            if (files.size() < 1)
                return;

            final File file = (File) files.get(0);

            TwfDocument twfDocument = new TwfDocument(file.getAbsolutePath());
            twfDocument.load();

            // Documents with several pages ask before processing again
            int pageCount = twfDocument.getPageCount();
            if (pageCount > 1) {
                confirmDialog = AppUtils.showConfirmDialog(this, R.string.crop_and_enhance,
                        R.string.prompt_crop_enhance_again, false, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {

                                    ScanWritrMain.this.reprocessFile(file);

                                } catch (Throwable ex) {
                                    AppUtils.logException(ex);
                                }

                            }
                        }, null);
            } else {
                reprocessFile(file);
            }

        } catch (Throwable ex) {
            AppUtils.logException(ex);
            int dialogId = R.string.crop_and_enhance;
            errorDialog = AppUtils.showMessageDialog(this, dialogId, R.string.error_could_not_reprocess,
                    true, null);
        }

    }

    public void doSearchCopy(View v) {

        copyToClipboard(false);
        resetSearchState(true);

    }

    /**
     * documentNames takes the current selection, and the second bottom bar is hidden after the
     * sheet opens.
     */
    public void doSearchExport(View v) {

        documentNames = AppUtils.currentDocument.getSelectedFiles();
        showShareSheet();
        searchModeBar.setVisibility(View.GONE);

    }

    /**
     * An empty selection shows share instructions instead of the share sheet.
     */
    public void doShare(View view) {
        try {

            if (view != null) {
                view.setEnabled(false);
            }

            ScanDocument adapter = (ScanDocument) gridView.getAdapter();
            List<File> files = adapter.getSelectedFiles();

            if (files.isEmpty()) {

                shareInstructions(view);

            } else {

                final List<File> selected = new ArrayList<File>();
                collectCloudOnlyFiles(selected);

                // Any file that collectSelectedFiles gathers must be downloaded first, so the
                // share sheet is not shown.
                if (selected.size() > 0) {
                    showPersistentActionSnackbarRes(R.string.download_files_first,
                            R.string.download, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    FileTransferUtils.downloadFiles(appContext, selected);
                                }
                            }, true);
                    return;
                }

                showShareSheet();

            }

        } catch (Throwable t) {
            AppUtils.logException(getApplication(), getApplicationContext(), t);
            int dialogId = R.string.share;
            errorDialog = AppUtils.showMessageDialog(this, dialogId, R.string.error_could_not_share,
                    true, null);

            if (view != null)
                view.setEnabled(true);

        }
    }

    /**
     * Builds one PDF from the files in the export folder and opens the fax screen with request
     * code 9. A null or empty list does nothing.
     */
    public void sendFax(List files) {

        if (files == null || files.size() < 1)
            return;

        String filepath = this.createPdfFile(files, false, "fax.pdf");

        Intent sendIntent = new Intent(this, DocumentFaxItActivity.class);

        sendIntent.putExtra("FILENAME", filepath);
        // PAGENO is the number of files passed in.
        sendIntent.putExtra("PAGENO", files.size());
        // Fax state is reset before the launch so the new screen starts from a cleared state.
        DocumentFaxState.reset();
        dispatchLauncherResult(sendIntent, 9);

    }
   public ActivityResultLauncher<Intent> cropLauncher;
   public ActivityResultLauncher<Intent> editDocumentLauncher;
   public ActivityResultLauncher<Intent> convertLauncher;
   public ActivityResultLauncher<Intent> enhanceLauncher;


   /**
    * Only runs when handleCloudActivityResult accepts request code 11. Ads are skipped when
    * purchase flag bit 1 is set. On RESULT_OK the hook runs before the ad. On other results the ad
    * is shown only for code 0 (RESULT_CANCELED), and before the hook.
    */
   public final void handleSendEmailResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(11, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) {
            if ((AppUtils.purchaseManager.getEntitlements() & 1) == 0) {
               onEmptyHook();
               showInterstitialAd();
            }
         } else {
            if ((AppUtils.purchaseManager.getEntitlements() & 1) == 0) {
               if (result.getResultCode() == 0) showInterstitialAd();
               onEmptyHook();
            }
         }
      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }

   /**
    * Renames `file` to a sibling named `fileName` with the source's extension: "a.swrp" with name
    * "b" gives "b.swrp". Any type other than swrp or twf2 gets ".swrd". Returns false only when
    * the name is empty or already exists. The folder index, transfer state and OCR cache are then
    * moved from the old file to the new one.
    */
   public final boolean renameDocument(File file, String fileName) {
      String path = file.getParent();
      boolean ok = true;

      fileName = AppUtils.sanitizeFileName(fileName);
      File newFile;
      if (AppUtils.isSwrpFile(file))
         newFile = new File(path, fileName + ".swrp");
      else if (AppUtils.isTwf2File(file))
         newFile = new File(path, fileName + ".twf2");
      else newFile = new File(path, fileName + ".swrd");

      if (fileName.isEmpty() || AppUtils.findExisting(newFile) != null) {
         showSnackbarLong(getString(R.string.file_exists));
         return false;
      }

      file.renameTo(newFile);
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
      AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P025");
      try {
         PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
         String version = packageInfo.versionName;
         try {
            // Kept in its own try so a failure here still leaves the plain version name.
            version += " (" + packageInfo.versionCode + ")";
         } catch (Throwable ex) {
            AppUtils.logException(ex);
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
         AppUtils.logException(ex);
      }
   }

   /**
    * Maps a request code to its launcher. Codes 5, 7, 15 and any unlisted value launch nothing.
    * lastRequestCode still takes the code. Launch failures are logged and not rethrown.
    */
   public final void dispatchLauncherResult(Intent intent, int requestCode) {
      try {
         lastRequestCode = requestCode;
         switch (requestCode) {
            case 1:
               snapLauncher.launch(intent);
               break;
            case 2:
               pickImageLauncher.launch(intent);
               break;
            case 3:
               openFileLauncher.launch(intent);
               break;
            case 4:
               cropLauncher.launch(intent);
               break;
            case 6:
               editDocumentLauncher.launch(intent);
               break;
            case 8:
               convertLauncher.launch(intent);
               break;
            case 9:
               faxScreenLauncher.launch(intent);
               break;
            case 10:
               accountLauncher.launch(intent);
               break;
            case 11:
               sendEmailLauncher.launch(intent);
               break;
            case 12:
               shareIntentLauncher.launch(intent);
               break;
            case 13:
               enhanceLauncher.launch(intent);
               break;
            case 14:
               templateExportLauncher.launch(intent);
               break;
            case 16:
               playServicesLauncher.launch(intent);
               break;
         }
      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }


   public final void onCreateClick(View view) {
      try {
         showImportDialog();

      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }


   /**
    * Same flow as handleSendEmailResult, but for request code 12, gated on purchase flag bit 2.
    */
   public final void handleShareResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(12, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) {
            if ((AppUtils.purchaseManager.getEntitlements() & 2) == 0) {
               onEmptyHook();
               showInterstitialAd();
            }
         } else {
            if ((AppUtils.purchaseManager.getEntitlements() & 2) == 0) {
               if (result.getResultCode() == 0) showInterstitialAd();
               onEmptyHook();
            }
         }
      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }

   /**
    * Renames the folder `file` to `name` inside the same parent. Returns
    * false without touching anything when the target already exists. IndexException comes from
    * creating or saving the folder's own index.
    */
   public final boolean renameFolder(final File file, String name) throws IndexException {
      File parent = file.getParentFile();
      name = AppUtils.sanitizeFileName(name);
      File newFolder = new File(parent, name);
      if (newFolder.exists()) {
         showSnackbarLong(R.string.file_exists);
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
         AppUtils.logException(ex);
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
   public void onFileItemClick(final GalleryItemView view) {
      AppUtils.prepareItemClick();

      resetSearchState(false);

      String path = view.getTag().toString();
      File file = new File(path);

      if (AppUtils.isSamePath(path, GDriveManager.getInstance())) {
         navigateToPath(gdriveFolderName);
         columnsReady = false;
         return;
      }
      if (AppUtils.isSamePath(path, DropboxManager.getInstance())) {
         navigateToPath(dropboxFolder);
         columnsReady = false;
         return;
      }

      // TWF files are opened only when file transfer is unavailable. The text is extracted to a
      // new file and that file is opened. With an empty document name the source directory stays
      // empty.
      if (AppUtils.isTwfFile(file)) {
         if (!FileTransferUtils.isCloudEnabled()) {
            String sourceDir = "";
            String name = AppUtils.getDisplayName(file);
            if (!name.equals("")) {
               sourceDir = AppUtils.getExternalRoot() + "Documents" + File.separator + name + File.separator;
            }

            File srcFile = FileTextExtractor.importFile(this, name, sourceDir, file,
                  null, false, false, true, false);
            if (srcFile != null) openFileOrConvert(srcFile.getAbsolutePath(), true);
         }
         return;
      }

      // Remote SWRD files go through the cloud open path; local ones open in the editor or the
      // viewer depending on documentMode.
      if (AppUtils.isSwrdFile(file)) {
         if (FileTransferUtils.isCloudEnabled() && FileTransferUtils.isCloudOnlyFile(file)) {
            FileTransferUtils.downloadToLocal(file, true);
            return;
         }
         if (documentMode) openDocumentEdit(path);
         else openFileOrConvert(path, false);
         return;
      }

      // Anything not matched above is treated as a folder. columnsReady is cleared so the grid
      // lays out its columns again.
      navigateToPath(AppUtils.getParentPath(new File(path)));
      columnsReady = false;
   }


   /**
    * Only runs when handleCloudActivityResult accepts request code 14. SEND_EMAIL defaults to
    * true. The "" + prefix turns a missing PDF_PATH or recipient extra into the text "null". The
    * value USE_DEFAULT_DOCUMENT is passed on as an empty file name.
    */
   public final void handleTemplateExportResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(14, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) {
            String fileName = "" + data.getStringExtra("PDF_PATH");
            boolean sendEmail = data.getBooleanExtra("SEND_EMAIL", true);
            String email = "";
            if (data.hasExtra("MAIL_DEFAULT_RECIPIENT"))
               email = "" + data.getStringExtra("MAIL_DEFAULT_RECIPIENT");
            List files = AppUtils.currentDocument.getPages();
            if (fileName.equals("USE_DEFAULT_DOCUMENT"))
               if (sendEmail) sendEmail(files, "", email);
               else sharePdf(files, false, "");
            else
               if (sendEmail) sendEmail(files, fileName, email);
               else sharePdf(files, false, fileName);
         }
      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }

   /**
    * Builds one PDF of the checked documents' pages in the background, then returns it to the caller
    * through setResult and finishes. The PDF name comes from the first file, so the list must not
    * be empty. keepOrder is true only when neither purchase flag bit 1 nor bit 2 is set.
    */
   public final void exportPdfAsync() {
      try {
         final List files = new ArrayList();
         boolean keepOrder = (AppUtils.purchaseManager.getEntitlements() & 2) == 0 && (AppUtils.purchaseManager.getEntitlements() & 1) == 0;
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
                  addSelectedFilesTo(files);
                  String fileName = sanitizeFileName(AppUtils.getDefaultFileName((File) files.get(0)));
                  return ScanWritrMain.runBuildPdf(ScanWritrMain.this, files, keepOrder, fileName + ".pdf");
               } catch (Throwable ex) {
                  AppUtils.logException(ex);
               }
               return null;
            }

            public void sharePdf(String fileName) {
               try {
                  Uri uri = FileProvider.getUriForFile(appContext, getFileProviderAuthority(), new File(fileName));
                  Intent intentShare = new Intent();
                  intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intentShare.setDataAndType(uri, getContentResolver().getType(uri));
                  // The read grant flag lets the receiving app open the FileProvider URI. The scan
                  // is closed before finish so its resources are released with the activity.
                  setResult(RESULT_OK, intentShare);
                  ScanDocument currentScan = AppUtils.currentDocument;
                  if (currentScan != null) currentScan.release();
                  finish();

               } catch (Throwable ex) {
                  AppUtils.logException(ex);
               }
            }
         }.execute(new Void[0]);

      } catch (Throwable ex) {
         AppUtils.logException(ex);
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
         AppUtils.logException(ex);
      }
   }

   /**
    * The header is always hidden; ads are toggled only for mode 1.
    */
   public void onViewModeChanged(int newMode) {
      try {
         setAdsEnabled(false);
         if( newMode == 1)
            toggleAds();

      } catch (Throwable ex) {
         AppUtils.logException(ex);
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
         AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P006", path);
         DocumentEnhanceState.setTargetFolder(null);
         startCropActivity(path, AppUtils.readImageRotation(path), 0, 0, true, true, "");


      } else if (pdfExtensions.contains(ext)) {
         AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P007", path);
         convertDocumentFile(path, ext);

      } else if (Arrays.asList("swrp", "swrd").contains(ext)) {
         File file = new File(path);
         String displayName = AppUtils.getDisplayName(file);
         String swrdPath = AppUtils.getUniqueFilePath(displayName, ext, false);

         try {
            AppUtils.convertSwrpFile(file, new File(swrdPath));
            refreshGallery(false);

         } catch (java.lang.Exception ex) {
            AppUtils.logException(ex);
         }
      } else
         showSnackbarShort(R.string.unsupported_file_format);
   }

   /**
    * Request code 16 is the same code showPlayServicesError gives the Play Services error dialog.
    * On RESULT_OK the Drive connection is retried.
    */
   public final void handlePlayServicesResult(ActivityResult result) {
      try {
         Intent data = result.getData();
         if (!handleCloudActivityResult(16, result.getResultCode(), data)) return;

         if (result.getResultCode() == Activity.RESULT_OK) connectToGDriveWithPlayServices(true);
         else showSnackbarShort(getString(R.string.play_services_not_available));

      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }

   /**
    * After a Drive account reset or a Dropbox logout, the view leaves that cloud folder for the
    * root. cloudConfigChanged compares the cached fields against both managers' current state.
    * This method clears the reset flags but never updates those cached fields. The gallery is
    * refreshed only at the root.
    */
   public final void syncCloudState() {
      if (driveAccountReset && AppUtils.getCurrentRelativeFolder().startsWith(".gdrive"))
         navigateToPath("");
      if (dropboxLoggedOut && AppUtils.getCurrentRelativeFolder().startsWith(".dropbox"))
         navigateToPath("");

      boolean cloudConfigChanged = (dropboxWasEnabled != DropboxManager.getInstance().isFolderShown()
            || driveWasEnabled != GDriveManager.getInstance().isFolderShown());
      if (dropboxLoggedOut || driveAccountReset || cloudConfigChanged) {
         dropboxLoggedOut = false;
         driveAccountReset = false;

         if (AppUtils.getCurrentRelativeFolder().equals("")) refreshGalleryView(false, true);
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
         if (emails.length == 0) startEmailTask();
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
                     if (which < emails.length) ScanWritrMain.this.startEmailTaskTo(emails[which]);
                     else ScanWritrMain.this.startEmailTask();

                  } catch (Throwable ex) {
                     AppUtils.logException(ex);
                  }
               }
            });
            activeDialog = alert.show();
         }

      } catch (Throwable ex) {
         AppUtils.logException(ex);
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

         if( AppState.adsEnabled) setAdsEnabled(true);

      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }

   /**
    * The button is disabled so it can't be pressed twice while the dialog is open. It is enabled
    * again on dismiss or on an error. Files that still need downloading only get a snackbar
    * offering the download, and the button enabled again.
    */
   public void renameFile(View button, final File file) {
      try {
         if( button != null) button.setEnabled(false);
         if (FileTransferUtils.isCloudEnabled() && FileTransferUtils.isCloudOnlyFile(file)) {
            showActionSnackbarRes(R.string.download_first, R.string.download, new View.OnClickListener() {
               @Override public void onClick(View view) {
                  FileTransferUtils.downloadToLocal(file, false);
               }
            });
            if( button != null) button.setEnabled(true);
            return;
         }

         AppUtils.trackEvent("gallery","renameAsync", null, null);

         //Show dialog with input
         String name = AppUtils.hasDisplayName(file) ? AppUtils.getDisplayName(file) : file.getName();

         final ScanWritrMain b = this;
         // Names are limited to 50 characters. SWRD keeps ".swrd", TWF becomes ".twf2", and
         // folders get no extension. Other types rename nothing, but the grid is still refreshed.
         activeDialog = AppUtils.showInputDialog(this, R.string.rename_to, name, 50, new AppUtils.InputCallback() {
            @Override public void onInput(String to) {
               try {
                  if (AppUtils.isSwrdFile(file)) {
                     if (!runRenameDocument(ScanWritrMain.this, file, to)) return;

                     File fSwrd = new File(file.getParent(), to + ".swrd");
                     replaceSelectedFile(file, fSwrd, false);

                  } else if (AppUtils.isTwfFile(file)) {
                     if (!runRenameDocument(ScanWritrMain.this, file, to)) return;

                     File fExport = new File(file.getParent(), to + ".twf2");
                     replaceSelectedFile(file, fExport, false);

                  } else if (file.isDirectory()) {
                     if (!runRenameFolder(ScanWritrMain.this, file, to)) return;
                     File fExport = new File(file.getParent(), to);
                     replaceSelectedFile(file, fExport,true);
                  }

                  ((ScanDocument) getGridView(ScanWritrMain.this).getAdapter()).refreshItem(file.getAbsolutePath());
                  getGridView(ScanWritrMain.this).invalidateViews();
                  refreshGallery(false);
               }
               catch (Exception ex) {
                  AppUtils.logException(getApplication(), getApplicationContext(), ex);
                  setErrorDialog(ScanWritrMain.this, AppUtils.showMessageDialog((Activity) b, R.string.rename, R.string.error_could_not_rename, true, null));
               }
            }
         }, null, new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
               if( button != null) button.setEnabled(true);
            }
         });
      } catch (Exception ex) {
         AppUtils.logException(getApplication(), getApplicationContext(), ex);
         errorDialog = AppUtils.showMessageDialog(this, R.string.rename, R.string.error_could_not_rename, true, null);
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
         AppUtils.logException(ex);
      }
   }

   /**
    * Store Drive API tokens in preferences
    */
   public final void saveGoogleTokens(String accessToken, String refreshToken, String userName) {
      AppUtils.setStringPref("GDriveAccessToken", accessToken);
      if (refreshToken != null) AppUtils.setStringPref("GDriveRefreshToken", refreshToken);
      if (userName != null) {
         SharedPreferences settings = getPreferences(MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString("pref_google_account_name", userName);
         editor.apply();
         AppUtils.setStringPref("GDriveUser", userName);
      }
   }

   public void showPlayServicesError(final int result) {
      // Request code 16 routes this dialog's outcome to the code 16 handling in
      // handlePlayServicesResult.
      GoogleApiAvailability.getInstance().getErrorDialog(this,
            result, 16).show();
   }

   public void iapUpgradeAndHideAds(View view) {
      try {
         AppUtils.purchaseManager.offerPurchase(2, this);

      } catch (Throwable ex) {
         AppUtils.logException(ex);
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
            AppUtils.setStringPref("add_demo_document", "no");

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
            if (AppUtils.safeFiles(demoFiles).length == 0) {
               final String[] sourceName = {"Lorem Ipsum.swrd"};
               AppUtils.copyAsset(this, "documents/" + sourceName[0], demoPath, sourceName[0]);
            }
         }
      } catch (Throwable ex) {
         AppUtils.logException(ex);
      }
   }
    public static boolean clipboardCut = false;
    public static Object syncLock = new Object();
    public ActivityResultLauncher<Intent> firstDialog;
    public ActivityResultLauncher<Intent> introLauncher;
    public ActivityResultLauncher<Intent> searchDialog;
    public Button addButton;
    public String activePath = "";
    public boolean initialized = false;
    public boolean restored = false;
    public AlertDialog inputDialog = null;
    public AlertDialog choiceDialog = null;
    public AlertDialog messageDialog = null;
    public Dialog customDialog = null;
    public PopupMenu popupMenu = null;
    public Dialog waitDialog = null;
    public Handler handler = new Handler();
    public Object busyLock = new Object();
    public AdView mainAdView = null;
    public Button adButton = null;
    // Selection kept while the grid size is still unknown
    public String pendingSelection = null;

    public void runSearch(String cn)
    {
        // Gallery state is saved before searchQuery is replaced by the search text.
        saveGalleryState();
        searchModeBar.setVisibility(View.GONE);

        String query = cn.trim();
        searchQuery = query;
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P023", new String[]{query});

        // The list is prepared in doInBackground without binding, then bound and invalidated in
        // onPostExecute. Both calls read rows and columns again. If the grid has no rows yet, both
        // only store the query as the pending selection.
        new BackgroundTask<String, Void, String>()
        {
            @Override
            public String doInBackground(String... params)
            {
                forwardLoadFileList(ScanWritrMain.this,
                        getSearchQuery(ScanWritrMain.this), false, getColumnWidth(ScanWritrMain.this), getColumnCount(ScanWritrMain.this), true, false, false);
                ScanWritrMain.this.restoreSelection();
                return getSearchQuery(ScanWritrMain.this);
            }

            @Override
            public void onPostExecute(String result)
            {
                forwardLoadFileList(ScanWritrMain.this,
                        getSearchQuery(ScanWritrMain.this), true, getColumnWidth(ScanWritrMain.this), getColumnCount(ScanWritrMain.this), false, true, false);
            }
        }.execute(new String[]{query});
    }

    public final void handleCameraResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // The gallery reloads whenever handleCloudActivityResult returns true; unlike
            // handleSyncResult, the result code is not checked.
            if (!handleCloudActivityResult(24, result.getResultCode(), data))
                return;
            refreshGallery(false);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Each file is exported with its index and the total count, in list order. An exception stops
     * the loop, and earlier pages stay in MediaStore. The stored title is used as both the image
     * title and the description.
     */
    public final void saveToPhotoGallery(List files) throws FileNotFoundException, TwfException
    {
        for (int i = 0; i < files.size(); i++)
        {
            String path = exportPageAsJpeg((File) files.get(i), i, files.size(), AppUtils.exportOptions);
            TwfDocument info = new TwfDocument(((File) files.get(i)).getAbsolutePath());
            info.load();
            String title = info.getTitle();

            MediaStore.Images.Media.insertImage(getContentResolver(), path, title, title);

            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P028", new String[]{title});
        }
    }

    public void updateSearchBar()
    {
        if (!AppUtils.getCurrentRelativeFolder().startsWith(".search"))
            return;

        // The bar is shown only when at least one result is selected. Outside .search folders its
        // visibility is left untouched.
        int resultsFound = AppUtils.currentDocument.getSelectedFiles().size();

        searchModeBar.setVisibility(resultsFound > 0 ? View.VISIBLE : View.GONE);
    }

    public void registerResultLaunchers()
    {
        try
        {
            // registerForActivityResult throws IllegalStateException once the activity is started,
            // so this must run early. One try covers all registrations, so a failure leaves every
            // launcher after it null.
            authResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> deliverAuthorizationResult(this, r));
            snapLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> deliverSnapResult(this, r));
            introLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handlePurchaseResult(r));
            exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleImageEditResult(r));
            activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleSyncResult(r));
            pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleFileResult(r));
            openFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> deliverOpenFileResult(this, r));
            cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleCameraResult(r));
            settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> deliverSettingsResult(this, r));
            cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> deliverCropResult(this, r));
            enhanceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleEnhanceResult(r));
            convertLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleDocumentConvertResult(r));
            accountChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleAccountChooserResult(r));
            editDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleEditResult(r));
            accountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> deliverAccountResult(this, r));
            sendEmailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleSendEmailResult(r));
            shareIntentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleShareResult(r));
            templateExportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> handleTemplateExportResult(r));
            playServicesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> deliverPlayServicesResult(this, r));
            faxScreenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> ignoreResult(r));
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Results of activities started with startActivityForResult rather than a launcher (the Play
     * services error dialog under code 16, billing) arrive here and go to the handler of their code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 16)
            handlePlayServicesResult(new ActivityResult(resultCode, data));
        else
            handleCloudActivityResult(requestCode, resultCode, data);
    }

    /**
     * Displays the Material bottom-sheet share dialog.
     */
    public void showShareSheet()
    {
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.share_dialog_view, null);
        sheet.setContentView(v);

        // In landscape mode the sheet needs a higher peek height
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // The sheet behavior belongs to the parent of the inflated view, so this must follow
            // setContentView. The peek height of 400 is in pixels.
            BottomSheetBehavior.from((View) v.getParent()).setPeekHeight(400);
        }

        v.findViewById(R.id.shareEmail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runSendEmail(ScanWritrMain.this);
            }
        });
        v.findViewById(R.id.shareSend).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                startRefreshTask();
            }
        });
        v.findViewById(R.id.shareGallery).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runExportSelection(ScanWritrMain.this, ExportAction.SAVE_TO_PHOTO_GALLERY);
            }
        });
        v.findViewById(R.id.shareUpload).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runUploadToCloud(ScanWritrMain.this);
            }
        });
        v.findViewById(R.id.sharePrint).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runPrintSelection(ScanWritrMain.this);
            }
        });
        v.findViewById(R.id.shareFax).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runExportSelection(ScanWritrMain.this, ExportAction.FAX_IT);
            }
        });
        v.findViewById(R.id.shareOpen).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runShowShareChooser(ScanWritrMain.this, true, "");
            }
        });
        sheet.show();
    }

    public final void handleSyncResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // Refreshes only when the cloud handler accepts code 24 and the result is RESULT_OK.
            if (handleCloudActivityResult(24, result.getResultCode(), data) && result.getResultCode() == RESULT_OK)
                refreshGallery(true);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    public final void scrollToPosition(int position)
    {
        try
        {
            if (gridView == null)
                return;
            // Negative positions, such as -1 from indexOf, scroll to the top.
            int target = position < 0 ? 0 : position;
            gridView.smoothScrollBy(0, 0);
            gridView.setSelection(target);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns true only when the intro activity was launched. If skipIntro is set or an error is
     * thrown, the result is false.
     */
    public final boolean showIntroIfNeeded()
    {
        try
        {
            if (AppUtils.skipIntro())
                return false;
            if (AppUtils.getStringPref("show_introduction", "yes").equals("yes") || AppUtils.getStringPref("show_whatsnew", "yes").equals("yes"))
            {
                Intent intent = new Intent(this, MainActivity.class);
                // ANIMTYPE is 0 while show_introduction is "yes" and 1 otherwise, which here
                // happens only when show_whatsnew alone is "yes". For example, "no" and "yes" give
                // 1.
                intent.putExtra("ANIMTYPE", !AppUtils.getStringPref("show_introduction", "yes").equals("yes") ? 1 : 0);
                introLauncher.launch(intent);
                return true;
            }
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
        return false;
    }

    public final void chooseExportFormat(DialogInterface.OnClickListener listener)
    {
        try
        {
            AppUtils.showChoiceDialog(this, getString(R.string.export_choose_format),
                    new String[]{getString(R.string.export_format_pdf), getString(R.string.export_format_jpeg)}, listener);
        }
        catch (Throwable e)
        {
            AppUtils.logException(getApplication(), getApplicationContext(), e);
        }
    }

    public void handleDefaultAction()
    {
        try
        {
            AppUtils.actionHandler.handle(0, this);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    public final void handleFileResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            if (handleCloudActivityResult(2, result.getResultCode(), data) && result.getResultCode() == RESULT_OK)
                openDocumentFromIntent(data);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    public final void scrollToCurrent()
    {
        try
        {
            // The position is read now, and the panel update runs in a later message on the UI
            // thread, after work already queued there.
            final int position = refreshGalleryFromFile();
            gridView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ScanWritrMain.this.scrollToPosition(position);
                    }
                    catch (Throwable e)
                    {
                        AppUtils.logException(e);
                    }
                }
            }, 1L);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    public final void openFolder(String query, String selection, boolean invalidate, int columnWidth, int columnCount)
    {
        loadFileList(query, selection, invalidate, columnWidth, columnCount, true, true, true);
    }

    public final void processSelectedFiles()
    {
        List files = AppUtils.currentDocument.getSelectedFiles();
        // A single file goes through sendFile without a context; an empty selection does
        // nothing.
        if (files.size() == 1)
        {
            FileTransferUtils.uploadFile(appContext, (File) files.get(0));
            return;
        }
        if (files.size() > 0)
            FileTransferUtils.uploadFiles(appContext, files);
    }

    public final void handleOpenFileResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            if (handleCloudActivityResult(3, result.getResultCode(), data) && result.getResultCode() == RESULT_OK)
                openDocumentFromIntent(data);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    public final void selectFile(File file)
    {
        final int position = AppUtils.currentDocument.getPosition(file);
        // Files not in the current adapter are ignored. The highlight is set at once, and the
        // panel mode is set in a posted message.
        if (position >= 0)
        {
            AppUtils.currentDocument.setHighlightedPath(file.getAbsolutePath());
            gridView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ScanWritrMain.this.scrollToPosition(position);
                    }
                    catch (Exception e)
                    {
                        AppUtils.logException(e);
                    }
                }
            }, 1L);
        }
    }

    /**
     * Builds or reuses the shared gallery adapter and binds it to the grid. The two steps are
     * separate flags so the adapter can be filled in doInBackground and bound later in
     * onPostExecute, as runSearch does.
     */
    public final void loadFileList(String query, String selection, boolean invalidate, int columnWidth, int columnCount,
                                   boolean setupAdapter, boolean attachAdapter, boolean forceReload)
    {
        // Grid size not known yet: keep the selection for a later call
        if (columnWidth < 1)
        {
            pendingSelection = selection;
            return;
        }
        // A selection stored while the grid had no rows is used only when this call passes none,
        // and it is cleared either way, so it applies at most once.
        String pending = pendingSelection;
        if (pending != null && selection == null)
            selection = pending;
        pendingSelection = null;

        if (setupAdapter)
        {
            ScanDocument adapter = AppUtils.currentDocument;
            if (adapter == null)
            {
                AppUtils.currentDocument = new ScanDocument(getApplicationContext(), gridView, query, columnWidth, columnCount);
            }
            else
            {
                // An existing adapter is always resized. Its folder is reloaded only when the
                // query changed or forceReload is set; otherwise its current contents stay.
                adapter.setGridSize(columnWidth, columnCount);
                if (!query.equals(AppUtils.currentDocument.getQuery()) || forceReload)
                    AppUtils.currentDocument.refresh(getApplicationContext(), gridView, query, true);
            }
            AppUtils.currentDocument.setOnStateChangeListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ScanWritrMain.this.updateSelectionState();
                }
            });
            AppUtils.currentDocument.setOnItemClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (!isCameraLaunching(ScanWritrMain.this))
                        {
                            SyncStatus.clear();
                            String path = view.getTag().toString();
                            File file = new File(path);
                            String name = new File(path).getName();
                            Locale locale = Locale.US;
                            boolean isDocument = path.toLowerCase(locale).endsWith(".swrd")
                                    || path.toLowerCase(locale).endsWith(".twf2");
                            GalleryItemView item = (GalleryItemView) view;
                            // While a file is picked for another app, taps on .swrd and .twf2 files are
                            // ignored. Other files and folders still react.
                            if (!AppState.isSelectingFile() || !isDocument)
                            {
                                // A tap on the item that is already the only checked one does not
                                // toggle; it falls through to opening. Taps on the .gdrive and
                                // .dropbox entries also fall through.
                                List selected = AppUtils.currentDocument.getSelectedFiles();
                                // While items are selected a tap toggles the selection
                                if (selected.size() != 0 && (selected.size() != 1 || !item.isChecked())
                                        && !name.equals(".gdrive") && !name.equals(".dropbox"))
                                {
                                    ((GalleryItemView) view).toggleChecked();
                                    return;
                                }
                                // Local items block imports and then open directly. Remote folders
                                // and remote .swrd files go through FileTransferUtils. Other remote
                                // files, including .twf2, do nothing.
                                if (!FileTransferUtils.isCloudOnlyFile(file))
                                {
                                    setImportBlocked(ScanWritrMain.this, true);
                                    ScanWritrMain.this.onFileItemClick((GalleryItemView) view);
                                    return;
                                }
                                if (file.isDirectory())
                                {
                                    FileTransferUtils.openRemoteFolder(file);
                                    return;
                                }
                                if (path.toLowerCase(locale).endsWith(".swrd"))
                                    FileTransferUtils.downloadToLocal(file, true);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        AppUtils.logException(e);
                    }
                }
            });
        }

        if (attachAdapter)
        {
            gridView.setAdapter(AppUtils.currentDocument);
            refreshOptionsMenu();
            if (selection != null)
            {
                ScanDocument adapter = AppUtils.currentDocument;
                if (adapter != null)
                {
                    adapter.setHighlightedPath(selection);
                    // indexOf gives -1 when the selected file is not in the folder;
                    // scrollToPosition clamps that to the first item.
                    scrollToPosition(AppUtils.currentDocument.getPosition(new File(selection)));
                }
            }
            if (invalidate)
                gridView.invalidate();
            updateSelectionState();
        }
    }

    public void syncFile(final File file)
    {
        if (FileTransferUtils.isCloudEnabled())
        {
            if (file.exists())
            {
                // For an existing file that is not yet tracked, the first call only starts
                // tracking; nothing is prepared or uploaded until a later call.
                if (!FileTransferUtils.isTracked(file))
                {
                    FileTransferUtils.track(file);
                    return;
                }
                BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>()
                {
                    @Override
                    public Void doInBackground(Void... params)
                    {
                        FileTransferUtils.prepareFile(ScanWritrMain.this.appContext, file);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result)
                    {
                        ScanWritrMain.this.setBusy(false);
                        // Uploads only when bytes are pending and needsUpload agrees.
                        if (FileTransferUtils.getPendingBytes(file) != 0L && FileTransferUtils.needsUpload(file))
                            FileTransferUtils.uploadFile(ScanWritrMain.this.appContext, file);
                    }
                };
                // Progress is shown before execute so the hide in onPostExecute always pairs with
                // it.
                setBusy(true);
                task.execute(new Void[0]);
                return;
            }
            // A file that no longer exists loses its tracking.
            if (FileTransferUtils.isTracked(file))
                FileTransferUtils.forgetFile(file);
        }
    }

    public final void duplicateFile(File file)
    {
        // Remote files are never duplicated.
        if (FileTransferUtils.isCloudOnlyFile(file))
            return;
        if (AppUtils.isMultiPageFile(file))
        {
            // Multi-page files keep their kind: project files copy as swrp and others as twf2.
            // Single-page files always copy as swrd.
            String path = AppUtils.getUniqueFilePath(AppUtils.getFileBaseName(file), AppUtils.isSwrpFile(file) ? "swrp" : "twf2", false);
            File copy = new File(path);
            AppUtils.copyFile(file, copy);
            // In document mode the copy is added to the open document and saved instead of being
            // added to the gallery.
            if (documentMode)
            {
                DocumentPages editor = AppUtils.getCurrentDocument();
                editor.addFile(copy);
                documentDirty = true;
                editor.save();
                return;
            }
            AppUtils.addToGallery(copy);
            return;
        }
        // A folder copies as a folder, e.g. "Receipts (2)".
        String path = file.isDirectory() ? AppUtils.getUniqueFolderPath(file.getName(), false) : AppUtils.getUniqueFilePath(AppUtils.getFileBaseName(file), "swrd", false);
        File copy = new File(path);
        AppUtils.copyFile(file, copy);
        AppUtils.addToGallery(copy);
        // Only the single-page copy is queued for OCR indexing.
        OcrIndexService.startUpdateFile(appContext, path);
    }

    public final void handleSnapResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            if (!handleCloudActivityResult(1, result.getResultCode(), data))
                return;

            if (result.getResultCode() == RESULT_OK)
            {
                Log.i("onActivityResult", "Loading crop...");
                Bundle extras = data.getExtras();
                imagePath = extras.getString("IMG_PATH");
                int rotate = extras.getInt("IMG_ROTATE");
                int width = extras.getInt("IMG_W");
                int height = extras.getInt("IMG_H");
                state.logMessage("GET_IMAGE_CAMERA; mImgPath: " + imagePath + " rotate: " + rotate);

                String lastModifiedImg = null;
                // An empty IMG_PATH marks a scanned batch. IMG_BATCH then lists page paths
                // separated by semicolons, so "p1.jpg;p2.jpg" gives two pages.
                if (imagePath.equals(""))
                {
                    // A batch of scanned pages
                    String paths = data.getStringExtra("IMG_BATCH");
                    Log.d("ScanWritrMain", "onActivityResult: " + paths);

                    ProgressDialogFragment.setCurrent(null);
                    AppUtils.reloadPending = true;

                    if (!paths.isEmpty())
                    {
                        String[] pathArray = paths.split(";");
                        List<File> scannedFiles = new ArrayList<>();
                        DocumentPages document = AppUtils.getCurrentDocument();

                        // Without an open document, the pages become a new document file whose
                        // path is highlighted after the reload. With an open document, the editor
                        // appends the scanned pages, and the batch paths are not passed to it.
                        if (document == null)
                        {
                            for (int i = 0; i < pathArray.length; i++)
                            {
                                scannedFiles.add(new File(pathArray[i]));
                            }

                            File swrd = FileTextExtractor.create(scannedFiles.get(0), scannedFiles);

                            lastModifiedImg = swrd.getAbsolutePath();
                            syncFile(swrd);
                            showFileCreatedSnackbar(swrd);
                        }
                        else
                        {
                            DocumentPages editor = document;
                            editor.appendScannedPages();
                            editor.save();
                            documentDirty = true;
                        }
                    }

                    // lastModifiedImg stays null for an empty batch or an existing document, so
                    // any stored pending selection is used instead.
                    openFolder(searchQuery, lastModifiedImg, true, columnWidth, columnCount);
                    updateEmptyView();
                }
                else
                {
                    // The crop session is cleared before a single image is cropped.
                    LaunchHelper.beforeLaunch();
                    startCropActivity(imagePath, rotate, width, height, false, true, "");
                }
            }
            else
            {
                updateSelectionState();
                // When the capture is not RESULT_OK in document mode, editing of pendingFile is
                // reopened.
                if (documentMode && pendingFile != null)
                    openDocumentEdit(pendingFile.getAbsolutePath());
            }
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    public final void reloadFolder(String query, boolean invalidate, int columnWidth, int columnCount)
    {
        // Always forces a reload and passes no selection, so a stored pending selection is used.
        loadFileList(query, null, invalidate, columnWidth, columnCount, true, true, true);
    }

    public void newCamera(View view)
    {
        addFromCamera();
    }

    public void newFile(View view)
    {
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P057");
        AppUtils.trackEvent("gallery", "add new from file system", null, null);
        startFileChooser("android.intent.action.GET_CONTENT", "file/*", getString(R.string.select_source), 3);
    }

    public void newFolder(View view)
    {
        createNewFolder();
    }

    public void newGallery(View view)
    {
        addFromGallery();
    }

    /**
     * Keeps documentMode and currentFile in step with the active editor from AppUtils. Both are
     * cleared when there is none.
     */
    public final boolean checkDocumentMode()
    {
        DocumentPages editor = AppUtils.getCurrentDocument();
        if (editor != null)
        {
            documentMode = true;
            currentFile = editor.getDocument().getSourceFile();
        }
        else
        {
            documentMode = false;
            currentFile = null;
        }
        return documentMode;
    }
    public String exportFileName;
    public ActivityResultLauncher<Intent> editResultLauncher;
    public GoogleAccountCredential googleCredential;
    public ActivityResultLauncher<Intent> accountResultLauncher;
    public boolean searchFlag = false;
    public int displayMode = 0;
    public Object lock = new Object();
    public MenuItem menuItem = null;
    public TextView movingFilesText = null;

    /**
     * Files already reported as imported are skipped, so importing the same file twice adds no
     * second document. The target path comes only from the file name. The copy finishes before the
     * target is registered with addDocument.
     */
    public final void importFolder(File file) {
        if (FileTransferUtils.isAlreadyImported(file)) {
            return;
        }
        String parent = AppUtils.getUniqueFolderPath(file.getName(), false);
        File target = new File(parent);
        copyFolder(file, target);
        AppUtils.addToGallery(target);
    }

    /**
     * Handles the result for request code 4. Only a result that handleCloudActivityResult accepts
     * is acted on. Any exception, including one from a result with no data Intent, is logged
     * rather than rethrown.
     */
    public final void handleCropResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (handleCloudActivityResult(4, result.getResultCode(), data)) {
                // -1 is Activity.RESULT_OK. Only then is an image path read from the "IMG_PATH"
                // extra, kept in imagePath and handed to the enhance step.
                if (result.getResultCode() == -1) {
                    String path = data.getStringExtra("IMG_PATH");
                    this.imagePath = path;
                    startEnhanceActivity(path);
                    return;
                }
                // For any other result code the selection is refreshed. In document mode a kept
                // pendingFile is also reopened for editing.
                updateSelectionState();
                if (this.documentMode && this.pendingFile != null) {
                    openDocumentEdit(this.pendingFile.getAbsolutePath());
                }
            }
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    public final void showSortOptions() {
        String[] keys;
        String[] labels;
        // The custom order is only offered when cloud sync is off
        if (FileTransferUtils.isCloudEnabled()) {
            keys = new String[]{"Name", "NameDesc", "Date", "DateDesc"};
            labels = new String[]{getString(R.string.sort_name_az), getString(R.string.sort_name_za), getString(R.string.sort_new_old), getString(R.string.sort_old_new)};
        } else {
            keys = new String[]{"Name", "NameDesc", "Date", "DateDesc", "Custom"};
            labels = new String[]{getString(R.string.sort_name_az), getString(R.string.sort_name_za), getString(R.string.sort_new_old), getString(R.string.sort_old_new), getString(R.string.sort_custom)};
        }
        // The keys and labels arrays are parallel, so the same index picks both. If the stored key
        // is not offered, the index stays 0. For example, "Custom" saved while cloud sync is on
        // matches none of the 4 keys, so "Name" is preselected.
        String sortKey = AppUtils.getStringPref("pref_sort_by", "Name");
        int i = 0;
        for (int index = 0; index < keys.length; index++) {
            if (sortKey.equals(keys[index])) {
                i = index;
                break;
            }
        }
        showSortDialog(labels, keys, i);
    }

    public final void loadFileList(String query, boolean invalidate, int columnWidth, int columnCount, boolean setupAdapter, boolean attachAdapter, boolean forceReload) {
        loadFileList(query, null, invalidate, columnWidth, columnCount, setupAdapter, attachAdapter, forceReload);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The first visible position must be read before the adapter is detached, because
        // afterwards the grid no longer has it.
        if (gridView != null) {
            AppUtils.gridScrollPosition = gridView.getFirstVisiblePosition();
            gridView.setAdapter(null);
        }
        // Marks that the grid was reset by a configuration change.
        this.configChanged = true;
        this.drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Log.d("ScanWritrMain", "UPDATE:onCreate: ");
            // The theme has to be set before super.onCreate and setContentView for it to apply to
            // the inflated views.
            setTheme(R.style.scanWritrMainCompat);
            super.onCreate(savedInstanceState);
            this.created = true;
            if (AppUtils.isFavoritesEnabled()) {
                applyPartnerDefaults();
            }
            appContext = this;
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P001");
            setContentView(R.layout.main);
            registerResultLaunchers();
            this.progressBar = (ProgressBar) findViewById(R.id.pb_progress);
            this.contentLayout = (LinearLayout) findViewById(R.id.toolbar_select_file);
            this.searchModeBar = (LinearLayout) findViewById(R.id.toolbar_search_mode);
            this.actionButton = (Button) findViewById(R.id.btnSelectFileOK);
            this.upgradeCloudBar = (LinearLayout) findViewById(R.id.llUpgradeCloud);
            this.cloudTrialButton = (Button) findViewById(R.id.btnCloudTrialInProgress);
            this.movingFilesText = (TextView) findViewById(R.id.txtMovingFiles);
            this.movingFilesText.setText(R.string.moving_files);
            gridView = (AbxDraggableGridView) findViewById(R.id.gvLibrary);
            this.dragView = (AbxDragView) findViewById(R.id.dvLibrary);
            gridView.setDragView(this.dragView);
            this.dragView.setGridView(gridView);
            // Subscription and ad setup has its own catch, so a failure there is logged and the
            // rest of the screen setup still runs.
            try {
                if (!AppUtils.purchaseManager.isProBuild()) {
                    // The real username is preferred and "evvonix_username" is the fallback. With
                    // neither stored, no check is started.
                    String username = AppUtils.getStringPref("evvonix_username_real", AppUtils.getStringPref("evvonix_username", ""));
                    if (!username.equals("")) {
                        new SubscriptionCheck(new SubscriptionCheck.Callback() {
                            @Override
                            public void onResult(int i) {
                                // 2 means the check could not be completed
                                if (i != 2) {
                                    // Only 0 marks the subscription as active. Any other code
                                    // except 2 clears it.
                                    AppUtils.setBooleanPref("evvonix_subscription", i == 0);
                                }
                            }
                        }).execute(new String[]{username});
                    }
                }
                AdManager.resetAdState();
                this.adContainer = (RelativeLayout) findViewById(R.id.adLayout);
                this.adWrapper = (LinearLayout) findViewById(R.id.adLayoutWrapper);
                this.bottomBar = (LinearLayout) findViewById(R.id.llRemoveAds);
                AppState.setAdContainer(this.adContainer);
                // Exactly one banner source is set up. With Amazon ads, adLayout is filled and
                // adView stays null; otherwise the reverse. The interstitial is only loaded when
                // shouldShowInterstitial allows it.
                if (AppUtils.isAmazonAdsEnabled()) {
                    this.adLayout = AppState.getAmazonBannerAd(this);
                    this.interstitialAd = AppState.getInterstitialAd(this);
                    if (AppUtils.shouldShowInterstitial(this)) {
                        loadInterstitialAd();
                    }
                } else {
                    this.adView = AppState.getBannerAd(this);
                }
            } catch (Throwable th) {
                AppUtils.logException(th);
            }
            this.addFab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
            this.addFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanWritrMain.runHandleFabClick(ScanWritrMain.this, view);
                }
            });
            Toolbar topToolbar = (Toolbar) findViewById(R.id.toolbar_top);
            // The toolbar must be installed as the support action bar before getSupportActionBar
            // can return it.
            setSupportActionBar(topToolbar);
            this.actionBar = getSupportActionBar();
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setHomeButtonEnabled(true);
            this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, topToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The toolbar navigation click and the system back press both go to
            // handleBackNavigation, so the two behave the same.
            this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanWritrMain.handleBackNavigation(ScanWritrMain.this);
                }
            });
            this.drawerToggle.syncState();
            this.navigationView = (NavigationView) findViewById(R.id.nav_view);
            this.navigationView.setNavigationItemSelectedListener(createNavigationListener());
            this.upgradeMenuItem = this.navigationView.getMenu().findItem(R.id.drawer_upgrade);
            this.upgradeMenuItem.setVisible(this.upgradeItemVisible);
            this.loginMenuItem = this.navigationView.getMenu().findItem(R.id.nav_login);
            this.deleteAccountItem = this.navigationView.getMenu().findItem(R.id.drawer_delete_account);
            this.contentFrame = (LinearLayout) findViewById(R.id.content_frame);
            this.titleView = (TextView) findViewById(R.id.txtNoDocuments);
            this.toolbar = (Toolbar) findViewById(R.id.toolbar_top);
            Button remove_ads = (Button) findViewById(R.id.btnRemoveAds);
            if (remove_ads != null) {
                remove_ads.setText(AppUtils.fromHtml(getString(R.string.export_pay_get_rid_of_ads)));
            }
            this.isProUser = showIntroIfNeeded();
            // A free promotion marks the user as subscribed before the billing listeners are set
            // up. toggleAds can then run a second time below if ads are enabled.
            if (AppUtils.getStringPref("isFreePromotion", "no").equals("yes")) {
                InAppPurchaseManager.setSubscribed(true);
                try {
                    AppState.applyFlags();
                    toggleAds();
                } catch (Throwable th2) {
                    AppUtils.logException(th2);
                }
            }
            setupBillingListeners();
            if (AppState.adsEnabled) {
                toggleAds();
            }
            setupDragListener();
            boolean wasCreated = false;
            // If the incoming intent was handled here, the file selection is cancelled. In that
            // case the panel choice, attachMain and start tracking are all skipped for this
            // instance.
            if (shouldProcessIntent(savedInstanceState)) {
                wasCreated = handleIncomingIntent();
            }
            if (wasCreated) {
                doCancelSelectFile(null);
            } else {
                // Panel 3 (the select bar) is shown while a file is picked for another app, panel 0 otherwise.
                if (AppState.hasSelection()) {
                    setPanel(3);
                } else {
                    setPanel(0);
                }
                System.gc();
                AppState.attachMain(this);
                // The start event is tracked only once per first run. It is tagged by whether a
                // username is stored.
                if (AppState.consumeFirstRun()) {
                    if (AppUtils.getStringPref("evvonix_username", "").equals("")) {
                        AppUtils.trackEvent("app", "start", "unregistered", null);
                    } else {
                        AppUtils.trackEvent("app", "start", "registered", null);
                    }
                }
            }
            setupToolbarTouchListener();
            // Both flags are cleared last, after all setup that could change them.
            this.isActive = false;
            this.isBusy = false;
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ScanWritrMain.handleBackNavigation(ScanWritrMain.this);
                }
            });
        } catch (Throwable th3) {
            Log.e("ScanWritrMain", "onCreate: ", th3);
            AppUtils.logException(th3);
        }
    }

    public void onCreateNewClick(View view) {
        onCreateClick(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.scanwritrmenu, menu);
            this.favEmailMenuItem = menu.findItem(R.id.menu_send_fav_email);
            if (AppUtils.isFavoritesEnabled()) {
                this.favEmailMenuItem.setVisible(true);
                this.favEmailMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            // With nothing selected, a message asks the user to select documents.
                            // Otherwise the selection is emailed.
                            if (AppUtils.currentDocument.getSelectedFiles().size() < 1) {
                                ScanWritrMain main = ScanWritrMain.this;
                                ScanWritrMain.setErrorDialog(main, AppUtils.showMessageDialog(main.appContext, R.string.email, R.string.export_select_documents, false, null));
                            } else {
                                ScanWritrMain.runSendEmail(ScanWritrMain.this);
                            }
                            return true;
                        } catch (Throwable th) {
                            AppUtils.logException(th);
                            return false;
                        }
                    }
                });
            } else {
                this.favEmailMenuItem.setVisible(false);
            }
            this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
            // A kept query is put back without submitting it (before the listener, which would run
            // the search again and reload the menu, and so on), and the search view is expanded.
            if (this.searchQuery != null && !this.searchQuery.equals("")) {
                this.searchView.setQuery(this.searchQuery, false);
                setSearchIconified(false);
            }
            // Both callbacks run the search on every call. Submit returns true and change returns false.
            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String str) {
                    ScanWritrMain.this.runSearch(str);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String str) {
                    ScanWritrMain.this.runSearch(str);
                    return false;
                }
            });
            this.searchView.setQueryHint(getResources().getString(R.string.search));
            this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    try {
                        ScanWritrMain.this.resetSearchState(true);
                        ScanWritrMain.setSearchActive(ScanWritrMain.this, false);
                        return false;
                    } catch (Throwable th) {
                        AppUtils.logException(th);
                        return false;
                    }
                }
            });
            this.searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ScanWritrMain.setSearchActive(ScanWritrMain.this, true);
                        if (ScanWritrMain.getSearchView(ScanWritrMain.this) != null) {
                            ScanWritrMain.getSearchView(ScanWritrMain.this).requestFocus();
                        }
                    } catch (Throwable th) {
                        AppUtils.logException(th);
                    }
                }
            });
            this.cloudMenuItem = menu.findItem(R.id.menu_cloud);
            if (this.cloudMenuItem != null) {
                // The flipper is looked up even when the cloud item is hidden, so it is available
                // to toggleCloudStatusFlipper.
                this.viewFlipper = (AbxViewFlipper) MenuItemCompat.getActionView(this.cloudMenuItem).findViewById(R.id.cloud_status_flipper);
                if (!FileTransferUtils.isCloudEnabled()) {
                    this.cloudMenuItem.setVisible(false);
                }
                ImageButton cloudButton = (ImageButton) this.viewFlipper.findViewById(R.id.cloud_status_button);
                if (cloudButton != null) {
                    cloudButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FileTransferUtils.startSync();
                        }
                    });
                }
                Log.d("ScanWritrMain", "onCreateOptionsMenu: menuFlipper " + this.viewFlipper);
            }
            this.menuItem = menu.findItem(R.id.menu_overflow);
            if (this.menuItem != null) {
                ImageButton overflowButton = (ImageButton) MenuItemCompat.getActionView(this.menuItem).findViewById(R.id.menu_overflow_button);
                if (overflowButton != null) {
                    overflowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ScanWritrMain.showOverflowMenu(ScanWritrMain.this, view);
                        }
                    });
                    return super.onCreateOptionsMenu(menu);
                }
                return super.onCreateOptionsMenu(menu);
            }
            // Every path, including a failure, returns the superclass result.
            return super.onCreateOptionsMenu(menu);
        } catch (Throwable th) {
            try {
                AppUtils.logException(th);
            } catch (Throwable th2) {
                return super.onCreateOptionsMenu(menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        try {
            // The downloader is stopped on every destroy, whether or not this instance is still
            // the attached main activity.
            super.onDestroy();
            ThumbnailDownloader.stop();
            // Adapter state, ads and controller listeners are handled only when detachMain returns
            // true. Otherwise the adapter is just released.
            if (AppState.detachMain(this)) {
                if (AppUtils.currentDocument != null) {
                    AdapterView grid = gridView;
                    if (grid != null) {
                        AppUtils.gridScrollPosition = grid.getFirstVisiblePosition();
                    }
                    AppUtils.currentDocument.saveState();
                }
                // Ads are released only if this instance created a banner.
                if (this.adView != null || this.adLayout != null) {
                    AppState.releaseAds();
                }
                // The listeners are cleared so the controller does not call back into a destroyed
                // activity.
                AppUtils.purchaseManager.setResultListener(null);
                AppUtils.purchaseManager.setErrorListener(null);
                // The controller is shut down only when the activity is really finishing, not when
                // it is recreated.
                if (isFinishing()) {
                    AppUtils.purchaseManager.disposeBilling();
                }
                // In scan mode, destroying the attached main activity ends the whole process.
                if (this.scanMode) {
                    System.exit(0);
                }
            } else if (AppUtils.currentDocument != null) {
                AppUtils.currentDocument.release();
            }
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_search_item) {
                startSearch();
            } else if (itemId == android.R.id.home) {
                openDocumentOrPrompt();
            } else if (itemId == R.id.menu_cloud) {
                FileTransferUtils.startSync();
            }
            // Every item is reported as handled, including unknown ids and failed handling, so
            // none fall through to the superclass.
            return true;
        } catch (Throwable th) {
            try {
                AppUtils.logException(th);
                return true;
            } catch (Throwable th2) {
                return true;
            }
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPause() {
        try {
            // These flags are cleared first, so they are correct even if a later dismiss throws.
            this.isActive = false;
            AppState.activityResumed = false;
            super.onPause();
            // All showing dialogs and popups are closed on pause, so none stays attached to the
            // window while the activity is in the background.
            if (this.alertDialog != null && this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }
            if (this.optionsDialog != null && this.optionsDialog.isShowing()) {
                this.optionsDialog.dismiss();
            }
            if (this.exportDialog != null && this.exportDialog.isShowing()) {
                this.exportDialog.dismiss();
            }
            if (this.actionMode != null && this.actionMode.isShowing()) {
                this.actionMode.dismiss();
            }
            if (this.alertDialog2 != null && this.alertDialog2.isShowing()) {
                this.alertDialog2.dismiss();
            }
            if (this.errorDialog != null && this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
            if (this.deleteDialog != null && this.deleteDialog.isShowing()) {
                this.deleteDialog.dismiss();
            }
            if (this.activeDialog != null && this.activeDialog.isShowing()) {
                this.activeDialog.dismiss();
            }
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
            if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
                this.confirmDialog.dismiss();
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (this.cropDialog != null && this.cropDialog.isShowing()) {
                this.cropDialog.dismiss();
            }

            dismissPopupMenu();
            if (this.adView != null) {
                this.adView.pause();
            }
            if (this.receiver != null) {
                unregisterReceiver(this.receiver);
            }
            if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The superclass result is taken first and returned on every path, including failures.
        boolean visibility = super.onPrepareOptionsMenu(menu);
        try {
            // The count is recomputed on each preparation and is 0 when there is no adapter.
            this.selectedCount = 0;
            if (AppUtils.currentDocument != null) {
                this.selectedCount = AppUtils.currentDocument.getSelectedFiles().size();
            }
            // The ".search" folder marks search mode. The search view is expanded, and the search
            // action and overflow item are hidden.
            boolean search = AppUtils.getCurrentRelativeFolder().equals(".search");
            if (search) {
                this.searchView.setIconified(false);
            }
            boolean findItem = this.selectedCount > 0;
            boolean cloudEnabled = FileTransferUtils.isCloudEnabled();
            menu.findItem(R.id.menu_search_item).setVisible(!this.documentMode && !search);
            menu.findItem(R.id.menu_search).setVisible(search);
            menu.findItem(R.id.menu_overflow).setVisible(!search);
            // Cloud sync is enabled only when cloud is on, nothing is selected and the activity is
            // not in document mode.
            menu.findItem(R.id.menu_cloud).setEnabled(cloudEnabled && (!findItem) && !this.documentMode);
            toggleCloudStatusFlipper(cloudStatusIndex);
            // Make icons visible in the overflow menu
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                // setOptionalIconsVisible is not public, so it is called by reflection. If that
                // fails, the error is logged and the menu is shown as prepared.
                try {
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menu, Boolean.TRUE);
                    return visibility;
                } catch (Throwable th) {
                    AppUtils.logException(th);
                    return visibility;
                }
            }
            return visibility;
        } catch (Throwable th2) {
            try {
                AppUtils.logException(th2);
                return visibility;
            } catch (Throwable th3) {
                return visibility;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This activity is passed as the callback target, since it implements
        // EasyPermissions.PermissionCallbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            // Coming back from the stopped state always clears the searching flag.
            this.isSearching = false;
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    public AlertDialog instructionsDialog = null;





    @Override
    public void onResume() {
        try {
            super.onResume();
            this.isActive = true;
            AppState.activityResumed = true;
            int delay = 0;
            if (!dropboxAuthPending) {
                if (AppUtils.needsStartupDelay()) {
                    setProgressVisible(true);
                    delay = 1000;
                } else {
                    dropboxAuthPending = true;
                }
            }
            Handler handler = new Handler();
            handler.postDelayed(new ScanWritrMain$StartupRunnable(this, this), delay);
        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putBoolean("ignore_intent", true);
        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }
    @Override
    public void onStart() {
        try {
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            isSearching = true;
            setViewBackground(findViewById(R.id.mainLinearLayout), null);
            if (bitmap != null) {
                bitmap.recycle();
            }
            System.gc();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }



    public final void convertOldFilesIfPresent() {
        // If old folder exists: convert files
        if (AppUtils.getOldTwfFolder().exists()) {
            convertOldTwfFiles();
        }
    }

    public final void handleEnhanceResult(ActivityResult result) {
        try {
            String resultPath = null;
            String folder;
            Intent data = result.getData();
            if (!handleCloudActivityResult(13, result.getResultCode(), data)) {return;}
            if (result.getResultCode()== -1) {
                this.imagePath = data.getStringExtra("IMG_PATH");
                this.state.logMessage("GET_IMAGE_CROP; mImgPath: " + this.imagePath);
                Log.d("ERROR_ABX", "setBitmap4: " +this.imagePath);
                AppUtils.notifyMediaScanner(this.imagePath);
                folder = DocumentEnhanceState.getTargetFolder();
                if (folder != null) {
                    resultPath = AppUtils.buildImagePath(this.imagePath, folder, true);
                } else {
                    resultPath = AppUtils.buildDefaultOutputPath(this.imagePath);
                }
                // The enhanced image becomes a page at its place (newImage: the page's .twf)
                File newImage = new File(resultPath);
                AppUtils.copyFile(new File(this.imagePath), newImage);
                newImage = AppUtils.createPage(newImage);
                // Move a pending image next to the new image
                String pendingImage = AppState.getPendingImagePath();
                if (pendingImage != null) {
                    folder = AppUtils.getParentFolder(newImage, true).getAbsolutePath();
                    AppUtils.moveFile(pendingImage, folder);
                }


                int[] slots = new int[8];
                ImageSlots.writeSlots(newImage, slots, AppState.getSlots(slots));
                AppState.resetSlots();

                // Add image to the open document, or create a new one from it.
                FileTextExtractor f = getSwrdFile();
                if (f != null) {
                    DocumentPages r = new DocumentPages(f);
                    r.reload();
                    r.save();
                    this.documentDirty = true;
                    this.pendingFile = newImage;
                    if (AppUtils.shouldOpenAfterSave()) openDocumentEdit(newImage.getAbsolutePath());
                    resultPath = null;
                } else {
                    File swrFile = FileTextExtractor.create(newImage, Arrays.asList(newImage));
                    resultPath = swrFile.getAbsolutePath();
                    newImage.delete();
                    syncFile(swrFile);
                    if (AppUtils.shouldOpenAfterSave()) {
                        convertAndOpenFile(swrFile.getAbsolutePath(), false, true);
                    } else {
                        showFileCreatedSnackbar(swrFile);
                    }
                }

                AppUtils.reloadPending = true;
                openFolder(this.searchQuery, resultPath, true, this.columnWidth, this.columnCount);
                showInterstitialAd();
            } else {
                updateSelectionState();
                if (this.documentMode && this.pendingFile != null) {
                    openDocumentEdit(this.pendingFile.getAbsolutePath());
                }
            }
        } catch(Throwable t) {
            AppUtils.logException(t);
        }

    }


    public final void showSortDialog(final String[] entries, final String[] values, int checkedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_by)
                .setSingleChoiceItems(entries, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.setStringPref("pref_sort_by", values[which]);
                        dialog.dismiss();
                        refreshGallery(false);
                    }
                }).show();
    }



    public final void setProgressVisible(boolean visible) {
        if (visible) {
            movingFilesText.setVisibility(View.VISIBLE);
            setBusy(true);
        } else {
            movingFilesText.setVisibility(View.GONE);
            setBusy(false);
        }
    }

    public boolean isGdriveConnectable() {
        return checkNetwork(true);
    }





    public final String createPdfFile(List<File> selectedFiles, boolean supportVectors, String outputFile) {
        String[] inputFiles = new String[selectedFiles.size()];
        for (int j = 0; j < selectedFiles.size(); j++) {
            inputFiles[j] = AppUtils.getDisplayFile(selectedFiles.get(j), false, true).getAbsolutePath();

        }
        String destination = AppUtils.getOutputPath(outputFile, true);
        // One picture per portrait A4 sheet; restricted exports (unpaid, as the callers work it
        // out) get the wide "-w" sheet, as in PdfExportManager.
        List<PdfPage> pages = new ArrayList<PdfPage>();
        for (String input : inputFiles) {
            pages.add(new PdfPage(this, supportVectors ? "single-page-portrait-w-1.twpdf" : "single-page-portrait-1.twpdf"));
        }
        new PdfWriter(destination, "ScanWritr", "", Arrays.asList(inputFiles)).write(pages);
        return destination;
    }
    public void loadInterstitialAd() {
        try {
            if (interstitialAd != null) {
                interstitialAd.loadAd();
            }

        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }
    public final void restoreSelection() {
        try {
            if (AppUtils.currentDocument == null) {
                return;
            }
            AppUtils.currentDocument.updateSelection(AppState.getSelectedFiles());
        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }

    public final void showMenuPopup(View anchor) {
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                if (cameraLaunching) {
                    return;
                }
                LayoutInflater inflater = (LayoutInflater) this.appContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.scanwritrmenu_layout, null);
                popupWindow = new PopupWindow(popupView, -1, -1);
                limitMenuWidth(popupView);
                popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
                popupWindow.setOutsideTouchable(true);
                updateMenuVisibility(popupView);
                fitButtonTextsUnlessCjk(popupView);

                setMenuClickListeners(popupView);
                Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition.slide_top);
                Transition exit = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
                popupWindow.setEnterTransition(transition);
                popupWindow.setExitTransition(exit);
                popupWindow.showAtLocation(anchor, 53, 0, 0);

            }
        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }

    // Check network state. return true if connected. Else message
    public boolean checkNetwork(boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = (activeNetwork != null && activeNetwork.isConnected());
        if (!connected && showMessage) {
            String message = getString(R.string.no_network);
            showSnackbarShort(message);
        }
        return connected;
    }

    public FileTextExtractor getSwrdFile() {
        if (this.currentFile != null) {
            return new FileTextExtractor(this.currentFile);
        } else {
            return null;
        }
    }

    public final void pasteFiles(final boolean isMove) {
        if (selectedFiles.size() == 0) {
            return;
        }
        // Pages go into the open document, anything else into the folder shown.
        final File target = new File(documentMode ? AppUtils.getWorkingPath() : AppUtils.getCurrentFolderPath());
        if (documentMode) {
            for (File f : (ArrayList<File>) selectedFiles) {
                if (f.isDirectory()) {
                    Toast.makeText(appContext, R.string.skip_folders, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            setBusy(true);
            new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return loadSelected((Void[]) params);
                }
                @Override
                public void onPostExecute(Object result) {
                    onSelectedLoaded((File[]) result);
                }
                public File[] loadSelected(Void... units) {
                    return ScanWritrMain.getSelectedFilesOf(ScanWritrMain.this);
                }
                public void onSelectedLoaded(File[] selectedFiles) {
                    setBusy(false);
                    try {
                        copyOrMoveFiles(target, selectedFiles, isMove, false);
                    } catch(Throwable th) {
                        showSnackbarShort(getString(R.string.error_copy));
                        AppUtils.logException(th);
                    }
                }
            }.execute(new Void[0]);
        } else if (clipboardFromDocument) {
            setBusy(true);
            final String path = AppUtils.getCurrentFolderPath();
            final String folder = clipboardDocument.getName();
            new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return createDocument((Void[]) params);
                }
                @Override
                public void onPostExecute(Object result) {
                    onDocumentCreated((File) result);
                }
                public File createDocument(Void... units) {
                    try {
                        File[] selectedFiles = ScanWritrMain.getSelectedFilesOf(ScanWritrMain.this);
                        return FileTextExtractor.createSwrdFile(new File(path, folder), selectedFiles, true);
                    } catch (Exception e) {
                        return null;
                    }
                }
                public void onDocumentCreated(File swrd) {
                    setBusy(false);
                    clearClipboard();
                    boolean isError = true;
                    if (swrd != null) {
                        isError = false;
                        AppState.refreshGallery(false);
                        ScanWritrMain.setCurrentFile(ScanWritrMain.this, swrd);
                        ScanWritrMain.runOpenDocument(ScanWritrMain.this, swrd);
                        syncFile(swrd);
                    }
                    if (isError) {
                        showSnackbarShort(getString(R.string.error_create_swrd));
                    }
                }
            }.execute(new Void[0]);
        } else {
            final File[] selected = collectSelectedFiles();
            if (AppUtils.hasConflicts(target, selected, isMove)) {
                String[] options = new String[]{getString(R.string.cancel), getString(R.string.keep_both)};
                new AlertDialog.Builder(this).setTitle(R.string.file_conflict).setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != 0) {
                            if (which != 1) {
                                return;
                            }
                            copyOrMoveFiles(target, selected, isMove, false);
                            return;
                        }
                        showSnackbarShort(getString(R.string.canceled));
                    }
                }).show();
                return;
            }
            copyOrMoveFiles(target, selected, isMove, false);
        }
    }

    public final void sendEmail(List<File> files, final String zipFileName, String email) {
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P027");
        if (files == null) {
            return;
        } else if (files.size() < 1) {
            Log.d("ScanWritrMain", "sendEmail: empty selection");
            return;
        }
        boolean limitCharacters = true;
        if ((AppUtils.purchaseManager.getEntitlements() & 2) != 0 || (AppUtils.purchaseManager.getEntitlements() & 1) != 0) {
            limitCharacters = false;
        }
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
        intent.putExtra("THIS_IS_AN_EMAIL_INTENT", true);
        if (email != null && email.length() > 0) {
            intent.putExtra("MAIL_DEFAULT_RECIPIENT", email);
        }
        String subject = getResources().getString(R.string.export_send_to_email);
        exportWithChooser(files, intent, subject, limitCharacters, zipFileName);
    }

    public void setBusy(boolean visible) {
        setProgressShown(visible, visible);
    }

    public boolean isWifiConnected() {
        return AppUtils.isWifi(this.appContext);
    }



    public String getDropboxAccount() {
        String token = getSharedPreferences("dropbox", 0).getString("accessToken", null);
        if (token == null) {
            return null;
        }
        return getSharedPreferences("dropbox", 0).getString("userAccount", "");
    }

    public void exportItems(ArrayList idxs) {
        List<File> files = new ArrayList<File>();
        for (int i : (ArrayList<Integer>)idxs) {
            files.add(AppUtils.currentDocument.getItem(i));
        }
        exportToDocuments(files);
    }

    public final void saveWithDefaultName(final List<File> files) {
        try{
            boolean askName = AppUtils.getBooleanPref("pref_def_doc_name_ask", Boolean.FALSE);
            final String defaultName = AppUtils.getStringPref("pref_def_doc_name", "");

            if (askName) {
                activeDialog = AppUtils.showNameDialog(this, defaultName,
                        new AppUtils.NameListener() {
                    @Override
                    public void onNameEntered(String fileName) {
                        try {
                            String name = ScanWritrMain.this.sanitizeFileName(fileName);
                            ScanWritrMain.this.exportFiles(files, name);
                        }
                        catch(Throwable t) {
                            AppUtils.logException(t);
                        }
                    }
                });
            } else {
                String fileName;
                if(defaultName.length() > 0) {
                    fileName = sanitizeFileName(defaultName);
                } else {
                    fileName = AppUtils.getDefaultFileName(files.get(0));
                }

                exportFiles(files, fileName);
            }

        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }

    public void setProgressShown(boolean visible, final boolean lockLayout) {
        Log.d("ScanWritrMain", "showProgress: " + visible);
        try {
            if (visible) {
                this.cameraLaunching = lockLayout;
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                lockOrientation(1);
            } else {
                this.cameraLaunching = lockLayout;
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(View.GONE);
                }
                removeRequestedOrientation(1);
            }

        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }

    public void shareInstructions(View v) {
        if (instructionsDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.export_share);
            dialog.setIcon(R.drawable.share);
            dialog.setMessage(R.string.export_select_documents);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    ScanWritrMain.this.instructionsDialog.dismiss();
                }
            });
            instructionsDialog = dialog.show();
        } else {
            instructionsDialog.show();
        }

    }
    public final void chooseOcrLanguage(final List<File> files, final List<File> folders) {
        OcrListener l = new OcrListener() {

            @Override
            public void onLoadStart() {
                setBusy(true);
            }

            @Override
            public void onLoadEnd() {
                setBusy(false);
            }
            @Override
            public void onLanguagesChosen(String language) {
                ScanWritrMain.runOcrFiles(ScanWritrMain.this, files, folders, language);
            }
        };
        OcrHelper.showLanguageDialog(this, l, null);

    }

    public final String sanitizeFileName(String fileName) {
        try {
            String result = "";
            for (int i = 0; i < fileName.length(); i++) {
                char c = fileName.charAt(i);
                boolean valid = true;
                if (c >= '\u0000' && c <= '\u001f') {
                    valid = false;
                } else if (c == '\"' || c == '*' || c == '/' || c == ':' || c == '<' || c == '\\' || c == '|' || c == '>' || c == '?') {
                    valid = false;
                }
                if (valid) {
                    result = result + c;
                } else {
                    result = result + "_";
                }
            }
            return result;
        } catch (Throwable t) {
            AppUtils.logException(t);
            return "ScanWritrDocument";
        }
    }

    public void exportToDocuments(List<File> files) {
        clearClipboard();
        SyncProvider f = FileTransferUtils.getActiveProvider();
        navigateToPath(dropboxFolder);
        File[] input = new File[files.size()];
        files.toArray(input);
        String tmpFolder = AppUtils.getExportDir();
        AppUtils.copyFiles(new File(tmpFolder), input, false);
        // Upload files
        List<File> temp = new ArrayList<>();
        AppUtils.prepareExport();
        for (AppUtils.ExportItem f1 : (List<AppUtils.ExportItem>) AppUtils.pendingExports) {
            temp.add(f1.getFile());
        }
        if (temp.size() == 1) {
            FileTransferUtils.uploadFile(appContext, temp.get(0));
        } else {
            FileTransferUtils.uploadFiles(appContext, temp);
        }
        if (f != null) {
            for (AppUtils.ExportItem f1 : (List<AppUtils.ExportItem>) AppUtils.pendingExports) {
                f.queueForUpload(f1.getThumbnail());
            }
        }

    }
    public final void exportFiles(List<File> files, String fileName) {
        if (files == null) {
            return;
        } else if (files.size() < 1) {
            return;
        }
        Resources res = getResources();
        PackageManager packageManager = getPackageManager();
        List<OptionItem> items = new ArrayList<>();
        String action;
        if (files.size() > 1) {
            action = android.content.Intent.ACTION_SEND_MULTIPLE;
        } else {
            action = android.content.Intent.ACTION_SEND;
        }
        Intent intent = new Intent(action);
        intent.setType("image/jpeg");
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : resInfo) {
            String name = ri.loadLabel(packageManager).toString();
            Drawable icon = ri.loadIcon(packageManager);
            String extra = ri.activityInfo.packageName;
            if (!extra.startsWith("com.evvonix.scanwritr")) {
                items.add(new OptionItem(name, icon, extra));
            }
        }
        if (items.size() < 1) {
            errorDialog = AppUtils.showMessageDialog(this, R.string.export_share, R.string.export_no_app_jpg_text, false, null);
            return;
        } else {
            OptionItem[] itemsA = items.toArray(new OptionItem[items.size()]);
            actionMode = AppUtils.showOptionDialog(this, res.getString(R.string.export_share), itemsA, res,
                    new ScanWritrMain$ImageShareClickListener(this, action, files, fileName, items, this), null);
        }
    }

    public void showListDialog(String title, String textTitle, ArrayList texts,
            ArrayList fileNames, ArrayList icons, ArrayList extras) {
        try {

            final ArrayList<String> filePaths = (ArrayList<String>) extras.clone();
            loadingDialog = AppUtils.createListDialog(this, title, textTitle, texts, fileNames, icons,
                    new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String path = filePaths.get((int) id);
                        AppUtils.purchaseManager.purchase((Activity) ScanWritrMain.this, path);
                    } catch (Throwable t) {
                        AppUtils.logException(t);
                    }
                }
            });
            loadingDialog.show();

        } catch(Throwable t) {
            AppUtils.logException(t);
        }
    }

    public void startDropboxSync() {
        // Check network ...

        if (checkNetwork(false)) {
            if (AppUtils.isWifi(appContext)) {
                FileTransferUtils.startSync();
            } else if (AppUtils.getBooleanPref("pref_cloud_mobile_data", Boolean.FALSE)) {
               FileTransferUtils.startSync();
            } else {
               FileTransferUtils.requestMobileDataSync();
            }
        }
    }

    public final String nameFromTemplate(String nameTemplate, File fileType) {
        try{
            String fileName = sanitizeFileName(nameTemplate);
            return fileName;
        } catch(Throwable t) {
            AppUtils.logException(t);
            return "ScanWritrDocument";
        }
    }
    public void shareItems(ArrayList idxs) {
        List<File> files = new ArrayList<File>();
        for (int i : (ArrayList<Integer>)idxs) {
            files.add(AppUtils.currentDocument.getItem(i));
        }
        moveSelectionToGDrive(files);
    }
    public boolean isPaused;
    public String pendingPath;
    public ActivityResultLauncher<Intent> pickLauncher;
    public LinearLayout mainLayout;
    public Button selectButton;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public boolean isBusy2 = false;
    public AlertDialog renameDialog = null;
    public AlertDialog moveDialog = null;
    public Object cameraLock = new Object();
    public boolean searchOpen = false;


    @SuppressLint("SetTextI18n")
    public final void refreshHeaderViews() {
        if (adContainer!=null) {
            adContainer.setVisibility(adsEnabled ? View.VISIBLE : View.GONE);
        }

        if (bottomBar!=null) {
            // The bottom bar shows only when ads are on and isBusy2 is off, while upgradeCloudBar
            // shows only when isBusy2 is on.
            bottomBar.setVisibility(adsEnabled && !isBusy2 ? View.VISIBLE : View.GONE);
        }

        if (isBusy2) {
            if (cloudTrialButton!=null) {
                SessionInfo session = AppSession.current;
                if (session!=null) {
                    String template = session.getTemplate();
                    String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(AppSession.current.getStartDate());
                    // #DATE# in the session template is replaced with the session start date in
                    // the locale's short format.
                    cloudTrialButton.setText(AppUtils.fromHtml(template.replace("#DATE#", dateString)));
                }
            }

            if (upgradeCloudBar!=null) {
                upgradeCloudBar.setVisibility(View.VISIBLE);
            }

        } else {
            if (upgradeCloudBar!=null) {
                upgradeCloudBar.setVisibility(View.GONE);
            }
        }
    }

    public final void showFavEmailMenuItem() {
        if (AppUtils.isFavoritesEnabled()) {
            if (favEmailMenuItem!=null) {
                favEmailMenuItem.setVisible(true);
            }
        }
    }

    public void resetSearchState(boolean resetSearchQuery) {
        searchQuery = "";
        addFab.show();
        hideKeyboard();
        // Passing false clears the text without submitting it as a query.
        searchView.setQuery("", false);
        if (resetSearchQuery) {
            // Only a full reset reloads the current path and hides the second bottom bar.
            navigateToPath(currentPath);
            searchModeBar.setVisibility(View.GONE);
        }
    }

    public final void confirmQuit() {
        try {
            // Back first cancels file selection, then closes an open popup, and only then asks
            // whether to quit.
            if (AppState.isSelectingFile()) {
                doCancelSelectFile(null);
                return;
            }

            if (popupWindow!=null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return;
            }

            final Activity self = this;
            deleteDialog = AppUtils.showConfirmDialog(this, R.string.quit_title, R.string.quit_prompt, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Scan mode is set before finishing, and a failure in refreshState is
                        // swallowed so the activity still finishes.
                        ScanWritrMain.this.scanMode = true;
                        try {
                            AppUtils.refreshState(true, 0);
                        } catch (Throwable ignored) {}
                        self.finish();
                    } catch (Throwable e) {
                        AppUtils.logException(e);
                    }
                }
            }, null, R.string.yes, R.string.no);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public final void setButtonEnabled(View v, boolean state) {
        try {
            // This needs a left compound drawable. Without one, the tint step throws and is
            // logged, but the enabled state has already changed.
            Button button = ((Button) v);
            button.setEnabled(state);
            @ColorInt
            int disabledColor = ContextCompat.getColor(this, R.color.disabledButtonForegroundColor);
            Drawable d0 = DrawableCompat.wrap(button.getCompoundDrawables()[0]);
            if (state) {
                button.setTextColor(Color.BLACK);
                // mutate() keeps the tint from spreading to other views that share the same
                // drawable state.
                DrawableCompat.setTint(d0.mutate(), Color.BLACK);
            } else {
                button.setTextColor(disabledColor);
                DrawableCompat.setTint(d0.mutate(), disabledColor);
            }
            button.setCompoundDrawables(d0, null, null, null);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public void clearClipboard() {
        dismissSnackBar();
        // Selected files are deleted from disk only when both flags are set. Otherwise they are
        // merely forgotten.
        if (clipboardFromDocument && clipboardCut) {
            for (Object selectedFile : selectedFiles) {
                File file = (File) selectedFile;
                file.delete();
            }
        }
        selectedFiles.clear();
        clipboardCut = false;
        if (clipboardDocument!=null) {
            // The work folder of clipboardDocument is kept while that same folder is the open
            // document.
            if (!clipboardDocument.equals(currentFile)) {
                FileTextExtractor extractor = new FileTextExtractor(clipboardDocument);
                AppUtils.deleteRecursively(extractor.getOutputDir());
            }
            clipboardDocument = null;
        }
        clipboardFromDocument = false;
    }

    public final String[] getFavoriteEmails() {
        try {
            String email1 = AppUtils.getStringPref("pref_fav_email_1", "").trim();
            String email2 = AppUtils.getStringPref("pref_fav_email_2", "").trim();
            String email3 = AppUtils.getStringPref("pref_fav_email_3", "").trim();
            int count = 0;
            if (email1.length()>0) {
                count++;
            }
            if (email2.length()>0) {
                count++;
            }
            if (email3.length()>0) {
                count++;
            }
            // Counting first sizes the array with no null gaps. With the first email blank and
            // "x", "y" in the others, the result is ["x","y"].
            String[] emails = new String[count];
            int index = 0;
            if (email1.length()>0) {
                emails[index++] = email1;
            }
            if (email2.length()>0) {
                emails[index++] = email2;
            }
            if (email3.length()>0) {
                // This is the last possible slot, so the index does not need to advance.
                emails[index] = email3;
            }
            return emails;
        } catch (Throwable e) {
            AppUtils.logException(e);
            return new String[0];
        }
    }

    public void moveSelectionToGDrive(List files) {
        clearClipboard();
        SyncProvider provider = FileTransferUtils.getActiveProvider();
        // Navigating first makes the cloud folder the current folder, and copyFiles below copies
        // into whatever getCurrentFolderPath returns. Reordering these steps would copy into the
        // wrong folder.
        navigateToPath(gdriveFolderName);
        if (!isCloudConfigured()) {
            showSnackbarLong("Cloud account is not configured!");
            return;
        }
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        AppUtils.copyFiles(new File(AppUtils.getCurrentFolderPath()), fileArray, false);
        List copiedFiles = new ArrayList<>();
        // copyResults is read from a shared static list that the copyFiles call just filled, so
        // nothing may run another copy in between.
        for (AppUtils.TransferredFile result : (List<AppUtils.TransferredFile>) AppUtils.transferredFiles) {
            Log.d("ScanWritrMain", "moveSelectionToGDrive: " + result.getTarget().getAbsolutePath());
            copiedFiles.add(result.getTarget());
        }
        // One file goes through the single-file upload and anything else through the batch upload,
        // including an empty result.
        if (copiedFiles.size()==1) {
            FileTransferUtils.uploadFile(appContext, (File) copiedFiles.get(0));
        } else {
            FileTransferUtils.uploadFiles(appContext, copiedFiles);
        }
        if (provider!=null) {
            // Sources are removed from the provider only after the uploads have been started, and
            // only when a provider existed before navigation.
            for (AppUtils.TransferredFile result : (List<AppUtils.TransferredFile>) AppUtils.transferredFiles) {
                provider.forgetFile(result.getSource());
            }
        }
    }

    public final void setAdsEnabled(boolean enabled) {
        try {
            adsEnabled = enabled;
            // Views update right away, so the ad state shown always follows the flag.
            refreshHeaderViews();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public final void startCropActivity(String imagePath, int rotation, int width, int height, boolean doLoad, boolean keepImagePath, String twfFile) {
        LaunchHelper.beforeLaunch();
        Intent intent = new Intent(this, DocumentCropActivity.class);
        intent.putExtra("IMG_PATH", imagePath);
        intent.putExtra("IMG_ROTATE", rotation);
        intent.putExtra("IMG_W", width);
        intent.putExtra("IMG_H", height);
        intent.putExtra("IMG_DO_LOAD", doLoad);
        // A null file becomes "" so the extra is always present as a string.
        if (twfFile!=null) {
            intent.putExtra("TWF_FILE", twfFile);
        } else {
            intent.putExtra("TWF_FILE", "");
        }
        // The request code 4 identifies the crop result. The temp image path is recorded after the
        // launch and cleared unless keepImagePath is set.
        dispatchLauncherResult(intent, 4);
        if (keepImagePath) {
            AppState.setPendingImagePath(imagePath);
            return;
        }
        AppState.setPendingImagePath(null);
    }

    public final String getFileProviderAuthority() {
        // This gives "<package name>.provider", which must match the FileProvider authority
        // declared for the app.
        return appContext.getApplicationContext().getPackageName() + ".provider";
    }

    public void addFromCamera() {
        try {
            if (isCloudConfigured()) {
                // The lock and flag make repeated taps return early instead of starting a second
                // camera launch.
                synchronized (cameraLock) {
                    if (cameraLaunching) {
                        return;
                    }
                    cameraLaunching = true;
                }
                AppUtils.trackEvent("gallery", "add new from camera", null, null);
                showSnackbarLong(getString(R.string.loading_camera));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait runs on a worker thread, so the UI stays free to show the
                            // busy message. An interrupt only cuts the wait short, and the camera
                            // still launches.
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ScanWritrMain.runStartCamera(ScanWritrMain.this);
                    }
                }).start();
                return;
            }
            showSnackbarLong(getString(R.string.cloud_not_configured));
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public final void applyViewBackground(View view, BitmapDrawable drawable) {
        setViewBackground(view, drawable);
    }

    public final void startFileChooser(String action, String mimeType, String chooserTitle, int requestCode) {
        Intent intent = new Intent(action);
        intent.setType(mimeType);
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("com.evvonix.scanwritr.package.name", App.getAppContext().getPackageName());
        dispatchLauncherResult(Intent.createChooser(intent, chooserTitle), requestCode);
    }

    public final void refreshGrid() {
        AppUtils.currentDocument.clearItems();
        // Items are cleared before the data set is invalidated, so the grid redraws empty until it
        // is reloaded.
        AppUtils.currentDocument.notifyDataSetInvalidated();
    }

    public String getGoogleAccountName() {
        return getPreferences(MODE_PRIVATE).getString("pref_google_account_name", null);
    }

    public void createNewFolder() {
        try {
            if (!isCloudConfigured()) {
                showSnackbarLong(getString(R.string.cloud_not_configured));
                return;
            }
            String folderPath = AppUtils.getUniqueFolderPath(getString(R.string.untitled_new_folder), false);
            String defaultName = new File(folderPath).getName();
            AppUtils.showInputDialog(this, getString(R.string.new_folder_name), defaultName, 50, new AppUtils.InputCallback() {
                @Override
                public void onInput(String name) {
                    try {
                        String folderName = AppUtils.sanitizeFileName(name);
                        // A name that sanitizes to nothing is dropped silently.
                        if (folderName.isEmpty()) {
                            return;
                        }
                        // Existence is checked on the sanitized name, the one the folder takes.
                        if (new File(AppUtils.getCurrentFolderPath(), folderName).exists()) {
                            Toast.makeText(ScanWritrMain.this.appContext, R.string.folder_exists, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File folder = AppUtils.createFolder(folderName);
                        OcrIndexService.startIndexDir(ScanWritrMain.this.appContext, folder.getAbsolutePath());
                        ScanWritrMain.this.navigateToPath(AppUtils.getCurrentRelativeFolder() + File.separator + folderName);
                    } catch (Exception e) {
                        AppUtils.logException(ScanWritrMain.this.getApplication(), ScanWritrMain.this.getApplicationContext(), e);
                    }
                }
            }, null, null);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    public final void setViewBackground(View view, BitmapDrawable drawable) {
        view.setBackground(drawable);
    }

    public final void startEnhanceActivity(String imagePath) {
        LaunchHelper.beforeLaunch();
        Intent intent = new Intent(this, DocumentEnhanceActivity.class);
        intent.putExtra("IMG_PATH", imagePath);
        // Request code 13 identifies the enhance result.
        dispatchLauncherResult(intent, 13);
    }

    public final void leaveDocument(final String path) {
        if (!documentMode) {
            navigateToPath(path);
            return;
        }
        if (!documentModified) {
            try {
                cleanUpDocument(currentFile, false);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            navigateToPath(path);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An edit session with no pages is offered as a delete rather than a save.
        if (AppUtils.getCurrentDocument().getPages().size()>0) {
            builder.setTitle(R.string.save_document_title);
            builder.setMessage(R.string.save_document_message);
        } else {
            builder.setTitle(R.string.delete_document);
            builder.setMessage(R.string.delete_document_message);
        }
        // The dialog cannot be dismissed, so one of the three buttons always decides what happens.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.getCurrentDocument().save();
                ScanWritrMain main = ScanWritrMain.this;
                main.cleanUpDocument(ScanWritrMain.getCurrentFile(main), false);
                ScanWritrMain.this.navigateToPath(path);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanWritrMain main = ScanWritrMain.this;
                main.cleanUpDocument(ScanWritrMain.getCurrentFile(main), true);
                ScanWritrMain.this.navigateToPath(path);
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reopens the current folder instead of following the requested path.
                ScanWritrMain.openFolder(ScanWritrMain.this, AppUtils.getCurrentRelativeFolder());
            }
        });
        builder.show();
    }

    public final String exportPageAsJpeg(File page, int pageIndex, int pageCount, String baseName) {
        return exportPageAsJpeg(page, pageIndex, pageCount, true, baseName);
    }

    public void addFromGallery() {
        if (!isCloudConfigured()) {
            showSnackbarLong(getString(R.string.cloud_not_configured));
            return;
        }
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P005");
        AppUtils.trackEvent("gallery", "add new from gallery", null, null);
        startFileChooser(Intent.ACTION_GET_CONTENT, "*/*", getString(R.string.select_source), 2);
    }

    public final void collectFilesInBackground(final List files) {
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return collectInBackground((Void[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                onFilesCollected((List) result);
            }

            @Override
            public void onPreExecute() {
                ScanWritrMain.this.setProgressVisible(true);
            }

            public List collectInBackground(Void... params) {
                ArrayList collected = new ArrayList<>();
                try {
                    for (File file : (List<File>) files) {
                        // Cloud files are skipped, a document gives its pages. If an error
                        // occurs, the files collected so far are still returned.
                        if (!FileTransferUtils.isCloudOnlyFile(file)) {
                            collected.addAll(AppUtils.getFilesIn(file));
                        }
                    }
                    return collected;
                } catch (Exception e) {
                    AppUtils.logException(e);
                    return collected;
                }
            }

            public void onFilesCollected(List collected) {
                ScanWritrMain.this.setProgressVisible(false);
                ScanWritrMain.runChooseOcrLanguage(ScanWritrMain.this, collected, files);
            }
        }.execute(new Void[0]);
    }

    public final void cleanUpDocument(File document, boolean discardChanges) {
        File workFolder = new FileTextExtractor(document).getOutputDir();
        if (discardChanges) {
            // Each file with a backup is restored from it and the backup is then removed. Files
            // without a backup are left as they are.
            for (File file : AppUtils.safeFiles(workFolder.listFiles())) {
                if (AppUtils.hasBackup(file)) {
                    AppUtils.restoreFromBackup(file, true);
                    AppUtils.deleteBackup(file, true);
                }
            }
            // Discarding changes on clipboardDocument also drops the clipboard's cut mark.
            if (document.equals(clipboardDocument)) {
                clipboardCut = false;
            }
        } else {
            // Keeping changes removes the clipboard files from disk and from transfer tracking.
            for (Object clipboardFile : clipboardFiles) {
                File file = (File) clipboardFile;
                AppUtils.deleteFile(file);
                FileTransferUtils.forgetFile(file);
            }
        }
        // Other documents lose their whole work folder. For clipboardDocument, only files not in
        // selectedFiles are deleted, so the pending selection survives.
        if (!document.equals(clipboardDocument)) {
            Log.d("ScanWritrMain", "switchToParentFolder: deleting " + workFolder.getAbsolutePath());
            // Move the working folder aside, then delete it
            File renamedFolder = new File(workFolder.getParent(), workFolder.getName() + "-delete");
            workFolder.renameTo(renamedFolder);
            AppUtils.deleteRecursively(renamedFolder);
        } else {
            for (File file : AppUtils.safeFiles(workFolder.listFiles())) {
                if (!selectedFiles.contains(file)) {
                    Log.d("ScanWritrMain", "switchToParentFolder: deleting " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
        AppUtils.refreshFolder(document);
        AppUtils.currentDocument.refreshItem(document.getAbsolutePath());
        // The document is left: it is closed and the grid lists its folder again.
        AppUtils.setCurrentDocumentPath(null);
        checkDocumentMode();
    }

    public final String exportPageAsJpeg(File page, int pageIndex, int pageCount, boolean withProgress, String baseName) {
        try {
            // Bit 2 of the settings flags turns the watermark off
            boolean addWatermark = (AppUtils.purchaseManager.getEntitlements() & 2)==0;
            // A base name of one character or less is ignored and the document's own name is used
            // instead; "A" falls back, "AB" is kept.
            String exportName = baseName.length()>1 ? nameFromTemplate(baseName, page) : nameFromTemplate(AppUtils.getDefaultFileName(page), page);
            int pageNumber = pageIndex + 1;
            // The file name carries a 1-based page number, so pageIndex 0 of a 3-page export
            // becomes "<name>_1.jpg".
            String targetPath = AppUtils.getOutputPath(exportName + "_" + pageNumber + ".jpg", true);
            if (addWatermark) {
                String progressText = getResources().getString(R.string.export_preparing_jpeg);
                // The first page opens the dialog with maximum pageCount, and later pages report
                // pageIndex as progress. Page 2 of 3 shows text "2" of "3" but a bar value of 1,
                // so the bar trails the text by one page.
                if (pageIndex==0 && withProgress) {
                    showProgressDialog(getResources().getString(R.string.export_preparing_jpegs),
                            progressText.replace("#PAGE#", "" + pageNumber).replace("#PAGES#", "" + pageCount), 0, pageCount);
                } else if (withProgress) {
                    updateProgressMessage(progressText.replace("#PAGE#", "" + pageNumber).replace("#PAGES#", "" + pageCount), pageIndex);
                }
                String imagePath = AppUtils.getDisplayFile(page, false, true).getAbsolutePath();
                AbxNativeCPPWrapper.addWatermark(imagePath, AppUtils.getWatermark(this), targetPath, AppUtils.getWatermarkOptions());
                // If the native watermark call leaves no output file, the plain page image is
                // copied so the export still exists, without a watermark.
                if (!new File(targetPath).exists()) {
                    AppUtils.copyFile(imagePath, targetPath);
                }
                return targetPath;
            }
            AppUtils.copyFile(AppUtils.getDisplayFile(page, false, true).getAbsolutePath(), targetPath);
            return targetPath;
        } catch (Throwable e) {
            AppUtils.logException(e);
            // Any failure returns an empty string rather than a path, so callers must treat "" as
            // no file written.
            return "";
        }
    }

    public final void fitButtonTextsIn(View v) {
        if (v instanceof ViewGroup) {
            // Recursion stops at buttons and descends into every other ViewGroup child. Views that
            // are not groups are ignored.
            for (int i=0; i<((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (child instanceof Button) {
                    fitButtonText((Button) child);
                } else {
                    fitButtonTextsIn(child);
                }
            }
        }
    }

    public final void runOcr(final List pages, final List documents, final String ocrLanguage) {
        // An empty page list returns before the tokens or the dialog are created.
        if (pages.size()==0) {
            return;
        }
        final String userToken;
        final String passToken;
        try {
            // Both tokens are built on the calling thread before any dialog appears. If either one
            // fails, OCR is abandoned silently, apart from the log.
            userToken = AbxNativeCPPWrapper.getU(AppUtils.getStringPref("evvonix_username", ""));
            passToken = AbxNativeCPPWrapper.getP(App.getPlatformIdInt(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            AppUtils.logException(e);
            return;
        }
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();
        final String progressText = getString(R.string.ocr_scan_progress).replace("#PAGES#", "" + pages.size());
        progressDialog.setTitle(getString(R.string.ocr_scan_file));
        progressDialog.setMessage(progressText.replace("#PAGE#", "0"));
        BackgroundTask task = new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return recognizePages((Void[]) params);
            }

            @Override
            public void onCancelled() {
                try {
                    ProgressDialogFragment.getCurrent().dismiss();
                } catch (Throwable e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onPostExecute(Object result) {
                onOcrFinished((Boolean) result);
            }

            @Override
            public void onProgressUpdate(Object[] values) {
                onOcrProgress((Integer[]) values);
            }

            public Boolean recognizePages(Void... params) {
                int done = 0;
                for (File page : (List<File>) pages) {
                    try {
                        TwfDocument reader = new TwfDocument(page.getAbsolutePath());
                        reader.load();
                        String imagePath = reader.getImagePath();
                        if (isCancelled()) {
                            return Boolean.FALSE;
                        }
                        // The count rises before recognition starts, so the dialog names the page
                        // now being read. A cancel is only noticed between pages.
                        done++;
                        publishProgress(new Integer[]{done});
                        AppUtils.writeOcrText(page, OcrHelper.uploadForOcr(new File(imagePath), ocrLanguage, userToken, passToken));
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        // One failing page stops the whole run and returns FALSE. The later pages
                        // and the document indexing are skipped, and the error dialog is shown.
                        return Boolean.FALSE;
                    }
                }
                // -1 switches the dialog to the saving message
                publishProgress(new Integer[]{-1});
                for (File document : (List<File>) documents) {
                    // Document folders get their text indexed and the extractor's output folder
                    // removed. Every other entry only marks the index as changed.
                    if (AppUtils.isSwrdFile(document)) {
                        FileTextExtractor extractor = new FileTextExtractor(document);
                        new DocumentPages(extractor).save();
                        AppUtils.deleteRecursively(extractor.getOutputDir());
                        continue;
                    }
                    AppUtils.reloadPending = true;
                }
                return Boolean.TRUE;
            }

            public void onOcrFinished(Boolean success) {
                try {
                    ProgressDialogFragment.getCurrent().dismiss();
                    if (success) {
                        // Only the first document decides whether results are uploaded, so the
                        // list must not be empty here. Cloud documents are uploaded and the grid
                        // is not refreshed.
                        if (FileTransferUtils.isInCloudFolder((File) documents.get(0))) {
                            if (documents.size()>1) {
                                FileTransferUtils.uploadFiles(ScanWritrMain.this.appContext, documents);
                                return;
                            }
                            FileTransferUtils.uploadFile(ScanWritrMain.this.appContext, (File) documents.get(0));
                            return;
                        }
                        for (File document : (List<File>) documents) {
                            AppUtils.currentDocument.refreshItem(document.getAbsolutePath());
                        }
                        ScanWritrMain.this.refreshGallery(false);
                        return;
                    }
                    OcrHelper.showOcrError(ScanWritrMain.this);
                } catch (Throwable e) {
                    AppUtils.logException(e);
                }
            }

            public void onOcrProgress(Integer... values) {
                int progress = values[0];
                try {
                    ProgressDialogFragment dialog = ProgressDialogFragment.getCurrent();
                    // Negative values are the signal sent after all pages are done. Any value of
                    // zero or more is a page count.
                    if (progress>=0) {
                        dialog.setMessage(progressText.replace("#PAGE#", "" + progress));
                        return;
                    }
                    dialog.setMessage(ScanWritrMain.this.getString(R.string.saving_files));
                } catch (Throwable e) {
                    AppUtils.logException(e);
                }
            }
        };
        progressDialog.setTask(task);
        progressDialog.show(getSupportFragmentManager(), "AbxProgressDialog");
        // executeParallel lets OCR run alongside other background tasks instead of queuing behind
        // them.
        task.executeOnCachedPool(new Void[0]);
    }
}
