/*
 * Loads one voice by the slug from its launch intent, shows its details and shouts, and lets the
 * user play the voice or its shouts, react with an emotion, and record, compress and upload a
 * spoken reply. Network calls use Retrofit callbacks that fill the shared voice object and then
 * redraw views. One MediaPlayer field serves the main voice, single shouts, a sequential shout
 * playlist and the reply preview. clearPlayer releases it before each new use, and the mode field
 * tells the completion listener whether to count a listen, count a hark or advance the playlist.
 * The reply dialog moves through record, listen, keyword and upload steps, rebinding its single
 * action button's click listener as it goes. Reacting and replying need a logged-in user;
 * otherwise LoginActivity runs and onActivityResult resumes the saved action.
 */
package co.alrorio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import co.alrorio.Constants;
import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.adapters.ShoutsAdapter;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.helpers.EmotionsHelper;
import co.alrorio.helpers.StorageHelper;
import co.alrorio.libraries.SYMRAudioRecorder;
import co.alrorio.models.Emotions;
import co.alrorio.models.RecorderState;
import co.alrorio.models.ShoutRecording;
import co.alrorio.rest.models.voice.details.Expression;
import co.alrorio.rest.models.voice.details.Felt;
import co.alrorio.rest.models.voice.details.Shout;
import co.alrorio.rest.models.voice.details.Voice;
import co.alrorio.rest.models.voice.details.VoiceDetailsResponse;
import co.alrorio.rest.models.voice.expression.VoiceExpressionResponse;
import co.alrorio.rest.models.voice.shout.VoiceShoutResponse;
import co.alrorio.rest.services.VoiceService;
import co.alrorio.services.HarkSync;
import co.alrorio.services.ListenSync;
import co.alrorio.tasks.ShoutCompressTask;
import co.alrorio.views.RecorderSoundView;
import co.alrorio.views.TimeLengthView;
import co.alrorio.views.WrappingLinearLayoutManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * onCreate builds the toolbar and player views and then requests details. onPause dismisses any
 * dialog and releases playback, so nothing keeps playing or recording once the screen is left.
 */
public class VoiceActivity extends AppCompatActivity {

    private static final String TAG = "SYMR_ACT_VOICE";
    private SYMRApp app;
    private Tracker mTracker;

    /**
     * slug identifies the voice in every request and in the share link. action holds "emotion" or
     * "response" while the login screen is open, so onActivityResult can reopen the matching
     * dialog.
     */
    private String slug, action;
    /**
     * Read from the launch extra; when true, the share chooser opens as soon as the details are
     * shown.
     */
    private boolean first;

    private CoordinatorLayout fabCont;

    /**
     * Filled by loadVoice and then changed in place by reactions, listens, harks and new shouts;
     * most handlers read it, so they work only after details have loaded.
     */
    private Voice voice;

    /**
     * Created lazily in showEmotionDialog and shared by every emotion label in the picker.
     */
    private EmotionSelected mEmotionSelector;

    // explore
    private RecyclerView mRecyclerView;
    private WrappingLinearLayoutManager mLayoutManager;
    private ShoutsAdapter mAdapter;
    /**
     * Index of the current shout in playlist mode; playNextShout and playPrevShout step it and end
     * the playlist once it leaves 0..count-1.
     */
    private int shoutPlaying;
    /**
     * One of "voice", "shout" or "playlist", set by the play methods. SPlayerStopped branches on
     * it, and clearPlayer leaves it unchanged.
     */
    private String mode;
    /**
     * Kept from onCreateOptionsMenu so the play, next and prev items can be toggled later; null
     * until the menu has been created.
     */
    private Menu toolbarMenu;

    // player
    private SPlayerPrepared mPrepared;
    private SPlayerStopped mPlayed;
    /**
     * Shared by main playback and the reply preview. showResponseDialog calls clearPlayer first,
     * so the preview never takes over a live voice or shout player.
     */
    private MediaPlayer mPlayer;
    private FrameLayout mPlayerCont;
    private ProgressWheel mProgress;
    /**
     * Background poller that moves mProgress during voice or shout playback; clearPlayer stops it.
     */
    private PlayerObserver mObserver;

    // recorder
    public static final int LOGIN_CODE = 401;
    /**
     * Base path of the current take without extension; the .wav and compressed files are named by
     * appending the extension constants to it.
     */
    private String rFileName = null;
    private SYMRAudioRecorder rRecorder = null;
    /**
     * RECORDING while the recorder runs, STARTED once it has stopped; the timer, getMaxAmplitude,
     * stopRecording and responseDialogClosed all check it.
     */
    private RecorderState rState;
    /**
     * True while the preview plays, so responseDialogClosed knows to stop the player before
     * releasing it.
     */
    private boolean playing = false;
    /**
     * Milliseconds left before the recording limit, counted down by the timer task.
     */
    private float rTimeLeft;
    /**
     * Length of the take in milliseconds, read from the preview player and stored with the
     * ShoutRecording.
     */
    private int rLength;
    private Timer rTimer;
    private TimerTask rTimerTask;
    private VoiceObserver rObserver = null;
    // views
    private TextView rHeading;
    private ProgressWheel rProgress;
    private ImageView rDone, rCancel, rAction;
    private TimeLengthView rTimeArc;
    private RecorderSoundView rWaves;
    private RelativeLayout rKeywordCont;
    private LinearLayout rRecordCont;
    private EditText rKeyword;
    private TextInputLayout rKeyCont;
    private Button rUpload;
    private ProgressWheel rUploading;
    // shout upload
    private ShoutRecording recording;
    /**
     * Kept so uploadComment can tell whether a compression is still running and avoid starting a
     * second one.
     */
    private ShoutCompressTask compressTask;

    // dialogs
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        // Keeps the screen on while a voice plays or a reply is recorded.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent mIntent = getIntent();
        slug = mIntent.getStringExtra("voice");
        first = mIntent.getBooleanExtra("first", false);

        app = (SYMRApp)getApplication();
        mTracker = app.getDefaultTracker();

        // fabCont, which showMessage needs for a load error, is assigned here, so the views are
        // set up before the request starts.
        setInitialView();
        // Without a slug no request is sent and the loading title stays.
        if(slug != null) {
            loadVoice();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_voice, menu);
        // Saved for showPlayMenu and showPlayingMenu, which toggle items on it later.
        toolbarMenu = menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched below fall through to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            case R.id.menu_item_share:
                shareVoice();
                handled = true;
                break;
            case R.id.action_prev_shout:
                playPrevShout();
                handled = true;
                break;
            case R.id.action_play_shouts:
                playAllShouts();
                handled = true;
                break;
            case R.id.action_next_shout:
                playNextShout();
                handled = true;
                break;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    private void playAllShouts() {
        // A playlist always restarts from the first shout, and showPlayingMenu swaps the play item
        // for next and prev before playback begins.
        shoutPlaying = 0;
        Shout current = mAdapter.getItemPosition(shoutPlaying);
        showPlayingMenu();
        if(current != null) {
            // Position 0 is passed so the adapter marks the first row as playing.
            playShout(current, 0, "playlist");
        }
    }


