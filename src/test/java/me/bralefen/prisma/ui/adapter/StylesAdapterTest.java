package me.bralefen.prisma.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.bralefen.prisma.R;
import me.bralefen.prisma.StandIn;
import me.bralefen.prisma.core.Style;

@RunWith(RobolectricTestRunner.class)
public class StylesAdapterTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void eachPageShowsItsStyleAndGoesAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Style[] styles = {new Style(), new Style()};
        String[] models = {"invert", "grey"};
        for (int i = 0; i < styles.length; i++) {
            styles[i].setArtwork("Artwork " + i);
            styles[i].setImage_url(StandIn.url("/art/" + models[i] + ".jpg"));
        }
        final View[] clicked = new View[1];
        StylesAdapter adapter = new StylesAdapter(context, styles, view -> clicked[0] = view);
        ViewPager pager = new ViewPager(context);
        assertEquals(2, adapter.getCount());

        // The expected side is the screen width divided by 1.7 and truncated; a 320-pixel width
        // gives 188.
        int side = (int) (context.getResources().getDisplayMetrics().widthPixels / 1.7d);
        View[] pages = new View[2];
        for (int i = 0; i < 2; i++) {
            pages[i] = (View) adapter.instantiateItem(pager, i);
            // Each page's view is also its key object.
            assertTrue(adapter.isViewFromObject(pages[i], pages[i]));
            assertSame(pager, pages[i].getParent());
            assertEquals("Artwork " + i, ((TextView) pages[i].findViewById(R.id.style_title)).getText().toString());
            final ImageView picture = pages[i].findViewById(R.id.style_pic);
            assertEquals(side, picture.getLayoutParams().width);
            assertEquals(side, picture.getLayoutParams().height);
            picture.performClick();
            assertSame(picture, clicked[0]);
            StandIn.waitFor(() -> picture.getDrawable() != null);
            assertEquals(48, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        }

        adapter.destroyItem(pager, 0, pages[0]);
        // destroyItem detaches only that page; page 1 stays in the pager.
        assertEquals(-1, pager.indexOfChild(pages[0]));
        assertSame(pager, pages[1].getParent());
    }
}
