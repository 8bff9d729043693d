/*
 * Tests TaggingActivity, which receives a recording's base path, its length in milliseconds and a
 * feeling index, takes keywords and a language, and uploads the voice. setUp writes a synthetic
 * one-second WAV to the cache dir before each test, and open starts the screen on it. The upload
 * test checks what the backend stored, that an MP4 was sent, and that both local files are gone.
 * The other test checks the keyword-length rule and the switch between upload and sign-in when the
 * backend refuses the saved token.
 */
package co.alrorio.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import co.alrorio.AppWithBackend;
import co.alrorio.Harness;
import co.alrorio.R;
import co.alrorio.models.MyAuth;
import co.alrorio.rest.models.voice.details.Voice;
import co.alrorio.rest.models.voice.details.VoiceDetailsResponse;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A recorded voice is tagged, compressed and posted, signing in when needed. */
public class TaggingActivityTest extends AppWithBackend {

    /**
     * Base path without an extension, as the "file" extra expects.
     */
    private File recording;
    private Activity tagging;

    @Before
    public void setUp() throws Exception {
        // One second of a 440 Hz tone as the recorder writes it: RIFF header, 16-bit mono 44.1 kHz.
        ByteBuffer wav = ByteBuffer.allocate(88244).order(ByteOrder.LITTLE_ENDIAN);
        // 88244 bytes are a 44-byte header plus 44100 two-byte samples (88200 bytes). The RIFF
        // size field holds 88244 - 8 = 88236, and the data size holds 88200.
        wav.put("RIFF".getBytes()).putInt(88236).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001)
                .putInt(44100).putInt(88200).putInt(0x100002).put("data".getBytes()).putInt(88200);
        for (int i = 0; i < 44100; i++) {
            // Samples swing to 16384, half the 16-bit range, well above silence.
            wav.putShort((short) (16384 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        }
        recording = new File(app.getCacheDir(), "take1");
        Files.write(new File(recording + ".wav").toPath(), wav.array());
    }

    private void open() {
        // A time of 1000 matches the one-second file, and feeling 4 must reach the upload
        // unchanged.
        Intent intent = new Intent(app, TaggingActivity.class)
                .putExtra("file", recording.getPath()).putExtra("time", 1000).putExtra("feeling", 4);
        tagging = Robolectric.buildActivity(TaggingActivity.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) tagging.findViewById(id)).setText(text);
    }

    private TextView button() {
        return tagging.findViewById(R.id.taggingAction);
    }

    @Test
    public void uploadPostsTheCompressedVoiceAndOpensIt() throws Exception {
        // Permission, a last known GPS fix, the Google API client and sign-in are all set up
        // before the screen opens.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        app.buildGoogleAPIClient();
        Harness.signInApp(app, backend, "g-1", "Ana");

        open();
        type(R.id.keyword1Input, "monsoon");
        type(R.id.keyword2Input, "first rain");
        type(R.id.languageInput, "Hindi");
        button().performClick();
        // Polls until the screen queues its next activity.
        Harness.waitFor(() -> shadowOf(tagging).peekNextStartedActivity() != null);

        Intent opened = shadowOf(tagging).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("first", false));
        assertTrue(tagging.isFinishing());
        Voice voice = new Gson().fromJson(Harness.call(backend, "v1/voice/details/" + opened.getStringExtra("voice"),
                null, null), VoiceDetailsResponse.class).getData().getVoice();
        // The stored location is the fix rounded to two decimals (12.9716 to 12.97, 77.5946 to
        // 77.59). Feeling 4 and length 1000 come from the intent.
        assertEquals("monsoon|first rain|Hindi|4|1000|12.97, 77.59|Ana", String.join("|", voice.getKeyword1(),
                voice.getKeyword2(), voice.getLanguage(), "" + voice.getFeeling().getId(), "" + voice.getLength(),
                voice.getLocation(), voice.getUser().getName()));
        // Bytes 4 to 7 of an MP4 file are the "ftyp" box type, so the WAV was converted before
        // upload.
        assertEquals("an AAC .mp4", "ftyp", new String(backend.file(voice.getFile()), 4, 4, "US-ASCII"));
        // Both the WAV and the MP4 made from it are deleted after the upload.
        assertFalse(new File(recording + ".wav").exists());
        assertFalse(new File(recording + ".mp4").exists());
    }

    @Test
    public void keywordOfTwoShowsTheButtonAndASignedOutUserIsOfferedLogin() throws Exception {
        app.getDefaultAuth().setUser(true, 7, "Ana", "made-up"); // a token the backend does not know
        app.getDefaultAuth().saveUser(app);
        open();
        // One character keeps the button hidden; two characters show it, labelled as upload.
        type(R.id.keyword1Input, "m");
        assertEquals(View.GONE, button().getVisibility());
        type(R.id.keyword1Input, "mo");
        assertEquals(View.VISIBLE, button().getVisibility());
        assertEquals(app.getString(R.string.tagging_button_upload), button().getText().toString());

        button().performClick(); // refused with 401
        // After the refusal the saved user is cleared, the button switches to sign-in and a
        // snackbar explains.
        Harness.waitFor(() -> app.getString(R.string.tagging_button_login).equals(button().getText().toString()));
        assertFalse(new MyAuth(app).isLogged());
        assertEquals(app.getString(R.string.tagging_not_loggedin), Harness.snackbar(tagging));

        type(R.id.keyword1Input, "mon"); // still signed out: login is offered, for a result
        assertEquals(app.getString(R.string.tagging_button_login), button().getText().toString());
        button().performClick();
        Intent login = shadowOf(tagging).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Signing in through Harness before delivering RESULT_OK leaves the app signed in, so the
        // button returns to upload.
        Harness.signInApp(app, backend, "g-1", "Ana");
        shadowOf(tagging).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.tagging_button_upload), button().getText().toString());
    }
}
