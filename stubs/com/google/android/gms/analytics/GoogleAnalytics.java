/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): the registry
 * serves play-services-analytics 17.0.0 without its play-services-analytics-impl, which holds this
 * class. Only what the app calls: the screens' start and stop are logged, unless the user opted out
 * (the pref_send_ana setting); nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    public static GoogleAnalytics instance;

    public boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public void reportActivityStart(Activity activity) {
        if (!appOptOut) {
            Log.i("GoogleAnalytics", "start " + activity.getClass().getSimpleName());
        }
    }

    public void reportActivityStop(Activity activity) {
        if (!appOptOut) {
            Log.i("GoogleAnalytics", "stop " + activity.getClass().getSimpleName());
        }
    }
}
