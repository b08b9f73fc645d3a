/*
 * Stand-in for the Yandex Metrica analytics SDK, with only the two calls that PrismaApplication
 * makes. The served SDK refuses the placeholder key, so the app could not start with it. This
 * keeps the key and, once tracking is on, logs each activity that the app resumes; it sends nothing.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class YandexMetrica {

    private static final String TAG = "YandexMetrica";
    private static String apiKey;

    private YandexMetrica() {
    }

    public static void activate(Context context, String key) {
        apiKey = key;
    }

    public static void enableActivityAutoTracking(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, apiKey + ": " + activity.getClass().getName() + " resumed");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
