package velsazo.insurance.faqoflam.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the services that the app starts, as the system would, and records local broadcasts.
 */
class Services {
    final List<Intent> broadcasts = new ArrayList<>();

    Services(String... actions) {
        // A new test gets a new broadcast manager, without the receivers of the last one.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs every started service in turn, until none is left. */
    @SuppressWarnings("unchecked")
    static void run() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, next).create().handleIntent();
            } else {
                Robolectric.buildService((Class<Service>) service, next).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return names;
    }
}
