package me.bralefen.prisma.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by url off the main thread and shows them in an ImageView.
 */
public class LegacyLoader {

    private static final String TAG = "LegacyLoader";

    /**
     * Listener for a picture that has been set on its ImageView.
     */
    public interface onPictureLoaded {
        void loaded();
    }

    private final Handler handler;
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);

    public LegacyLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Downloads and decodes the picture, then sets it on the ImageView on the main thread and
     * calls the listener.
     * @param url Picture url.
     * @param imageView ImageView for the picture.
     * @param listener onPictureLoaded.
     */
    public void DisplayImage(final String url, final ImageView imageView, final onPictureLoaded listener) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream inputStream = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                    Log.d(TAG, "Can't load " + url, e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                        listener.loaded();
                    }
                });
            }
        });
    }
}
