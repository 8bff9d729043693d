/*
 * A user is signed in against the test backend, and TokenSync's onHandleIntent is run directly.
 * The stored token must then change to one the backend's refresh endpoint accepts, while the id
 * and name are kept. When the backend is down (503), the user stays signed in. A refused made-up
 * token (401) signs out both the saved and the in-memory auth. Tracker log lines show when a
 * failed sync has finished.
 */
package co.alrorio.services;

import android.content.Intent;

import co.alrorio.AppWithBackend;
import co.alrorio.Harness;
import co.alrorio.models.MyAuth;
import co.alrorio.rest.models.auth.google.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;

import static org.junit.Assert.*;

/** A signed-in user's token is swapped for the backend's new one; a refused token signs out. */
public class TokenSyncTest extends AppWithBackend {

    private void sync() {
        Intent intent = new Intent(app, TokenSync.class);
        Robolectric.buildService(TokenSync.class, intent).create().get().onHandleIntent(intent);
    }

    private boolean tracked(String hit) {
        // Tracker events are read back from the Tracker log tag.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains(hit));
    }

    @Test
    public void savesTheBackendsNewToken() throws Exception {
        Login login = Harness.signInApp(app, backend, "g-1", "Ana");
        sync();
        // The token is polled until the default auth holds one different from the sign-in token.
        Harness.waitFor(() -> !login.getToken().equals(app.getDefaultAuth().getToken()));
        // A new MyAuth reads the saved state, so this checks what was persisted, not only memory.
        MyAuth saved = new MyAuth(app);
        assertTrue(saved.isLogged());
        assertEquals(login.getId(), saved.getId());
        assertEquals("Ana", saved.getName());
        // The new token must itself be usable for a further refresh.
        assertTrue(Harness.call(backend, "v1/auth/refresh", saved.getToken(), null).contains("\"success\":true"));
    }

    @Test
    public void onlyARefusedTokenSignsOut() throws Exception {
        // The token is one the backend never issued. Saving it lets a new MyAuth see the user as
        // signed in.
        app.getDefaultAuth().setUser(true, 7, "Ana", "made-up");
        app.getDefaultAuth().saveUser(app);
        int port = URI.create(backend.url()).getPort();

        // With no server the error is 503, not a refusal, so the user must stay signed in.
        backend.stop();
        sync();
        Harness.waitFor(() -> tracked("&el=token-sync &ev=503"));
        assertTrue(new MyAuth(app).isLogged());

        // On the same port, the made-up token now reaches the backend and is refused with 401.
        backend.start(port);
        sync();
        Harness.waitFor(() -> tracked("&el=token-sync &ev=401"));
        MyAuth saved = new MyAuth(app);
        // Sign-out must reach both the saved state and the live default auth.
        assertFalse(saved.isLogged());
        assertFalse(app.getDefaultAuth().isLogged());
    }
}
