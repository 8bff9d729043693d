/*
 * When the messaging token is refreshed, starts DeviceSync, which fetches the new token, finds it
 * differs from the saved one and registers it.
 */
package co.alrorio.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListener extends InstanceIDListenerService {
    public static final String TAG = "SYMR_GCM_ID_SERVICE";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, DeviceSync.class);
        startService(intent);
    }
}
