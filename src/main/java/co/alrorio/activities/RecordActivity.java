/*
 * Records one voice clip to a WAV file, plays it back, asks for a feeling, and then passes the
 * file, its length and the feeling to TaggingActivity. onResume calls resetView, which sets the
 * action button to start recording. startRecording (after checkRecordPermissions) starts a
 * SYMRAudioRecorder and a countdown Timer. Recording ends when the user taps stop or the time
 * limit is reached; the recorder is then released and listenRecording plays the take once on its
 * own. When that playback completes, the done, cancel and feeling controls appear, and the action
 * button moves through play, pause and resume by swapping its click listener. rState, vFileName,
 * mPlayer and mObserver are shared by the UI thread, the Timer thread and the VoiceObserver
 * thread, and onPause discards the take through clearView.
 */
package co.alrorio.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.alrorio.Constants;
import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.helpers.FeelingsHelper;
import co.alrorio.helpers.StorageHelper;
import co.alrorio.libraries.SYMRAudioRecorder;
import co.alrorio.models.Feelings;
import co.alrorio.models.RecorderState;
import co.alrorio.views.RecorderSoundView;
import co.alrorio.views.TimeLengthView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordActivity extends AppCompatActivity {
    private static final String TAG = "SYMR_ACT_RECORD";
    /**
     * Starts null. startRecording sets it to RECORDING and recordingStopped sets it to STARTED; it
     * gates timer ticks, amplitude reads and stopRecording.
     */
    private RecorderState rState;
    /**
     * Base path without extension; every use appends RECORD_WAV_EXT. While it is non-null, a take
     * on disk may be deleted by startRecording or clearView.
     */
    private String vFileName = null;
    private TimeLengthView mTimeLength;
    private RecorderSoundView mWaves;
    private ImageView mAction, mDone, mCancel;
    private LinearLayout mFeeling;
    private TextView mTitle, mFeelingText;
    private ProgressWheel mProgress;
    private SYMRAudioRecorder vRecorder = null;
    //Player
    private boolean playing;
    private MediaPlayer mPlayer;
    /**
     * Each playback start replaces this with a new observer on its own thread; stop() only flags
     * the instance held here.
     */
    private VoiceObserver mObserver = null;
    //time
    private Timer vTimer;
    private TimerTask vTimerTask;
    /**
     * Counts down from VOICE_MAX_TIME by RECORD_TIMER_INTERVAL per tick, the same unit the Timer
     * uses as its period.
     */
    private float vTimeLeft;
    //Feeling & length
    private AlertDialog dialog;
    /**
     * 0 means no feeling chosen; resetView and skipFeeling put it back to 0.
     */
    private int voiceFeeling = 0;
    /**
     * Duration from MediaPlayer.getDuration, in milliseconds, passed on as the "time" extra.
     */
    private int voiceLength;
    private FeelingSelected mFeelingSelector;
    //permissions
    private boolean hasPermissions = false;
    //tracker
    private Tracker mTracker;
    private SYMRApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        // If the screen timed out, the activity would pause and clearView would discard the clip
        // being recorded or played.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (SYMRApp) getApplication();
        mTracker = app.getDefaultTracker();

        // Only binds views; the first screen state is applied by resetView from onResume, which
        // follows onCreate.
        setInitial();
    }

    private void setInitial() {
        mTitle = (TextView) findViewById(R.id.toolbarCenter).findViewById(R.id.toolbarTitle);
        mTitle.setTypeface(app.getDefaultFont());
        mWaves = (RecorderSoundView) findViewById(R.id.soundWaves);
        mProgress = (ProgressWheel) findViewById(R.id.recordProgress);
        mTimeLength = (TimeLengthView) findViewById(R.id.recordTime);
        mAction = (ImageView) findViewById(R.id.recordAction);
        mDone = (ImageView) findViewById(R.id.recordDone);
        mCancel = (ImageView) findViewById(R.id.recordCancel);
        mFeeling = (LinearLayout) findViewById(R.id.recordFeeling);
        mFeelingText = (TextView) findViewById(R.id.recordFeelingText);
        mFeelingText.setTypeface(app.getMediumFont());
    }

    //get current recording max amplitude
    private int getMaxAmplitude() {
        // Returns 0 when no recording is running, so the wave view falls flat instead of reading a
        // released recorder.
        if (vRecorder != null && rState == RecorderState.RECORDING)
            return vRecorder.getMaxAmplitude();
        return 0;
    }

    //on record, run timer
    private void startTimer(final Activity activity) {
        //start timer for 59 seconds
        if (vTimer != null) {
            // An earlier timer is cancelled so that two tasks never decrement the same vTimeLeft.
            vTimer.cancel();
            vTimer.purge();
        }
        vTimeLeft = Constants.VOICE_MAX_TIME;//59 seconds
        vTimer = new Timer();
        vTimerTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //update timer
                        if (rState == RecorderState.RECORDING) {
                            // With a zero delay, the first tick fires at once. If VOICE_MAX_TIME
                            // were 300 and the interval 100, ticks would leave 200, 100, 0 and
                            // then -100, and recording would stop on the fourth tick.
                            vTimeLeft -= Constants.RECORD_TIMER_INTERVAL;
                            int currentTimeLeft = (int) vTimeLeft;
                            // The int cast truncates toward zero, so a remainder between 0 and -1
                            // still counts as 0; stopping happens only once the remainder reaches
                            // -1 or below.
                            if (currentTimeLeft < 0) {
                                stopRecording();
                            } else {
                                // Fraction of time used, from 0 to 1; in the example above, 100
                                // left gives (300 - 100) / 300, about 0.67.
                                mProgress.setProgress((Constants.VOICE_MAX_TIME - vTimeLeft) / Constants.VOICE_MAX_TIME);
                                mWaves.setNewVolume(getMaxAmplitude(), true);
                            }
                        }
                    }
                });
            }
        };
        vTimer.scheduleAtFixedRate(vTimerTask, 0, Constants.RECORD_TIMER_INTERVAL);
    }

    //start recording
    private void startRecording() {
        // When permission is granted, checkRecordPermissions sets the flag and calls back here
        // once. After a system prompt, recording does not start by itself: the user taps again.
        if (hasPermissions) {
            //start progress
            mProgress.spin();
            mTitle.setText(getString(R.string.record_title_progress));
            mAction.setVisibility(View.GONE);
            //remove previous recording
            if (vFileName != null) {
                Log.v(TAG, "start recording, deleting file: " + vFileName);
                new File(vFileName + Constants.RECORD_WAV_EXT).delete();
            }
            //new recording file
            vFileName = StorageHelper.voiceFile(app.getApplicationContext());
            Log.v(TAG, "recording to: " + vFileName);

            // An earlier recorder is released before the new one is made; the new one must get
            // setOutputFile, prepare and start in that order.
            if (vRecorder != null) vRecorder.release();
            vRecorder = new SYMRAudioRecorder(true, Constants.RECORD_SOURCE, Constants.RECORD_SAMPLE_RATE, Constants.RECORD_CHANNELS, Constants.RECORD_AUDIO_ENCODING);
            vRecorder.setOutputFile(vFileName + Constants.RECORD_WAV_EXT);
            vRecorder.prepare();
            vRecorder.start();
            //start recording time
            startTimer(this);
            // Set after startTimer, but the first tick is only posted to the UI queue and runs
            // after this method returns, so it already sees RECORDING.
            rState = RecorderState.RECORDING;
            mWaves.setNewVolume(0, true);
            //display to stop recording
            mWaves.setVisibility(View.VISIBLE);
            mAction.setImageResource(R.mipmap.ic_voice_stop);
            mAction.setVisibility(View.VISIBLE);
            mAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopRecording();
                }
            });
        } else {
            checkRecordPermissions();
        }
    }

    private void checkRecordPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The flag is set before startRecording is called, so that call takes the recording
            // branch instead of coming back here.
            hasPermissions = true;
            startRecording();
        } else {
            //ask for permissions
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, Constants.PER_SYMR_REC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.PER_SYMR_REC:
                // Both results must be granted, in the order requested: RECORD_AUDIO, then
                // WRITE_EXTERNAL_STORAGE. The request code PER_SYMR_REC must match the one passed to
                // requestPermissions.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else {
                    // The flag stays false, so the next record tap checks and asks again.
                    showMessage(getString(R.string.deny_permissions_voice));
                }
                break;
        }
    }

    private void showMessage(String message) {
        // Anchored to the action button, which exists in every screen state.
        Snackbar.make(mAction, message, Snackbar.LENGTH_LONG).show();
    }

    private void stopRecording() {
        // After the first call recordingStopped sets STARTED, so a stop tap racing the time limit
        // does nothing the second time.
        if (rState == RecorderState.RECORDING) {
            //hide stop icon
            mAction.setOnClickListener(null);
            mAction.setVisibility(View.GONE);
            mWaves.setVisibility(View.GONE);
            recordingStopped();
        }
    }

    private void recordingStopped() {
        //stop timer
        vTimer.cancel();
        vTimer.purge();
        // Nulled so that startTimer and clearView skip the cancelled timer.
        vTimer = null;
        vTimerTask = null;
        //stop recording
        vRecorder.stop();
        vRecorder.release();
        vRecorder = null;
        rState = RecorderState.STARTED;
        //start listening to recorded file
        listenRecording();
    }

    @Override
    public void onResume() {
        super.onResume();
        //google analytics
        mTracker.setScreenName("Voice Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Each resume starts over at the record prompt, which matches onPause having discarded the
        // take in clearView.
        resetView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen releases the recorder and player and deletes any unsent take.
        clearView();
    }

    //reset view
    private void resetView() {
        //enable stuff
        mTitle.setText(getString(R.string.record_title_initial));
        mProgress.setVisibility(View.VISIBLE);
        // A full ring is the idle look; recording and playback start it again from 0.
        mProgress.setInstantProgress(1.0f);
        mTimeLength.setNewProgress(0, true);
        mTimeLength.setVisibility(View.INVISIBLE);
        mAction.setImageResource(R.mipmap.ic_voice_record);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });
        mCancel.setVisibility(View.GONE);
        mDone.setVisibility(View.GONE);
        mWaves.setNewVolume(0, true);
        mWaves.setVisibility(View.GONE);
        mFeeling.setVisibility(View.GONE);
        mFeelingText.setText(getString(R.string.record_feeling_text));
        voiceFeeling = 0;
    }

    //restart all recordings
    private void clearView() {
        // Recorder cleanup and player cleanup sit in separate try blocks, so a failure in the
        // first still lets the player be released and the dialog be dismissed.
        try {
            if (vTimer != null) {
                //stop timer
                vTimer.cancel();
                vTimer.purge();
            }
            // After recordingStopped the recorder is already released and null, so only a clip
            // still being recorded needs releasing here.
            if (rState == RecorderState.RECORDING) {
                vRecorder.release();
            }
            //remove previous recording
            if (vFileName != null) {
                Log.v(TAG, "clear view, deleting file: " + vFileName);
                new File(vFileName + Constants.RECORD_WAV_EXT).delete();
            }
            // Stops the progress-polling thread.
            if (mObserver != null) mObserver.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //player
        try {
            if (playing) mPlayer.stop();
            if (mPlayer != null) {
                // The completion listener is removed before release, so the activity's completion
                // callbacks are unhooked from the player being freed.
                mPlayer.setOnCompletionListener(null);
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //feeling dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @SuppressWarnings("deprecation")
    public void listenRecording() {
        mTitle.setText(getString(R.string.record_title_listen));
        //play the recording and show its length
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(vFileName + Constants.RECORD_WAV_EXT);
            mPlayer.prepare();
            // The first completion goes to recordingListened, which shows the controls and the
            // feeling dialog; later plays from playVoice replace this listener.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    recordingListened();
                }
            });
            //play recorded file
            mPlayer.start();
            //reset progress
            mProgress.setInstantProgress(0);
            // Read after prepare(), when the duration is known.
            voiceLength = mPlayer.getDuration();
            // The length ring takes the progress bar's stroke width; its sweep is derived from the
            // clip length by CommonHelper.
            mTimeLength.setNewStroke(mProgress.getBarWidth(), false);
            mTimeLength.setNewProgress(CommonHelper.getVoiceProgressSweep(voiceLength), true);
            mTimeLength.setVisibility(View.VISIBLE);
            //start progress
            mObserver = new VoiceObserver();
            new Thread(mObserver).start();
            //show play icon
            mAction.setImageResource(R.mipmap.ic_voice_play);
            mAction.setVisibility(View.VISIBLE);
            playing = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            // A take that cannot be opened is dropped, and the screen offers recording again.
            mAction.setVisibility(View.VISIBLE);
            clearView();
            resetView();
        }
    }

    private void recordingListened() {
        // Cleared before the player is touched again, so clearView will not call stop() on a
        // completed player.
        playing = false;
        //stop timer
        mObserver.stop();
        mProgress.setInstantProgress(0);
        //show done/cancel
        mDone.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.VISIBLE);
        mFeeling.setVisibility(View.VISIBLE);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVoice();
            }
        });
        mTitle.setText(getString(R.string.record_title_play));
        //ask for feeling
        showFeelingDialog();
    }

    //ACTION BUTTON
    private void playVoice() {
        //observe change player and set progress
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(vFileName + Constants.RECORD_WAV_EXT);
                mPlayer.prepare();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Replaces the first-listen listener, so later completions go to voiceListened and do not
        // reopen the feeling dialog.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                voiceListened();
            }
        });
        mAction.setImageResource(R.mipmap.ic_voice_pause);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVoice();
            }
        });
        mPlayer.start();
        mTitle.setText(getString(R.string.record_title_playing));
        //start timer
        mProgress.setInstantProgress(0);
        // Each play starts a new observer thread; the previous one was stopped by completion or by
        // pause.
        mObserver = new VoiceObserver();
        new Thread(mObserver).start();
        playing = true;
    }

    //pause action
    private void pauseVoice() {
        // pause() keeps the position, so resumeVoice continues from there instead of restarting.
        mPlayer.pause();
        mTitle.setText(getString(R.string.record_title_play));
        //pause timer
        mObserver.stop();
        playing = false;
        mAction.setImageResource(R.mipmap.ic_voice_play);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeVoice();
            }
        });
    }

    //resume action
    private void resumeVoice() {
        // Starts from the paused position and hands the button back to pauseVoice.
        mPlayer.start();
        //start progress
        mTitle.setText(getString(R.string.record_title_playing));
        mObserver = new VoiceObserver();
        new Thread(mObserver).start();
        playing = true;
        mAction.setImageResource(R.mipmap.ic_voice_pause);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVoice();
            }
        });
    }

    private void voiceListened() {
        //stop timer
        mProgress.setInstantProgress(0);
        // Stops the polling thread after completion; the next tap starts a fresh playVoice.
        mObserver.stop();
        playing = false;
        //set action
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVoice();
            }
        });
        mAction.setImageResource(R.mipmap.ic_voice_play);
        mTitle.setText(getString(R.string.record_title_play));
    }

    //CONTROL BUTTONS
    public void resetRecorder(View v) {
        //restart process
        clearView();
        resetView();
    }

    //proceed to tagging
    public void proceedRecorder(View v) {
        //hide actions
        mAction.setVisibility(View.GONE);
        mDone.setVisibility(View.GONE);
        mCancel.setVisibility(View.GONE);
        mTimeLength.setVisibility(View.GONE);
        mFeeling.setVisibility(View.GONE);
        // The progress wheel spins until TaggingActivity takes over.
        mProgress.spin();
        mTitle.setText(getString(R.string.record_title_compress));
        proceedTagging();
    }

    //proceed with tag
    private void proceedTagging() {
        //go to tagging activity
        Intent tagging = new Intent(this, TaggingActivity.class);
        // "file" is the base path without extension, "time" is in milliseconds, and "feeling" is 0
        // when none was chosen.
        tagging.putExtra("file", vFileName);
        tagging.putExtra("time", voiceLength);
        tagging.putExtra("feeling", voiceFeeling);
        // Nulled before finish(), so the clearView that runs on the following pause does not
        // delete the file handed on.
        vFileName = null;
        startActivity(tagging);
        finish();
    }

    //FEELING
    public void chooseFeeling(View v) {
        showFeelingDialog();
    }

    private void showFeelingDialog() {
        // Built once and reused; every feeling entry shares the single FeelingSelected listener.
        if (dialog == null) {
            //need to be generated
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_feeling, null);

            //style text views
            Typeface font = app.getDefaultFont();
            if (mFeelingSelector == null) mFeelingSelector = new FeelingSelected();

            // Each key in Feelings.LIST is mapped to a view id by FeelingsHelper.dialogPositionID,
            // so the layout needs a matching view for every key.
            for (Map.Entry<Integer, String> entry : Feelings.LIST.entrySet()) {
                TextView fText = (TextView) dialogView.findViewById(FeelingsHelper.dialogPositionID(entry.getKey()));
                fText.setText(entry.getValue());
                fText.setTypeface(font);
                fText.setOnClickListener(mFeelingSelector);
            }
            TextView skipButton = (TextView) dialogView.findViewById(R.id.skipFeeling);
            skipButton.setTypeface(app.getMediumFont());
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipFeeling();
                }
            });

            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            // Runs on every dismissal, whether by selection, skip or back, and restores the play
            // title.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mTitle.setText(getString(R.string.record_title_play));
                }
            });
        }
        // Set on every show, since the dismiss listener changes the title back.
        mTitle.setText(getString(R.string.record_title_feeling));
        dialog.show();
    }

    //feeling listener
    class FeelingSelected implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Maps the tapped view's id back to a feeling id through FeelingsHelper.
            setFeeling(FeelingsHelper.dialogFeelingID(v.getId()));
        }
    }

    //set feeling on textView
    private void setFeeling(int feelingID) {
        voiceFeeling = feelingID;
        // The label shown is the Feelings.LIST value for the chosen id.
        mFeelingText.setText(Feelings.LIST.get(feelingID));
        dialog.dismiss();
    }

    //dismiss dialog
    private void skipFeeling() {
        // Skipping clears any earlier choice back to no feeling.
        voiceFeeling = 0;
        mFeelingText.setText(getString(R.string.record_feeling_text));
        dialog.dismiss();
    }

    //observers
    private class VoiceObserver implements Runnable {
        /**
         * Atomic so that a stop set on the UI thread is seen by the polling loop on the worker
         * thread.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            //check player and update progress
            while (!stop.get()) {
                //update timer playing
                // The UI thread may release and null the player between these calls.
                try {
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The posted update runs later, when the player may already be
                                    // released, so its failure is swallowed.
                                    try {
                                        mProgress.setProgress(mPlayer.getCurrentPosition() / (float) Constants.VOICE_MAX_TIME);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //wait for timer
                try {
                    // Sets the 100 ms polling rate, the same check every loop until stop is set.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
