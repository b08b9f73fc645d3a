package me.bralefen.prisma.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import me.bralefen.prisma.PrismaApplication;
import me.bralefen.prisma.R;
import me.bralefen.prisma.StandIn;
import me.bralefen.prisma.core.DataHolder;

/** The screen as the app's start opens it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ViewPager pager;
    private ImageView photo;

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void forgetSingletons() throws Exception {
        StandIn.forgetSingletons();
    }

    /** Opens the launcher screen and waits for the styles' pages. */
    private void start() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Proves the manifest's launcher entry resolves to this screen.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume, so onCreate has asked for the styles.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        pager = controller.get().findViewById(R.id.styles_pager);
        photo = controller.get().findViewById(R.id.photo);
        // Pages exist only once the styles arrived and the adapter was set.
        StandIn.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
    }

    /** Picks a red photo through the pick button, or cancels the pick. */
    private void pick(boolean ok) throws Exception {
        controller.get().findViewById(R.id.pick_photo).performClick();
        // The intent that the pick button started, checked for action and type before a result is
        // returned to it.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        File file = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Even at quality 100, JPEG is lossy, which is why waitForPhoto allows a margin.
            redPhoto().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A cancelled pick returns null data, as the activity expects for a non-OK result.
        shadowOf(controller.get()).receiveResult(started.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                ok ? new Intent().setData(Uri.fromFile(file)) : null);
    }

    private static Bitmap redPhoto() {
        Bitmap red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        return red;
    }

    private void tapStyle(int item) {
        pager.setCurrentItem(item);
        // The click listener reads the pager's current item, not the clicked view, so it does not
        // matter which page's style_pic findViewById returns.
        pager.findViewById(R.id.style_pic).performClick();
    }

    /** Waits until the photo's centre has that colour, give or take JPEG's error. */
    private void waitForPhoto(int red, int green, int blue) throws Exception {
        StandIn.waitFor(() -> {
            Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            // Each channel must lie within 11 of the target.
            return Math.abs(Color.red(pixel) - red) < 12 && Math.abs(Color.green(pixel) - green) < 12
                    && Math.abs(Color.blue(pixel) - blue) < 12;
        });
    }

    @Test
    public void theStartShowsTheStylesPages() throws Exception {
        // The application object is PrismaApplication, so the app's start code ran before the
        // screen opens.
        assertTrue(context instanceof PrismaApplication);
        start();
        assertEquals(3, pager.getAdapter().getCount());
        TextView title = pager.getChildAt(0).findViewById(R.id.style_title);
        assertEquals("Negative", title.getText().toString());
    }

    @Test
    public void aPickedPhotoIsStyledThenRestyledWithAnotherStyle() throws Exception {
        start();
        pick(true);
        waitForPhoto(255, 0, 0);
        tapStyle(0);
        // invert of (255, 0, 0) is (0, 255, 255).
        waitForPhoto(0, 255, 255);
        assertTrue(DataHolder.getInstance().getRestyle());
        // The process reply said processing, and so did at least one status poll before the last.
        assertTrue(ShadowLog.getLogsForTag("API").stream()
                .filter(log -> log.msg.contains("\"upload_status\":\"processing\"")).count() >= 3);
        String imageID = DataHolder.getInstance().getImageID();

        tapStyle(1);
        // grey of the original red is 255*299/1000 = 76 on every channel. Grey of the cyan result
        // would be (255*587 + 255*114)/1000 = 178, so the restyle works on the upload, not on the
        // last result.
        waitForPhoto(76, 76, 76);
        assertEquals("grey", DataHolder.getInstance().getStyleID());
        // The same id, so the restyle did not upload the photo again.
        assertEquals(imageID, DataHolder.getInstance().getImageID());
    }

    @Test
    public void aScreenCreatedAgainAfterAResultUploadsThePhotoAgain() throws Exception {
        // The DataHolder state a shown result leaves behind, as it would be before the screen is
        // created again.
        DataHolder.getInstance().setImage(redPhoto());
        DataHolder.getInstance().setRestyle(true);
        start();
        waitForPhoto(255, 0, 0);
        assertFalse(DataHolder.getInstance().getRestyle());
        tapStyle(2);
        // sepia of red gives 255*393/1000 = 100, 255*349/1000 = 88 and 255*272/1000 = 69 by
        // integer division; the expected 89 is within the margin.
        waitForPhoto(100, 89, 69);
        // The id comes from the upload that onCreate started again.
        assertNotNull(DataHolder.getInstance().getImageID());
    }

    @Test
    public void aPendingResultIsNotDeliveredAfterOnDestroy() throws Exception {
        start();
        pick(true);
        StandIn.waitFor(() -> DataHolder.getInstance().getImageID() != null);
        String imageID = DataHolder.getInstance().getImageID();
        tapStyle(0);
        StandIn.waitFor(() -> ShadowLog.getLogsForTag("API").stream().anyMatch(log -> log.msg.contains("processing")));
        controller.pause().stop().destroy();
        StandIn.waitFor(() -> StandIn.finished(imageID));
        StandIn.settle();
        assertFalse(DataHolder.getInstance().getRestyle());
        // The photo still shows the picked red, not the inverted result.
        waitForPhoto(255, 0, 0);
    }

    @Test
    public void aCancelledPickDoesNothing() throws Exception {
        start();
        pick(false);
        assertNull(photo.getDrawable());
        assertNull(DataHolder.getInstance().getImage());
        // No API log line equals "setImage", so nothing was sent for the cancelled pick.
        assertFalse(ShadowLog.getLogsForTag("API").stream().anyMatch(log -> log.msg.equals("setImage")));
    }
}
