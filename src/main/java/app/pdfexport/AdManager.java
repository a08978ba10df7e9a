/*
 * Picks an ad network and loads one banner ad, keeping the outcome in static fields that every
 * caller shares. loadAdsIfAllowed asks a server for the network name on a background task, then on
 * the main thread loads an Amazon ad when that is allowed and has not failed, and otherwise an
 * AdMob ad. The two listeners report results to AppState and AppUtils.trackEvent and update the
 * shared flags. A successful load sets adLoaded, which blocks further loads until resetAdState. An
 * Amazon failure sets adFailed, which sends the next attempt to AdMob.
 */
package app.pdfexport;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.evvonix.scanwritr.AppState;
import com.evvonix.scanwritr.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class AdManager
{
    /**
     * Network name returned by the server. It stays null until a request succeeds, so a failed
     * lookup is retried on the next load.
     */
    public static String adNetwork = null;
    /**
     * Set only by the Amazon listener on failure, and cleared by any successful load or by
     * resetAdState.
     */
    public static boolean adFailed = false;
    public static boolean adLoaded = false;

    /**
     * AdMob callbacks pass 0 to AppState, where the Amazon listener passes 1.
     */
    public static AdListener admobListener = new AdListener()
    {
        @Override
        public void onAdFailedToLoad( int errorCode )
        {
            try
            {
                // No-fill and every other error code are logged under different labels. Both paths
                // then go on to the same onAdFailed call.
                if( errorCode == AdRequest.ERROR_CODE_NO_FILL )
                {
                    AppUtils.trackEvent( "ad", "no ad", "admob", null );
                }
                else
                {
                    AppUtils.trackEvent( "ad", "no network", "admob", null );
                }
                // An AdMob failure leaves adFailed as it is, so the next attempt still prefers
                // Amazon when it is enabled.
                AppState.onAdFailed( 0 );
            }
            catch( Throwable t )
            { AppUtils.logException( t ); }
        }
        @Override
        public void onAdLoaded()
        {
            try
            {
                // Clearing the failure flag first lets a later reload try Amazon again.
                resetFailureState();
                setAdLoaded( true );

                // onAdReceived runs after the flag updates, so AppState already sees adLoaded as
                // true.
                AppState.onAdReceived( 0 );
                AppUtils.trackEvent( "ad", "ad received", "admob", null );
            }
            catch( Throwable t )
            { AppUtils.logException( t ); }
        }

    };

    public static com.amazon.device.ads.AdListener amazonListener = new com.amazon.device.ads.AdListener()
    {
        @Override
        public void onAdExpanded( Ad ad ) {}
        @Override
        public void onAdCollapsed( Ad ad ) {}
        @Override
        public void onAdDismissed( Ad ad ) {}

        @Override
        public void onAdFailedToLoad( Ad ad, AdError adError )
        {
            try
            {
                // The no-fill split matches the AdMob listener, and the SDK message is also
                // logged. Setting adFailed below makes the next loadAdsIfAllowed skip Amazon and
                // use AdMob.
                AdError.ErrorCode code = adError.getCode();
                Log.w( "Amazon ADS", adError.getMessage() );
                if( code == AdError.ErrorCode.NO_FILL )
                {
                    AppUtils.trackEvent( "ad", "no ad", "amazon", null );
                }
                else
                {
                    AppUtils.trackEvent( "ad", "no network", "amazon", null );
                }
                setAdFailed( true );
                AppState.onAdFailed( 1 );
            }
            catch( Throwable t )
            { AppUtils.logException( t ); }
        }

        @Override
        public void onAdLoaded( Ad ad, AdProperties adProperties )
        {
            try
            {
                resetFailureState();
                setAdLoaded( true );

                AppState.onAdReceived( 1 );
                AppUtils.trackEvent( "ad", "ad received", "amazon", null );
            }
            catch( Throwable t )
            { AppUtils.logException( t ); }
        }
    };


    public static
    String getAdNetwork()
    { return adNetwork; }

    public static
    boolean isAdFailed()
    { return adFailed; }

    public static
    void loadAdsIfAllowed( final AdView adView, final AdLayout amazonAd, final Context context )
    {
        try
        {
            // Once an ad has loaded, later calls do nothing until resetAdState clears adLoaded.
            if( !adLoaded )
            {
                new BackgroundTask()
                {
                    @Override
                    public Object doInBackground( Object... params )
                    {
                        // Starts empty, so a failed lookup reaches onPostExecute as "", which
                        // matches no network and loads nothing.
                        String networkName = "";
                        try
                        {
                            // A cached name is reused, so the server is asked only until it first
                            // answers.
                            if( AdManager.getAdNetwork() == null )
                            { AdManager.setAdNetwork( requestAdNetwork() ); }

                            networkName = AdManager.getAdNetwork();
                        }
                        catch( Throwable t )
                        {}

                        return networkName;
                    }

                    @Override
                    public void onPostExecute( Object param )
                    {
                        try
                        {
                            String networkName = (String)param;
                            // Only the name "AdMob" triggers a load. Any other value, including
                            // "", leaves both views empty.
                            if( networkName.equals( "AdMob" ) )
                            {
                                // Amazon ads take precedence where supported, unless they failed before
                                if( AppUtils.isAmazonAdsEnabled( context )
                                    && !AdManager.isAdFailed()
                                    && amazonAd != null )
                                {
                                    AdManager.loadAmazonAd( amazonAd );
                                }
                                else
                                {
                                    AdManager.loadAdMob( adView );
                                }
                            }
                        }
                        catch( Throwable t )
                        {}
                    }
                }.execute();
            }
        }
        catch( Throwable t )
        {}
    }

    public static
    void loadAdMob( AdView adView )
    {
        try
        {
            // An empty test-device list is set as the global request configuration through
            // MobileAds before each request.
            ArrayList<String> testDevices = new ArrayList<String>();
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds( testDevices )
                    .build();
            MobileAds.setRequestConfiguration( requestConfiguration );

            // The listener is attached before loadAd, so the result of this request reaches
            // admobListener.
            adView.setAdListener( admobListener );
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd( adRequest );
        }
        catch( Throwable t )
        { AppUtils.logException(t); }
    }

    public static
    void loadAmazonAd( AdLayout adView )
    {
        try
        {
            adView.setListener( amazonListener );
            AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
            // Skips the request while the view is already loading or showing an ad, so repeated
            // calls don't stack requests.
            if( !( adView.isLoading() || adView.isShowing() ) )
            { adView.loadAd(adTargetingOptions); }
        }
        catch( Throwable t )
        { AppUtils.logException(t); }
    }

    public static
    void setAdNetwork( String network )
    { adNetwork = network; }

    public static
    void setAdLoaded( boolean loaded )
    { adLoaded = loaded; }

    public static
    void setAdFailed( boolean failed )
    { adFailed = failed; }

    public static
    void resetFailureState()
    { adFailed = false; }

    /**
     * Clears both flags so that the next loadAdsIfAllowed loads again and may try Amazon. The
     * cached network name is kept.
     */
    public static
    void resetAdState()
    {
        adFailed = false;
        adLoaded = false;
    }

    /**
     * Sends a small JSON body with the OS version to the host from AppUtils.getServerHost and
     * returns the "adNetwork" string from the JSON reply. Network errors surface as IOException,
     * and a reply without that key surfaces as JSONException; loadAdsIfAllowed swallows both. This
     * runs off the main thread there.
     */
    public static
    String requestAdNetwork() throws IOException, JSONException
    {
        URL url = new URL( "https://" + AppUtils.getServerHost() + "/api/vanad/v1/getadnetwork/" );
        String params = "{\"osVersion\":\"Android " + Build.VERSION.RELEASE + "\","
                + "\"appVersion\":\"TW 1.0\",\"tag\":\"\"}";
        HttpURLConnection httpUrlConn = (HttpURLConnection)url.openConnection();
        try
        {
            // Enabling output makes HttpURLConnection send the request as a POST carrying the body
            // written below.
            httpUrlConn.setDoOutput(true);
            httpUrlConn.setDoInput(true);
            // try-with-resources closes the writer and the request body stream before the response
            // is read.
            try( OutputStreamWriter wr = new OutputStreamWriter( httpUrlConn.getOutputStream() ) )
            {
                wr.write( params );
                wr.flush();
            }

            InputStream connIn = httpUrlConn.getInputStream();
            String data = AppUtils.readStream( connIn, true );
            JSONObject root = new JSONObject( data );
            return root.getString( "adNetwork" );
        }
        finally
        { httpUrlConn.disconnect(); }
    }

}
