package co.alrorio;

import backend.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the app's tests start: the app, pointed at a fresh stub backend that stops after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppWithBackend {

    protected StubBackend backend;
    protected SYMRApp app;

    @Before
    public void startBackend() throws Exception {
        backend = Harness.startBackend();
        app = (SYMRApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
