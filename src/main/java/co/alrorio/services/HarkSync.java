/*
 * Reports in the background that a shout, identified by the intent's shout extra, was harked. The
 * request carries the device id, a hash built from the device id and slug, and the current
 * coordinates. Without that extra the intent is ignored. The reply is not acted on either way, so
 * no local state changes.
 */
package co.alrorio.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import co.alrorio.SYMRApp;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.voice.hark.VoiceHarkResponse;
import co.alrorio.rest.services.VoiceService;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HarkSync extends IntentService {
    public static final String TAG = "SYMR_SVC_HRK_SYNC";

    public HarkSync() {
        super("HarkSync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String shout_id = intent.getStringExtra("shout");
        if(shout_id != null) {
            this.syncHark(shout_id);
        }
    }

    private void syncHark(String slug) {
        final SYMRApp app = (SYMRApp) this.getApplication();
        RestAdapter client = app.getDefaultClient();
        VoiceService service = client.create(VoiceService.class);
        String device_id = app.getDeviceID();
        // Coordinates stay empty strings when the app has no location, and the request is sent
        // anyway.
        String latitude = "";
        String longitude = "";
        Location location = app.getLocation();
        if(location != null) {
            // Coordinates are sent as decimal strings from String.valueOf; for example, 12.5
            // becomes "12.5".
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        service.hark(device_id,
            CommonHelper.getHarkKey(device_id, slug),
            slug,
            latitude,
            longitude,
            new Callback<VoiceHarkResponse>() {
                @Override
                public void success(VoiceHarkResponse harkResponse, Response response) {
                    if(harkResponse.isSuccess()) {
                        // Do nothing. Hark is a background task
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // We cannot do anything in failure as hark is a background task
                }
            }
        );
    }
}
