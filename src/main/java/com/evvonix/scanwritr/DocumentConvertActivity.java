/*
 * Turns a local file or a remote URL into pages of a document through a conversion web service.
 * onCreate reads the URL, FILENAME and FILETYPE extras, and startConversion builds the convert
 * request and starts ConvertTask. ConvertTask checks the subscription, posts the file, downloads
 * each listed page image (plus its OCR text when enabled) into page files, then appends them to
 * the open document or packs them into a new .swrd file. DocumentConvertState is shared:
 * onBackPressed cancels it, and the task polls it between steps and during each download to delete
 * what it made. onPostExecute shows errorMessage in a dialog or returns returnPath as the result,
 * then leaves the screen.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.io.Files;
import com.evvonix.crop.AbxNativeCPPWrapper;

import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentConvertState;
import document.DocumentPages;
import document.FileTextExtractor;
import twf.TwfDocument;

import ocr.Languages;


import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

//Converts a document file (pdf, doc, docx...) to page images via a web service and adds them to a document

public class DocumentConvertActivity extends Activity {
    /**
     * Empty when a local file is given; a non-empty value makes startConversion send it as the url
     * parameter instead of uploading file bytes.
     */
    public String sourceUrl = "";  //URL of the file, if given
    public String filePath = "";   //Path of the input file, if given
    /**
     * Last path part of filePath, or of sourceUrl when no file is given; new page paths and a new
     * document's file name are derived from it.
     */
    public String fileName = "";
    /**
     * Sent as fileformat, and also decides whether the "docfiles" OCR mode applies (only pdf, doc
     * and docx).
     */
    public String fileType = "";   //Type of the input file (pdf, doc, docx...)

    //Views
    public TextView statusView = null;

    //Path of the resulting document
    public String returnPath = "";

    /**
     * Holds the error dialog from onPostExecute; dismissing it, including through onPause, runs
     * its listener, which restores orientation and leaves the screen.
     */
    public androidx.appcompat.app.AlertDialog progressDialog = null;
    public androidx.appcompat.app.AlertDialog alertDialog = null;

    /**
     * Read once when the activity object is built; restoreOrientation puts this value back after
     * lockOrientation pinned the current one.
     */
    public final int originalOrientation = getRequestedOrientation();

    /**
     * Called on each way a conversion ends: failure to start, exceptions in the task, and both
     * outcomes of onPostExecute.
     */
    public final void restoreOrientation() {
        setRequestedOrientation(originalOrientation);
    }

    public final void lockOrientation() {
        //Prevent screen rotate and reset
        int currentOrientation = AppUtils.getScreenOrientation(this);
        setRequestedOrientation(currentOrientation);
    }

    /**
     * Click handler: the result is set to cancelled and returnPath cleared before onBackPressed,
     * which cancels the shared state and finishes without touching the result.
     */
    public void goBack(View v) {
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P008");

        this.setResult(RESULT_CANCELED);
        this.returnPath = "";

        onBackPressed();
    }

    /**
     * Credentials come from onCreate; the orientation is locked first so the screen is not
     * recreated while the task runs.
     */
    public final void startConversion(String username, String password) {
        try {
            lockOrientation();

            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P100");

            this.statusView.setText("");

            // Takes the first two characters of the default locale, e.g. "en_US" gives "en"; a
            // shorter locale string throws and lands in the catch below.
            String language = Locale.getDefault().toString().substring(0, 2);
            // Byte length of the local file, e.g. 48213 for a 48213-byte pdf; 0 when only a URL is
            // given.
            long fileLength = filePath.equals("") ? 0L : new File(filePath).length();

            String apiUrl;
            // Local file: filelength carries the byte count and the bytes are posted later. URL
            // source: filelength=0 and the Uri-encoded URL is sent, so the upload posts no body.
            if (sourceUrl.equals("")) {
                apiUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/convert/?platformid=" + App.getPlatformId() + "&data=" + AppUtils.getDeviceData() + "&" + App.getLanguageParams() + "&fileformat=" + fileType + "&dpi=200&filelength=" + fileLength;
            } else {
                apiUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/convert/?platformid=" + App.getPlatformId() + "&data=" + AppUtils.getDeviceData() + "&" + App.getLanguageParams() + "&fileformat=" + fileType + "&dpi=200&filelength=0&url=" + Uri.encode(sourceUrl);
            }

            //OCR either always or only for document files
            String ocrMode = AppUtils.getStringPref("pref_ocr", "never");
            // && binds tighter than ||, so "always" enables OCR for any type while "docfiles"
            // needs pdf, doc or docx; e.g. "docfiles" with "xls" gives false.
            boolean ocrEnabled = ocrMode.equals("always") || ocrMode.equals("docfiles") && (fileType.equals("pdf") || fileType.equals("doc") || fileType.equals("docx"));

            if (ocrEnabled) {
                // The OCR language list is Languages.joinCodes("eng") when pref_ocr_language is
                // "last", otherwise the stored auto-import codes, defaulting to "eng".
                apiUrl = apiUrl + "&ReturnOCRText=yes&ocrlang=" + (AppUtils.getStringPref("pref_ocr_language", "last").equals("last") ? Languages.joinCodes("eng") : AppUtils.getStringPref("pref_ocr_lang_autoimport_codes", "eng"));
            }

            // The task runs in the background; its outcome reaches the UI only through
            // onPostExecute.
            new ConvertTask(apiUrl, username, password, filePath, fileLength, language, ocrEnabled).execute();
        } catch (Exception e) {
            // No task was started if this runs, so the orientation must be restored here.
            AppUtils.logException(getApplication(), getApplicationContext(), e);

            restoreOrientation();
        }
    }

    /**
     * doInBackground returns "UNAUTH" only for invalid credentials and "" otherwise. The real
     * outcome is carried by completed and errorMessage, which onPostExecute reads.
     */
    public class ConvertTask extends BackgroundTask<String, Void, String> {
        /**
         * Stays empty until a failure; onPostExecute shows it when completed is false.
         */
        public String errorMessage = "";
        public String url;
        public String username;
        public String password;
        public String filePath;
        public String language;
        public long fileLength;
        /**
         * True after success or a cancel, false after any failure; this, not the return value,
         * chooses between the error dialog and returning a result.
         */
        public boolean completed = false;
        /**
         * Written on the background thread just before publishProgress; onProgressUpdate shows it
         * on the UI thread.
         */
        public String statusMessage;
        public final boolean ocrEnabled;

        /**
         * Creates a page file, downloads the server image for one filename into it, writes a
         * thumbnail and, when asked, OCR text, then saves the page. Returns the page path on
         * success and also on cancel (after deleting the partial files), and "" on any failure,
         * which downloadPages treats as a download error.
         */
        public String downloadPage(String filename, String transactionid, String username, String password, boolean ocrEnabled) {
            try {
                String urlStr = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/getjpeg/?filename=" + filename + "&transactionid=" + transactionid;
                URL url = new URL(urlStr);
                byte[] buffer = new byte[1024];

                // A page path derived from fileName; its image and thumbnail paths below are
                // derived from it, so all three are known before any download.
                String pagePath = AppUtils.createPagePath(fileName, false);

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P107", pagePath);
                TwfDocument page = new TwfDocument(pagePath);
                page.setTextList(new ArrayList<>());

                //Track the new page file
                DocumentConvertState.addTempPath(pagePath);

                // The page is registered with DocumentConvertState before download so
                // deleteTempFiles can remove it on a later failure or cancel.
                File f = new File(pagePath);
                String outputImagePath = AppUtils.getImageFile(f, true, false).getAbsolutePath();
                String outputThumbPath = AppUtils.getThumbnailFile(f, true).getAbsolutePath();

                InputStream is = null;
                FileOutputStream fos = null;

                HttpURLConnection conn = null;
                try {
                    AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P102", urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    // Each request carries its own Authorization header built from the
                    // credentials.
                    conn.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader(username, password));

                    is = conn.getInputStream();

                    AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P104");

                    File outputImageFile = new File(outputImagePath);
                    // The image directory may not exist yet; mkdirs creates any missing parents.
                    File imageParentDir = outputImageFile.getParentFile();  //Make sure parent dir exists
                    imageParentDir.mkdirs();
                    fos = new FileOutputStream(outputImageFile);

                    // read returns -1 at end of stream, which ends the loop; chunks are at most
                    // 1024 bytes.
                    int readBytes = is.read(buffer, 0, buffer.length);

                    while (readBytes > 0) {
                        fos.write(buffer, 0, readBytes);
                        readBytes = is.read(buffer, 0, buffer.length);

                        // The cancel flag is checked after each chunk: the partial image and page
                        // file are deleted and pagePath is still returned, so downloadPages
                        // reaches its cancel branch rather than its error branch.
                        if(DocumentConvertState.isCancelled()){
                            fos.close();
                            outputImageFile.delete();

                            f = new File(pagePath);
                            if (f.exists()) {
                                f.delete();
                            }

                            return pagePath;
                        }
                    }

                    fos.close();

                    AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P106", urlStr);

                    //Generate thumbnail
                    AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P108");

                    // A scaled copy of the downloaded image is written as the thumbnail at JPEG
                    // quality 100.
                    Bitmap bmp = AppUtils.loadScaledBitmap(outputImagePath, 200);
                    File thumbFile = new File(outputThumbPath);

                    FileOutputStream thumbfos = new FileOutputStream(thumbFile);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, thumbfos);
                    thumbfos.close();

                    AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P109", pagePath);
                } catch (Exception e) {
                    // Any failure in the image download or thumbnail step logs the connection
                    // state and returns "", turning into convert_error_download in downloadPages.
                    AppUtils.logConnectionError(conn, e);

                    return "";
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                //If OCR requested, download the page's OCR text
                if (ocrEnabled) {
                    // Same endpoint with ocrtext=yes returns the page's OCR text instead of its
                    // image.
                    urlStr = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/getjpeg/?ocrtext=yes&filename=" + filename + "&transactionid=" + transactionid;
                    InputStream ocrStream = null;
                    try {
                        HttpURLConnection ocrConn = (HttpURLConnection) new URL(urlStr).openConnection();
                        ocrConn.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader(username, password));

                        ocrStream = ocrConn.getInputStream();

                        // OCR failures are only logged; the page is still saved, just without
                        // text.
                        String ocrText = AppUtils.readStream(ocrStream, true).trim();

                        AppUtils.writeOcrText(f, ocrText);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    } finally {
                        if (ocrStream != null) {
                            ocrStream.close();
                        }
                    }
                }

                // Size is read from the downloaded image; the page is saved only after size, image
                // and thumbnail paths are all set.
                page.setSize(AppUtils.getImageSize(new File(outputImagePath)));
                page.setImagePath(outputImagePath);
                page.setThumbnailPath(outputThumbPath);

                page.save();

                return pagePath;
            } catch (Exception e) {
                AppUtils.logException(getApplication(), getApplicationContext(), e);

                return "";
            }
        }

        /**
         * resultCode 0 means success with content holding the page list; -1 marks any local
         * exception; other codes come from the server with content as its message.
         */
        public class UploadResult {
            public int resultCode;
            public String content;
            public String transactionId;

            public UploadResult(int result, String content, String transactionId) {
                this.resultCode = result;
                this.content = content;
                this.transactionId = transactionId;
            }
        }

        /**
         * POSTs the file bytes (none in URL mode) with the credentials, shows upload then convert
         * status, and parses the JSON reply into an UploadResult.
         */
        public UploadResult uploadDocument(String apiUrl, String username, String password, String filePath) {
            String ret = "";
            HttpURLConnection httpUrlConnection = null;

            try {
                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P102", apiUrl);

                URL url = new URL(apiUrl);

                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader(username, password));
                httpUrlConnection.setRequestMethod("POST");

                this.statusMessage = getString(R.string.uploading_document);
                // publishProgress makes onProgressUpdate show statusMessage on the UI thread.
                publishProgress();

                // An empty path means a URL source, so no body is written.
                if (!filePath.isEmpty()) {
                    OutputStream os = httpUrlConnection.getOutputStream();
                    Files.copy(new File(filePath), os);
                    os.close();
                }

                // Sends the request and waits for the reply; HttpURLConnection throws here for
                // HTTP error statuses, which gives a -1 result.
                InputStream is = httpUrlConnection.getInputStream();

                ret = AppUtils.readStream(is, true);

                httpUrlConnection.disconnect();

                this.statusMessage = getString(R.string.converting_document);
                publishProgress();

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P105", ret);

                JSONObject json = new JSONObject(ret);
                // resultcode must be a JSON integer and content and transactionid strings; a
                // missing key or other type throws and yields -1.
                Integer resultCode = (Integer) json.get("resultcode");
                String content = (String) json.get("content");
                String transactionId = (String) json.get("transactionid");

                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P106", apiUrl);

                return new UploadResult(resultCode.intValue(), content, transactionId);
            } catch (Exception e) {
                // Failures once the run is cancelled are not logged.
                if (!DocumentConvertState.isCancelled()) {
                    AppUtils.logException(e);
                }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }

                // -1 is turned into convert_ws_unavailable by doInBackground.
                return new UploadResult(-1, "", "");
            }
        }

        @Override
        public String doInBackground(String... params) {
            try {
                this.errorMessage = "";

                //Check subscription is in place.
                Resources res = getResources();

                AppUtils.LoginResult loginResult;

                try {
                    // One-element array used as an out parameter that checkLogin fills with the
                    // parsed reply.
                    JSONObject respJson[] = new JSONObject[1];

                    String apiUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/checksubscription/?platformid=" + App.getPlatformId() + "&" + App.getLanguageParams();

                    AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P101", apiUrl);
                    loginResult = AppUtils.checkLogin(apiUrl, this.username, this.password, true, respJson);

                    switch (loginResult) {
                        case OK: {
                            try {
                                //Service available
                                Integer result = (Integer) respJson[0].get("resultcode");

                                // A nonzero resultcode means the service refused; its own message
                                // is shown, e.g. resultcode 2 with message text shows that text.
                                if (result != 0) {
                                    //Output message from JSON reply
                                    this.errorMessage = (String) respJson[0].get("message");
                                    AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W102", result.toString(), this.errorMessage);

                                    return "";
                                }
                            } catch (Exception e) {
                                AppUtils.logException(getApplication(), getApplicationContext(), e);

                                this.errorMessage = res.getString(R.string.convert_ws_unavailable);
                                return "";
                            }

                            // Only the OK case continues past the switch to the upload; the other
                            // cases return.
                            break;
                        }
                        case INVALID_AUTH: {
                            //Auth failed (probably wrong credentials)
                            this.errorMessage = res.getString(R.string.invalid_credentials);

                            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W100");
                            return "UNAUTH";
                        }
                        case WS_UNAVAILABLE: {
                            this.errorMessage = res.getString(R.string.convert_ws_unavailable);

                            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "W101");
                            return "";
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(getApplication(), getApplicationContext(), e);

                    this.errorMessage = getResources().getString(R.string.convert_error);

                    restoreOrientation();

                    return "";
                }

                // A back press during the subscription check skips the upload entirely.
                if (DocumentConvertState.isCancelled()) {
                    // Setting completed avoids the error dialog; onPostExecute then returns whatever
                    // returnPath holds.
                    this.completed = true;

                    return "";
                }

                // url is the convert request built by startConversion, not the check URL above.
                UploadResult uploadResult = uploadDocument(url, this.username, this.password, this.filePath);

                if (DocumentConvertState.isCancelled()) {
                    this.completed = true;

                    return "";
                }

                // Only code 0 leads to downloads, which set completed; otherwise completed stays
                // false and the dialog shows either convert_ws_unavailable for -1 or the server's
                // content text.
                if (uploadResult.resultCode == 0) {
                    //Success - content is list of filenames to download
                    downloadPages(uploadResult.content, uploadResult.transactionId, this.username, this.password, this.ocrEnabled);
                } else {
                    if (uploadResult.resultCode == -1) {
                        this.errorMessage = res.getString(R.string.convert_ws_unavailable);
                    } else {
                        this.errorMessage = uploadResult.content;
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(getApplication(), getApplicationContext(), e);

                this.errorMessage = getResources().getString(R.string.convert_error);

                restoreOrientation();

                return "";
            }

            return "";
        }

        /**
         * Downloads every listed page, then appends them to the open document or packs them into a
         * new .swrd file, setting returnPath and completed on success. Failure and cancel remove
         * temp pages, restore the working path and delete a newly created document directory.
         */
        public void downloadPages(String fileList, String transactionId, String username, String password, boolean ocrEnabled) {
            try {

                // Filenames are separated by semicolons, e.g. "p1.jpg;p2.jpg" gives two pages.
                String[] pageNames = fileList.split(";");

                Resources res = getResources();
                FileTextExtractor targetDocument = null;
                final File newDocumentDir;
                // Saved so the working path can be put back on the success, failure and cancel
                // paths.
                String previousWorkingPath = AppUtils.getWorkingPath();

                if(AppState.hasOpenDocument()) {
                    //Main document open, so add the pages to it
                    targetDocument = AppState.getOpenDocument();
                    newDocumentDir = null;
                }
                else{
                    //No main document, so create a new .swrd document
                    String outputFile = AppUtils.getUniqueFilePath(new File(fileName).getName(), "swrd", false);
                    targetDocument = new FileTextExtractor(new File(outputFile));
                    newDocumentDir = targetDocument.getOutputDir();

                    newDocumentDir.mkdirs();

                    // While pages download, the working path points into the new document's output
                    // directory.
                    AppUtils.setWorkingPath(newDocumentDir.getAbsolutePath());
                }

                // currentItem is n + 1, so the third of five pages shows "(3/5)".
                int currentItem = 0;
                File[] pageFiles = new File[pageNames.length];

                for (int n = 0; n < pageNames.length; n++) {
                    currentItem++;

                    this.statusMessage = res.getString(R.string.downloading_pages) + " (" + currentItem + "/" + pageNames.length + ")";
                    publishProgress();

                    // Pauses 100 ms so the status text can be drawn before the download blocks.
                    Thread.sleep(100);  //Let the UI update

                    //Download page
                    String pagePath = downloadPage(pageNames[n], transactionId, username, password, ocrEnabled);
                    // Stored before the check; on failure or cancel the whole array is discarded.
                    pageFiles[n] = new File(pagePath);

                    // On a failed page all temp pages go, the working path is restored and a new
                    // document's directory is deleted; completed false makes onPostExecute show
                    // the download error.
                    if (pagePath.equals("")) {
                        this.errorMessage = getResources().getString(R.string.convert_error_download);
                        DocumentConvertState.deleteTempFiles();
                        AppUtils.setWorkingPath(previousWorkingPath);
                        if (newDocumentDir != null) {
                            AppUtils.deleteRecursively(newDocumentDir);
                        }

                        this.completed = false;

                        return;
                    }

                    // On cancel, the previous working path comes back and a newly created
                    // document's directory is deleted, and so are the pages this run added.
                    if (DocumentConvertState.isCancelled()) {

                        try {
                            DocumentConvertState.deleteTempFiles();

                            //Restore the previous working path
                            AppUtils.setWorkingPath(previousWorkingPath);

                            if (newDocumentDir != null) {
                                //Delete the new document's directory
                                AppUtils.deleteRecursively(newDocumentDir);
                            }
                        } catch (Throwable e) {
                            AppUtils.logException(e);
                        }

                        this.completed = true;

                        return;
                    }
                }

                //Restore the previous working path
                AppUtils.setWorkingPath(previousWorkingPath);

                // Open document: existing entries for these files are removed from the page index
                // and then re-added in download order.
                if(AppState.hasOpenDocument()) {
                    final DocumentPages documentPages = new DocumentPages(targetDocument);
                    // The new pages go at the end in their order, not in the name order the
                    // index gives pages it doesn't list yet.
                    documentPages.removePages(Arrays.asList(pageFiles));

                    for (int n = 0; n < pageFiles.length; n++) {
                        documentPages.addFile(pageFiles[n]);
                    }

                    documentPages.save();

                    // Marks the open document changed so its pages are saved with it.
                    AppState.setDocumentModified(true);
                }
                else {
                    // New document: the downloaded pages are packed into the .swrd source file,
                    // then the output directory they were downloaded into is removed.
                    FileTextExtractor.createSwrdFile(targetDocument.getSourceFile(), pageFiles, false);

                    AppUtils.deleteRecursively(targetDocument.getOutputDir());
                }

                // Read by onPostExecute and returned as RETURN_DOCUMENT.
                returnPath = targetDocument.getSourceFile().getAbsolutePath();

                this.completed = true;

                return;
            } catch (Exception e) {
                // An unexpected exception leaves completed false, so the download error is shown.
                AppUtils.logException(getApplication(), getApplicationContext(), e);

                this.errorMessage = getResources().getString(R.string.convert_error_download);

                this.completed = false;
            }
        }

        /**
         * All values are fixed here and read only on the background thread.
         */
        public ConvertTask(String url, String username, String password, String filePath, long fileLength, String language, boolean ocrEnabled) {
            this.url = url;
            this.username = username;
            this.password = password;
            this.filePath = filePath;
            this.language = language;
            this.fileLength = fileLength;
            this.ocrEnabled = ocrEnabled;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            // Runs on the UI thread after each publishProgress; statusMessage holds the latest
            // text.
            try {
                super.onProgressUpdate(values);

                statusView.setText(this.statusMessage);
                statusView.invalidate();
            } catch (Throwable e) {
                AppUtils.logException(e);
            }
        }

        @Override
        public void onPostExecute(String result) {
            try {
                if (!this.completed) {
                    progressDialog = AppUtils.showMessageDialog(DocumentConvertActivity.this, getResources().getString(R.string.convert), errorMessage, true, null);

                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                restoreOrientation();

                                onBackPressed();
                            } catch (Throwable e) {
                                AppUtils.logException(e);
                            }
                        }
                    });
                } else {
                    restoreOrientation();

                    // returnPath stays empty when the run was cancelled.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("RETURN_DOCUMENT", returnPath);
                    // Success gives RESULT_OK with the .swrd path; a cancel leaves returnPath
                    // empty, giving RESULT_CANCELED with an empty extra.
                    setResult(returnPath.isEmpty() ? RESULT_CANCELED : RESULT_OK, returnIntent);

                    onBackPressed();
                }
            } catch (Throwable e) {
                // Even if showing the outcome fails, the orientation is restored and the screen is
                // left.
                restoreOrientation();

                AppUtils.logException(e);

                onBackPressed();
            }
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            if (this.alertDialog != null && this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: the shared state is cancelled first, so a running
        // task stops at its next check, then the screen finishes with whatever result was already
        // set.
        try {
            DocumentConvertState.cancel();

            finish();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // A new import starts from a cleared state (the last run ended cancelled: its back
            // press cancels); a recreated screen keeps it, and one already cancelled skips all
            // setup, including the layout and the conversion start.
            if (savedInstanceState == null) {
                DocumentConvertState.reset();
            }
            if(DocumentConvertState.isCancelled()){
                return;
            }

            setContentView(R.layout.activity_document_convert);

            Intent intent = getIntent();

            sourceUrl = intent.getStringExtra("URL");
            if (sourceUrl == null) {
                sourceUrl = "";
            }

            filePath = intent.getStringExtra("FILENAME");
            if (filePath == null) {
                filePath = "";
            }

            fileType = intent.getStringExtra("FILETYPE");
            if (fileType == null) {
                fileType = "";
            }

            // A document at a URL is named after the URL's last part.
            fileName = new File(filePath.isEmpty() ? sourceUrl : filePath).getName();

            statusView = (TextView) findViewById(R.id.txtStatus);

            //Convert file
            startConversion(
                    AbxNativeCPPWrapper.getU(AppUtils.getStringPref("evvonix_username", "")),
                    AbxNativeCPPWrapper.getP(App.getPlatformIdInt(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
            );

            // Attached after the conversion has started, and detached again in onDestroy.
            DocumentConvertState.attachActivity(this);
        } catch (Throwable e) {
            AppUtils.logException(getApplication(), getApplicationContext(), e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // The state is kept: a conversion cancelled by leaving still sees the cancel.
            DocumentConvertState.detachActivity();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

            // Activity start and stop are reported to Google Analytics to pair visible time with
            // this screen.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();

            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }
}
