/*
 * Shows a list of voices fetched from the server for a filter passed in the launching Intent, and
 * plays one voice at a time with a progress wheel. onCreate reads the type, search and heading
 * extras, builds the views, then asks the server for the filtered list through Retrofit. The
 * callback hands the list to the adapter and sets the toolbar title. Playback state is shared by
 * playVoice, the prepared and completion listeners, the observer thread and clearPlayer. That
 * state is mPlayer, mObserver and the adapter's playing position. When a voice finishes, its
 * listen is counted in the adapter and a ListenSync service is started with the voice slug.
 */
package co.alrorio.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.alrorio.Constants;
import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.adapters.VoicesAdapter;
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

public class FilterActivity extends AppCompatActivity {
    private static final String TAG = "SYMR_ACT_MAIN";
    private Tracker mTracker;
    private SYMRApp app;
    private ProgressWheel mLoader;
    private FloatingActionButton mAction;
    private TextView mTitle;
    private String filter_type;
    private String filter_search;
    private String filter_heading;
    private boolean loaded = false;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private VoicesAdapter mAdapter;
    /**
     * Handed to the adapter at construction. loadVoices later replaces the reference with the
     * server's list and passes the new list on through setNewData.
     */
    private List<Voice> filtered = new ArrayList<Voice>();
    private MediaPlayer mPlayer;
    private VPlayerPrepared mPrepared;
    private VPlayerStopped mPlayed;
    private ProgressWheel mProgress;
    private FrameLayout mPlayerCont;
    /**
     * Stays null until the first voice has been prepared. Each onPrepared replaces it with a fresh
     * observer running on its own thread.
     */
    private PlayerObserver mObserver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        //keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // Any of these extras may be null. If type or search is missing, checkLoaded never
        // requests data, so the loader keeps showing.
        filter_type = intent.getStringExtra("type");
        filter_search = intent.getStringExtra("search");
        filter_heading = intent.getStringExtra("heading");

        app = (SYMRApp) getApplication();
        mTracker = app.getDefaultTracker();

