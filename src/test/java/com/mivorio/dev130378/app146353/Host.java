/*
 * Builds each service class at most once and keeps it in running. The binder handed to bindService
 * and the instance that later receives startService intents are therefore the same object. The
 * constructor registers the two bindable intents before any screen opens. run then drains
 * Robolectric's started-service queue, skipping those bind intents, while stop destroys and
 * forgets every kept service so that the next lookup builds new ones.
 */
package com.mivorio.dev130378.app146353;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does with the app's services, which Robolectric leaves to the test: the screens'
 * bindService calls reach a running AudioService and AudioCacheService, and each startService
 * intent is delivered to its service (an IntentService runs its intent at once). The player plays
 * every data source, three minutes long.
 */
final class Host {
    /**
     * Package prefix shared by the app's class names, actions and preference file names; the
     * trailing dot lets a simple name or suffix be appended directly.
     */
    static final String P = "com.mivorio.dev130378.app146353.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /** Robolectric lists the bind intents among the started ones; they start nothing. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
    /**
     * Grows by one for each onStartCommand call made through this Host, so the first start id is
     * 1; IntentService deliveries do not use it.
     */
    private int startId;
    /** The actions of the intents delivered to the services, in order. */
    final List<String> delivered = new ArrayList<String>();

    Host() {
        // Every data source reports a 180000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The binding is registered for this exact intent, so its action and component must match
        // what the screens pass to bindService.
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        bindIntents.add(new Intent.FilterComparison(intent));
        // Creating the service before any binding makes the returned binder and every later start
        // delivery reach one instance.
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            Service service = running.get(type);
            if (service == null) {
                // create() runs onCreate once; later lookups of the same class reuse this instance
                // until stop clears the map.
                service = Robolectric.buildService(type).create().get();
                running.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the running services, as Android does when the app's process ends. */
    void stop() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
    }

    /** Delivers the started services' intents, in order, until none is left, and lets the main thread run. */
    void run() {
        // Idling first lets main-thread work that calls startService add its intents before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            ComponentName component = intent.getComponent();
            // Entries that are filterEquals to a registered bind intent are skipped, even when a
            // start intent has the same action and component as one.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
            delivered.add(intent.getAction());
            try {
                Class<?> type = Class.forName(component.getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // Each IntentService delivery builds a new instance, which is not kept in
                    // running, and handles the intent synchronously on the test thread.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                } else {
                    service(component.getClassName()).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each delivery runs what the service posted to the main thread; any
            // startService this causes joins the queue the loop is still draining.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
