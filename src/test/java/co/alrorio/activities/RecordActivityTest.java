/*
 * Exercises RecordActivity from the first tap through playback and the feeling dialog to the
 * hand-off to TaggingActivity. The microphone and media player are set up through Harness before
 * each test. recordFor drives one take: record for a stretch of real time, stop, let the take play
 * back, then expect the done button and the feeling dialog. The tests then check the WAV the take
 * leaves, the permission request made when permissions are missing, and that cancelling removes
 * the file.
 */
package co.alrorio.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import co.alrorio.AppWithBackend;
import co.alrorio.Harness;
import co.alrorio.R;
import co.alrorio.helpers.FeelingsHelper;
import co.alrorio.models.Feelings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.stream.Stream;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Record a voice, hear it back, pick a feeling and go on to tagging. */
public class RecordActivityTest extends AppWithBackend {

    /**
     * Compared as the exact requested array, so the order must match the app's request.
     */
    private static final String[] PERMISSIONS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};

    /**
     * Kept so the activity can be torn down after it has finished.
     */
    private ActivityController<RecordActivity> controller;
    private RecordActivity record;

    @Before
    public void setUp() throws Exception {
        Harness.microphone();
        Harness.mediaPlayer();
        controller = Robolectric.buildActivity(RecordActivity.class).setup();
        record = controller.get();
    }

    private void assertTitle(int id) {
        assertEquals(app.getString(id), ((TextView) record.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    /** Records for the given real time, then plays the recording back to its end. */
    private Dialog recordFor(long millis) {
        // The first tap starts recording and the second stops it. The wait between them uses the
        // wall clock, because the test later expects the recorded length to match that time.
        record.findViewById(R.id.recordAction).performClick();
        assertTitle(R.string.record_title_progress);
        assertEquals(View.VISIBLE, record.findViewById(R.id.soundWaves).getVisibility());
        long end = System.currentTimeMillis() + millis;
        Harness.waitFor(() -> System.currentTimeMillis() > end);
        record.findViewById(R.id.recordAction).performClick();
        assertTitle(R.string.record_title_listen);
        assertEquals(View.GONE, record.findViewById(R.id.recordDone).getVisibility());
        // 3000 ms of scheduler time lets playback reach its end, after which the done button and
        // the feeling dialog appear.
        Harness.runFor(3000);
        assertEquals(View.VISIBLE, record.findViewById(R.id.recordDone).getVisibility());
        assertTitle(R.string.record_title_feeling);
        Dialog feelings = ShadowDialog.getLatestDialog();
        assertTrue(feelings.isShowing());
        return feelings;
    }

    private long wavs() throws Exception {
        // Counts .wav files under both external storage and the cache dir, since the take may be
        // written to either. The try closes both directory walks.
        try (Stream<java.nio.file.Path> files = Stream.concat(Files.walk(Environment.getExternalStorageDirectory().toPath()),
                Files.walk(app.getCacheDir().toPath()))) {
            return files.filter(p -> p.toString().endsWith(".wav")).count();
        }
    }

    @Test
    public void recordsAWavAndHandsItToTaggingWithItsLengthAndFeeling() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Dialog feelings = recordFor(1000);
        // Picks the feeling at position 4; the dialog closes and the label shows the entry at
        // index 4 of Feelings.LIST.
        feelings.findViewById(FeelingsHelper.dialogPositionID(4)).performClick();
        assertFalse(feelings.isShowing());
        assertEquals(Feelings.LIST.get(4), ((TextView) record.findViewById(R.id.recordFeelingText)).getText().toString());

        // Done starts tagging with the feeling index and finishes this screen. The controller then
        // destroys the screen to show that the file survives it.
        record.findViewById(R.id.recordDone).performClick();
        Intent tagging = shadowOf(record).getNextStartedActivity();
        assertEquals(TaggingActivity.class.getName(), tagging.getComponent().getClassName());
        assertEquals(4, tagging.getIntExtra("feeling", 0));
        assertTrue(record.isFinishing());
        controller.pause().stop().destroy();

        // The "file" extra is the path without an extension; the WAV is that path plus ".wav".
        File wav = new File(tagging.getStringExtra("file") + ".wav");
        assertTrue("the recording outlives the record screen", wav.isFile());
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // In the 44-byte header the data size sits at offset 40, stored little-endian.
            // RandomAccessFile reads big-endian, hence reverseBytes. The size must equal the file
            // length minus 44.
            in.seek(40);
            int data = Integer.reverseBytes(in.readInt());
            assertEquals(wav.length() - 44, data);
            // 88200 bytes count as one second. A 1000 ms take should give about 88200, and the
            // "time" extra must be the size in milliseconds: 88200 * 1000 / 88200 = 1000.
            assertTrue("about a second", data > 0.8 * 88200 && data < 2 * 88200);
            assertEquals(data * 1000L / 88200, tagging.getIntExtra("time", 0));
            int loudest = 0;
            // Reads the first 441 samples, reversing each little-endian short, and requires the
            // loudest to exceed 10000, so the file holds sound rather than silence.
            for (int i = 0; i < 441; i++) {
                loudest = Math.max(loudest, Math.abs(Short.reverseBytes(in.readShort())));
            }
            assertTrue("real samples", loudest > 10000);
        }
    }

    @Test
    public void withoutPermissionsItAsksFirstAndCancelStartsOver() throws Exception {
        // Without granted permissions the first tap only asks, with request code 20, and records
        // nothing.
        record.findViewById(R.id.recordAction).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(record).getLastRequestedPermission();
        assertEquals(20, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        assertTitle(R.string.record_title_initial);
        assertEquals(0, wavs());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // The result callback is delivered by hand after granting; 0 is PERMISSION_GRANTED.
        record.onRequestPermissionsResult(20, PERMISSIONS, new int[]{0, 0}); // granted
        // A 300 ms take with the feeling skipped leaves exactly one WAV.
        recordFor(300).findViewById(R.id.skipFeeling).performClick();
        assertEquals(1, wavs());

        // Cancel deletes the take, returns to the initial title and hides the cancel button.
        record.findViewById(R.id.recordCancel).performClick();
        assertEquals(0, wavs());
        assertTitle(R.string.record_title_initial);
        assertEquals(View.GONE, record.findViewById(R.id.recordCancel).getVisibility());
    }
}
