/*
 * Home screen that shows featured and latest voices as two tab pages, with a player panel above
 * them. On each resume it asks VoiceService for any list not yet marked loaded, keeps the returned
 * voices and hands them to the matching VoicesFragment. The fragments call back with a type string
 * and a position: showVoice opens VoiceActivity with the voice's slug, and playVoice streams its
 * file through a MediaPlayer. While audio plays, a PlayerObserver thread updates the progress
 * wheel. When playback completes, the page's listen count is raised, the listen is sent to
 * ListenSync and clearPlayer tears the player down; clearPlayer also runs on pause.
 */
package co.alrorio.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.alrorio.Constants;
import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.adapters.VoicesPager;
import co.alrorio.fragments.VoicesFragment;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.voice.list.Voice;
import co.alrorio.rest.models.voice.list.VoicesListResponse;
import co.alrorio.rest.services.VoiceService;
import co.alrorio.services.ListenSync;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DashboardActivity extends AppCompatActivity {

    private static final String TAG = "SYMR_ACT_DASH";
    private SYMRApp app;
    private VoicesFragment featuredPage, latestPage;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * checkLoaded requests again, on every resume, any list whose flag is still false;
     * showFeatured sets loadedFeatured.
     */
    private Boolean loadedFeatured = false, loadedLatest = false;
    /**
     * The fragments report positions as indexes into these lists, and each successful response
     * replaces the whole list.
     */
    private List<Voice> featured = new ArrayList<>(), latest = new ArrayList<>();
    private FloatingActionButton mAction;
    private Tracker mTracker;
    private TextView mTitle;
    private ProgressWheel mProgress;
    /**
     * Only the most recent observer is kept here; clearPlayer stops it before the player is
     * released.
     */
    private PlayerObserver mObserver = null;
    private MediaPlayer mPlayer;
    private FrameLayout mPlayerCont;
    /**
     * mType and mPosition record which list and index playVoice started, so onCompletion can find
     * the same voice again.
     */
    private String mType;
    private int mPosition;
    private VPlayerPrepared mPrepared;
    private VPlayerStopped mPlayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are made anew in setupBroadcastsPager, so the fragments saved with an earlier
        // screen (after a rotation, say) are not restored: the pager would show those, while the
        // voices went to pages never shown.
        super.onCreate(null);
        setContentView(R.layout.activity_dashboard);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (SYMRApp) getApplication();
        mTracker = app.getDefaultTracker();
        startLocationService();
        setInitialView();
    }

    /**
     * Any tap stops playback and hides the player panel completely; it does not pause.
     */
    public void togglePlaying(View v) {
        clearPlayer();
    }

    private void setInitialView() {
        mPrepared = new VPlayerPrepared();
        mPlayed = new VPlayerStopped();
        mProgress = (ProgressWheel) findViewById(R.id.playerProgress);
        mAction = (FloatingActionButton) findViewById(R.id.speakFAB);
        mPlayerCont = (FrameLayout) findViewById(R.id.playerCont);
        // The panel stays hidden until startVoice shows it.
        mPlayerCont.setVisibility(View.GONE);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(mToolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.toolbarTitle);
        mTitle.setTypeface(app.getDefaultFont());
        mTitle.setText(getString(R.string.title_activity_dashboard));

        viewPager = (ViewPager) findViewById(R.id.broadcastsPager);
        tabLayout = (TabLayout) findViewById(R.id.broadcastsTabs);
        setupBroadcastsPager(viewPager);
    }

    private void setupBroadcastsPager(ViewPager viewPager) {
        Log.d(TAG, "setting up pager");
        FragmentManager fm = getSupportFragmentManager();

        featuredPage = new VoicesFragment();
        Bundle fbundle = new Bundle();
        // These argument values must match the strings that showVoice, playVoice and startVoice
        // compare against.
        fbundle.putString("type", "featured");
        featuredPage.setArguments(fbundle);
        latestPage = new VoicesFragment();
        Bundle lbundle = new Bundle();
        lbundle.putString("type", "latest");
        latestPage.setArguments(lbundle);

        VoicesPager adapter = new VoicesPager(fm);
        // Tabs appear in the order the pages are added, so featured comes first.
        adapter.addFragment(featuredPage, getString(R.string.activity_dashboard_tab_featured));
        adapter.addFragment(latestPage, getString(R.string.activity_dashboard_tab_latest));

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        Log.d(TAG, "activity created");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground, and dropping the reference
        // means the next startVoice creates a new player.
        try {
            clearPlayer();
            mPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLoaded();
        mTracker.setScreenName("Home Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void checkLoaded() {
        if (!loadedFeatured) {
            loadFeatured();
        }
        if (!loadedLatest) {
            loadLatest();
        }
    }

    public void speakButton(View view) {
        Intent record = new Intent(this, RecordActivity.class);
        startActivity(record);
    }

    private void loadFeatured() {
        RestAdapter client = app.getDefaultClient();
        VoiceService service = client.create(VoiceService.class);
        service.featured(new Callback<VoicesListResponse>() {
            @Override
            public void success(VoicesListResponse voicesListResponse, Response response) {
                // If isSuccess is false, the server's own message is shown; network or HTTP
                // failures end in failure and show the generic connection error.
                if (voicesListResponse.isSuccess()) {
                    featured = voicesListResponse.getData().getVoices();
                    showFeatured();
                } else {
                    showMessage(voicesListResponse.getData().getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showMessage(getString(R.string.error_server_connection));
            }
        });
    }

    private void loadLatest() {
        RestAdapter client = app.getDefaultClient();
        VoiceService service = client.create(VoiceService.class);
        service.latest(new Callback<VoicesListResponse>() {
            @Override
            public void success(VoicesListResponse voicesListResponse, Response response) {
                if (voicesListResponse.isSuccess()) {
                    latest = voicesListResponse.getData().getVoices();
                    showLatest();
                } else {
                    showMessage(voicesListResponse.getData().getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showMessage(getString(R.string.error_server_connection));
            }
        });
    }

    private void showMessage(String message) {
        Snackbar.make(mAction, message, Snackbar.LENGTH_LONG).show();
    }

    private void showFeatured() {
        loadedFeatured = true;
        featuredPage.setVoices(featured);
    }


    private void showLatest() {
        latestPage.setVoices(latest);
    }

    /**
     * The location client is built only once the permission is held. Otherwise permission is
     * requested with code PER_SYMR_LOC, and onRequestPermissionsResult builds the client if it is
     * granted.
     */
    private void startLocationService() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.PER_SYMR_LOC);
        } else {
            app.buildGoogleAPIClient();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.PER_SYMR_LOC: {
                // An interrupted request returns empty arrays, so the length check keeps that case
                // from counting as a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.buildGoogleAPIClient();
                }
                return;
            }
        }
    }


    /**
     * An unknown type or an out-of-range position is ignored; for example, position 3 with three
     * featured voices does nothing.
     */
    public void showVoice(String type, int position) {
        if (type.equals("featured")) {
            if (position < featured.size()) {
                Voice voice = featured.get(position);
                if (voice != null) {
                    showVoiceEntity(voice);
                }
            }
        } else if (type.equals("latest")) {
            if (position < latest.size()) {
                Voice voice = latest.get(position);
                if (voice != null) {
                    showVoiceEntity(voice);
                }
            }
        }
    }

    /**
     * Uses the same checks as showVoice, and records mType and mPosition before playback starts so
     * completion can be matched to this voice.
     */
    public void playVoice(String type, int position) {
        if (type.equals("featured")) {
            if (position < featured.size()) {
                Voice voice = featured.get(position);
                if (voice != null) {
                    mType = type;
                    mPosition = position;
                    startVoice(voice, position, type);
                }
            }
        } else if (type.equals("latest")) {
            if (position < latest.size()) {
                Voice voice = latest.get(position);
                if (voice != null) {
                    mType = type;
                    mPosition = position;
                    startVoice(voice, position, type);
                }
            }
        }
    }

    private void showVoiceEntity(Voice voice) {
        Intent voiceIntent = new Intent(this, VoiceActivity.class);
        voiceIntent.putExtra("voice", voice.getSlug());
        startActivity(voiceIntent);
    }

    public void startVoice(Voice voice, int position, String type) {
        // Clearing first releases any previous player and resets both pages' playing markers
        // before the new row is marked.
        clearPlayer();
        mPlayerCont.setVisibility(View.VISIBLE);
        mProgress.spin();
        if (type.equals("latest")) {
            latestPage.setPlaying(position);
        } else {
            featuredPage.setPlaying(position);
        }

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(app.getApplicationContext(), CommonHelper.getFileURI(voice.getFile()));
            // prepareAsync returns at once; playback begins later, in VPlayerPrepared, once
            // preparation finishes.
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(mPrepared);
            mPlayer.setOnCompletionListener(mPlayed);
        } catch (IOException e) {
            e.printStackTrace();
            clearPlayer();
            showMessage(getString(R.string.error_server_connection));
        }
    }

    private void clearPlayer() {
        // The observer is stopped first, so the polling thread stops reading mPlayer before the
        // player is stopped and released.
        try {
            if (mObserver != null) {
                mObserver.stop();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        try {
            featuredPage.resetPlaying();
            latestPage.resetPlaying();
            // Each step has its own try, so a failure in one still lets the later steps run, and
            // the panel is always hidden at the end.
            try {
                // The listeners are detached before stop and release, so neither callback runs
                // against a player that is being torn down.
                mPlayer.setOnCompletionListener(null);
                mPlayer.setOnPreparedListener(null);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            try {
                mPlayer.stop();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            try {
                mPlayer.release();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        mPlayerCont.setVisibility(View.GONE);
    }

    private void syncVoiceListen(Voice voice) {
        Intent syncListen = new Intent(this, ListenSync.class);
        // Only the voice's slug is passed to the ListenSync service.
        syncListen.putExtra("voice", voice.getSlug());
        startService(syncListen);
    }

    public class VPlayerPrepared implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts before the observer thread, and a new observer replaces the
            // reference to the old one.
            mp.start();
            mObserver = new PlayerObserver();
            new Thread(mObserver).start();
        }
    }

    public class VPlayerStopped implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer player) {
            try {
                if (mType.equals("featured")) {
                    // The position is checked again here because a later load may have replaced
                    // the list while the voice was playing.
                    if (mPosition < featured.size()) {
                        featuredPage.addListen(mPosition);
                        Voice voice = featured.get(mPosition);
                        if (voice != null) {
                            syncVoiceListen(voice);
                        }
                    }
                } else if (mType.equals("latest")) {
                    if (mPosition < latest.size()) {
                        latestPage.addListen(mPosition);
                        Voice voice = latest.get(mPosition);
                        if (voice != null) {
                            syncVoiceListen(voice);
                        }
                    }
                }
                // The player is torn down only after the listen has been counted and sent.
                clearPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PlayerObserver implements Runnable {
        /**
         * An AtomicBoolean because stop is set from the UI thread and read by the observer thread.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        public void run() {
            while (!stop.get()) {
                try {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The fraction played goes to the wheel; for example, 15000 ms
                                    // into a 60000 ms voice gives 0.25.
                                    mProgress.setProgress((float) mPlayer.getCurrentPosition() / mPlayer.getDuration());
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The thread polls every 100 ms, so it notices stop within about that time.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
