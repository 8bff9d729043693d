/*
 * Checks tracker hits by reading what the app logs under the "Tracker" tag, where each hit is a
 * message of &-separated fields. One test opens every screen after a sign-in and expects that
 * screen's screenview hit with the user's id. The other test points the app at a path the stub
 * backend lacks, then at a stopped backend, and expects device-register error events carrying the
 * HTTP status.
 */
package co.alrorio;

import android.app.Activity;
import android.content.Intent;

import co.alrorio.activities.DashboardActivity;
import co.alrorio.activities.FilterActivity;
import co.alrorio.activities.LoginActivity;
import co.alrorio.activities.TaggingActivity;
import co.alrorio.activities.VoiceActivity;
import co.alrorio.rest.models.auth.google.Login;
import co.alrorio.services.DeviceSync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Screens and failed service calls send their hits to the tracker. */
public class AnalyticsTest extends AppWithBackend {

    /**
     * All tracker log messages so far, in logged order.
     */
    private static List<String> hits() {
        return ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static String lastHit() {
        List<String> hits = hits();
        // Returns null when nothing has been logged, so an equality check fails rather than
        // throwing.
        return hits.isEmpty() ? null : hits.get(hits.size() - 1);
    }

    @Test
    public void eachScreenSendsItsViewWithTheSignedInUser() throws Exception {
        Login ana = Harness.signInApp(app, backend, "g-ana", "Ana");
        Object[][] screens = {
                {SplashActivity.class, "Splash Screen"}, {DashboardActivity.class, "Home Screen"},
                {FilterActivity.class, "Filter Screen"}, {VoiceActivity.class, "Voice Screen"},
                {LoginActivity.class, "Login Screen"}, {TaggingActivity.class, "Tagging Screen"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) screen[0];
            // setup runs the activity through resume, by which point its screenview must already
            // be the last hit.
            Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
            assertEquals("&t=screenview &cd=" + screen[1] + " &uid=" + ana.getId(), lastHit());
        }
    }

    @Test
    public void failedDeviceRegistrationSendsItsStatus() {
        // A backend that has no such call, then none at all.
        System.setProperty("api.base.url", backend.url() + "gone/");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash starts DeviceSync; its intent is replayed by hand so that the service runs
        // inside the test.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(DeviceSync.class.getName(), sync.getComponent().getClassName());
        String event = "&t=event &cd=Splash Screen &ec=service &ea=error &el=device-register &ev=";
        Robolectric.buildService(DeviceSync.class, sync).create().startCommand(0, 1);
        // Waits on the main looper because the REST callback that sends the hit lands there; the
        // 404 comes from the unknown path.
        Harness.waitFor(() -> (event + "404").equals(lastHit()));

        backend.stop();
        // The same call with no server listening must report 503.
        Robolectric.buildService(DeviceSync.class, sync).create().startCommand(0, 1);
        Harness.waitFor(() -> (event + "503").equals(lastHit()));
    }
}
