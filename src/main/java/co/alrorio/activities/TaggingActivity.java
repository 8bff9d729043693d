/*
 * Lets the user tag a just-recorded voice clip and upload it. onCreate builds a Recording from the
 * launching intent, and setView starts compressing the raw file at once, so compression runs while
 * the user types keywords. Each keyword edit decides whether the single action button is hidden,
 * offers login or offers upload. uploadVoice copies the form into the Recording and either waits
 * for compression or calls doUpload. The Recording is the shared state: its compressed path shows
 * whether compression finished, and a non-null keyword1 tells compressionSuccess and
 * compressionFailure that upload was requested. Every error path leads back to a retry button
 * through tryAgain.
 */
package co.alrorio.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.alrorio.Constants;
import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.models.Recording;
import co.alrorio.rest.models.voice.create.VoiceCreateResponse;
import co.alrorio.rest.services.VoiceService;
import co.alrorio.tasks.VoiceCompressTask;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.io.File;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class TaggingActivity extends AppCompatActivity {

    /**
     * Used twice: as the request code for the login screen, and as the HTTP status checked in the
     * upload failure handler.
     */
    public static final int LOGIN_CODE = 401;
    private static final String TAG = "SYMR_ACT_TAGS";
    /**
     * Holds the form values and file paths for the whole flow; compressed stays null until
     * compressionSuccess sets it.
     */
    private Recording recording;
    private SYMRApp app;
    private EditText keyword1Input, keyword2Input;
    private MaterialBetterSpinner languageInput;
    private LinearLayout mContainer;
    private Button mButton;
    private Tracker mTracker;
    private KeywordChanged mKeywordChanged;
    private ProgressWheel mLoader;
    /**
     * The latest compression task; uploadVoice checks its status so that a second task is not
     * started while one is still running.
     */
    private VoiceCompressTask compressTask;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagging);
        // Keeps the display on for the whole screen, including the wait for compression and
        // upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // A missing time or feeling extra defaults to 0; a missing file name is passed on as null.
        String fileName = intent.getStringExtra("file");
        int time = intent.getIntExtra("time", 0);
        int feeling = intent.getIntExtra("feeling", 0);
        recording = new Recording(feeling, time, fileName);
        app = (SYMRApp) getApplication();
        mTracker = app.getDefaultTracker();
        mKeywordChanged = new KeywordChanged();
        setView();
    }

    private void setView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCenter);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        mTitle.setText(getString(R.string.tagging_title_default));
        mTitle.setTypeface(app.getDefaultFont());
        TextInputLayout keyword1Layout = (TextInputLayout) findViewById(R.id.keyword1Layout);
        keyword1Layout.setTypeface(app.getDefaultFont());
        TextInputLayout keyword2Layout = (TextInputLayout) findViewById(R.id.keyword2Layout);
        keyword2Layout.setTypeface(app.getDefaultFont());
        mButton = (Button) findViewById(R.id.taggingAction);
        mButton.setTypeface(app.getMediumFont());
        keyword1Input = (EditText) findViewById(R.id.keyword1Input);
        keyword1Input.setTypeface(app.getMediumFont());
        // Both keyword fields share one watcher, so any edit re-runs keywordsChanged, though only
        // the first keyword decides the button state.
        keyword1Input.addTextChangedListener(mKeywordChanged);
        keyword2Input = (EditText) findViewById(R.id.keyword2Input);
        keyword2Input.setTypeface(app.getMediumFont());
        keyword2Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the second field hides the keyboard and re-checks the keywords;
                // returning false still lets the field run its default Done handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    keyword2Input.clearFocus();
                    // Hiding the keyboard is best effort: any exception, such as getCurrentFocus
                    // returning null, is swallowed and the keyboard may stay up.
                    try {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }catch(Exception e){}
                    keywordsChanged();
                }
                return false;
            }
        });
        keyword2Input.addTextChangedListener(mKeywordChanged);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, Constants.LANGUAGES);
        languageInput = (MaterialBetterSpinner) findViewById(R.id.languageInput);
        languageInput.setTypeface(app.getMediumFont());
        languageInput.setAdapter(adapter);
        // Location is read only once, here; with no fix, both coordinates are sent as empty
        // strings rather than null.
        Location loc = app.getLocation();
        if (loc == null) {
            recording.setLatitude("");
            recording.setLongitude("");
        } else {
            recording.setLatitude(String.valueOf(loc.getLatitude()));
            recording.setLongitude(String.valueOf(loc.getLongitude()));
        }
        mContainer = (LinearLayout) findViewById(R.id.keywordCont);
        mLoader = (ProgressWheel) findViewById(R.id.voiceProgress);
        // Compression starts before any keyword is typed, so the file is usually ready by the time
        // the user taps upload.
        compressFile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so coming back from the login screen counts as another view.
        mTracker.setScreenName("Tagging Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    class KeywordChanged implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            keywordsChanged();
        }
    }

    /**
     * The first keyword needs at least two characters: "a" hides the button and "ab" shows it. The
     * second keyword and the language are optional here.
     */
    private void keywordsChanged() {
        String keyword1 = keyword1Input.getText().toString();
        if (keyword1.length() > 1) {
            keywordsDone();
        } else {
            keywordsPending();
        }
    }

    private void keywordsPending() {
        mButton.setVisibility(View.GONE);
    }

    /**
     * Login state is checked on each change, so the button label follows the auth state at that
     * moment.
     */
    private void keywordsDone() {
        if (app.getDefaultAuth().isLogged()) {
            showUpload();
        } else {
            showLogin();
        }
    }

    /**
     * Each call sets a new click listener that replaces the old one, so the same button switches
     * between upload, login and retry.
     */
    private void showUpload() {
        mButton.setText(getString(R.string.tagging_button_upload));
        mButton.setVisibility(View.VISIBLE);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadVoice();
            }
        });
    }

    private void showLogin() {
        mButton.setText(getString(R.string.tagging_button_login));
        mButton.setVisibility(View.VISIBLE);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginUser();
            }
        });
    }

    /**
     * This is the only place this class sets keyword1, which is what marks the upload as
     * requested. If compression has not finished, the upload is left to compressionSuccess. A new
     * task starts only when none is running, as after a failed compression.
     */
    private void uploadVoice() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }catch(Exception e){}
        // While posting, the form and button are hidden and only the loader shows.
        mTitle.setText(getString(R.string.tagging_title_posting));
        mButton.setVisibility(View.INVISIBLE);
        mContainer.setVisibility(View.INVISIBLE);
        mLoader.setVisibility(View.VISIBLE);
        recording.setKeyword1(keyword1Input.getText().toString());
        recording.setKeyword2(keyword2Input.getText().toString());
        recording.setLanguage(languageInput.getText().toString());
        if (recording.getCompressed() == null) {
            if (compressTask == null || compressTask.getStatus() != AsyncTask.Status.RUNNING) {
                compressFile();
            }
        } else {
            doUpload();
        }
    }

    private void compressFile() {
        compressTask = new VoiceCompressTask(this);
        compressTask.execute(recording.getFileName());
    }

    /**
     * Public so that the compression side can report back. The compressed path is the raw name
     * plus the MP4 extension, for example "rec" gives "rec" + RECORD_MP4_EXT. The raw file is then
     * deleted, so a retry can only use the compressed file. A null keyword1 means upload was not
     * requested yet, and the file just waits.
     */
    public void compressionSuccess() {
        recording.setCompressed(recording.getFileName() + Constants.RECORD_MP4_EXT);
        new File(recording.getFile()).delete();
        if (recording.getKeyword1() != null) {
            doUpload();
        }
    }

    /**
     * Does nothing before upload is requested. After that it shows an error and offers a retry,
     * which compresses again because compressed is still null.
     */
    public void compressionFailure() {
        if (recording.getKeyword1() != null) {
            showMessage(getString(R.string.error_voice_compression));
            tryAgain();
        }
    }

    /**
     * Sends the compressed file as multipart data with every Recording field through the app's
     * REST client. The callbacks then either open the posted voice or offer a retry.
     */
    private void doUpload() {
        RestAdapter client = app.getDefaultClient();
        VoiceService voiceService = client.create(VoiceService.class);
        TypedFile voiceFile = new TypedFile("multipart/form-data", new File(recording.getCompressed()));
        voiceService.create(voiceFile, recording.getTime(), recording.getFeeling(),
                recording.getLatitude(),
                recording.getLongitude(), recording.getKeyword1(), recording.getKeyword2(), recording.getLanguage(),
                new Callback<VoiceCreateResponse>() {
                    @Override
                    public void success(VoiceCreateResponse voiceCreateResponse, Response response) {
                        // A response that arrives but reports no success shows the server's own
                        // message, and the typed values stay in place for a retry.
                        if (voiceCreateResponse.isSuccess()) {
                            showVoice(voiceCreateResponse.getData().getVoice());
                        } else {
                            showMessage(voiceCreateResponse.getData().getMessage());
                            tryAgain();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A 401 means the stored session is no longer valid. The user is cleared,
                        // the form comes back and the button switches to login, so the inputs are
                        // kept for a retry after signing in.
                        if (CommonHelper.getErrorStatusCode(error) == LOGIN_CODE) {
                            app.clearUser();
                            mLoader.setVisibility(View.INVISIBLE);
                            mContainer.setVisibility(View.VISIBLE);
                            mTitle.setText(getString(R.string.tagging_title_default));
                            showMessage(getString(R.string.tagging_not_loggedin));
                            showLogin();
                        } else {
                            // Every other failure, network errors included, is shown as a
                            // connection problem.
                            showMessage(getString(R.string.error_server_connection));
                            tryAgain();
                        }
                    }
                });
    }

    /**
     * Opens login for a result; onActivityResult checks auth again rather than trusting the result
     * code.
     */
    private void loginUser() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }catch(Exception e){}
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, LOGIN_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_CODE) {
            if (resultCode == RESULT_OK) {
                // Even after RESULT_OK, the button switches to upload only if the auth state
                // confirms the login.
                if (app.getDefaultAuth().isLogged()) {
                    showUpload();
                } else {
                    showMessage(getString(R.string.tagging_login_failed));
                }
            } else {
                showMessage(getString(R.string.tagging_login_cancelled));
            }
        }
    }

    /**
     * The form stays hidden. The retry goes through uploadVoice, which reads the inputs again and
     * then either compresses again or uploads.
     */
    private void tryAgain() {
        mLoader.setVisibility(View.INVISIBLE);
        mButton.setVisibility(View.VISIBLE);
        mButton.setText(getString(R.string.tagging_try_again));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadVoice();
            }
        });
    }

    /**
     * Messages are anchored to the keyword container.
     */
    private void showMessage(String message) {
        Snackbar.make(mContainer, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Deletes the uploaded compressed file, opens the new voice with "first" set, and finishes so
     * that back does not return to this form.
     */
    private void showVoice(String voice) {
        new File(recording.getCompressed()).delete();
        Intent voiceIntent = new Intent(this, VoiceActivity.class);
        voiceIntent.putExtra("voice", voice);
        voiceIntent.putExtra("first", true);
        startActivity(voiceIntent);
        finish();
    }
}
