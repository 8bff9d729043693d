/*
 * Records a listen on a voice in the background. The slug comes from the intent's voice extra, and
 * the request carries the device id, a hash built by CommonHelper from the device id and slug, and
 * the current coordinates when known. A missing extra skips the request, and neither the reply nor
 * an error changes any state.
 */
package co.alrorio.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import co.alrorio.SYMRApp;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.voice.listen.VoiceListenResponse;
import co.alrorio.rest.services.VoiceService;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListenSync extends IntentService {
    public static final String TAG = "SYMR_SVC_LSTN_SYNC";

    public ListenSync() {
        super("ListenSync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra is named voice here, whereas HarkSync reads shout, so callers must use the
        // matching key.
        String voice_id = intent.getStringExtra("voice");
        if(voice_id != null) {
            this.syncListen(voice_id);
        }
    }

    private void syncListen(String slug) {
        final SYMRApp app = (SYMRApp) this.getApplication();
        RestAdapter client = app.getDefaultClient();
        VoiceService service = client.create(VoiceService.class);
        String device_id = app.getDeviceID();
        // With no location from the app, both coordinates go out as empty strings.
        String latitude = "";
        String longitude = "";
        Location location = app.getLocation();
        if(location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        service.listen(device_id,
                CommonHelper.getListenKey(device_id, slug),
                slug,
                latitude,
                longitude,
                new Callback<VoiceListenResponse>() {
                    @Override
                    public void success(VoiceListenResponse listenResponse, Response response) {
                        if(listenResponse.isSuccess()) {
                            // Do nothing. Listen is a background task
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // We cannot do anything in failure as listen is a background task
                    }
                }
        );
    }
}
