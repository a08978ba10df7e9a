/*
 * Deletes the user's account in stages. It reads the stored credentials and verifies them with a
 * test login in LoginTask. It then asks the checkuser endpoint whether the account exists, is
 * activated and is already being deleted, and after the user confirms, DeleteRequestTask calls the
 * requestdelete endpoint. Each background task returns "OK", "ERR" or null, and its onPostExecute
 * handler turns that into a dialog and a DeleteCallback result. Because checkUser runs inside
 * LoginTask's background work, it posts its dialogs through the main-looper Handler. fetchContent
 * sends every request as a form POST, with the URL's query moved into the body.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import account.PasswordUpgrader;
import account.UpgradeMode;
import auth.GoogleAuthConfig;
import app.pdfexport.BackgroundTask;

public class AccountDeleter {
  /**
   * Receives the flow's outcome: true when the delete request was sent, or when checkUser found
   * the account already deleted or already being deleted; false on any error or on cancel.
   */
  public interface DeleteCallback {
    void onResult(boolean deleted);
  }

  public final Context context;
  public final DeleteCallback callback;
  public final Handler handler;

  public AccountDeleter(Context context, DeleteCallback callback) {
    this.context = context;
    this.callback = callback;
    // Bound to the main looper so that checkUser, which is called from LoginTask.doInBackground,
    // can post its dialogs and the confirmation prompt to the main thread.
    this.handler = new Handler(context.getMainLooper());
  }

  /**
   * These static pass-throughs let the inner task classes reach the outer instance's fields and
   * methods.
   */
  public static DeleteCallback getCallback(AccountDeleter deleter) {
    return deleter.callback;
  }

  public static Context getContext(AccountDeleter deleter) {
    return deleter.context;
  }

  public static String fetchContentFor(AccountDeleter deleter, String urlString) throws java.io.IOException {
    return deleter.fetchContent(urlString);
  }

  public static void showErrorDialogFor(AccountDeleter deleter, Context context) {
    deleter.showErrorDialog(context);
  }

  public static void showMessageDialogFor(AccountDeleter deleter, Context context, int messageResId) {
    deleter.showMessageDialog(context, messageResId);
  }

  public static String checkUserFor(AccountDeleter deleter, String username, String password) {
    return deleter.checkUser(username, password);
  }

  public void loginWithStoredCredentials() {
    try {
      String username = AppUtils.getStringPref("evvonix_username", "");
      String password = AppUtils.getStringPref("evvonix_password", "");
      // The real username is read only when a stored username exists; otherwise usernameReal stays
      // empty and the error path below runs.
      String usernameReal = username.isEmpty() ? "" : AppUtils.getStringPref("evvonix_username_real", "");

      if (usernameReal.isEmpty()) {
        // Only the error dialog is shown here; the callback is not called on this path or in the
        // catch below.
        showErrorDialog(context);
      } else {
        // The params array is empty; the task works from the username and password it was
        // constructed with.
        new LoginTask(username, password).execute(new String[0]);
      }
    } catch (Throwable e) {
      showErrorDialog(context);
      AppUtils.logException(e);
    }
  }

  public class LoginTask extends BackgroundTask {
    /**
     * Not final because loginAndVerify may replace it with a fresh token or an upgraded password,
     * which is then saved.
     */
    public String password;
    public final String username;

    public LoginTask(String username, String password) {
      this.username = username;
      this.password = password;
    }

    @Override
    public Object doInBackground(Object[] params) {
      return loginAndVerify((String[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
      handleLoginResult((String) result);
    }

    public String loginAndVerify(String... params) {
      // Starts as "ERR", so INVALID_AUTH and WS_UNAVAILABLE, which only break out of the switch,
      // still return "ERR".
      String result = "ERR";
      try {
        // Passed to checkLogin with the test URL; its contents are not read afterwards in this
        // method.
        JSONObject[] responseHolder = new JSONObject[1];
        String testUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2/test/?platformid=" + App.getPlatformId();
        AppUtils.LoginResult loginResult = AppUtils.checkLogin(testUrl, this.username, this.password, true, responseHolder);
        // For google_auth, a rejected password is replaced by a new token from GoogleAuthConfig
        // and the login is retried once; a null token leaves INVALID_AUTH and a null password.
        if (loginResult == AppUtils.LoginResult.INVALID_AUTH && this.username.equals("google_auth")) {
          String token = GoogleAuthConfig.getToken();
          this.password = token;
          if (token != null) {
            loginResult = AppUtils.checkLogin(testUrl, this.username, token, true, responseHolder);
          }
        } else if (loginResult == AppUtils.LoginResult.INVALID_AUTH && this.username.equals("evvonix_auth")) {
          // For the token-style username, the stored value is run through PasswordUpgrader; an
          // empty error saves the upgraded value and marks the login OK without a second server
          // check.
          PasswordUpgrader.UpgradeResult upgradeResult = new PasswordUpgrader().upgrade(UpgradeMode.DEFAULT, this.password, "");
          if (upgradeResult.error.isEmpty()) {
            AppUtils.setStringPref("evvonix_password", upgradeResult.password);
            this.password = upgradeResult.password;
            loginResult = AppUtils.LoginResult.OK;
          }
        }
        // Any LoginResult other than the three named cases returns "ERR" at once; only OK goes on
        // to checkUser.
        switch (loginResult) {
          case INVALID_AUTH:
          case WS_UNAVAILABLE:
            break;
          case OK:
            // The credentials are saved before checkUser so that a replaced token or upgraded
            // password persists even if the check fails.
            AppUtils.setStringPref("evvonix_username", this.username);
            AppUtils.setStringPref("evvonix_password", this.password);
            result = AccountDeleter.checkUserFor(AccountDeleter.this, this.username, this.password);
            break;
          default:
            return "ERR";
        }
        return result;
      } catch (Throwable e) {
        AppUtils.logException(e);
        return "ERR";
      }
    }

    public void handleLoginResult(String result) {
      // null means the confirmation dialog reports the outcome itself
      if (result == null) {
        return;
      }
      try {
        // "OK" means checkUser has already posted its own message, for example the
        // already-being-deleted dialog when deleting, userExists and userActivated are all true,
        // so only the callback fires; "ERR" adds the error dialog.
        if (result.equals("OK")) {
          AccountDeleter.getCallback(AccountDeleter.this).onResult(true);
        } else {
          AccountDeleter.showErrorDialogFor(AccountDeleter.this, AccountDeleter.getContext(AccountDeleter.this));
          AccountDeleter.getCallback(AccountDeleter.this).onResult(false);
        }
      } catch (Throwable e) {
        AppUtils.logException(e);
        AccountDeleter.showErrorDialogFor(AccountDeleter.this, AccountDeleter.getContext(AccountDeleter.this));
        AccountDeleter.getCallback(AccountDeleter.this).onResult(false);
      }
    }
  }

  public final void confirmDelete(final String username, final String password) {
    try {
      // The Delete button starts the request task and Cancel reports false; if the dialog cannot
      // be shown, the callback gets false here.
      AppUtils.showConfirmDialog(this.context, R.string.evvonix_account_delete, R.string.evvonix_account_delete_prompt, false, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
          AccountDeleter.this.startDeleteRequest(username, password, dialogInterface, i);
        }
      }, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
          AccountDeleter.this.onCancelDelete(dialogInterface, i);
        }
      }, R.string.delete, R.string.cancel);
    } catch (Throwable e) {
      AppUtils.logException(e);
      this.callback.onResult(false);
    }
  }

  public class DeleteRequestTask extends BackgroundTask {
    public final String username;
    public final String password;

    public DeleteRequestTask(String username, String password) {
      this.username = username;
      this.password = password;
    }

    @Override
    public Object doInBackground(Object[] params) {
      return requestDeleteInBackground((String[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
      handleDeleteResult((String) result);
    }

    public String requestDeleteInBackground(String... params) {
      try {
        // The token-style username sends the password as evvonix_token, and every other username
        // sends username and password; fetchContent moves these parameters into the POST body.
        String url = this.username.equals("evvonix_auth") ? Uri.parse("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/requestdelete/").buildUpon().appendQueryParameter("return_deleting_info", "yes").appendQueryParameter("evvonix_token", this.password).build().toString() : Uri.parse("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/requestdelete/").buildUpon().appendQueryParameter("return_deleting_info", "yes").appendQueryParameter("username", this.username).appendQueryParameter("password", this.password).build().toString();
        // The response body is ignored: any request that completes counts as "OK", and any
        // exception, including an HTTP error status raised by the connection's input stream,
        // yields "ERR".
        AccountDeleter.fetchContentFor(AccountDeleter.this, url);
        return "OK";
      } catch (Throwable e) {
        AppUtils.logException(e);
        return "ERR";
      }
    }

    public void handleDeleteResult(String result) {
      try {
        // Never null here, because requestDeleteInBackground returns only "OK" or "ERR".
        if (result.equals("OK")) {
          AccountDeleter.showMessageDialogFor(AccountDeleter.this, AccountDeleter.getContext(AccountDeleter.this), R.string.evvonix_account_delete_started);
          AccountDeleter.getCallback(AccountDeleter.this).onResult(true);
        } else {
          AccountDeleter.showErrorDialogFor(AccountDeleter.this, AccountDeleter.getContext(AccountDeleter.this));
          AccountDeleter.getCallback(AccountDeleter.this).onResult(false);
        }
      } catch (Throwable e) {
        AppUtils.logException(e);
        AccountDeleter.showErrorDialogFor(AccountDeleter.this, AccountDeleter.getContext(AccountDeleter.this));
        AccountDeleter.getCallback(AccountDeleter.this).onResult(false);
      }
    }
  }

  /**
   * The dialog and button index are unused; the signature only matches the click listener.
   */
  public final void startDeleteRequest(String username, String password, DialogInterface dialogInterface, int i) {
    new DeleteRequestTask(username, password).execute(new String[0]);
  }

  public final void onCancelDelete(DialogInterface dialogInterface, int i) {
    this.callback.onResult(false);
  }

  /**
   * Reached through the handler from checkUser when the account is missing or not activated.
   */
  public final void showAlreadyDeleted() {
    showMessageDialog(this.context, R.string.evvonix_account_already_deleted);
  }

  public final void showAlreadyBeingDeleted() {
    showMessageDialog(this.context, R.string.evvonix_account_already_being_deleted);
  }

  /**
   * Posted to the main thread by checkUser, so the prompt appears only after the login check has
   * passed.
   */
  public final void reconfirmDelete(final String username, final String password) {
    confirmDelete(username, password);
  }

  /** POSTs the fields of urlString's query (the credentials among them) as a form, so that no URL, and no log of one, holds them. */
  public final String fetchContent(String urlString) throws java.io.IOException {
    Uri uri = Uri.parse(urlString);
    // The query is stripped from the connection URL and sent as the body instead, e.g.
    // …/checkuser/?return_deleting_info=yes&username=ann&password=x connects to …/checkuser/ and
    // posts return_deleting_info=yes&username=ann&password=x.
    java.net.URL url = new java.net.URL(uri.buildUpon().clearQuery().build().toString());
    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.connect();
    try {
      java.io.OutputStream out = conn.getOutputStream();
      // appendQueryParameter has already percent-encoded each value, so the raw encoded query can
      // be written as the form body unchanged.
      out.write(uri.getEncodedQuery().getBytes("UTF-8"));
      out.close();
      java.io.InputStream in = conn.getInputStream();
      return AppUtils.readStream(in, true);
    } finally {
      // Runs in finally so the connection is released even when writing or reading throws.
      conn.disconnect();
    }
  }

  /**
   * A non-cancelable dialog with a do-nothing OK, so the user must tap OK to dismiss it; a failure
   * to show it is only logged.
   */
  public final void showErrorDialog(Context context) {
    try {
      new AlertDialog.Builder(context)
          .setTitle(R.string.evvonix_account_delete)
          .setMessage(R.string.evvonix_account_delete_error)
          .setCancelable(false)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
              // Do nothing on OK.
            }
          })
          .show();
    } catch (Throwable e) {
      AppUtils.logException(e);
    }
  }

  /**
   * Same as showErrorDialog, but with a caller-chosen message, such as the delete-started or
   * already-deleted text.
   */
  public final void showMessageDialog(Context context, int messageResId) {
    try {
      new AlertDialog.Builder(context)
          .setTitle(R.string.evvonix_account_delete)
          .setMessage(messageResId)
          .setCancelable(false)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
              // Do nothing on OK.
            }
          })
          .show();
    } catch (Throwable e) {
      AppUtils.logException(e);
    }
  }

  public final String checkUser(final String username, final String password) {
    try {
      String urlString;
      if (username.equals("evvonix_auth")) {
        Uri uri = Uri.parse("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/checkuser/").buildUpon()
            .appendQueryParameter("return_deleting_info", "yes")
            .appendQueryParameter("evvonix_token", password)
            .build();
        urlString = uri.toString();
      } else {
        Uri uri = Uri.parse("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/checkuser/").buildUpon()
            .appendQueryParameter("return_deleting_info", "yes")
            .appendQueryParameter("username", username)
            .appendQueryParameter("password", password)
            .build();
        urlString = uri.toString();
      }
      String response = fetchContent(urlString);
      JSONObject json = new JSONObject(response);
      // getBoolean throws if any of the three keys is missing or not a boolean; the catch then
      // returns "ERR".
      boolean deleting = json.getBoolean("deleting");
      boolean userExists = json.getBoolean("userExists");
      boolean userActivated = json.getBoolean("userActivated");
      // Decision table: exists, activated and deleting gives the being-deleted dialog and "OK";
      // exists and activated but not deleting gives the confirmation prompt and null; anything
      // else, e.g. userExists true but userActivated false, gives the already-deleted dialog and
      // "OK".
      if (userExists && userActivated) {
        if (deleting) {
          // Posted rather than shown directly because this method runs within LoginTask's
          // background work.
          handler.post(new Runnable() {
            @Override
            public final void run() {
              showAlreadyBeingDeleted();
            }
          });
          return "OK";
        }
        // The confirmation dialog delivers the final result, so no result here.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            reconfirmDelete(username, password);
          }
        });
        return null;
      }
      handler.post(new Runnable() {
        @Override
        public final void run() {
          showAlreadyDeleted();
        }
      });
      return "OK";
    } catch (Throwable e) {
      AppUtils.logException(e);
      return "ERR";
    }
  }
}
