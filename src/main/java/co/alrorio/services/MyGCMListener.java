/*
 * Turns incoming cloud messages into system notifications. The type field in the message data
 * picks the kind: message opens the dashboard, voice opens the voice screen for the voice id
 * carried in the data, and any other or missing type is ignored. Both kinds build a back stack, so
 * pressing back from the opened screen returns through its parent activities. Both also play the
 * default sound, vibration and lights and dismiss themselves when tapped.
 */
package co.alrorio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import co.alrorio.R;
import co.alrorio.activities.DashboardActivity;
import co.alrorio.activities.VoiceActivity;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGCMListener extends GcmListenerService {
    public static final String TAG = "GCM_LISTNER";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "Message Recieved " + data);

        String push_type = data.getString("type");

        // Keys are read with getString, so a missing title or text leaves that notification field
        // null rather than failing.
        if(push_type != null) {
            if(push_type.equals("message")) {
                this.showMessage(data.getString("title"), data.getString("text"));
            } else if(push_type.equals("voice")) {
                this.showVoice(data.getString("title"), data.getString("text"), data.getString("voice"));
            }
        }
    }

    private void showMessage(String title, String text) {
        // The dashboard intent carries no extras, so every message notification opens the same
        // screen.
        Intent mainIntent = new Intent(this, DashboardActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // addParentStack reads the parent chain declared for the activity in the manifest, so the
        // dashboard opens above its declared parents.
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(mainIntent);
        // Message notifications use request code 100; FLAG_ONE_SHOT lets the intent fire only
        // once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(100, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_voice_fab)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getApplication().getResources(),
                                R.mipmap.ic_launcher))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 200 means a new message notification replaces any earlier one still on
        // screen.
        mNotificationManager.notify(200, mBuilder.build());
    }

    private void showVoice(String title, String text, String voice) {
        Intent voiceIntent = new Intent(this, VoiceActivity.class);
        // The voice id from the push data is passed on unchanged, under the same key it arrived
        // with.
        voiceIntent.putExtra("voice", voice);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(VoiceActivity.class);
        stackBuilder.addNextIntent(voiceIntent);
        // Random id so several voice notifications can be shown at once; it is also the request
        // code, so each keeps its own voice (extras do not tell pending intents apart).
        int notify_id = (int) Math.floor(1000 + Math.random() * 9000);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notify_id, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_voice_fab)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getApplication().getResources(),
                                R.mipmap.ic_launcher))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(notify_id, mBuilder.build());
    }
}
