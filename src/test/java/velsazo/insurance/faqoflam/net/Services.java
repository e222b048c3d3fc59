/*
 * Stands in for the system's service handling in Robolectric tests. The constructor clears the
 * static broadcast manager and cache maps left by an earlier test, then records each local
 * broadcast with one of the given actions. get creates each plain service once and reuses it, so
 * bindScreenServices and run reach the same instance. Call bindScreenServices before a screen
 * starts, so its binds find binders, and run after it, to drain the started-service queue.
 */
package velsazo.insurance.faqoflam.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for the app what the system does with its services: keeps one instance of each, hands
 * out its binder, delivers the intents the app starts; and records local broadcasts.
 */
class Services {
    /**
     * Received intents in arrival order; tests read and clear this list directly.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    Services(String... actions) {
        // A new test gets a new broadcast manager, without the receivers of the last one, and no
        // cache maps of the last one.
        try {
            // Clearing the static singleton makes the next getInstance build a fresh manager with
            // no receivers.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // cacheMaps is a static field of AudioCacheService, reset to null the same way.
            java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once rather than letting earlier state carry over.
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents sent with no category still match, as do ones sent with DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> service) {
        if (!running.containsKey(service)) {
            // Created on first request; every later get returns this same instance.
            running.put(service, Robolectric.buildService(service).create().get());
        }
        return (T) running.get(service);
    }

    /** The screens bind the playback service and the cache. */
    Services bindScreenServices() {
        // Robolectric answers a bindService for this component with the binder given here; the
        // cache service is matched by its intent instead.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                get(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(null));
        return this;
    }

    /** Runs every started service in turn, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        // Idling first lets posted work start its services before the queue is read.
        ShadowLooper.idleMainLooper();
        // Services started while one intent is handled join the queue and are run by this same
        // loop.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // An IntentService gets a new instance per intent, handled at once on the test
                // thread.
                Robolectric.buildIntentService((Class<IntentService>) service, next).create().handleIntent();
            } else if (next.getAction() != null) {
                // The screens bind the plain services with no action; only a start has one.
                get((Class<Service>) service).onStartCommand(next, 0, 1);
            }
            // Idles after each intent so services it caused to start show up in the queue.
            ShadowLooper.idleMainLooper();
        }
    }

    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, an action ending in broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
            names.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return names;
    }
}
