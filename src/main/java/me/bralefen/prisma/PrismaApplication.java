/*
 * Sets up app-wide services when the process starts. onCreate records this object as the shared
 * instance, turns on Yandex.Metrica with automatic activity tracking, and then initializes API,
 * which sends its styles request right away. getInstance returns the recorded object, for example
 * when API.showToast needs a context.
 */
package me.bralefen.prisma;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;

import me.bralefen.prisma.core.API;

/**
 * Simple Application object.
 */
public class PrismaApplication extends Application{

    private static PrismaApplication Instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded before API.init, so any later call to getInstance, including API's toast
        // messages, returns this running application.
        Instance = this;

        // initialize Yandex.Metrica
        YandexMetrica.activate(getApplicationContext(), "YOUR_YANDEX_METRICA_API_KEY");
        YandexMetrica.enableActivityAutoTracking(this);

        // initialize API, which requests the styles at once
        API.init(getApplicationContext());
    }

    public static PrismaApplication getInstance() {
        PrismaApplication localInstance = Instance;
        if (localInstance == null) {
            synchronized (PrismaApplication.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new PrismaApplication();
                }
            }
        }
        return localInstance;
    }

}
