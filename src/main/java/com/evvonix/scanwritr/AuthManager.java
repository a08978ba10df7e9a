/*
 * Runs sign-in and registration as background tasks whose outcome is packed into a Result closure.
 * On completion, deliver clears running and either applies the Result to the attached screen or
 * parks it in pendingResult. All state is static and shared. A recreated screen must call init to
 * get the current page shown and any parked result replayed. detach keeps that state across
 * recreation, and release wipes it.
 */
package com.evvonix.scanwritr;

import android.net.Uri;

import org.json.JSONObject;

import app.pdfexport.BackgroundTask;

/**
 * Registers and signs in the app's account against the maker's service (/api/vanauth/v2/register/
 * and signin/, credentials in the Basic header, register's repeated password in a POSTed form) off
 * the main thread, and keeps the account screen's page and its last result text while
 * AccountSettingsActivity is recreated: the page shown before init is shown at init, and a result
 * that comes while no screen is attached is handed to the next one. Results go to the screen's
 * handleAuthResult / handleRegisterResult with 0 done, 1 refused (with the service's message), 2
 * service unavailable.
 */
public class AuthManager {

    public interface Result {
        void deliver(AccountSettingsActivity activity);
    }

    /**
     * Null while no screen is attached, which is why results are parked instead of delivered.
     */
    public static AccountSettingsActivity activity;
    public static int screen = 0;
    public static String lastMessage = null;
    public static boolean running = false;
    /**
     * Only one result is kept: a second one arriving while detached replaces the first.
     */
    public static Result pendingResult = null;

    public static void init(AccountSettingsActivity accountSettings) {
        activity = accountSettings;
        activity.showState(screen);
        if (pendingResult != null) {
            Result result = pendingResult;
            // Cleared before delivery so the same result is never handed over twice.
            pendingResult = null;
            result.deliver(activity);
        }
    }

    public static void detach() {
        activity = null;
    }

    /** The account screen is finished: the next one starts afresh. */
    public static void release() {
        activity = null;
        reset();
    }

    public static void reset() {
        screen = 0;
        lastMessage = null;
        pendingResult = null;
    }

    /** True when no sign-in or registration is under way, so a new one may start. */
    public static boolean isIdle() {
        return !running;
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    public static void showScreen(int state) {
        screen = state;
        if (activity != null) {
            activity.showState(state);
        }
    }

    public static void signIn(final String username, final String password) {
        // Set before the task starts and cleared only in deliver, so isIdle is false for the whole
        // round trip.
        running = true;
        new BackgroundTask<String, Void, Result>() {
            @Override
            protected Result doInBackground(String... params) {
                // A one-element array serves as an out parameter through which checkLogin returns
                // the service's JSON reply.
                final JSONObject[] reply = new JSONObject[1];
                AppUtils.LoginResult login = AppUtils.checkLogin("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/signin/",
                        username, password, true, reply);
                // An OK login that brings back no JSON reply falls through to code 2, unavailable.
                if (login == AppUtils.LoginResult.OK && reply[0] != null) {
                    final JSONObject json = reply[0];
                    // The returned lambda captures the reply values now and applies them later to
                    // whichever screen is attached. A reply without "activated" counts as
                    // activated.
                    return activity -> activity.handleAuthResult(0, json.optString("username", username),
                            json.optString("realname", username), json.optString("name"), json.optString("surname"),
                            password, json.optString("message"), json.optBoolean("activated", true));
                }
                if (login == AppUtils.LoginResult.INVALID_AUTH) {
                    final String message = message(reply[0], R.string.invalid_credentials);
                    return activity -> activity.handleAuthResult(1, username, null, "", "", password, message, false);
                }
                // Every login result other than OK with a reply, or INVALID_AUTH, is reported as
                // the service being unavailable.
                return activity -> activity.handleAuthResult(2, username, null, "", "", password, "", false);
            }

            @Override
            protected void onPostExecute(Result result) {
                deliver(result);
            }
        }.execute();
    }

    public static void register(final String username, final String password, final String confirm) {
        running = true;
        new BackgroundTask<String, Void, Result>() {
            @Override
            protected Result doInBackground(String... params) {
                final JSONObject[] reply = new JSONObject[1];
                // The extra argument is the URL-encoded form body that carries the repeated
                // password.
                AppUtils.LoginResult login = AppUtils.checkLogin("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/register/",
                        "confirm=" + Uri.encode(confirm), username, password, true, reply);
                if (login != AppUtils.LoginResult.OK || reply[0] == null) {
                    return activity -> activity.handleRegisterResult(2, username, password, "", "", "");
                }
                final JSONObject json = reply[0];
                final String message = message(json, R.string.evvonix_account_error);
                // A reply without "resultcode" counts as refused, since the default is 1.
                if (json.optInt("resultcode", 1) != 0) {
                    return activity -> activity.handleRegisterResult(1, username, password, "", "", message);
                }
                // Stored so getLastMessage still returns the registration message after the result
                // is consumed.
                lastMessage = message;
                return activity -> activity.handleRegisterResult(0, json.optString("username", username), password,
                        json.optString("name"), json.optString("surname"), message);
            }

            @Override
            protected void onPostExecute(Result result) {
                deliver(result);
            }
        }.execute();
    }

    public static String message(JSONObject reply, int fallback) {
        // org.json's optString gives "" for a missing key. So a null reply, an absent message or
        // an empty message all fall back to the string resource.
        String message = reply == null ? "" : reply.optString("message");
        return message.isEmpty() ? App.getAppContext().getString(fallback) : message;
    }

    public static void deliver(Result result) {
        // Cleared even when the result is parked, so a new request may start while no screen is
        // attached.
        running = false;
        if (activity != null) {
            result.deliver(activity);
        } else {
            pendingResult = result;
        }
    }
}
