package me.bralefen.prisma.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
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
    private final Style[][] styles = new Style[2][];
    private final String[] results = new String[2];

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void forgetSingletons() throws Exception {
        StandIn.forgetSingletons();
    }

    /** The API that the app's start made, once its styles are there. */
    private API loadedApi() throws Exception {
        API api = API.getInstance(context);
        api.getStyles(received -> styles[0] = received);
        StandIn.waitFor(() -> styles[0] != null);
        return api;
    }

    private static Bitmap redPhoto() {
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        return photo;
    }

    /** The centre pixel of the picture at url. */
    private static int pixel(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(16, 16);
        }
    }

    private static void assertColor(int red, int green, int blue, int pixel) {
        assertEquals(red, Color.red(pixel), 12);
        assertEquals(green, Color.green(pixel), 12);
        assertEquals(blue, Color.blue(pixel), 12);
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
        assertNull(styles[0]);
        StandIn.waitFor(() -> styles[0] != null);
        assertEquals(3, styles[0].length);
        assertEquals("Negative", styles[0][0].getArtwork());
        assertEquals("invert", styles[0][0].getModel());
        assertEquals(StandIn.url("/art/invert.jpg"), styles[0][0].getImage_url());

        api.getStyles(received -> styles[1] = received);
        assertSame(styles[0], styles[1]);
    }

    @Test
    public void aStyleThatLacksAKeyIsKeptPartlyFilled() throws Exception {
        API api = API.getInstance(context);
        api.getStyles(received -> styles[0] = received);
        Method parseStyles = API.class.getDeclaredMethod("parseStyles", JSONArray.class);
        parseStyles.setAccessible(true);
        parseStyles.invoke(api, new JSONArray("[{\"artist\":\"a\",\"artwork\":\"w\",\"id\":\"1\",\"image_url\":\"u\",\"order\":\"2\"},"
                + "{\"artist\":\"b\",\"artwork\":\"v\",\"id\":\"2\",\"image_url\":\"t\",\"model\":\"m\",\"order\":\"3\"}]"));
        assertEquals(2, styles[0].length);
        assertEquals("w", styles[0][0].getArtwork());
        assertEquals("u", styles[0][0].getImage_url());
        assertNull(styles[0][0].getModel());
        assertEquals("m", styles[0][1].getModel());
    }

    @Test
    public void aFailedStylesRequestIsAskedAgainFiveSecondsLater() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        StandIn.down();
        try {
            StandIn.forgetSingletons();
            API.init(context);
            API.getInstance(context).getStyles(received -> styles[0] = received);
                // Until the retry is scheduled, in the future.
            for (int i = 0; i < 250 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.idle();
                Thread.sleep(20);
            }
        } finally {
            StandIn.up();
        }
        looper.idleFor(Duration.ofMillis(4900));
        Thread.sleep(300);
        looper.idle();
        assertNull(styles[0]);
        StandIn.waitFor(() -> styles[0] != null);
        assertEquals(3, styles[0].length);
    }

    @Test
    public void uploadAndPrismDeliverTheResultOnceFinishedThenRestyleWithDataHolder() throws Exception {
        API api = loadedApi();
        api.uploadImage(redPhoto());
        api.prismPicture(1, url -> results[0] = url);
        StandIn.waitFor(() -> results[0] != null);
        String imageID = DataHolder.getInstance().getImageID();
        assertTrue(results[0].startsWith(StandIn.url("/result/" + imageID + "/")));
        assertColor(76, 76, 76, pixel(results[0]));
        // The process reply said processing, and so did at least one status poll before the last.
        long processing = ShadowLog.getLogsForTag("API").stream()
                .filter(log -> log.msg.contains("\"upload_status\":\"processing\"")).count();
        assertTrue(processing >= 3);

        api.prismPicture(1, url -> results[1] = url);
        DataHolder.getInstance().setStyleID("sepia");
        api.restylePrismPicture();
        StandIn.waitFor(() -> results[1] != null && !results[1].equals(results[0]));
        assertTrue(results[1].startsWith(StandIn.url("/result/" + imageID + "/")));
        assertColor(100, 89, 69, pixel(results[1]));
    }

    @Test
    public void nothingIsDeliveredAfterCancelPrismPicture() throws Exception {
        API api = loadedApi();
        api.uploadImage(redPhoto());
        api.prismPicture(0, url -> results[0] = url);
        StandIn.waitFor(() -> ShadowLog.getLogsForTag("API").stream().anyMatch(log -> log.msg.contains("processing")));
        String imageID = DataHolder.getInstance().getImageID();
        api.cancelPrismPicture();
        StandIn.waitFor(() -> {
            try (InputStream in = new URL(StandIn.url("/status/" + imageID)).openStream()) {
                return new String(in.readAllBytes()).contains("finished");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(results[0]);
    }

    @Test
    public void failedUploadAndProcessShowLongToasts() throws Exception {
        API api = loadedApi();
        StandIn.down();
        try {
            api.uploadImage(redPhoto());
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
