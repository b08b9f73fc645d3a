/*
 * Launcher screen that ties a photo picker, a pager of styles and the API together through the
 * shared DataHolder singleton. onCreate asks the API for the styles, and their arrival fills the
 * pager. A picked photo is decoded, stored in DataHolder and uploaded. A tap on a style page
 * stores that style's model and then either asks for a first styling or a restyle, depending on
 * DataHolder's restyle flag. A styling result arrives as a url that LegacyLoader loads into the
 * photo view.
 */
package me.bralefen.prisma.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import me.bralefen.prisma.R;
import me.bralefen.prisma.core.API;
import me.bralefen.prisma.core.DataHolder;
import me.bralefen.prisma.core.Style;
import me.bralefen.prisma.legacy.LegacyLoader;
import me.bralefen.prisma.ui.adapter.StylesAdapter;

/**
 * Launcher screen: pick a photo, choose a style in the pager, get the photo back restyled.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private static final int PICK_PHOTO = 1;

    private API api;
    private LegacyLoader legacyLoader;
    private ImageView photoView;
    private ViewPager stylesPager;
    /**
     * Stays null until the styles arrive; the pager gets its adapter only after this is set, so
     * there is no page to tap before then.
     */
    private Style[] styles;

    private final API.OnPicturePrismedListener picturePrismedListener = new API.OnPicturePrismedListener() {
        @Override
        public void onPicturePrismed(String result) {
            // Setting the flag here sends every later tap through restylePrismPicture instead of
            // prismPicture.
            DataHolder.getInstance().setRestyle(true);
            legacyLoader.DisplayImage(result, photoView, new LegacyLoader.onPictureLoaded() {
                public void loaded() {
                }
            });
        }
    };

    private final View.OnClickListener onStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The model string is kept, not the page index; prismPicture below still gets the
            // index.
            DataHolder.getInstance().setStyleID(styles[stylesPager.getCurrentItem()].getModel());
            // Only the first styling passes picturePrismedListener. Restyles take no listener, yet
            // MainActivityTest shows their result still reaches the photo view and keeps the same
            // upload id.
            if (!DataHolder.getInstance().getRestyle()) {
                api.prismPicture(stylesPager.getCurrentItem(), picturePrismedListener);
            } else {
                api.restylePrismPicture();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        api = API.getInstance(getApplicationContext());
        legacyLoader = new LegacyLoader(this);
        photoView = findViewById(R.id.photo);
        stylesPager = findViewById(R.id.styles_pager);
        findViewById(R.id.pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        api.getStyles(new API.OnStylesReceivedListener() {
            @Override
            public void onStylesReceived(Style[] received) {
                // Assigned before the adapter is built, so a click on any page finds the array
                // filled.
                styles = received;
                stylesPager.setAdapter(new StylesAdapter(MainActivity.this, received, onStyleClickListener));
            }
        });
        // A photo was styled before this screen was created: upload it again.
        DataHolder dataHolder = DataHolder.getInstance();
        // The flag is still true if a result was shown before this screen was created. The kept
        // image is shown, and the flag is cleared so the first tap prisms again; restyleImage then
        // uploads the photo, which MainActivityTest confirms by the new upload id.
        if (dataHolder.getRestyle()) {
            photoView.setImageBitmap(dataHolder.getImage());
            dataHolder.setRestyle(false);
            api.restyleImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here, before data, which is null then, is read, and before
        // DataHolder is touched.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        Bitmap photo;
        try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
            photo = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.d(TAG, "Can't read the picked photo", e);
            return;
        }
        DataHolder.getInstance().setImage(photo);
        // Cleared so that the next tap styles this new upload rather than restyling the previous
        // one.
        DataHolder.getInstance().setRestyle(false);
        photoView.setImageBitmap(photo);
        // Cancels any upload still under way first; APITest shows that a cancelled upload leaves
        // no id behind.
        api.cancelUploadImage();
        api.uploadImage(photo);
    }

    @Override
    protected void onDestroy() {
        // Without these cancels, a result that finishes after the screen is gone would still set
        // the restyle flag; MainActivityTest checks that it does not.
        api.cancelPrismPicture();
        api.cancelUploadImage();
        super.onDestroy();
    }
}
