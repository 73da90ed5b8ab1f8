package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric: binds the app's real services to the
 * screens that bind them and runs the intents the app starts its own services with. Tests and
 * the start (AppStart) run the app through it.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    /** The screens bind AudioService, the one service they bind. */
    AppHost() {
        // The device's storage is mounted, and its media store takes file paths as it does for an
        // app that targets API 28.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** The one running instance of a bound or started service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> serviceClass) {
        T service = (T) services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return service;
    }

    /**
     * Delivers what is pending on the main thread and runs every started service intent, each
     * intent service in a new instance, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    AppHost run() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            final Class<?> serviceClass;
            try {
                serviceClass = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent)
                        .create().handleIntent().destroy();
            } else {
                service((Class<? extends Service>) serviceClass).onStartCommand(intent, 0, ++startId);
            }
        }
        throw new IllegalStateException("The app keeps starting services");
    }
}
