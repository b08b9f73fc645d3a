package me.bralefen.prisma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in servers of stubs/ once a run and points API at them. */
public final class StandIn {

    public static StandInServer server;

    private StandIn() {
    }

    /** Called from each test class's @BeforeClass, so before the app and API exist. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("api.url", url(""));
            System.setProperty("relay.url", url("/relay"));
        }
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    /** Runs the main looper, its clock ten times faster than real time, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
