/*
 * Services are built once per class and kept in a map. startNext, run, idle and waitUntil drive
 * queued start intents, the main looper and the IntentService worker loopers until no work is
 * left. The constructor clears static state, then creates the cache service through the same map
 * and registers its binder, so binding and starting AudioCacheService both reach one instance.
 * Tests make one host per scenario and call run after anything that starts a service or posts
 * work. Broadcasts records local broadcasts so they can be checked afterwards.
 */
package com.seldefen.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part under Robolectric: binds AudioCacheService, runs each service that the
 * app starts in one instance per class, and waits for the services' worker threads.
 */
final class AndroidHost {

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class: a second start of the same class goes to the same
     * object, as it does while a real service is running.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Start ids passed to onStartCommand; the first is 1.
     */
    private int startId;

    /**
     * The bound audio cache.
     */
    final AudioCacheService cache;

    /**
     * Starts as a new process: the cache maps and local receivers that an earlier test left are gone.
     */
    AndroidHost() throws Exception {
        // Both fields are static, so nulling them drops the cache maps and the broadcast manager
        // singleton; the next getInstance then builds a fresh manager with no receivers.
        for (Field field : new Field[] { AudioCacheService.class.getDeclaredField("cacheMaps"),
                LocalBroadcastManager.class.getDeclaredField("mInstance") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Created through service(), so startNext finds this same instance whenever an intent
        // names AudioCacheService.
        cache = service(AudioCacheService.class);
        // Registers the cache's own binder for bindService, so a bound client is handed this
        // instance and not a newly built one.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Builds the service and calls onCreate only the first time; onStartCommand is left to
        // startNext.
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
        // Idles the main looper first, so that services started from posted work are queued before
        // the next intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(application).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // Resolves the service class from the intent's component name, so every started intent
        // must be explicit.
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // bindService records its intent among the started ones; only a started intent has an action.
        if (service != cache || intent.getAction() != null) {
            // Pre-increment hands out ids 1, 2, 3 in call order.
            service.onStartCommand(intent, 0, ++startId);
        }
        return service;
    }

    /**
     * Runs started intents and broadcasts until nothing is left to do.
     */
    void run() throws Exception {
        // Drains the started intents, idling each IntentService's worker right away so its job
        // finishes before the next start is handled.
        for (Service service; (service = startNext()) != null; ) {
            if (service instanceof IntentService) {
                idle((IntentService) service);
            }
        }
        // Idles every worker again to catch jobs queued after that service's own start was
        // drained.
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                idle((IntentService) service);
            }
        }
        // Delivers what the workers posted back, such as local broadcasts, which may start more
        // services; the method then recurses until the queue stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(application).peekNextStartedService() != null) {
            run();
        }
    }

    /**
     * Waits until the service's worker thread has handled what it was given.
     */
    static void idle(IntentService service) throws Exception {
        // IntentService keeps its worker looper in a private field, so reflection is needed to
        // reach it.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work on threads of the app's own.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the main looper on each round so that results
        // posted back from other threads are delivered. The condition is checked before the
        // deadline, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static final class Broadcasts extends BroadcastReceiver {

        final List<Intent> received = new ArrayList<Intent>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Intents whose categories are not all in the filter do not match; DEFAULT is added so
            // intents that carry it still get through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers with the manager that exists at construction time; a new AndroidHost
            // clears that manager, so a Broadcasts made earlier receives nothing afterwards.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * The last broadcast of an action, or null.
         */
        Intent last(String action) {
            Intent last = null;
            for (Intent intent : received) {
                // Keeps overwriting, so the latest match in arrival order wins; an empty list
                // gives null.
                last = action.equals(intent.getAction()) ? intent : last;
            }
            return last;
        }
    }
}
