package com.seldefen.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part under Robolectric: binds AudioCacheService, runs each service that the
 * app starts in one instance per class, and waits for the services' worker threads.
 */
final class AndroidHost {

    final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    /**
     * The bound audio cache.
     */
    final AudioCacheService cache = service(AudioCacheService.class);

    AndroidHost() {
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return (T) services.get(type);
    }

    /**
     * Hands the next started intent to its service.
     *
     * @return the service, or null when no intent was started
     */
    Service startNext() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(application).getNextStartedService();
        if (intent == null) {
            return null;
        }
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /**
     * Runs started intents and broadcasts until nothing is left to do.
     */
    void run() throws Exception {
        for (Service service; (service = startNext()) != null; ) {
            if (service instanceof IntentService) {
                idle((IntentService) service);
            }
        }
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                idle((IntentService) service);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(application).peekNextStartedService() != null) {
            run();
        }
    }

    /**
     * Waits until the service's worker thread has handled what it was given.
     */
    static void idle(IntentService service) throws Exception {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }
}
