/*
 * The DeviceSync service is run by calling onHandleIntent directly. The test checks that the
 * InstanceID token reaches the test backend under this device's id, with a flag in the app's
 * shared preferences marking success. A token change reported to MyInstanceIDListener is expected
 * to start DeviceSync again. When the backend is down, the flag stays false and a tracker event
 * with 503 is logged, and the next run sends the same token again. The app and backend come from
 * AppWithBackend.
 */
package co.alrorio.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.alrorio.Constants;
import co.alrorio.AppWithBackend;
import co.alrorio.Harness;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The messaging token is registered with the backend, once, and again when it rotates. */
public class DeviceSyncTest extends AppWithBackend {

    /**
     * These are the app preferences that hold the synced flag the service writes.
     */
    private SharedPreferences prefs;
    private String device;

    @Before
    public void setUp() throws Exception {
        prefs = app.getSharedPreferences(Constants.SHR_PREF_APP, Context.MODE_PRIVATE);
        // The backend stores tokens per device, so the id is read once and used in each lookup.
        device = app.getDeviceID();
    }

    private void sync(Intent intent) {
        // After create, onHandleIntent runs on the test thread instead of being queued by
        // startService.
        Robolectric.buildService(DeviceSync.class, intent).create().get().onHandleIntent(intent);
    }

    private boolean synced() {
        // An unset flag reads as false, so a fresh install counts as unsynced.
        return prefs.getBoolean(Constants.PREF_APP_CLD_SYNC, false);
    }

    private String token() {
        // The token is read from the preferences InstanceID uses, so the test compares against
        // what the service would find there.
        return app.getSharedPreferences(InstanceID.PREFS_NAME, Context.MODE_PRIVATE).getString(InstanceID.PREF_TOKEN, null);
    }

    @Test
    public void registersTheTokenOnceAndAgainWhenItRotates() {
        sync(new Intent(app, DeviceSync.class));
        // The flag is polled instead of read once, because the send is waited for before anything
        // is asserted.
        Harness.waitFor(this::synced);
        assertEquals(token(), backend.cloudToken(device));

        sync(new Intent(app, DeviceSync.class)); // nothing sent: a call clears the flag first
        assertTrue(synced());

        // A different token is stored under the key token() reads, standing for a rotation.
        app.getSharedPreferences(InstanceID.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(InstanceID.PREF_TOKEN, "rotated").commit();
        Intent refresh = new Intent(InstanceIDListenerService.ACTION_INSTANCE_ID);
        // startCommand delivers the refresh action to the listener, which is expected to start
        // DeviceSync. Robolectric only records that start, so it is collected next.
        Robolectric.buildService(MyInstanceIDListener.class, refresh).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceSync.class.getName(), started.getComponent().getClassName());
        // The recorded intent is run by hand, since a service started under Robolectric does not
        // run by itself.
        sync(started);
        Harness.waitFor(() -> synced() && "rotated".equals(backend.cloudToken(device)));
    }

    @Test
    public void aFailedRegistrationStaysUnsyncedAndIsSentAgain() throws Exception {
        // The port is kept so the backend can restart at the same URL the app already uses.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        sync(new Intent(app, DeviceSync.class));
        // With no server there is no response, so the error value logged is 503.
        Harness.waitFor(() -> ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(l -> l.msg.contains("&ea=error &el=device-register &ev=503")));
        assertFalse(synced());

        // The backend comes back on the same port, so the next run reaches it.
        backend.start(port);
        sync(new Intent(app, DeviceSync.class)); // the same token, still unsynced: sent again
        Harness.waitFor(this::synced);
        assertEquals(token(), backend.cloudToken(device));
    }
}
