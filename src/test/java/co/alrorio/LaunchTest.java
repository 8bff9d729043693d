/*
 * Drives the launch path under Robolectric: it resolves the package's launcher intent, checks that
 * it targets the splash, and builds that activity. The tests check which services the splash
 * starts, and in what order, both signed out and signed in. They also check that the splash hands
 * over to the dashboard at one second and finishes. The last test checks that recreating the
 * application counts opens and keeps the device id.
 */
package co.alrorio;

import android.app.Activity;
import android.content.Intent;

import co.alrorio.activities.DashboardActivity;
import co.alrorio.services.DeviceSync;
import co.alrorio.services.TokenSync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the splash, which starts the syncs and opens the dashboard. */
public class LaunchTest extends AppWithBackend {

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void splashOpensDashboardAfterOneSecondAndStartsDeviceSync() {
        Activity splash = launch();
        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(DeviceSync.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // Signed out, DeviceSync is the only service started.
        assertNull("no token sync while signed out", shadowApp.getNextStartedService());

        // Nothing is started at 900 ms and the dashboard appears within the next 100 ms, which
        // pins the hand-over between 900 and 1000 ms.
        Harness.runFor(900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Harness.runFor(100);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInLaunchAlsoStartsTokenSync() throws Exception {
        // Signing in first saves the user, which is what makes the splash start TokenSync after
        // DeviceSync.
        Harness.signInApp(app, backend, "g-1", "Ana");
        launch();
        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(DeviceSync.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(TokenSync.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachLaunchCountsAnOpenAndKeepsTheDeviceId() {
        String device = app.getDeviceID();
        assertFalse(device.isEmpty());
        // The process starting again: the application is created anew over the same preferences.
        app.onCreate();
        // The application was already created once for the test, so one more onCreate makes two
        // opens.
        assertEquals(2, app.getSharedPreferences(Constants.SHR_PREF_APP, 0).getInt(Constants.PREF_APP_OPEN, 0));
        // checkDeviceID must return the stored id rather than a new one.
        assertEquals(device, app.checkDeviceID());
    }
}
