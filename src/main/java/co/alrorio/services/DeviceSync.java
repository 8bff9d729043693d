/*
 * Runs as a background intent service that fetches the cloud messaging token and registers it with
 * the backend together with device details. State lives in the app preferences file: the last
 * token seen and a flag telling whether it reached the server. The flag is cleared before each
 * request and set only on a successful reply. A failed or interrupted registration is therefore
 * retried the next time the service runs, even though the token is unchanged. Errors and rejected
 * registrations are reported as analytics events.
 */
package co.alrorio.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import co.alrorio.Constants;
import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.device.register.DeviceRegisterResponse;
import co.alrorio.rest.services.DeviceService;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeviceSync extends IntentService {
    public static final String TAG = "SYMR_SVC_DEV_SYNC";

    public DeviceSync() {
        super("DeviceSync");
    }

    // Registers the cloud messaging token with the backend when it changed or was never synced.
    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            String saved_token = this.getCloudID();
            // The stored default is an empty string, so on the first run the fetched token always
            // differs and is both saved and registered.
            if(!token.equals(saved_token)) {
                this.saveToken(token);
                this.syncToken(token);
            } else if(!this.isCloudSynced()) {
                this.syncToken(token);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveToken(String token) {
        SharedPreferences myprefs = this.getSharedPreferences(Constants.SHR_PREF_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myprefs.edit();
        editor.putString(Constants.PREF_APP_CLD, token);
        editor.apply();
    }

    private void setSynced(boolean synced) {
        SharedPreferences myprefs = this.getSharedPreferences(Constants.SHR_PREF_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myprefs.edit();
        editor.putBoolean(Constants.PREF_APP_CLD_SYNC, synced);
        editor.commit();
    }

    private String getCloudID() {
        SharedPreferences myprefs = this.getSharedPreferences(Constants.SHR_PREF_APP, Context.MODE_PRIVATE);
        String cloud_id = myprefs.getString(Constants.PREF_APP_CLD, "");
        return cloud_id;
    }

    private boolean isCloudSynced() {
        SharedPreferences myprefs = this.getSharedPreferences(Constants.SHR_PREF_APP, Context.MODE_PRIVATE);
        boolean synced = myprefs.getBoolean(Constants.PREF_APP_CLD_SYNC, false);
        return synced;
    }

    private void syncToken(String token) {
        // Clearing the flag first means only a later success callback can mark the token as
        // synced.
        this.setSynced(false);
        final SYMRApp app = (SYMRApp) this.getApplication();
        RestAdapter client = app.getDefaultClient();
        DeviceService deviceService = client.create(DeviceService.class);
        String device_id = app.getDeviceID();
        // The hash field is derived from the device id by CommonHelper, and the SDK level,
        // manufacturer, model and product come from Build.
        deviceService.register(
            device_id,
            token,
            CommonHelper.getDeviceKey(device_id),
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.PRODUCT,
            new Callback<DeviceRegisterResponse>() {
                @Override
                public void success(DeviceRegisterResponse registerResponse, Response response) {
                    // A reply that arrives but reports no success leaves the flag false and logs a
                    // failure event without a code.
                    if(registerResponse.isSuccess()) {
                        DeviceSync.this.setSynced(true);
                    } else {
                        DeviceSync.this.registerFailureAnalytics();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network or HTTP errors log an error event whose value is the status code
                    // taken from the error.
                    int error_code = CommonHelper.getErrorStatusCode(error);
                    DeviceSync.this.registerErrorAnalytics(error_code);
                }
            }
        );
    }

    private void registerErrorAnalytics(int error_code) {
        SYMRApp app = (SYMRApp) this.getApplication();
        Tracker mTracker = app.getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("service")
                .setAction("error")
                .setLabel("device-register")
                .setValue(error_code)
                .build());
    }

    private void registerFailureAnalytics() {
        SYMRApp app = (SYMRApp) this.getApplication();
        Tracker mTracker = app.getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("service")
                .setAction("failure")
                .setLabel("device-register")
                .build());
    }
}
