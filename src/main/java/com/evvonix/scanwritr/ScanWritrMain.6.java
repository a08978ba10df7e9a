package com.evvonix.scanwritr;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import cloud.GDriveManager;
import app.dropbox.SyncProvider;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import launch.ResultLauncher;
import permissions.PermissionHelper;
import sync.SyncDialog;
import sync.SyncDialogBase;
import sync.SyncSettings;
import app.pdfexport.BackgroundTask;
import util.ProgressOverlay;
import app.pdfexport.TraceLogger;

import pub.devrel.easypermissions.AppSettingsDialog;

// This file is one section of the ScanWritrMain activity class. It covers the snackbar helpers,
// gallery refreshing, the export and sync task launches, and the handlers for activity results.
// Members declared in other sections of the class that this section calls:
//   public static void startPdfShare(ScanWritrMain main, List files, boolean open, String sourcePath)
//   public static void launchExportApps(ScanWritrMain main, List files, Intent intent, String title, boolean withAds, String pdfPath, String fileName)
//   public static String buildExportName(ScanWritrMain main, String text, File file)
//   public static void collectPendingFiles(ScanWritrMain main, List list)
//   public static void collectSelectedFiles(ScanWritrMain main, List list)
//   private void checkExternalStoragePermission()
//   public void connectToDropbox()
//   public final boolean startTemplateExport(Context context, boolean force, String name)
//   public final void setSyncActive(boolean active)
//   public void connectToCloud(boolean connect)
//   public void connectToGDriveWithPlayServices(boolean connect)
//   public final void connectGDrive(String accessToken, String refreshToken, String userEmail)
//   public void openPath(String path)
//   public final void updateEmptyView()
//   public boolean handleCloudActivityResult(int requestCode, int resultCode, Intent intent)
//   public final void setLoadingState(boolean loading)
//   public final void printFiles(List files)
//   public void updateSelectionState()
//   public final void refreshOptionsMenu()
//   public void resetDriveAccount()
//   public final void showExportApps(List files, Intent intent, String title, boolean withAds, String pdfPath, String fileName)
//   public final void dispatchLauncherResult(Intent intent, int requestCode)
//   public final void showInterstitialAd()
//   public final void saveGoogleTokens(String accessToken, String refreshToken, String userEmail)
//   public void openUpgrade()
//   public final void openFolder(String query, String path, boolean reload, int count, int page)
//   public void deleteFile(File file)
//   public final boolean refreshSessionState()
//   public final void sendEmail(List files, String link, String name)
//   public void setDeletingAccount(boolean deleting)
//   public final String nameFromTemplate(String template, File file)
//   and the background task classes ExportActionTask, DownloadTask, LoadTask and RefreshTask
public class ScanWritrMain extends AppCompatActivity implements PermissionHelper.PermissionCallbacks, SyncDialog.Listener {

	public static boolean dropboxLoggedOut = false;

	public static ArrayList<File> selectedFiles = new ArrayList<>();
	
	public static ArrayList pendingFiles = new ArrayList<>();

	///////////////////////////////////////////////////////////////////////////////////////
	// Presentation variables
	//
	public Snackbar snackbar;

	public ResultLauncher tokenLauncher;

	public Context appContext;

	public GoogleAccountCredential driveCredential;

	public LinearLayout bottomBar2;

	public Button actionButton;

	public ResultLauncher accountLauncher;

	public AbxDraggableGridView gridView;

	public ResultLauncher documentLauncher;

	public ResultLauncher editLauncher;

	public ResultLauncher pickerLauncher;

	///////////////////////////////////////////////////////////////////////////////////////
	// State
	//
	public String currentPath = "";
	public String imagePath = null;
	public TraceLogger state = new TraceLogger();

	public String searchQuery = "";
	public int pageIndex = 0;
	public int pageCount = 0;

	public boolean adsVisible = false;
	public boolean adsEnabled = false;

	public AlertDialog alertDialog = null;
	public AlertDialog activeDialog = null;
	public Dialog errorDialog = null;

