package co.alrorio.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.models.GoogleUser;
import co.alrorio.models.MyAuth;
import co.alrorio.rest.models.auth.google.AuthGoogleResponse;
import co.alrorio.rest.models.auth.google.Login;
import co.alrorio.rest.services.AuthService;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.pnikosis.materialishprogress.ProgressWheel;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "SYMR_ACT_LOGIN";
    private static final int RC_SIGN_IN = 99;
    protected SYMRApp app;
    private Toolbar mToolbar;
    private Tracker mTracker;
    private GoogleApiClient mGoogleApiClient;
    private CardView mGoogleButton;
    private ProgressWheel mLoginProgress;
    private GoogleUser googleUser;
    private boolean mIsResolving = false;
    private boolean mShouldResolve = false;
    private boolean hasPermissions = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        app = (SYMRApp) getApplication();
        mTracker = app.getDefaultTracker();

        mToolbar = (Toolbar) findViewById(R.id.toolbarCenter);

        // Configure sign-in to request the user's email addresses and profile information.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestProfile().requestId().build();

        // Build a GoogleApiClient for Google Sign In.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        setView();
    }

    private void setView() {
        setSupportActionBar(mToolbar);
        TextView title = (TextView) mToolbar.findViewById(R.id.toolbarTitle);
        title.setTypeface(app.getDefaultFont());
        title.setText(R.string.title_activity_login);

        TextView googleText = (TextView) findViewById(R.id.googleButtonText);
        googleText.setTypeface(app.getMediumFont());

        mGoogleButton = (CardView) findViewById(R.id.googleLogin);
        mLoginProgress = (ProgressWheel) findViewById(R.id.loginProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check if we can silently sign in the current user.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently and get a user
            // this allows the user to not have to re-sign in every time.
            showProgress();
            opr.setResultCallback(
                    new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                            hideProgress();
                            handleSignInResult(googleSignInResult);
                        }
                    }
            );
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            googleUser = new GoogleUser(acct.getId(), acct.getDisplayName(), acct.getEmail());
            loginGoogleUser(googleUser);
        } else {
            // if we can't then show the google button to allow the user
            // to sign in manually
            hideProgress();
            showMessage(getString(R.string.error_google_credentials));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    public void googleLogin(View view) {
        if (hasPermissions) {
            doGoogleLogin();
        } else {
            checkAccountPermissions();
        }
    }

    private void doGoogleLogin() {
        showProgress();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void checkAccountPermissions() {
        // check for permission is granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 20);
        } else {
            hasPermissions = true;
            doGoogleLogin();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Could not connect to Google Play Services.  The user needs to select an account,
        // grant permissions or resolve an error in order to sign in. Refer to the javadoc for
        // ConnectionResult to see possible error codes.
        if (!mIsResolving && mShouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, RC_SIGN_IN);
                    mIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    mIsResolving = false;
                    mGoogleApiClient.connect();
                }
            } else {
                //could not connect show the google button
                hideProgress();
                GoogleApiAvailability.getInstance().showErrorNotification(app, connectionResult.getErrorCode());
                showMessage(getString(R.string.error_google_connection));
            }
        } else {
            hideProgress();
        }
    }

    //show progress and hide login button
    private void showProgress() {
        mLoginProgress.setVisibility(View.VISIBLE);
        mGoogleButton.setVisibility(View.GONE);
    }

    //hide progress and show login button
    private void hideProgress() {
        mGoogleButton.setVisibility(View.VISIBLE);
        mLoginProgress.setVisibility(View.GONE);
    }

    private void showMessage(String message) {
        Snackbar.make(mLoginProgress, message, Snackbar.LENGTH_LONG).show();
    }

    private void loginGoogleUser(GoogleUser user) {

        RestAdapter client = app.getDefaultClient();
        AuthService authService = client.create(AuthService.class);

        String device = app.getDeviceID();
        authService.google(user.getId(), user.getName(), user.getEmail(), device, CommonHelper.getGoogleKey(device, user.getEmail()), new Callback<AuthGoogleResponse>() {
            @Override
            public void success(AuthGoogleResponse authGoogleResponse, Response response) {
                if (authGoogleResponse.isSuccess()) {
                    MyAuth auth = app.getDefaultAuth();
                    Login login = authGoogleResponse.getData().getLogin();
                    auth.setUser(true, login.getId(), login.getName(), login.getToken());
                    auth.saveUser(app);

                    //rebuild the rest adapter
                    app.setRestAdapter();
                    //rebuild the tracker
                    app.setTracker();
                    //done login return to calling screen
                    doneLogin();
                } else {
                    hideProgress();
                    showMessage(authGoogleResponse.getData().getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgress();
                showMessage(getString(R.string.error_server_connection));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Login Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void doneLogin() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
