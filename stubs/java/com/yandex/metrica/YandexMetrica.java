// Stand-in for the AppMetrica SDK, written for this project: the served SDK refuses the key the
// app gives, so the app could not start. It only logs the calls.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {
    public static void activate(Context context, YandexMetricaConfig config) {
        Log.d("YandexMetrica", "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.d("YandexMetrica", "enableActivityAutoTracking");
    }
}