    /**
     * Shares the voice's public link, built from the slug, as plain text through a chooser;
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the chosen app out of this task when the task is
     * reset.
     */
    private void shareVoice() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "AlroRio");
        share.putExtra(Intent.EXTRA_TEXT, "http://voices.example/voice/"+slug);
        startActivity(Intent.createChooser(share, "Share"));
    }


    private void playNextShout() {
        // The index is advanced first: with 3 shouts and shout 2 playing it becomes 3, fails the
        // bound check, and the menu returns to the single play item.
        shoutPlaying++;

        int count = mAdapter.getItemCount();
        if(shoutPlaying < count) {
            Shout current = mAdapter.getItemPosition(shoutPlaying);
            if(current != null) {
                playShout(current, shoutPlaying, "playlist");
            }
        } else{
            showPlayMenu();
        }
    }


    /**
     * XML click handler for the in-page play-all text.
     */
    public void playAllText(View v) {
        playAllShouts();
    }


    private void playPrevShout() {
        // Stepping back from shout 0 gives -1, which ends the playlist: the player is released and
        // the play item is restored.
        shoutPlaying--;
        if(shoutPlaying > -1) {
            Shout current = mAdapter.getItemPosition(shoutPlaying);
            if(current != null) {
                playShout(current, shoutPlaying, "playlist");
            }
        } else{
            clearPlayer();
            showPlayMenu();
        }
    }

    private void setInitialView() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(mToolbar);
        // The action bar may be absent, so the null pointer from getSupportActionBar is ignored
        // and the up button is simply not shown.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException exp) {
            // no action bar available
        }
        TextView title = (TextView) mToolbar.findViewById(R.id.toolbarTitle);
        // The title reads as loading until showVoiceDetails clears it.
        title.setTypeface(app.getDefaultFont());
        title.setText(getString(R.string.voice_title_loading));

        fabCont = (CoordinatorLayout) findViewById(R.id.fabCont);
        mProgress = (ProgressWheel) findViewById(R.id.playerProgress);
        mPlayerCont = (FrameLayout) findViewById(R.id.playerCont);

        // The player bar stays hidden until playVoice or playShout shows it.
        mPlayerCont.setVisibility(View.GONE);
        // One prepared listener and one completion listener are created here and reused by every
        // MediaPlayer the screen builds.
        mPrepared = new SPlayerPrepared();
        mPlayed = new SPlayerStopped();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A screen view is sent on each resume, not only on first creation.
        mTracker.setScreenName("Voice Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismissing the reply dialog runs its dismiss listener, which stops recording and deletes
        // the take, so leaving the screen ends any reply in progress.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        clearPlayer();
        try {
            mPlayer = null;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    public void toggleVoicePlayer(View view) {
        clearPlayer();
    }


    /**
     * Stops the observer, clears the adapter's playing row, detaches the listeners, stops and
     * releases the player and hides the player bar. Each player step has its own catch, so a null
     * player or one where stop fails still reaches release. Detaching first means this player can
     * no longer call the shared listeners.
     */
    private void clearPlayer() {
        try {
            if(mObserver != null) {
                mObserver.stop();
            }
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        try {
            // An exception here, such as before the adapter exists, goes to the outer catch; the
            // player bar is hidden either way.
            mAdapter.resetPlaying();
            try {
                mPlayer.setOnCompletionListener(null);
                mPlayer.setOnPreparedListener(null);
            } catch(Exception exp) {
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

            // The voice play icon reverts only when the main voice was the last thing played.
            if(mode != null && mode.equals("voice")) {
                ((ImageView) findViewById(R.id.voicePlayIcon)).setImageResource(R.mipmap.icon_plays);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        mPlayerCont.setVisibility(View.GONE);
    }

    /**
     * Fetches the voice details asynchronously; Retrofit delivers the callback on the main thread.
     * A response with isSuccess false shows the server's message, and a transport error shows the
     * generic connection message.
     */
    private void loadVoice() {
        RestAdapter client = app.getDefaultClient();
        VoiceService service = client.create(VoiceService.class);
        service.details(slug, new Callback<VoiceDetailsResponse>() {
            @Override
            public void success(VoiceDetailsResponse voiceDetailsResponse, Response response) {
                if(voiceDetailsResponse.isSuccess()) {
                    voice = voiceDetailsResponse.getData().getVoice();
                    showVoiceDetails();
                } else {
                    showLoadingError(voiceDetailsResponse.getData().getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showLoadingError(getString(R.string.error_server_connection));
            }
        });
    }


    /**
     * Hides next and prev, shows the single play item and the in-page play icon and text. Errors,
     * such as toolbarMenu still being null, are caught so the caller carries on.
     */
    private void showPlayMenu() {
        try {
            MenuItem item = toolbarMenu.findItem(R.id.action_next_shout);
            item.setVisible(false);
            item = toolbarMenu.findItem(R.id.action_prev_shout);
            item.setVisible(false);
            item = toolbarMenu.findItem(R.id.action_play_shouts);
            item.setVisible(true);

            findViewById(R.id.shoutsPlayIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.shoutsPlayText).setVisibility(View.VISIBLE);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * XML click handler for the main voice.
     */
    public void playMainVoice(View view) {
        playVoice();
    }

    private void playVoice() {
        // Any shout, playlist or preview playback is released first, since all of them share
        // mPlayer.
        clearPlayer();
        mPlayerCont.setVisibility(View.VISIBLE);
        mProgress.spin();
        ((ImageView) findViewById(R.id.voicePlayIcon)).setImageResource(R.mipmap.icon_playing);
        mode = "voice";

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The server file reference becomes a URI through CommonHelper and is streamed;
            // prepareAsync returns at once and SPlayerPrepared starts playback when ready.
            mPlayer.setDataSource(app.getApplicationContext(), CommonHelper.getFileURI(voice.getFile()));
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(mPrepared);
            mPlayer.setOnCompletionListener(mPlayed);
        } catch (IOException e) {
            e.printStackTrace();
            clearPlayer();
            showMessage(getString(R.string.error_server_connection), Snackbar.LENGTH_LONG);
        }
    }


    /**
     * Playlist state: play item hidden, next and prev shown, in-page play controls hidden. Unlike
     * showPlayMenu it has no catch, so toolbarMenu must already be set.
     */
    private void showPlayingMenu() {
        MenuItem playingItem = toolbarMenu.findItem(R.id.action_play_shouts);
        playingItem.setVisible(false);

        MenuItem nextShoutItem = toolbarMenu.findItem(R.id.action_next_shout);
        nextShoutItem.setVisible(true);

        MenuItem prevShoutItem = toolbarMenu.findItem(R.id.action_prev_shout);
        prevShoutItem.setVisible(true);

        ImageView playIcon = (ImageView) findViewById(R.id.shoutsPlayIcon);
        playIcon.setVisibility(View.GONE);
        TextView playTxt = (TextView) findViewById(R.id.shoutsPlayText);
        playTxt.setVisibility(View.GONE);
    }

    /**
     * The indefinite snackbar stays until dismissed, and the loader is made invisible because no
     * details will replace it.
     */
    private void showLoadingError(String message) {
        showMessage(message, Snackbar.LENGTH_INDEFINITE);
        findViewById(R.id.voiceLoader).setVisibility(View.INVISIBLE);
    }


    private void showMessage(String message, int length) {
        Snackbar.make(fabCont, message, length).show();
    }


    /**
     * Inflates the details layout and fills it from voice: length, language, keywords, location,
     * counts, user, feeling, leading expression and the shouts list. Optional rows with empty or
     * null data are hidden. Runs only from a successful details response.
     */
    private void showVoiceDetails() {
        Typeface normalTxt = app.getDefaultFont();
        Typeface boldTxt = app.getMediumFont();

        // A ViewStub can be inflated once; loadVoice, and with it this method, runs once per
        // onCreate.
        ViewStub holder = (ViewStub)findViewById(R.id.voiceStub);
        holder.setLayoutResource(R.layout.voice_entity);
        holder.inflate();

        TextView voiceTime = (TextView) findViewById(R.id.voiceTime);
        voiceTime.setTypeface(boldTxt);
        voiceTime.setText(CommonHelper.getVoiceLengthString(voice.getLength()));

        TextView voiceLanguage = (TextView) findViewById(R.id.voiceLanguage);
        voiceLanguage.setTypeface(normalTxt);
        voiceLanguage.setText(CommonHelper.getLanguageString(voice.getLanguage()));

        TimeLengthView progress = (TimeLengthView) findViewById(R.id.voiceTimeArc);
        // The arc's sweep is derived from the voice length by CommonHelper.
        progress.setNewProgress(CommonHelper.getVoiceProgressSweep(voice.getLength()), true);

        TextView keyword1 = (TextView) findViewById(R.id.keyword1);
        keyword1.setTypeface(boldTxt);
        keyword1.setText(voice.getKeyword1());

        TextView keyword2 = (TextView) findViewById(R.id.keyword2);
        // An empty second keyword hides its view rather than showing blank text.
        if(voice.getKeyword2().length() > 0) {
            keyword2.setTypeface(boldTxt);
            keyword2.setText(voice.getKeyword2());
        } else {
            keyword2.setVisibility(View.GONE);
        }

        // An empty location hides the whole location row.
        if(voice.getLocation().length() > 0) {
            TextView location = (TextView) findViewById(R.id.voiceLocation);
            location.setText(voice.getLocation());
            location.setTypeface(boldTxt);
        } else {
            LinearLayout locCont = (LinearLayout) findViewById(R.id.locationCont);
            locCont.setVisibility(View.GONE);
        }

        TextView listenCount = (TextView) findViewById(R.id.listenCount);
        listenCount.setText(String.valueOf(voice.getCount().getListens()));
        listenCount.setTypeface(normalTxt);

        TextView shoutsCount = (TextView) findViewById(R.id.shoutCount);
        shoutsCount.setText(String.valueOf(voice.getCount().getShouts()));
        shoutsCount.setTypeface(normalTxt);

        // Play controls appear only when the voice already has shouts; addComment shows them for
        // the first new shout.
        if(voice.getCount().getShouts() > 0) {
            showPlayMenu();
        }

        TextView username = (TextView) findViewById(R.id.username);
        username.setText(voice.getUser().getName());
        username.setTypeface(boldTxt);

        // A null feeling hides its row; otherwise the label is the voice_user_feeling string
        // followed by the feeling name.
        if(voice.getFeeling() == null) {
            LinearLayout feelingCont = (LinearLayout) findViewById(R.id.feelingCont);
            feelingCont.setVisibility(View.GONE);
        }
        else{
            TextView feeling = (TextView) findViewById(R.id.voiceFeeling);
            feeling.setTypeface(normalTxt);
            feeling.setText(getString(R.string.voice_user_feeling) +
                voice.getFeeling().getName());
        }

        // Only the first expression's name is shown here; showReactionsDialog draws the full list.
        if(voice.getExpressions() == null) {
            LinearLayout emotionCont = (LinearLayout) findViewById(R.id.expressionCont);
            emotionCont.setVisibility(View.GONE);
        } else {
            TextView expressionText = (TextView) findViewById(R.id.expressionText);
            expressionText.setTypeface(normalTxt);

            TextView expression = (TextView) findViewById(R.id.voiceExpression);
            expression.setTypeface(normalTxt);
            expression.setText(
                voice.getExpressions().get(0).getName()
            );
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        TextView title = (TextView) mToolbar.findViewById(R.id.toolbarTitle);
        // The loading title is cleared now that the details are on screen.
        title.setText("");

        FloatingActionButton response = (FloatingActionButton) findViewById(R.id.replyFAB);
        // The reply button is always offered, the emotion button only while the user has no
        // reaction, that is, while getFelt is null.
        response.setVisibility(View.VISIBLE);
        if(voice.getFelt() == null) {
            showEmotionFAB();
        }

        // The shouts header is styled when shouts exist and hidden otherwise; addComment shows it
        // again when the first shout is posted.
        if(voice.getCount().getShouts() > 0) {
            TextView shoutsHeading = (TextView) findViewById(R.id.shoutsHeading);
            shoutsHeading.setTypeface(normalTxt);

            TextView shoutsPlayTxt = (TextView) findViewById(R.id.shoutsPlayText);
            shoutsPlayTxt.setTypeface(normalTxt);
        }
        else{
            LinearLayout shoutsHead = (LinearLayout) findViewById(R.id.shoutsHead);
            shoutsHead.setVisibility(View.GONE);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.shoutsList);
        mLayoutManager = new WrappingLinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // getShouts may be null here; addComment then creates the list and hands it over with
        // setNewData.
        mAdapter = new ShoutsAdapter(voice.getShouts(), new ShoutClickListener(), normalTxt, boldTxt);
        mRecyclerView.setAdapter(mAdapter);

        // Nested scrolling is off and the size is not fixed, since rows are added as shouts are
        // posted.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);

        // The loader is removed from its parent, not just hidden, once details are shown.
        ProgressWheel loader = (ProgressWheel)findViewById(R.id.voiceLoader);
        ViewGroup parent = (ViewGroup) loader.getParent();
        parent.removeView(loader);

        // When launched with the first flag, sharing is offered right away.
        if(first) {
            shareVoice();
        }
    }


    /**
     * Replying needs a login; the pending action is remembered so onActivityResult reopens the
     * reply dialog after a successful login.
     */
    public void responseClick(View v) {
        if(app.getDefaultAuth().isLogged()) {
            showResponseDialog();
        } else{
            action = "response";
            showLoginDialog();
        }
    }


    /**
     * Same login gate as responseClick, remembering "emotion" so the picker reopens after login.
     */
    public void emotionClick(View v) {
        if(app.getDefaultAuth().isLogged()) {
            showEmotionDialog();
        } else{
            action = "emotion";
            showLoginDialog();
        }
    }


    /**
     * Builds the emotion picker from Emotions.LIST, keyed by emotion ID. Each entry fills the
     * label whose view ID EmotionsHelper maps from that key, so the layout needs a label for every
     * key. The user's current emotion, if any, is tinted in the primary colour; userEmotion stays
     * 0 when there is none.
     */
    private void showEmotionDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_emotion, null);
        Typeface font = app.getDefaultFont();

        int userEmotion = 0;
        if(voice.getFelt() != null) {
            userEmotion = voice.getFelt().getId();
        }

        // One listener instance serves all labels; it maps the clicked view ID back to an emotion
        // ID.
        if(mEmotionSelector == null) {
            mEmotionSelector = new EmotionSelected();
        }

        for(Map.Entry<Integer, String> entry : Emotions.LIST.entrySet()) {
            TextView fText = (TextView)dialogView
                    .findViewById(EmotionsHelper.dialogPositionID(entry.getKey()));
            fText.setText(entry.getValue());
            fText.setTypeface(font);
            if(userEmotion == entry.getKey()) {
                fText.setTextColor(ContextCompat.getColor(this, R.color.primary));
            }
            fText.setOnClickListener(mEmotionSelector);
        }

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * The emotion button is hidden and the picker closed before the request; postEmotion shows the
     * button again if the request fails.
     */
    private void setEmotion(int emotionID) {
        hideEmotionFAB();
        dialog.dismiss();
        postEmotion(emotionID);
    }

    /**
     * LOGIN_CODE ties the result back to onActivityResult.
     */
    private void showLoginDialog() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, LOGIN_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only login results are handled. RESULT_OK with a logged-in user resumes the saved
        // action, RESULT_OK without one reports a failed login, and any other result reports a
        // cancelled login. action is not cleared, so it keeps the last choice.
        if(requestCode == LOGIN_CODE) {
            if(resultCode == RESULT_OK) {
                if(app.getDefaultAuth().isLogged()) {
                    if(action != null) {
                        if(action.equals("emotion")) {
                            showEmotionDialog();
                        } else if(action.equals("response")) {
                            showResponseDialog();
                        }
                    }
                } else {
                    showMessage(getString(R.string.tagging_login_failed), Snackbar.LENGTH_LONG);
                }
            } else {
                showMessage(getString(R.string.tagging_login_cancelled), Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Sends the chosen emotion with the current location, or empty strings when no fix is
     * available. On success the user's reaction is built locally from the ID and its name in
     * Emotions.LIST, the expression tallies are replaced by the server's, and the summary row is
     * redrawn. Any failure brings the emotion button back.
     */
    private void postEmotion(final int emotionID) {
        RestAdapter client = app.getDefaultClient();
        VoiceService service = client.create(VoiceService.class);

        Location location = app.getLocation();
        String latitude = "";
        String longitude = "";

        if(location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        service.expression(slug, emotionID, latitude, longitude,
            new Callback<VoiceExpressionResponse>() {
            @Override
            public void success(VoiceExpressionResponse voiceExpressionResponse, Response response) {
                if(voiceExpressionResponse.isSuccess()) {
                    Felt userFelt = new Felt();
                    userFelt.setId(emotionID);
                    userFelt.setName(Emotions.LIST.get(emotionID));
                    voice.setFelt(userFelt);
                    // The snackbar reads the voice_user_reaction string followed by the emotion
                    // name in quotes.
                    showMessage(getString(R.string.voice_user_reaction) + " \"" + userFelt.getName() + "\"", Snackbar.LENGTH_LONG);
                    voice.setExpressions(voiceExpressionResponse.getData().getExpressions());
                    updateReactionsView();
                } else{
                    showEmotionFAB();
                    showMessage(voiceExpressionResponse.getData().getMessage(), Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showEmotionFAB();
                showMessage(getString(R.string.error_server_connection), Snackbar.LENGTH_LONG);
            }
        });
    }


    private void hideEmotionFAB() {
        FloatingActionButton emotionFAB = (FloatingActionButton) findViewById(R.id.emotionFAB);
        emotionFAB.setVisibility(View.GONE);
    }


    private void showEmotionFAB() {
        FloatingActionButton emotionFAB = (FloatingActionButton) findViewById(R.id.emotionFAB);
        emotionFAB.setVisibility(View.VISIBLE);
    }


    /**
     * XML click handler for the reactions summary row.
     */
    public void showExpressions(View view) {
        showReactionsDialog();
    }

    /**
     * Draws a bar chart of expression counts in a TableLayout, one row per expression with its
     * name and a bar. When the user has reacted, tapping their reaction row opens the emotion
     * picker so it can be changed.
     */
    private void showReactionsDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_expression, null);
        Typeface font = app.getDefaultFont();
        Typeface bold = app.getMediumFont();

        // Bars scale against the first expression's count: if the first has 8 and another 4, the
        // first bar is the full expression_bar_width and the second is half of it.
        int max = 0;
        int barWidth = getResources().getDimensionPixelOffset(R.dimen.expression_bar_width);
        int barHeight = getResources().getDimensionPixelOffset(R.dimen.expression_bar_height);
        int verPad = getResources().getDimensionPixelOffset(R.dimen.expression_dialog_vertical_padding);
        int horPad = getResources().getDimensionPixelOffset(R.dimen.expression_dialog_horizontal_padding);
        float textSize = getResources().getDimension(R.dimen.feeling_dialog_text);
        int textColor = ContextCompat.getColor(this, R.color.feeling_text);
        int barColor = ContextCompat.getColor(this, R.color.primary);

        // These layout params are built once and shared by every row; only each bar's own params
        // depend on its count.
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        rowParams.gravity = Gravity.CENTER_VERTICAL;

        TableRow.LayoutParams txtParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        txtParams.setMargins(horPad, verPad, horPad, verPad);

        TableRow.LayoutParams barContParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        barContParams.setMargins(horPad, verPad, horPad, verPad);
        barContParams.gravity = Gravity.CENTER_VERTICAL;

        TableLayout table = (TableLayout) dialogView.findViewById(R.id.expressionCont);
        for(int i=0; i<voice.getExpressions().size(); i++) {
            final Expression expression = voice.getExpressions().get(i);

            // max is taken from the first entry only.
            if(i == 0) {
                max = expression.getCount();
            }

            TableRow row = new TableRow(this);

            TextView feeling = new TextView(this);
            feeling.setText(expression.getName());
            feeling.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            feeling.setTypeface(font);
            feeling.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            feeling.setTextColor(textColor);
            row.addView(feeling, txtParams);

            LinearLayout barCont = new LinearLayout(this);
            barCont.setOrientation(LinearLayout.VERTICAL);
            View bar = new View(this);
            bar.setBackgroundColor(barColor);

            // Float division keeps the fraction: 3 of 8 gives 0.375 of barWidth, truncated to
            // whole pixels on the next line.
            float percentage = (float)expression.getCount() / (float)max;
            float barCalWidth = percentage * barWidth;
            TableRow.LayoutParams barParams = new TableRow.LayoutParams((int)barCalWidth, barHeight);
            barCont.addView(bar, barParams);
            row.addView(barCont, barContParams);

            table.addView(row, rowParams);
        }

        LinearLayout feltCont = (LinearLayout) dialogView.findViewById(R.id.userReactionCont);
        // Without a reaction the user's reaction row is hidden.
        if(voice.getFelt() == null) {
            feltCont.setVisibility(View.GONE);
        }
        else{
            feltCont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showEmotionDialog dismisses this dialog before opening the picker.
                    showEmotionDialog();
                }
            });

            TextView userFeltText = (TextView) dialogView.findViewById(R.id.userReactionText);
            userFeltText.setTypeface(bold);

            TextView userFelt = (TextView) dialogView.findViewById(R.id.userReaction);
            userFelt.setTypeface(bold);
            userFelt.setText(voice.getFelt().getName());
        }

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Runs after a reaction is saved. If the summary row was hidden because the voice had no
     * expressions at load, its fonts are set and it is revealed; otherwise only the leading name
     * is refreshed. Both paths read the first item of the server's new list.
     */
    private void updateReactionsView() {
        LinearLayout emotionCont = (LinearLayout) findViewById(R.id.expressionCont);
        if(emotionCont.getVisibility() == View.GONE) {
            Typeface normalTxt = app.getDefaultFont();
            TextView expressionText = (TextView) findViewById(R.id.expressionText);
            expressionText.setTypeface(normalTxt);

            TextView expression = (TextView) findViewById(R.id.voiceExpression);
            expression.setTypeface(normalTxt);
            expression.setText(
                voice.getExpressions().get(0).getName()
            );
            emotionCont.setVisibility(View.VISIBLE);
        } else{
            TextView expression = (TextView) findViewById(R.id.voiceExpression);
            expression.setText(
                voice.getExpressions().get(0).getName()
            );
        }
    }

    /**
     * Opens the reply recorder. Main playback is released first because the preview reuses
     * mPlayer. Every r* view field is rebound to this dialog's views, so they always point at the
     * latest reply dialog. Outside touches do not cancel it, and each dismissal runs
     * responseDialogClosed.
     */
    private void showResponseDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        clearPlayer();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        rHeading = (TextView)dialogView.findViewById(R.id.responseHead);
        rHeading.setTypeface(app.getDefaultFont());

        rTimeArc = (TimeLengthView)dialogView.findViewById(R.id.recordTime);
        rProgress = (ProgressWheel)dialogView.findViewById(R.id.recordProgress);
        // A full ring marks the idle record state.
        rProgress.setInstantProgress(1f);

        rDone = (ImageView)dialogView.findViewById(R.id.recordDone);
        rCancel = (ImageView)dialogView.findViewById(R.id.recordCancel);

        rAction = (ImageView)dialogView.findViewById(R.id.recordAction);
        rAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordResponse();
            }
        });

        // rLength is reset so a new dialog does not carry the previous take's length.
        rLength = 0;
        rWaves = (RecorderSoundView)dialogView.findViewById(R.id.soundWaves);
        rRecordCont = (LinearLayout)dialogView.findViewById(R.id.responseRecordCont);

        rKeywordCont = (RelativeLayout)dialogView.findViewById(R.id.responseKeywordCont);
        rKeyword = (EditText) dialogView.findViewById(R.id.keywordInput);
        rUpload = (Button)dialogView.findViewById(R.id.responseAction);
        rUploading = (ProgressWheel)dialogView.findViewById(R.id.shoutProgress);
        rKeyCont = (TextInputLayout)dialogView.findViewById(R.id.keywordLayout);

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                responseDialogClosed();
            }
        });
        dialog.show();
    }


    /**
     * Runs on every dismissal of the response dialog, including the one from onPause, and when a
     * take is discarded. The timer is cancelled first so no tick reaches the recorder after it is
     * released. The take's .wav is deleted, and the preview player is released and nulled. All
     * steps share one try, so an exception skips the steps after it.
     */
    private void responseDialogClosed() {
        try {
            if(rTimer != null) {
                rTimer.cancel();
                rTimer.purge();
            }
            if(rState == RecorderState.RECORDING) {
                rRecorder.release();
            }
            if(rFileName != null) {
                Log.v(TAG, "clear view, deleting file: " + rFileName);
                (new File(rFileName + Constants.RECORD_WAV_EXT)).delete();
            }
            if(rObserver != null) {
                rObserver.stop();
            }
            if(playing) {
                mPlayer.stop();
            }
            if(mPlayer != null) {
                mPlayer.setOnCompletionListener(null);
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            // do nothing
        }
    }


    /**
     * Set once both permissions are confirmed and stays true for the life of the activity.
     */
    private boolean hasPermissions = false;
    /**
     * Starts a new take. Without confirmed permissions it only runs the permission check, which
     * comes back here when both are already granted. The previous take's .wav and recorder are
     * discarded, a new base name comes from StorageHelper, and the recorder writes to that name
     * plus the WAV extension. The action button then switches to stop.
     */
    private void recordResponse() {
        if(hasPermissions) {
            rProgress.spin();
            rHeading.setText(getString(R.string.record_title_progress));
            rAction.setVisibility(View.GONE);

            if(rFileName != null) {
                Log.v(TAG, "start recording, deleting file: " + rFileName);
                (new File(rFileName + Constants.RECORD_WAV_EXT)).delete();
            }
            rFileName = StorageHelper.responseFile(app.getApplicationContext());
            Log.v(TAG, "recording to: " + rFileName);
            if(rRecorder != null) {
                rRecorder.release();
            }

            rRecorder = new SYMRAudioRecorder(true, Constants.RECORD_SOURCE,
                    Constants.RECORD_SAMPLE_RATE, Constants.RECORD_CHANNELS, Constants.RECORD_AUDIO_ENCODING);
            rRecorder.setOutputFile(rFileName + Constants.RECORD_WAV_EXT);
            rRecorder.prepare();

            rRecorder.start();
            // The timer's first tick is posted to the UI thread, so it runs after rState is set on
            // the next line.
            startTimer(this);
            rState = RecorderState.RECORDING;

            // The waves start flat and are fed amplitudes by each timer tick.
            rWaves.setNewVolume(0, true);
            rWaves.setVisibility(View.VISIBLE);
            rAction.setImageResource(R.mipmap.ic_voice_stop);
            rAction.setVisibility(View.VISIBLE);
            rAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopRecording();
                }
            });
        } else{
            checkRecordPermissions();
        }
    }


    /**
     * Both microphone and storage permission are needed to record to the response file. Request
     * code PER_SYMR_REC must match the case in onRequestPermissionsResult.
     */
    private void checkRecordPermissions() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasPermissions = true;
            recordResponse();
        } else{
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                Constants.PER_SYMR_REC);
        }

    }

    /**
     * Only PER_SYMR_REC is handled. Both results must be granted, in the order requested; the user
     * then taps record again, since recording does not start from here. A denial leaves an
     * indefinite snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case Constants.PER_SYMR_REC: {
                if(grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else{
                    showMessage(getString(R.string.deny_permissions_response), Snackbar.LENGTH_INDEFINITE);
                }
            }
        }
    }


    /**
     * Returns 0 whenever no recorder is running, so a late tick draws flat waves instead of
     * reading a released recorder.
     */
    private int getMaxAmplitude() {
        if(rRecorder == null || rState != RecorderState.RECORDING) {
            return 0;
        }
        return rRecorder.getMaxAmplitude();
    }


    /**
     * Drives the recording limit and meters. Every RECORD_TIMER_INTERVAL ms, starting at once, a
     * tick on the UI thread subtracts one interval from rTimeLeft and updates the ring and waves.
     * With a limit of 1000 and an interval of 100, ticks leave 900, 800 and so on down to 0 with
     * the ring full, and the eleventh tick, about 1000 ms in, stops recording.
     */
    private void startTimer(final Activity activity) {
        // An earlier timer is cancelled so two never count down together.
        if(rTimer != null) {
            rTimer.cancel();
            rTimer.purge();
        }
        // maximum recording length in milliseconds
        rTimeLeft = Constants.SHOUT_MAX_TIME;
        rTimer = new Timer();
        rTimerTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks that arrive after recording stopped are ignored.
                        if(rState == RecorderState.RECORDING) {
                            rTimeLeft -= Constants.RECORD_TIMER_INTERVAL;
                            int currentTimeLeft = (int) rTimeLeft;

                            if (currentTimeLeft < 0) {
                                stopRecording();
                            } else {
                                // The ring shows the elapsed fraction: with 300 of 1000 left it
                                // reads 0.7.
                                rProgress.setProgress((Constants.SHOUT_MAX_TIME - rTimeLeft) / Constants.SHOUT_MAX_TIME);
                                rWaves.setNewVolume(getMaxAmplitude(), true);
                            }
                        }
                    }
                });
            }
        };
        rTimer.scheduleAtFixedRate(rTimerTask, 0, Constants.RECORD_TIMER_INTERVAL);
    }


    /**
     * Guarded by state, so the stop button and the time limit can both call it but only the first
     * call stops the take.
     */
    private void stopRecording() {
        if(rState == RecorderState.RECORDING) {
            // The listener is cleared so a tap before the preview starts does nothing.
            rAction.setOnClickListener(null);
            rAction.setVisibility(View.GONE);
            rWaves.setVisibility(View.GONE);
            recordingStopped();
        }
    }


    /**
     * The timer is cancelled before the recorder is released, so no tick reads amplitude from a
     * released recorder; STARTED then marks a finished take, and the preview begins at once.
     */
    private void recordingStopped() {
        rTimer.cancel();
        rTimer.purge();
        rTimer = null;
        rTimerTask = null;

        rRecorder.stop();
        rRecorder.release();
        rRecorder = null;
        rState = RecorderState.STARTED;
        listenRecording();
    }


    /**
     * Plays the new take once straight through. The local file is prepared synchronously. When
     * this first play ends, recordingPlayed offers keep, discard and replay.
     */
    public void listenRecording() {
        rHeading.setText(getString(R.string.record_title_listen));
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(rFileName + Constants.RECORD_WAV_EXT);
            mPlayer.prepare();

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    recordingPlayed();
                }
            });
            mPlayer.start();
            rProgress.setInstantProgress(0f);
            // Duration in milliseconds; it sizes the time arc and is kept for the upload.
            rLength = mPlayer.getDuration();
            // The arc takes the progress ring's stroke width so the two line up.
            rTimeArc.setNewStroke(rProgress.getBarWidth(), false);
            rTimeArc.setNewProgress(CommonHelper.getShoutProgressSweep(rLength), true);
            rTimeArc.setVisibility(View.VISIBLE);

            rObserver = new VoiceObserver();
            new Thread(rObserver).start();

            rAction.setImageResource(R.mipmap.ic_voice_play);
            rAction.setVisibility(View.VISIBLE);
            // Marks the preview as playing so closing the dialog stops it.
            playing = true;
        } catch (IOException e) {
            e.printStackTrace();
            // A take that cannot be opened is dropped, and the dialog offers recording again.
            rAction.setVisibility(View.VISIBLE);
            resetRecorder();
        }
    }


    /**
     * Polls the preview player every 100 ms on its own thread and posts the position to the
     * progress ring. The stop flag is atomic because the UI thread sets it while this thread reads
     * it. A stopped observer cannot restart, so each play creates a new one. Progress is measured
     * against SHOUT_MAX_TIME, not the take's length: at 3000 ms with a 6000 ms limit the ring is
     * half full.
     */
    private class VoiceObserver implements Runnable{
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while(!stop.get()) {
                // The UI thread may release and null the player between these calls.
                try {
                    if(mPlayer != null && mPlayer.isPlaying()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rProgress.setProgress((float)mPlayer.getCurrentPosition() / Constants.SHOUT_MAX_TIME);
                                } catch (Exception exp) {
                                    // do nothing
                                }
                            }
                        });
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exp) {
                    exp.printStackTrace();
                }
            }
        }
    }


    /**
     * After the first preview ends, done moves on to keyword entry, cancel discards the take and
     * the action button replays. mPlayer is kept, so a replay restarts the same prepared player.
     */
    private void recordingPlayed() {
        playing = false;
        rObserver.stop();
        rProgress.setInstantProgress(0f);
        rDone.setVisibility(View.VISIBLE);
        rDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedRecorder();
            }
        });

        rCancel.setVisibility(View.VISIBLE);
        rCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetRecorder();
            }
        });

        rAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRecording();
            }
        });
        rHeading.setText(getString(R.string.record_title_play));
    }


    /**
     * Replays the take. A player is built only when none exists; otherwise the completed one is
     * started again. Completion now goes to recordingListened, and the action button becomes
     * pause.
     */
    private void playRecording() {
        if(mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(rFileName + Constants.RECORD_WAV_EXT);
                mPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                recordingListened();
            }
        });

        rAction.setImageResource(R.mipmap.ic_voice_pause);
        rAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseRecording();
            }
        });

        mPlayer.start();
        rHeading.setText(getString(R.string.record_title_playing));
        rProgress.setInstantProgress(0f);
        rObserver = new VoiceObserver();
        new Thread(rObserver).start();
        playing = true;
    }


    /**
     * Pausing stops the observer; resumeRecording creates a new one because a stopped observer
     * cannot be restarted.
     */
    private void pauseRecording() {
        mPlayer.pause();
        rHeading.setText(getString(R.string.record_title_play));
        rObserver.stop();
        playing = false;

        rAction.setImageResource(R.mipmap.ic_voice_play);
        rAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumeRecording();
            }
        });
    }

    /**
     * Restarts the paused preview from its position, with a fresh observer and the button set back
     * to pause.
     */
    private void resumeRecording() {
        mPlayer.start();
        rHeading.setText(getString(R.string.record_title_playing));
        rObserver = new VoiceObserver();
        new Thread(rObserver).start();
        playing = true;
        rAction.setImageResource(R.mipmap.ic_voice_pause);
        rAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseRecording();
            }
        });
    }


    /**
     * After a replay finishes, the ring resets and the button offers replay again, while done and
     * cancel stay visible.
     */
    private void recordingListened() {
        rProgress.setInstantProgress(0f);
        rObserver.stop();
        playing = false;
        rAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRecording();
            }
        });
        rAction.setImageResource(R.mipmap.ic_voice_play);
        rHeading.setText(getString(R.string.record_title_play));
    }


    /**
     * Discards the take and returns the dialog to its idle state: record button, full ring, and
     * the arc, waves, done and cancel hidden.
     */
    private void resetRecorder() {
        if(rFileName != null) {
            Log.v(TAG, "start recording, deleting file: " + rFileName);
            (new File(rFileName + Constants.RECORD_WAV_EXT)).delete();
        }
        // A replay of the discarded take is stopped and its player released, as when the dialog
        // closes, so its completion cannot bring back the play button.
        responseDialogClosed();
        // playing is cleared here because responseDialogClosed leaves it as it was.
        playing = false;
        rHeading.setText(getString(R.string.record_title_initial));
        rProgress.setVisibility(View.VISIBLE);
        rProgress.setInstantProgress(1f);
        rTimeArc.setNewProgress(0f, true);
        rTimeArc.setVisibility(View.INVISIBLE);

        rAction.setImageResource(R.mipmap.ic_voice_record);
        rAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordResponse();
            }
        });

        rCancel.setVisibility(View.GONE);
        rDone.setVisibility(View.GONE);
        rWaves.setNewVolume(0, true);
        rWaves.setVisibility(View.GONE);
    }


    /**
     * Keeps the take: wraps its length and base file name in a ShoutRecording, swaps the recorder
     * panel for the keyword panel and starts compression at once, so it can run while the keyword
     * is typed. The upload button appears only once keywordChanged accepts the keyword.
     */
    private void proceedRecorder() {
        recording = new ShoutRecording(rLength, rFileName);
        rUpload.setTypeface(app.getMediumFont());
        rKeyCont.setTypeface(app.getDefaultFont());

        rUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadComment();
            }
        });

        rRecordCont.setVisibility(View.GONE);
        rKeywordCont.setVisibility(View.VISIBLE);
        rHeading.setText(getString(R.string.response_title_keyword));

        rKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                keywordChanged();
            }
        });

        rKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the keyboard is hidden and the keyword is checked again; returning false
                // lets the editor's default handling continue.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    rKeyword.clearFocus();

                    try {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception exp) {
                        // Nothing do here
                    }
                    keywordChanged();
                }
                return false;
            }
        });
        compressShout();
    }


    /**
     * A keyword needs at least two characters: "a" keeps the upload button hidden, "ab" shows it.
     */
    private void keywordChanged() {
        String keyword = rKeyword.getText().toString();
        if(keyword.length() > 1) {
            keywordDone();
        } else {
            keywordPending();
        }
    }

    private void keywordPending() {
        rUpload.setVisibility(View.GONE);
    }


    private void keywordDone() {
        rUpload.setVisibility(View.VISIBLE);
    }


    /**
     * Fixes the keyword and location on the recording and uploads at once if compression has
     * finished. Otherwise the upload waits for compressionSuccess.
     */
    private void uploadComment() {

        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        rHeading.setText(getString(R.string.response_title_upload));
        rUpload.setVisibility(View.INVISIBLE);
        rKeyCont.setVisibility(View.INVISIBLE);
        rUploading.setVisibility(View.VISIBLE);

        Location location = app.getLocation();
        String latitude = "";
        String longitude = "";

        if(location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        recording.setLatitude(latitude);
        recording.setLongitude(longitude);
        // Setting the keyword is what tells compressionSuccess and compressionFailure that the
        // user has asked to upload.
        recording.setKeyword(rKeyword.getText().toString());

        if(recording.getCompressed() == null) {
            // A second compression is started only when none is running, such as after an earlier
            // one ended without a compressed file; a running one will upload on success now that
            // the keyword is set.
            if(compressTask == null || compressTask.getStatus() != AsyncTask.Status.RUNNING) {
                compressShout();
            }
        } else{
            doUpload();
        }
    }


    /**
     * The task gets this activity and the take's base file name.
     */
    private void compressShout() {
        compressTask = new ShoutCompressTask(this);
        compressTask.execute(recording.getFileName());
    }


    /**
     * Records the compressed path as the base name plus the MP4 extension and deletes the file
     * returned by recording.getFile(). If the user has already pressed upload, the keyword is set
     * and the upload starts here; otherwise uploadComment starts it later.
     */
    public void compressionSuccess() {
        recording.setCompressed(recording.getFileName() + Constants.RECORD_MP4_EXT);
        (new File(recording.getFile())).delete();
        if(recording.getKeyword() != null) {
            doUpload();
        }
    }


    /**
     * A failure is reported only after the user asked to upload; before that it stays silent, and
     * uploadComment starts compression again.
     */
    public void compressionFailure() {
        if(recording.getKeyword() != null) {
            showUploadMessage(getString(R.string.error_voice_compression));
        }
    }


    /**
     * Closing the reply dialog ends the flow and runs responseDialogClosed before the snackbar
     * shows.
     */
    private void showUploadMessage(String message) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showMessage(message, Snackbar.LENGTH_LONG);
    }


    /**
     * Sends the compressed take as multipart with its length, the voice slug, location and
     * keyword. Success adds the returned shout; a 401 clears the stored user and asks for a login;
     * other errors show the connection message. Every outcome closes the dialog.
     */
    private void doUpload() {
        RestAdapter client = app.getDefaultClient();
        VoiceService voiceService = client.create(VoiceService.class);
        TypedFile voiceFile = new TypedFile("multipart/form-data", new File(recording.getCompressed()));
        voiceService.shout(voiceFile, recording.getTime(), slug, recording.getLatitude(),
            recording.getLongitude(), recording.getKeyword(), new Callback<VoiceShoutResponse>() {
            @Override
            public void success(VoiceShoutResponse voiceShoutResponse, Response response) {
                if(voiceShoutResponse.isSuccess()) {
                    addComment(voiceShoutResponse.getData().getShout());
                } else{
                    showUploadMessage(voiceShoutResponse.getData().getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if(CommonHelper.getErrorStatusCode(error) == 401) {
                    app.clearUser();
                    showUploadMessage(getString(R.string.tagging_not_loggedin));
                } else{
                    showUploadMessage(getString(R.string.error_server_connection));
                }
            }
        });
    }


    /**
     * Appends the posted shout to the voice's list, creating the list and revealing the shouts
     * header and play item when it is the first shout. The adapter gets the list again, and the
     * shout count rises locally, e.g. from 4 to 5, without fetching details again.
     */
    private void addComment(Shout shout) {
        if(voice.getShouts() == null) {
            List<Shout> shouts = new ArrayList<>();
            shouts.add(shout);
            voice.setShouts(shouts);

            TextView shoutsHeading = (TextView) findViewById(R.id.shoutsHeading);
            shoutsHeading.setTypeface(app.getDefaultFont());

            TextView shoutsPlayTxt = (TextView) findViewById(R.id.shoutsPlayText);
            shoutsPlayTxt.setTypeface(app.getDefaultFont());
            findViewById(R.id.shoutsHead).setVisibility(View.VISIBLE);

            showPlayMenu();
        } else{
            voice.getShouts().add(shout);
        }
        mAdapter.setNewData(voice.getShouts());
        int prevCount = voice.getCount().getShouts();
        voice.getCount().setShouts(prevCount + 1);
        TextView shoutCount = (TextView) findViewById(R.id.shoutCount);
        shoutCount.setText(String.valueOf(prevCount + 1));
        showUploadMessage(getString(R.string.voice_comment_posted));
    }


    // player

    public class SPlayerPrepared implements MediaPlayer.OnPreparedListener {
        /**
         * Starts playback once the async prepare completes and starts a PlayerObserver for the
         * progress wheel; one instance serves every voice and shout player.
         */
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
            mObserver = new PlayerObserver();
            new Thread(mObserver).start();
        }
    }


    /**
     * Polls like VoiceObserver, but the wheel shows position over the clip's own duration: 15 s
     * into a 60 s voice gives 0.25. clearPlayer stops it.
     */
    private class PlayerObserver implements Runnable{
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while(!stop.get()) {
                try {
                    if(mPlayer != null && mPlayer.isPlaying()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mProgress.setProgress((float)mPlayer.getCurrentPosition() / (float)mPlayer.getDuration());
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exp) {
                    exp.printStackTrace();
                }
            }
        }
    }


    /**
     * Completion handler shared by voice and shout playback. For the voice it adds one listen on
     * screen and starts ListenSync. For a shout or playlist item it adds a listen in the adapter,
     * copies the adapter's hark count into the voice's list and starts HarkSync. Only playlist
     * mode advances, after the player has been released.
     */
    public class SPlayerStopped implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                if(mode != null) {
                    if(mode.equals("voice")) {
                        int listens = voice.getCount().getListens();
                        voice.getCount().setListens(listens + 1);
                        TextView count = (TextView) findViewById(R.id.listenCount);
                        count.setText(String.valueOf(listens + 1));
                        syncVoiceListen();
                    }
                    else if(mode.equals("shout")) {
                        // The playing position is read here, before clearPlayer resets it; only a
                        // non-negative position is counted.
                        int position = mAdapter.getPlaying();
                        if(position >= 0) {
                            mAdapter.addListen(position);
                            int harks = mAdapter.getItemPosition(position).getHarks();
                            // The voice's own shout gets the adapter's updated hark count, keeping
                            // the two lists in step.
                            voice.getShouts().get(position).setHarks(harks);
                            syncShoutHark(mAdapter.getItemPosition(position));
                        }
                    }
                    else if(mode.equals("playlist")) {
                        int position = mAdapter.getPlaying();
                        if(position >= 0) {
                            mAdapter.addListen(position);
                            int harks = mAdapter.getItemPosition(position).getHarks();
                            voice.getShouts().get(position).setHarks(harks);
                            syncShoutHark(mAdapter.getItemPosition(position));
                        }
                    }
                }
                clearPlayer();
                if(mode != null && mode.equals("playlist")) {
                    playNextShout();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


    /**
     * The listen is reported by a service started with the slug, so the screen does not wait on
     * the network.
     */
    private void syncVoiceListen() {
        Intent syncListen = new Intent(this, ListenSync.class);
        syncListen.putExtra("voice", slug);
        startService(syncListen);
    }


    /**
     * The hark is reported by a service started with the shout's slug.
     */
    private void syncShoutHark(Shout shout) {
        Intent syncHark = new Intent(this, HarkSync.class);
        syncHark.putExtra("shout", shout.getSlug());
        startService(syncHark);
    }


    /**
     * Resolves the tapped row to its adapter position and plays that shout alone, in "shout" mode,
     * which does not advance to the next one.
     */
    public class ShoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int itemPosition = mRecyclerView.getChildAdapterPosition(view);
            Shout shout = mAdapter.getItemPosition(itemPosition);
            playShout(shout, itemPosition, "shout");
        }
    }


    /**
     * Releases any current playback, marks the row as playing in the adapter and streams the shout
     * as playVoice does. In playlist mode the list scrolls to the row so the playing shout is on
     * screen.
     */
    private void playShout(Shout shout, int position, String playMode) {
        clearPlayer();
        mPlayerCont.setVisibility(View.VISIBLE);
        mProgress.spin();
        mode = playMode;

        mAdapter.setPlaying(position);
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(app.getApplicationContext(), CommonHelper.getFileURI(shout.getFile()));
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(mPrepared);
            mPlayer.setOnCompletionListener(mPlayed);
        } catch (IOException e) {
            e.printStackTrace();
            clearPlayer();
            showMessage(getString(R.string.error_server_connection), Snackbar.LENGTH_LONG);
        }

        if(playMode.equals("playlist"))
            mLayoutManager.scrollToPosition(position);
    }


    // filter click

    public void showUser(View view) {
        // Opens FilterActivity for this voice's user, searching by user ID with the user's name as
        // heading.
        Intent filterIntent = new Intent(this, FilterActivity.class);
        filterIntent.putExtra("type", "user");
        filterIntent.putExtra("search", String.valueOf(voice.getUser().getId()));
        filterIntent.putExtra("heading", voice.getUser().getName());
        startActivity(filterIntent);
    }


    /**
     * Filters by the kind of the first keyword, chosen from its first character: '?' gives
     * question, '!' gives report, anything else topic. For "?where" the search is "question" with
     * heading QUESTION.
     */
    public void showKeyword(View view) {
        String keyword = "topic";
        String heading = "TOPIC";
        String voice_keyword = voice.getKeyword1();
        if(voice_keyword.charAt(0) == '?') {
            keyword = "question";
            heading = "QUESTION";
        } else if(voice_keyword.charAt(0) == '!') {
            keyword="report";
            heading = "REPORT";
        }

        Intent filterIntent = new Intent(this, FilterActivity.class);
        filterIntent.putExtra("type", "keyword");
        filterIntent.putExtra("search", keyword);
        filterIntent.putExtra("heading", heading);
        startActivity(filterIntent);
    }


    /**
     * The location text serves as both search value and heading.
     */
    public void showLocation(View view) {
        Intent filterIntent = new Intent(this, FilterActivity.class);
        filterIntent.putExtra("type", "location");
        filterIntent.putExtra("search", voice.getLocation());
        filterIntent.putExtra("heading", voice.getLocation());
        startActivity(filterIntent);
    }

    /**
     * Maps the tapped label's view ID back to an emotion ID and saves it through setEmotion.
     */
    class EmotionSelected implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setEmotion(EmotionsHelper.dialogEmotionID(view.getId()));
        }
    }

}
