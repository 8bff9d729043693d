/*
 * Converts a tagging voice recording from WAV to MP4 in the background and reports to the
 * TaggingActivity. The ffmpeg completion callback sets the shared result flag, and onPostExecute
 * reads it on the main thread.
 */
package co.alrorio.tasks;

import android.os.AsyncTask;
import android.util.Log;

import co.alrorio.Constants;
import co.alrorio.activities.TaggingActivity;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class VoiceCompressTask extends AsyncTask<String, Void, Void>
{

    private TaggingActivity activity;
    /**
     * Only the completion callback sets this. It is read only after doInBackground returns.
     */
    private boolean            result = false;
    private static final String TAG   = "SYMR_TSK_VOICE_COMPRESS";

    public VoiceCompressTask(TaggingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        // Both names share the base path in params[0], which is read before the try, so a missing
        // argument is not caught.
        String mp4FileName = params[0] + Constants.RECORD_MP4_EXT;
        String wavFileName = params[0] + Constants.RECORD_WAV_EXT;
        try {
            FfmpegController      ffc = new FfmpegController(activity);
            ffc.convertWavToMp4(wavFileName, mp4FileName, new ShellUtils.ShellCallback() {
                @Override
                public void shellOut(String shellLine) { Log.v(TAG, "ffmpeg out: " + shellLine); }
                // Completion with any exitValue sets result.
                @Override
                public void processComplete(int exitValue) { result = true; } });
        } catch(Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
        // The activity gets a success or a failure call, never both, and exceptions from either
        // are ignored.
        if(result) { try { activity.compressionSuccess(); } catch (Exception e) { } }
        else { try { activity.compressionFailure(); } catch (Exception e) { } }
    }
}
