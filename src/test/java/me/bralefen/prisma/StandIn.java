package me.bralefen.prisma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.bralefen.prisma.core.API;
import me.bralefen.prisma.core.DataHolder;
import standin.StandInServer;

/** Starts the stand-in servers of stubs/ once a run and points API at them. */
public final class StandIn {

    public static StandInServer server;

    private StandIn() {
    }

    /** Called from each test class's @BeforeClass, before its first app start. */
    public static synchronized void start() throws ReflectiveOperationException, IOException {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("api.url", url(""));
            System.setProperty("relay.url", url("/relay"));
        }
        forgetSingletons();
    }

    /** Stops the stand-in, so that requests fail, until up(). */
    public static void down() {
        server.stop();
    }

    public static void up() throws IOException {
        server = StandInServer.start(server.port());
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    /** Whether the stand-in has the latest result for that upload ready. */
    public static boolean finished(String imageID) {
        try (InputStream in = new URL(url("/status/" + imageID)).openStream()) {
            return new String(in.readAllBytes()).contains("finished");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric keeps static fields from test to test: the next app start builds new singletons. */
    public static void forgetSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {API.class, DataHolder.class}) {
            Field instance = type.getDeclaredField("Instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper for 200 ms of its clock and 20 ms of real time. */
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(20);
    }

    /** Runs the main looper on for three seconds, so that whatever was on its way is handed on. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            step();
        }
    }

    /** Runs the main looper, its clock ten times faster than real time, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            step();
        }
        assertTrue(done.getAsBoolean());
    }
}
