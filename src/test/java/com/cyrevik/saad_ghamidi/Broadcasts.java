package com.cyrevik.saad_ghamidi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, in order. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent carrying CATEGORY_DEFAULT only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The received actions, each without its prefix, after the main looper has delivered them. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /** Waits until an IntentService's own worker thread has handled every intent queued on it. */
    static void idleWorker(IntentService service) throws ReflectiveOperationException {
        // A private field of IntentService, read by reflection; a rename breaks this.
        Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
        serviceLooper.setAccessible(true);
        shadowOf((Looper) serviceLooper.get(service)).idle();
    }

    /** Runs each service that the app started, as Android would; AudioCacheService's intents go to the given one. */
    @SuppressWarnings("unchecked")
    static void runStartedServices(AudioCacheService cacheService) throws ClassNotFoundException {
        Intent intent;
        // Loops because a service may start more services; each one runs before the next is taken.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Every other service is an IntentService, built fresh, run on this thread and
                // destroyed.
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            }
            // Delivers what the service broadcast before the next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for work off the main thread to broadcast the action. */
    Intent await(String action) throws InterruptedException {
        // Up to 500 polls of 20 ms, about 10 s; null if the action never arrives.
        for (int i = 0; i < 500 && last(action) == null; i++) Thread.sleep(20);
        return last(action);
    }

    Intent last(String action) {
        actions();
        for (int i = received.size() - 1; i >= 0; i--) {
            // Newest first, matched on the action's last segment.
            if (received.get(i).getAction().endsWith("." + action)) return received.get(i);
        }
        return null;
    }
}
