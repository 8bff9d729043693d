/*
 * Pushes are delivered as Play services would send them: a receive intent with string extras,
 * resolved to the service the manifest declares, then started through Robolectric. The shadow
 * NotificationManager then shows what was posted. A message push posts notification 200, which
 * opens the dashboard. Each voice push adds its own notification, which opens VoiceActivity with
 * the voice slug. An unknown or missing type posts nothing.
 */
package co.alrorio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.alrorio.AppWithBackend;
import co.alrorio.activities.DashboardActivity;
import co.alrorio.activities.VoiceActivity;

import com.google.android.gms.gcm.GcmListenerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes become notifications that open the dashboard or a voice. */
public class MyGCMListenerTest extends AppWithBackend {

    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a push as Play services would: an intent of its receive action to the service. */
    private void push(String... keysAndValues) {
        // setPackage limits resolution to this app's own services.
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(app.getPackageName());
        // Arguments are read as key and value pairs, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // resolveService returns null when no service handles the action, so a listener missing
        // from the manifest fails here with a NullPointerException.
        intent.setComponent(app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName());
        // startCommand goes through onStartCommand as a real delivery would, instead of calling a
        // handler directly.
        Robolectric.buildService(MyGCMListener.class, intent).create().startCommand(0, 1);
    }

    /** The activity a notification's tap opens (the last of its task stack). */
    private static Intent opens(Notification notification) {
        // A task-stack PendingIntent saves parent activities first and the target last.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    @Test
    public void messageAndVoicePushesPostNotificationsThatOpenTheirScreens() {
        push("type", "message", "title", "Hello", "text", "New voices today");
        // Message pushes are posted under id 200.
        Notification message = notifications.getNotification(200);
        assertEquals("Hello", shadowOf(message).getContentTitle().toString());
        assertEquals("New voices today", shadowOf(message).getContentText().toString());
        assertTrue(shadowOf(message.contentIntent).isActivityIntent());
        assertEquals(DashboardActivity.class.getName(), opens(message).getComponent().getClassName());

        push("type", "voice", "title", "Ana", "text", "monsoon", "voice", "slug1");
        push("type", "voice", "title", "Ana", "text", "sea", "voice", "slug2");
        // The map is copied because Map.of gives an immutable map and entries are removed below.
        Map<String, String> slugs = new HashMap<>(Map.of("monsoon", "slug1", "sea", "slug2"));
        // Three means one message plus two voices: the voice notifications neither replace each
        // other nor the message one.
        assertEquals(3, notifications.size());
        for (Notification notification : notifications.getAllNotifications()) {
            // Notifications are matched by text. The message's text is not in the map, so remove
            // returns null and that notification is skipped.
            String slug = slugs.remove(shadowOf(notification).getContentText().toString());
            if (slug != null) {
                assertEquals(VoiceActivity.class.getName(), opens(notification).getComponent().getClassName());
                assertEquals(slug, opens(notification).getStringExtra("voice"));
            }
        }
        // An empty map means each voice notification was found once.
        assertTrue(slugs.isEmpty());
    }

    @Test
    public void unknownOrMissingTypesPostNothing() {
        push("type", "promo", "title", "Hello", "text", "Buy");
        // This push has no type extra at all.
        push("title", "Hello", "text", "No type");
        assertEquals(0, notifications.size());
    }
}
