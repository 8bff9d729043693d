/*
 * Launch screen that starts the DeviceSync service, and TokenSync too when MyAuth reports a login,
 * then opens DashboardActivity after a delay. Each resume reports a screen view to analytics.
 */
package co.alrorio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import co.alrorio.activities.DashboardActivity;
import co.alrorio.services.DeviceSync;
import co.alrorio.services.TokenSync;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SplashActivity extends Activity {

    private static final String TAG = "SYMR_ACT_SPLASH";
    private SYMRApp app;
    private Tracker mTracker;

    /**
     * Delay in milliseconds before the dashboard opens.
     */
    private final int SPLASH_SCREEN_TIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        app = (SYMRApp) getApplication();
        mTracker = app.getDefaultTracker();
        startDeviceService();
        if (app.getDefaultAuth().isLogged()) {
            startTokenService();
        }

        // The posted task opens the dashboard and then calls finish, so going back from the
        // dashboard does not return to this screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent homeIntent = new Intent(SplashActivity.this, DashboardActivity.class);
                startActivity(homeIntent);
                finish();
            }
        }, SPLASH_SCREEN_TIME);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Splash Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void startDeviceService() {
        Intent device = new Intent(this, DeviceSync.class);
        startService(device);
    }

    private void startTokenService() {
        Intent token = new Intent(this, TokenSync.class);
        startService(token);
    }
}
