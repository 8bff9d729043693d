/*
 * Holds the app-wide objects, each created on first request: the analytics tracker, the MyAuth
 * state, the Retrofit REST adapter, two fonts and a Google API client used to read the last known
 * location. On creation it starts Crashlytics, makes sure a device UUID is stored and increments a
 * launch counter in the SHR_PREF_APP preferences. The REST adapter adds a bearer token header on
 * each request while MyAuth reports a login. clearUser writes an empty user back to storage and
 * rebuilds the adapter. The lazy getters are synchronized on the application, so concurrent first
 * calls create only one instance.
 */
package co.alrorio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import co.alrorio.models.MyAuth;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.okhttp.OkHttpClient;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class SYMRApp
        extends
        Application
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "SYMR_APP";

    /**
     * Created by getDefaultAuth; the tracker, the request interceptor and clearUser all read this
     * same instance.
     */
    private MyAuth mAuth;
    private String deviceID;
    private Typeface myFont, myFontMedium;
    private GoogleApiClient mGoogleClient;
    /**
     * Set only in onConnected, so it stays null until a Google API connection has delivered a last
     * known location.
     */
    private Location mLocation;
    private RestAdapter mRestAdapter;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        checkLaunch();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate runs, so classes in secondary dex files can be loaded
        // from the start.
        MultiDex.install(this);
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            // The tracker is configured from the global_tracker XML resource, and verbose logging
            // is switched on before it is created.
            mTracker = analytics.newTracker(R.xml.global_tracker);

            // The user ID is attached only at creation; setTracker applies it to a tracker that
            // already exists.
            if (getDefaultAuth().isLogged()) {
                mTracker.set("&uid", String.valueOf(getDefaultAuth().getId()));
            }
        }
        return mTracker;
    }

    /**
     * Does nothing if no tracker exists yet, because getDefaultTracker sets the user ID itself
     * when it creates one.
     */
    public void setTracker() {
        if (mTracker != null && getDefaultAuth().isLogged()) {
            mTracker.set("&uid", String.valueOf(getDefaultAuth().getId()));
        }
    }

    synchronized public MyAuth getDefaultAuth() {
        if (mAuth == null) {
            mAuth = new MyAuth(this);
        }
        return mAuth;
    }

    synchronized public RestAdapter getDefaultClient() {
        if (mRestAdapter == null) {
            setRestAdapter();
        }
        return mRestAdapter;
    }

    synchronized public void buildGoogleAPIClient() {
        // The client is built once, but connect runs on every call, so calling again after a
        // disconnect reconnects and can refresh mLocation.
        if (mGoogleClient == null) {
            mGoogleClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        try {
            mGoogleClient.connect();
        } catch (Exception e) {
        }
    }

    synchronized public Location getLocation() {
        return mLocation;
    }

    synchronized public Typeface getDefaultFont() {
        if (myFont == null) {
            myFont = Typeface.createFromAsset(getAssets(), "fonts/Dosis-Regular.ttf");
        }
        return myFont;
    }

    synchronized public Typeface getMediumFont() {
        if (myFontMedium == null) {
            myFontMedium = Typeface.createFromAsset(getAssets(), "fonts/Dosis-Medium.ttf");
        }
        return myFontMedium;
    }

    /**
     * Replaces any previous adapter. It uses the endpoint in the system property api.base.url if
     * one is set, and API_BASE_URL otherwise.
     */
    public void setRestAdapter() {
        OkHttpClient okHttpClient = new OkHttpClient();

        mRestAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(System.getProperty("api.base.url", Constants.API_BASE_URL))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The login check runs when each request is sent, not when the adapter is
                        // built, so a token saved later is still picked up.
                        if (getDefaultAuth().isLogged()) {
                            request.addHeader("Authorization", "Bearer " + getDefaultAuth().getToken());
                        }
                    }
                }).build();
    }

    /**
     * Runs once per process start; for example, a stored count of 4 becomes 5. apply writes the
     * new value in the background.
     */
    private void checkLaunch() {
        deviceID = checkDeviceID();
        SharedPreferences shrApp = getSharedPreferences(Constants.SHR_PREF_APP, Context.MODE_PRIVATE);
        int APP_OPENS = shrApp.getInt(Constants.PREF_APP_OPEN, 0);
        SharedPreferences.Editor editor = shrApp.edit();
        editor.putInt(Constants.PREF_APP_OPEN, APP_OPENS+1);
        editor.apply();
    }

    /**
     * The first call generates and stores a UUID; later calls return the stored one. commit writes
     * synchronously, so the read-back just after it finds the new value.
     */
    public String checkDeviceID() {
        SharedPreferences shrApp = getSharedPreferences(Constants.SHR_PREF_APP, Context.MODE_PRIVATE);
        String DEV_ID = shrApp.getString(Constants.PREF_APP_DEV, null);
        if (DEV_ID == null) {
            SharedPreferences.Editor editor = shrApp.edit();
            editor.putString(Constants.PREF_APP_DEV, UUID.randomUUID().toString());
            editor.commit();
            DEV_ID = shrApp.getString(Constants.PREF_APP_DEV, null);
        }
        return DEV_ID;
    }

    public String getDeviceID() {
        if (deviceID == null) {
            deviceID = checkDeviceID();
        }
        return deviceID;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // Without location permission this throws SecurityException, which is ignored, and
            // mLocation keeps its previous value.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
        } catch (SecurityException e) {
        }

        // The client is disconnected only once a location has been read; while none is available
        // it stays connected.
        if (mLocation != null) {
            try {
                mGoogleClient.disconnect();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        try {
            mGoogleClient.disconnect();
        } catch (Exception e) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        try {
            mGoogleClient.disconnect();
        } catch (Exception e) {
        }
    }

    public void clearUser() {
        MyAuth auth = getDefaultAuth();
        // Stores a user with the flag false, ID 0 and empty strings, saves it, then builds a fresh
        // REST adapter.
        auth.setUser(false, 0, "", "");
        auth.saveUser(this);
        setRestAdapter();
    }
}
