package co.alrorio.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.alrorio.AppWithBackend;
import co.alrorio.Harness;
import co.alrorio.R;
import co.alrorio.models.MyAuth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in, the backend's user and token saved, and what a failed sign-in says. */
public class LoginActivityTest extends AppWithBackend {

    private Activity login;

    @Before
    public void setUp() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Taps the Google button and answers the sign-in screen with the given account extras. */
    private void signIn(String id, String name, String email) {
        login.findViewById(R.id.googleLogin).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.googleLogin).getVisibility());
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInAccount.ACTION_SIGN_IN, signIn.getAction());
        Intent account = new Intent().putExtra(GoogleSignInAccount.EXTRA_ID, id)
                .putExtra(GoogleSignInAccount.EXTRA_NAME, name).putExtra(GoogleSignInAccount.EXTRA_EMAIL, email);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, account);
    }

    /** Waits for the newest message (an older one first slides away) and the button back. */
    private void expectMessage(String message) {
        Harness.waitFor(() -> {
            Harness.runFor(100);
            return message.equals(Harness.snackbar(login));
        });
        assertEquals(View.VISIBLE, login.findViewById(R.id.googleLogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginProgress).getVisibility());
        assertFalse(login.isFinishing());
        assertFalse(new MyAuth(app).isLogged());
    }

    @Test
    public void signInSavesTheBackendsUserAndReturnsOk() throws Exception {
        signIn("g-7", "Ana", "ana@example.com");
        Harness.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        MyAuth saved = new MyAuth(app);
        assertTrue(saved.isLogged());
        assertEquals("Ana", saved.getName());
        assertEquals(Harness.signIn(backend, "g-7", "Ana").getId(), saved.getId());
        assertTrue(Harness.call(backend, "v1/auth/refresh", saved.getToken(), null).contains("\"success\":true"));
    }

    @Test
    public void failedSignInsSayWhy() {
        // Silent sign-in finds no account on opening, and the sign-in screen gives none either.
        expectMessage(app.getString(R.string.error_google_credentials));
        signIn(null, null, null);
        expectMessage(app.getString(R.string.error_google_credentials));

        // An account without a name: the backend refuses and its message is shown.
        signIn("g-7", null, "ana@example.com");
        expectMessage("Missing field: name.");

        backend.stop();
        signIn("g-7", "Ana", "ana@example.com");
        expectMessage(app.getString(R.string.error_server_connection));
    }
}
