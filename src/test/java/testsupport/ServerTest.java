/*
 * Shared base for tests that use the replacement server. One server serves each test class,
 * started before its first test and stopped after its last. Before every test the providers are
 * created, the server is reset and both address preferences are pointed at its port. The static
 * helpers are also called from outside subclasses.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import stubserver.StubServer;

/** Starts the replacement server on a free port and points the app's settings at it. */
public abstract class ServerTest {
    /**
     * Static because the class-level hooks start and stop it. Every test in the class shares it,
     * so its state is cleared before each test.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Providers come first so that date code and Picasso are ready before the test touches the
        // app.
        startContentProviders();
        server.reset();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("protocol", "http")
                .putString("server_address", "127.0.0.1:" + server.port())
                .putString("demo_server_address", "127.0.0.1:" + server.port())
                .commit();
    }

    /**
     * Android creates the manifest's content providers when the process starts; Robolectric only on first use.
     * The time-zone provider must run before any date code initialises the zone rules, and Picasso takes its
     * context from its provider.
     */
    public static void startContentProviders() {
        for (String authority : new String[]{"gal.tic.gapp.selfservice.threetenabp", "gal.tic.gapp.selfservice.com.squareup.picasso"}) {
            // Acquiring a client forces the provider to be created; it is then closed at once.
            context().getContentResolver().acquireContentProviderClient(authority).close();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (where AsyncTasks report) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The deadline is checked after every idle, so a condition that never holds fails with
            // "timed out" within about 20 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs any messages posted during the pass in which the condition became
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
