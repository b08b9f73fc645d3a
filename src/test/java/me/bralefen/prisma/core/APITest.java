package me.bralefen.prisma.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.bralefen.prisma.StandIn;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The slots are array elements because lambdas cannot assign to locals; there are two so one
     * test can compare the arrays given to two listeners.
     */
    private final Style[][] styles = new Style[2][];

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void forgetSingletons() throws Exception {
        StandIn.forgetSingletons();
    }

    private static long stylesRequests() {
        return ShadowLog.getLogsForTag("API").stream().filter(log -> log.msg.contains("codes")).count();
    }

    @Test
    public void stylesReachTheWaitingListenerThenLaterOnesAtOnce() throws Exception {
        // The app's start asked for the styles once, and getInstance keeps the API that it made.
        assertEquals(1, stylesRequests());
        API api = API.getInstance(context);
        assertEquals(1, stylesRequests());
        api.getStyles(received -> styles[0] = received);
        // Still null right after the call, so the listener is called later, on the main looper,
        // not inside getStyles.
        assertNull(styles[0]);
        StandIn.waitFor(() -> styles[0] != null);
        assertEquals(3, styles[0].length);
        assertEquals("Negative", styles[0][0].getArtwork());
        assertEquals("invert", styles[0][0].getModel());
        assertEquals(StandIn.url("/art/invert.jpg"), styles[0][0].getImage_url());

        api.getStyles(received -> styles[1] = received);
        // The same array instance, delivered at once, so no second request was made.
        assertSame(styles[0], styles[1]);
    }

    @Test
    public void aStyleThatLacksAKeyIsKeptPartlyFilled() throws Exception {
        API api = API.getInstance(context);
        api.getStyles(received -> styles[0] = received);
        // Called through reflection because parseStyles is private; the first hand-made entry has
        // no "model" key.
        Method parseStyles = API.class.getDeclaredMethod("parseStyles", JSONArray.class);
        parseStyles.setAccessible(true);
        parseStyles.invoke(api, new JSONArray("[{\"artist\":\"a\",\"artwork\":\"w\",\"id\":\"1\",\"image_url\":\"u\",\"order\":\"2\"},"
                + "{\"artist\":\"b\",\"artwork\":\"v\",\"id\":\"2\",\"image_url\":\"t\",\"model\":\"m\",\"order\":\"3\"}]"));
        // The parsed array reached the listener registered just before, while the real styles
        // request was still pending.
        assertEquals(2, styles[0].length);
        assertEquals("w", styles[0][0].getArtwork());
        assertEquals("u", styles[0][0].getImage_url());
        assertNull(styles[0][0].getModel());
        assertEquals("m", styles[0][1].getModel());
    }

    @Test
    public void aFailedStylesRequestIsAskedAgainFiveSecondsLater() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The server is stopped before init, so the first styles request fails.
        StandIn.down();
        try {
            StandIn.forgetSingletons();
            API.init(context);
            API.getInstance(context).getStyles(received -> styles[0] = received);
            // Until the retry is scheduled, in the future.
            for (int i = 0; i < 250 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.idle();
                // The real-time sleep gives the request thread time to fail and post its retry.
                Thread.sleep(20);
            }
        } finally {
            StandIn.up();
        }
        // 4900 ms is 100 ms short of the five-second retry, so nothing may have arrived yet; the
        // sleep and idle let anything early show up before assertNull.
        looper.idleFor(Duration.ofMillis(4900));
        Thread.sleep(300);
        looper.idle();
        assertNull(styles[0]);
        // waitFor moves the clock in 200 ms steps past the five-second mark, and the retry then
        // succeeds.
        StandIn.waitFor(() -> styles[0] != null);
        assertEquals(3, styles[0].length);
    }

    @Test
    public void cancelPrismPictureStopsThePollsAndDeliversNothing() throws Exception {
        String[] result = new String[1];
        API api = API.getInstance(context);
        api.getStyles(received -> styles[0] = received);
        api.uploadImage(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        api.prismPicture(0, url -> result[0] = url);
        // A logged "processing" reply means the process request was accepted and polling has
        // begun.
        StandIn.waitFor(() -> ShadowLog.getLogsForTag("API").stream().anyMatch(log -> log.msg.contains("processing")));
        int logs = ShadowLog.getLogsForTag("API").size();
        api.cancelPrismPicture();
        // The status polls stop with the cancel.
        StandIn.settle();
        // The log count stays unchanged through three seconds of looper time, so no further status
        // poll ran after the cancel.
        assertEquals(logs, ShadowLog.getLogsForTag("API").size());
        assertNull(result[0]);
    }

    @Test
    public void anUploadWaitsForTheStylesAndACancelledOneGivesNoId() throws Exception {
        API api = API.getInstance(context);
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        api.uploadImage(image);
        StandIn.waitFor(() -> DataHolder.getInstance().getImageID() != null);

        // Cleared so that the cancelled second upload has to leave it null to pass.
        DataHolder.getInstance().setImageID(null);
        api.uploadImage(image);
        api.cancelUploadImage();
        StandIn.settle();
        assertNull(DataHolder.getInstance().getImageID());
        // The cancel shows no toast, so it is not reported as a failure.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedUploadAndProcessShowLongToasts() throws Exception {
        API api = API.getInstance(context);
        api.getStyles(received -> styles[0] = received);
        StandIn.waitFor(() -> styles[0] != null);
        // Stopped only after the styles have arrived, so that only the upload fails.
        StandIn.down();
        try {
            api.uploadImage(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
            StandIn.waitFor(() -> ShadowToast.shownToastCount() == 1);
        } finally {
            StandIn.up();
        }
        assertEquals("Picture upload failure. Please, check your Internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        DataHolder.getInstance().setStyleID("no such model");
        DataHolder.getInstance().setImageID("no such image");
        api.restylePrismPicture();
        StandIn.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Can't get styles. Please, check your Internet connection.", ShadowToast.getTextOfLatestToast());
    }
}
