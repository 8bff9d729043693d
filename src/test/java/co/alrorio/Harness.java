package co.alrorio;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.auth.google.AuthGoogleResponse;
import co.alrorio.rest.models.auth.google.Login;
import co.alrorio.rest.models.voice.create.VoiceCreateResponse;

import backend.StubBackend;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stub backend the app is pointed at, users and voices posted to it as
 * other devices would, the device's microphone and media player, and waiting for callbacks.
 */
public final class Harness {

    private static final Gson GSON = new Gson();
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Harness() {
    }

    /** Starts a fresh stub backend on 127.0.0.1 and points the app's REST client at it. */
    public static StubBackend startBackend() throws IOException {
        StubBackend backend = new StubBackend();
        backend.start(0);
        System.setProperty("api.base.url", backend.url());
        return backend;
    }

    /** Runs the main looper, where the REST callbacks arrive, until done holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(10);
        }
    }

    /** Lets the main looper's clock run on, e.g. through a clip playing. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The text of the message bar the activity shows, or null. */
    public static String snackbar(Activity activity) {
        TextView view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /** Signs a Google account in at the backend from another device; returns id, name, token. */
    public static Login signIn(StubBackend backend, String googleId, String name) throws IOException {
        String device = UUID.randomUUID().toString();
        String email = googleId + "@example.com";
        RequestBody form = new FormEncodingBuilder().add("identifier", googleId).add("name", name)
                .add("email", email).add("device", device)
                .add("hash", CommonHelper.getGoogleKey(device, email)).build();
        return GSON.fromJson(call(backend, "v1/auth/google/", null, form), AuthGoogleResponse.class)
                .getData().getLogin();
    }

    /** Signs the app's own user in as LoginActivity does once the backend accepts the account. */
    public static Login signInApp(SYMRApp app, StubBackend backend, String googleId, String name) throws IOException {
        Login login = signIn(backend, googleId, name);
        app.getDefaultAuth().setUser(true, login.getId(), login.getName(), login.getToken());
        app.getDefaultAuth().saveUser(app);
        app.setRestAdapter();
        return login;
    }

    /** Posts a voice as the given user; returns its slug. */
    public static String postVoice(StubBackend backend, Login user, String keyword1, String keyword2,
                                   String latitude, String longitude) throws IOException {
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("voice", "voice.mp4", RequestBody.create(MediaType.parse("audio/mp4"), new byte[]{1, 2, 3}))
                .addFormDataPart("length", "3000").addFormDataPart("feeling", "4")
                .addFormDataPart("latitude", latitude).addFormDataPart("longitude", longitude)
                .addFormDataPart("keyword1", keyword1).addFormDataPart("keyword2", keyword2)
                .addFormDataPart("language", "Hindi").build();
        return GSON.fromJson(call(backend, "v1/voice/create/", user.getToken(), body), VoiceCreateResponse.class)
                .getData().getVoice();
    }

    /** The backend's answer to a call, as JSON text; a GET when body is null. */
    public static String call(StubBackend backend, String path, String token, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder().url(backend.url() + path);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            request.post(body);
        }
        return HTTP.newCall(request.build()).execute().body().string();
    }

    /**
     * The device's media player: a local WAV plays for as long as its samples last (44.1 kHz,
     * mono, 16-bit), anything else for 3 s.
     */
    public static void mediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File(path(source));
            int length = file.isFile() ? (int) ((file.length() - 44) * 1000 / 88200) : 3000;
            return new ShadowMediaPlayer.MediaInfo(length, 0);
        });
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's microphone: a 440 Hz tone at half scale, delivered in real time. */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                sleep(size * 1000L / 44100);
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (16384 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                }
                return size;
            }
        });
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
