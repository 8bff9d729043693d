/*
 * Converts a recorded shout from WAV to MP4 off the main thread, then tells the VoiceActivity that
 * started it how it went. doInBackground runs the ffmpeg conversion, whose completion callback
 * sets the shared result flag. onPostExecute reads that flag on the main thread.
 */
package co.alrorio.tasks;

import android.os.AsyncTask;
import android.util.Log;

import co.alrorio.Constants;
import co.alrorio.activities.VoiceActivity;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

/**
 * AsyncTask for compressing the shout (wav) audio files to mp4 format.
 *
 */

public class ShoutCompressTask extends AsyncTask<String, Void, Void>
{

    private VoiceActivity activity;
    /**
     * If an exception is caught in doInBackground before completion is reported, this stays false.
     */
    private boolean              result = false;
    private static final String  TAG    = "SYMR_TSK_VOICE_COMPRESS";

    public ShoutCompressTask(VoiceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        // params[0] is a base path with no extension, and both file names add an extension
        // constant to it. It is read outside the try, so executing with no arguments is not caught
        // here.
        String mp4FileName = params[0] + Constants.RECORD_MP4_EXT;
        String wavFileName = params[0] + Constants.RECORD_WAV_EXT;
        try {
            FfmpegController        ffc = new FfmpegController(activity);
            ffc.convertWavToMp4(wavFileName, mp4FileName, new ShellUtils.ShellCallback() {
                @Override
                public void shellOut(String shellLine) {
                    Log.v(TAG, "ffmpeg out: " + shellLine); }
                // Any completion counts as success, whatever exitValue holds; result stays false
                // only if no completion is reported.
                @Override
                public void processComplete(int exitValue) { result = true; } });
        }
        catch(Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
        // Exactly one callback runs, and anything it throws is swallowed.
        if(result) {
            try { activity.compressionSuccess(); } catch(Exception e) { }
        } else {
            try { activity.compressionFailure(); } catch(Exception e) { }
        }
    }
}
