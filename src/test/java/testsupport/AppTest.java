/*
 * Starts the stub server only while the static field is still null, so later test classes reuse
 * it. The server's API URL is set as a system property before each class, and its state is reset
 * before each test. Subclasses get helpers that store a signed-in session and spin the main looper
 * until a condition holds. JUnit's BeforeClass-then-Before order guarantees the server exists
 * before resetServer touches it.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Base of the app's tests: the stub server runs in-process on a free loopback port, fresh for each
 * test, and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the server pick a free port, which apiUrl then reports.
            server = StubServer.start(0);
        }
        // Set for every test class, even when the server is reused.
        System.setProperty("cashboss.apiUrl", server.apiUrl());
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** Stores the seeded user's session, as a sign-up does. */
    protected static void signIn() {
        // commit writes synchronously, so the app reads the session as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uid", "1001").putString("at", "token-1001").commit();
    }

    /** Runs the main looper until the condition holds (replies arrive on background threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; once it passes without the condition holding, the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the first check means a condition that already holds returns after one
            // pass, with no sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A short pause lets background threads post their replies before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