        setInitialView();
        checkLoaded();
    }

    private void setInitialView() {
        mLoader = (ProgressWheel) findViewById(R.id.loaderProgress);
        mAction = (FloatingActionButton) findViewById(R.id.speakFAB);

        mRecyclerView = (RecyclerView) findViewById(R.id.voicesList);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets two listeners. A row click opens the voice's detail screen, and a play
        // click starts audio for the position stored in the clicked view's tag.
        mAdapter = new VoicesAdapter(filtered, app.getDefaultFont(), app.getMediumFont(), new VoiceClickListener(), new VoicePlayClick(), getString(R.string.voice_user_feeling));
        mRecyclerView.setAdapter(mAdapter);

        //setup the player
        mPrepared = new VPlayerPrepared();
        mPlayed = new VPlayerStopped();

        mProgress = (ProgressWheel) findViewById(R.id.playerProgress);
        mPlayerCont = (FrameLayout) findViewById(R.id.playerCont);
        // The player bar stays hidden until playVoice shows it, and clearPlayer hides it again.
        mPlayerCont.setVisibility(View.GONE);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(mToolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.toolbarTitle);
        mTitle.setTypeface(app.getDefaultFont());
        mTitle.setText(getString(R.string.voice_title_loading));
    }

    public void speakButton(View v) {
        Intent record = new Intent(this, RecordActivity.class);
        startActivity(record);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Filter Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping and releasing here keeps audio from playing after the screen leaves the
        // foreground. Nulling the reference afterwards makes the observer's null check skip
        // progress updates.
        clearPlayer();
        try {
            mPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkLoaded() {
        // A request is sent only when both type and search were supplied. The adapter keeps its
        // empty initial list until the response arrives.
        if (!loaded && filter_type != null && filter_search != null) {
            loadVoices();
        }
    }

    private void loadVoices() {
        RestAdapter client = app.getDefaultClient();
        VoiceService service = client.create(VoiceService.class);
        service.filter(filter_type, filter_search, new Callback<VoicesListResponse>() {
            @Override
            public void success(VoicesListResponse voicesListResponse, Response response) {
                // A response that parses but reports failure carries a message in its data, which
                // is shown instead of the list.
                if (voicesListResponse.isSuccess()) {
                    filtered = voicesListResponse.getData().getVoices();
                    showVoices();
                } else {
                    showLoadingError(voicesListResponse.getData().getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showLoadingError(getString(R.string.error_server_connection));
            }
        });
    }

    private void showLoadingError(String message) {
        mLoader.setVisibility(View.GONE);
        mAction.setVisibility(View.GONE);
        showMessage(message);
    }

    private void showMessage(String message) {
        Snackbar.make(mAction, message, Snackbar.LENGTH_LONG).show();
    }

    private void showVoices() {
        mLoader.setVisibility(View.GONE);
        mAction.setVisibility(View.VISIBLE);
        mAdapter.setNewData(filtered);
        // filter_type is non-null here because loadVoices only runs after checkLoaded's null
        // check. For type "user" and heading "Ann", the title becomes the user title string, a
        // space, then "Ann". For keyword filters the heading comes first.
        if (filter_type.equals("user")) {
            String title = getString(R.string.title_filter_user) + " " + filter_heading;
            mTitle.setText(title);
        } else if (filter_type.equals("location")) {
            String title = getString(R.string.title_filter_location) + " " + filter_heading;
            mTitle.setText(title);
        } else {
            String title = filter_heading + " " + getString(R.string.title_filter_keyword);
            mTitle.setText(title);
        }
    }

    private void showVoiceEntity(Voice voice) {
        Intent voiceIntent = new Intent(this, VoiceActivity.class);
        voiceIntent.putExtra("voice", voice.getSlug());
        startActivity(voiceIntent);
    }

    private void syncVoiceListen(Voice voice) {
        Intent syncListen = new Intent(this, ListenSync.class);
        syncListen.putExtra("voice", voice.getSlug());
        startService(syncListen);
    }

    public class VoiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The position comes from the RecyclerView for the clicked row view. Only a non-null
            // voice opens the detail screen.
            int itemPosition = mRecyclerView.getChildAdapterPosition(view);
            Voice voice = mAdapter.getItemPosition(itemPosition);
            if (voice != null) showVoiceEntity(voice);
        }
    }

    public class VoicePlayClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The play button's tag must hold the row position as text. parseInt throws
            // NumberFormatException otherwise.
            int itemPosition = Integer.parseInt(view.getTag().toString());
            Voice voice = mAdapter.getItemPosition(itemPosition);
            if (voice != null) playVoice(voice, itemPosition);
        }
    }

    private void playVoice(Voice voice, int position) {
        // Clearing first guarantees that only one MediaPlayer and one observer thread exist at a
        // time.
        clearPlayer();

        //keep the screen on from locking until finished
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPlayerCont.setVisibility(View.VISIBLE);
        mProgress.spin();
        // The completion listener reads this position back to know which voice to count as
        // listened.
        mAdapter.setPlaying(position);

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(app.getApplicationContext(), CommonHelper.getFileURI(voice.getFile()));
            // Preparation finishes later through a callback posted back to this thread, so
            // registering the listeners right after this call still catches onPrepared.
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(mPrepared);
            mPlayer.setOnCompletionListener(mPlayed);
        } catch (IOException e) {
            e.printStackTrace();
            clearPlayer();
            showMessage(getString(R.string.error_server_connection));
        }
    }

    public void togglePlaying(View view) {
        clearPlayer();
    }

    /**
     * Each step runs in its own try so that a null or already released player does not skip the
     * remaining steps. The player bar is hidden in every case.
     */
    private void clearPlayer() {
        //allow the screen to lock again
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // Setting the flag only ends the observer loop, which can take up to one 100 ms sleep
            // to notice it.
            if (mObserver != null) mObserver.stop();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try {
            mAdapter.resetPlaying();
            try {
                // Listeners are detached before stopping so that a pending prepared or completion
                // callback cannot start playback or count a listen.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the location permission request code is handled. When that permission is
            // granted, the app builds its Google API client.
            case Constants.PER_SYMR_LOC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //continue with google connection
                    app.buildGoogleAPIClient();
                }
                break;
        }
    }

    public class VPlayerPrepared implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {

            // The progress observer starts only once playback has begun, so its isPlaying check
            // can succeed.
            mp.start();

            //set up progress observer
            mObserver = new PlayerObserver();
            new Thread(mObserver).start();
        }
    }

    public class VPlayerStopped implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                // A negative value means no row is marked playing, so nothing is counted or
                // synced.
                int position = mAdapter.getPlaying();
                if (position >= 0) {
                    mAdapter.addListen(position);
                    Voice voice = mAdapter.getItemPosition(position);
                    if (voice != null) syncVoiceListen(voice);
                }
                // This must run after counting because it calls resetPlaying, which clears the
                // playing position read above.
                clearPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //observer to observe the player and update the progress wheel
    private class PlayerObserver implements Runnable {
        /**
         * The flag is set from the UI thread and read by the observer thread, so it needs the
         * atomic type.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        public void run() {

            while (!stop.get()) {

                try {
                    // The player is polled on the background thread, but the wheel update is
                    // posted to the UI thread because views may only be changed there.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // The progress is the position divided by the duration. For
                                    // example, 15000 ms into a 60000 ms voice gives 0.25. The
                                    // catch covers a player released between posting this update
                                    // and running it.
                                    mProgress.setProgress((float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration());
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
                    // Polling every 100 ms gives about ten progress updates per second.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