	public boolean cameraLaunching = false;

	public LinearLayout adContainer3 = null;

	public MenuItem deleteAccountItem = null;
	
	public boolean exportFlag = false;
	
	/**
	 * PopupWindow for showing hints
	 */
	public PopupWindow popupWindow = null;
	
	public boolean documentMode = false;

	public boolean pendingRefresh = false;

	public enum ExportAction {
		SEND_AN_EMAIL_PDF,
		SAVE_TO_PHOTO_GALLERY,
		SHARE_JPEG,
		SHARE_PDF,
		SHARE_ASK,
		PRINT_IT,
		OPEN_PDF,
		FAX_IT,
		;
	}
	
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
				errorDialog = AppUtils.showInfoDialog(this,
						R.string.export_pay_offline_title,
						R.string.export_pay_offline_body,
						false, null);
			}

			setLoadingState(false);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public final void startExportAction(ExportAction action) {
		ArrayList output = new ArrayList<>();
		ArrayList inputs = new ArrayList<>();
		setDeletingAccount(true);
		new ExportActionTask(this, inputs, output, action).execute(new Void[0]);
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
			AppUtils.logError(t);
		}
	}

	public void exportFiles(List selected) {
		exportFilesWithName(selected, "");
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
		if (isExport && ((AppUtils.quota.getFlags() & 2) != 0
				|| AppUtils.quota.getPurchaseCount() > 0 && AppUtils.quota.getQuotaFor(1) >= size))
			return true;

		if ((AppUtils.quota.getFlags() & 2) == 0
				&& (AppUtils.quota.getPurchaseCount() <= 0 || AppUtils.quota.getQuotaFor(2) < size)) {
			AppUtils.quota.showUpgradePrompt(1, this);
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
		if (file == null || AppUtils.scanDocument == null)
			return 0;
		// The scan directory is cleared before the position lookup, so it is used at most once. A
		// later call, or a file not in the adapter, returns 0, which is the same value as the
		// first position.
		AppState.setScanDirectory(null);
		
		int idx = AppUtils.scanDocument.getPosition(file);
		if (idx < 0)
			return 0;
		
		// UI
		
		for (int i=0; i<gridView.getChildCount(); i++)
			gridView.getChildAt(i).setTag(null);
		gridView.setVisibility(View.VISIBLE);
		AppUtils.fadeView(gridView, 0.0f, 1.0f, 1000, Boolean.FALSE);

		AppUtils.scanDocument.notifyDataSetChanged();

		gridView.invalidateViews();
		return idx;
	}

	public void exportFilesWithName(List selected, String name) {
		// The email is sent only when the quota passes and the template export returns false.
		if (checkQuota(selected.size(), true) && !startTemplateExport(this, true, name)) {
			sendEmail(selected, "", name);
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

	public final void startTask() {
		startTaskWithName( "" );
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
			GalleryAdapter adapter = AppUtils.scanDocument;
			// Without an adapter there is nothing to refresh, and the views are left as they are.
			if (adapter == null) {
				return;
			}

			adapter.refresh(getApplicationContext(), gridView, searchQuery, refresh);

			AppUtils.scanDocument.notifyDataSetChanged();
	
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
			AppUtils.logError(t);
		}
	}

	public final void startTaskWithName(final String text) {
		ArrayList output = new ArrayList<>();
		ArrayList inputs = new ArrayList<>();
		setDeletingAccount(true);
		new DownloadTask(this, inputs, output, text).execute(new Void[0]);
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
		
		// A folder matches when any selected file's absolute path starts with the folder's path. A
		// plain file must be equal to a selected one.
		for (File f : selFiles) {
			if (f.isDirectory()) {
				for (File f2 : selectedFiles) {
					if (f2.getAbsolutePath().startsWith(f.getAbsolutePath()))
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
		String location = AppUtils.getCurrentLocation();
		boolean sessionState = refreshSessionState();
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
			connectToCloud(connect);
			GDriveManager.getInstance().setEnabled(true);
			FileTransferUtils.setActiveProvider(GDriveManager.getInstance());
			setSyncActive(SyncSettings.instance.getSyncMode() == 1);
		} else {
			FileTransferUtils.setActiveProvider(null);
			setSyncActive(false);
		}
		refreshOptionsMenu();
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
		setDeletingAccount(true);
		new LoadTask(this, inputs, output).execute(new Void[0]);
	}

	/**
	 * snackbar for displaying on main screen
	 * @param resid resource id of string message to display
	 */
	public void showSnackbarShort(int resid) {
		showSnackbarShort(getString(resid));
	}
	
	public final void handleScanResult(ActivityResult result) {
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
			AppUtils.logError(t);
		}
	}
	
	public final void saveGalleryState () {
		try {
			GalleryAdapter adapter = AppUtils.scanDocument;
			// Without an adapter the saved selection is left unchanged.
			if (adapter == null)
				return;
			AppState.updateSelectedFiles(adapter.getSelectedFiles(), AppUtils.scanDocument.getAllFiles());
		} catch (Throwable t) {AppUtils.logError(t);}
	}
	
	public final void startRefreshTask () {
		setDeletingAccount(true);
		new RefreshTask(this, this).execute(new Void[0]);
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

	public final void handleImportResult(ActivityResult result) {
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
		} catch (Throwable t) {AppUtils.logError(t);}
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
		boolean withAds = (AppUtils.quota.getFlags() & 2) == 0;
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
		if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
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
				String document = data.getStringExtra("RETURN_DOCUMENT");
				// Marks documents as changed before the folder is reopened with reload set, on the
				// current page and count.
				AppUtils.documentsChanged = true;
				openFolder(searchQuery, document, true, pageCount, pageIndex);
				showInterstitialAd();
				if (document != null) {
					deleteFile(new File(document));
				}
				return;
			}
			// The conversion was cancelled, so hide the progress that was shown before starting it
			if (ProgressOverlay.isShowing()) {
				ProgressOverlay.dismiss();
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public void logoutDropbox() {
		DropboxManager dropbox = DropboxManager.getInstance();
		SharedPreferences.Editor editor = getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit();
		editor.remove("accessToken");
		editor.remove("userAccount");
		// commit writes synchronously, so hasDropboxAccount returns false as soon as this returns,
		// before signOut runs.
		editor.commit();
		dropbox.signOut();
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

			public List collectFiles(Void... params) {
				ArrayList files = new ArrayList<>();
				List pending = new ArrayList<>();
				// Selected files are collected only when nothing is pending. With pending files
				// the list stays empty and the quota check runs for 0 files.
				ScanWritrMain.collectPendingFiles(ScanWritrMain.this, pending);
				if (pending.size() == 0) {
					ScanWritrMain.collectSelectedFiles(ScanWritrMain.this, files);
				}
				return files;
			}

			public void shareCollected(List files) {
				if (ScanWritrMain.this.hasQuotaFor(files.size())) {
					ScanWritrMain.startPdfShare(ScanWritrMain.this, files, open, sourcePath);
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
					FileTransferUtils.notifyProviderChanged(GDriveManager.getInstance(), null, null, null);
				}
				if (location.startsWith(".dropbox")) {
					FileTransferUtils.notifyProviderChanged(DropboxManager.getInstance(), null, null, null);
				}
			} catch (Throwable t) {
				AppUtils.logError(t);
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
			AppUtils.logError(t);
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
				if (f2.isDirectory() ? f.getAbsolutePath().startsWith(f2.getAbsolutePath()) : f2.equals(f)) {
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
							String exportName = ScanWritrMain.buildExportName(ScanWritrMain.this, baseName, (File) files.get(0));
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
							AppUtils.logError(t);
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
			AppUtils.logError(t);
		}
	}

	@Override
	public void onSyncDialogCancel(SyncDialogBase dialog, Object data) {
		try {
			openUpgrade();
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}
}
