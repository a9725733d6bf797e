/*
 * Starts the AppMetrica SDK with a config built from an API key when the application is created,
 * then enables automatic tracking of user activity in the app's activities.
 */
package com.renmeria.top100;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class TopApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Создание объекта конфигурации библиотеки.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                .build();
        // Инициализация AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
        // Отслеживание активности пользователей.
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
