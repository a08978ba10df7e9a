/*
 * Hosts a web print dialog in a WebView with JavaScript enabled and a bridge object exposed to
 * page scripts as AndroidPrintDialog. PrintWebViewClient keeps every link inside the WebView,
 * except that links to the scanner host first try a QR scanning app through
 * startActivityForResult. When the dialog page finishes loading, two scripts are injected into it.
 * A scan result comes back through onActivityResult and is loaded only if it is an http or https
 * URL.
 */
package com.evvonix.scanwritr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrintDialogActivity extends Activity {
    public WebView webView;
    public Intent launchIntent;

    public final class PrintWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to the scanner host open a QR scan app instead. If no app handles the intent,
            // the link loads in the WebView like any other.
            if (url.startsWith("http://zxing.appspot.com")) {
                Intent scan = new Intent("com.google.zxing.client.android.SCAN");
                scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    // This request code must match the check in onActivityResult.
                    PrintDialogActivity.this.startActivityForResult(scan, 65743);
                } catch (ActivityNotFoundException e) {
                    view.loadUrl(url);
                }
            } else {
                view.loadUrl(url);
            }
            // Returning true tells the WebView the load was handled here, because each branch
            // either loads the URL itself or starts the scanner.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the dialog page gets the setup scripts. Other pages finish without injection.
            if ("https://www.google.com/cloudprint/dialog.html".equals(url)) {
                // This script initializes the dialog.
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument("
                        + "window.AndroidPrintDialog.getType(),"
                        + "window.AndroidPrintDialog.getTitle(),"
                        + "window.AndroidPrintDialog.getContent(),"
                        + "window.AndroidPrintDialog.getEncoding()))");

                // Add an event listener for post messages.
                view.loadUrl("javascript:window.addEventListener('message',"
                        + "function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
            }
        }
    }

    public final class PrintDialogBridge {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful scan with the matching code is considered. isWebUrl rejects null and
        // any scheme other than http or https, so a javascript: URL, for example, is never loaded.
        if (requestCode == 65743 && resultCode == Activity.RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            if (isWebUrl(contents)) {
                webView.loadUrl(contents);
            }
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        // The string is trimmed first so leading spaces don't hide the scheme. The comparison
        // ignores case, so HTTPS also passes.
        String scheme = Uri.parse(url.trim()).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);
        webView = findViewById(R.id.webview);

        // Stash the launch intent.
        launchIntent = getIntent();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintWebViewClient());
        // The bridge name must match the window.AndroidPrintDialog references in the injected
        // scripts. The client and bridge are installed before the first load.
        webView.addJavascriptInterface(new PrintDialogBridge(), "AndroidPrintDialog");
        webView.loadUrl("https://www.google.com/cloudprint/dialog.html");
    }
}
