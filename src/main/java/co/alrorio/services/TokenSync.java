/*
 * Refreshes the signed-in user's session token in the background. Only a logged-in user triggers
 * the request. A successful reply overwrites the stored id, name and token and saves them, while a
 * 401 error signs the user out. Other errors and unsuccessful replies leave the stored user
 * unchanged, and every error is also sent to analytics with its status code.
 */
package co.alrorio.services;

import android.app.IntentService;
import android.content.Intent;

import co.alrorio.SYMRApp;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.models.MyAuth;
import co.alrorio.rest.models.auth.refresh.AuthRefreshResponse;
import co.alrorio.rest.models.auth.refresh.Refresh;
import co.alrorio.rest.services.AuthService;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TokenSync extends IntentService {
    public static final String TAG = "SYMR_SRV_TKN_SYNC";
    /**
     * Set at the start of onHandleIntent and read later by the callbacks, so it must be assigned
     * before refreshToken runs.
     */
    private SYMRApp app;

    public TokenSync() {
        super("TokenSync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.app = (SYMRApp) this.getApplication();
        MyAuth user = app.getDefaultAuth();
        if(user.isLogged()) {
            this.refreshToken();
        }
    }

    private void refreshToken() {
        RestAdapter client = app.getDefaultClient();
        AuthService authService = client.create(AuthService.class);
        authService.refresh(new Callback<AuthRefreshResponse>() {
            @Override
            public void success(AuthRefreshResponse refreshResponse, Response response) {
                if(refreshResponse.isSuccess()) {
                    MyAuth user = app.getDefaultAuth();
                    Refresh refresh = refreshResponse.getData().getRefresh();
                    // The refreshed values replace the in-memory user, and saveUser then persists
                    // them through the app context.
                    user.setUser(true, refresh.getId(), refresh.getName(), refresh.getToken());
                    user.saveUser(app);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = CommonHelper.getErrorStatusCode(error);
                Tracker mTracker = app.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("service")
                        .setAction("error")
                        .setLabel("token-sync")
                        .setValue(error_code)
                        .build());
                // Only 401 clears the user; any other code, for example 500, keeps the stored user
                // as it is.
                if(error_code == 401) {
                    app.clearUser();
                }
            }
        });
    }
}
