/*
 * Sets up a Robolectric test environment. It starts the stubs' podcast host once per JVM, clears
 * static state left over from earlier tests, and builds the audio and cache services with their
 * binders registered for bind intents. Tests then drive the app and call runUntil, which
 * repeatedly idles the main looper, delivers every started-service intent to its single cached
 * ServiceController, and checks a condition. Because each service is created once per AppHost, a
 * new AppHost acts like a new process: new instances, fresh static maps.
 */
package cloud.torviria.AhmadAlNufais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import podcasthost.PodcastHost;

/**
 * Runs the app's services as Android would under Robolectric: each service is created once, its
 * binder answers the app's bind intents, and every intent the app starts (directly, through a
 * PendingIntent or as a foreground service) is handed to its service. The stubs' podcast host
 * serves the feed on this machine.
 */
final class AppHost {
    /**
     * Static so the host starts once for all test classes in the JVM, not once per instance.
     */
    private static boolean hostStarted;
    /**
     * One controller per service class, so repeated starts reach the same instance, as on a
     * device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with every delivered intent, so each onStartCommand call gets a new start id
     * starting at 1.
     */
    private int startId;

    AppHost() {
        startPodcastHost();
        // The local broadcast manager is one static instance for the whole run: without this
        // the receivers of an earlier test's screens would still hear this test's broadcasts.
        clearStaticField(LocalBroadcastManager.class, "mInstance");
        // The cache maps are registered statically too: without this an earlier test's episode
        // statuses would show in this test's list.
        clearStaticField(AudioCacheService.class, "cacheMaps");
        Application app = RuntimeEnvironment.getApplication();
        // Binding creates the service through service(), so this instance is the one that later
        // receives delivered intents.
        bindable(app, AudioService.class, "cloud.torviria.AhmadAlNufais.audio.action.START");
        bindable(app, AudioCacheService.class, "cloud.torviria.AhmadAlNufais.AudioCache.action.START");
    }

    static synchronized void startPodcastHost() {
        if (!hostStarted) {
            try {
                // The folder path "stubs" is relative to the working directory the tests run in.
                PodcastHost.start(new File("stubs"), PodcastHost.PORT);
            } catch (BindException alreadyServing) {
                // An earlier test class of this run already serves the folder.
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set after a BindException too, because the port is then already served.
            hostStarted = true;
        }
    }

    private static void clearStaticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Null is written to the static field. The class's next access then builds fresh state
            // instead of reusing the earlier test's instance or map.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindable(Application app, Class<? extends Service> type, String action) {
        // Calls onBind once, up front. Every later bind gets this same binder instead of a new
        // onBind call.
        IBinder binder = service(type).get().onBind(new Intent(action));
        ComponentName name = new ComponentName(app, type);
        // Registered both for intents built from the Application and for intents built from its
        // application context, so bind intents created from either one get the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, type), name, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app.getApplicationContext(), type), name, binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        // Created and put in the map on first use, so onCreate runs at most once per class for
        // this AppHost.
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Runs the given instance as the app's service of its class, in place of a new one. */
    <T extends Service> void use(Class<T> type, T service) {
        // Replaces any cached controller and runs onCreate on the given instance. Binders
        // registered earlier still point at the earlier instance.
        services.put(type, ServiceController.of(service, null).create());
    }

    /**
     * Delivers the started intents and runs the main looper until the condition holds or the time
     * runs out; returns the condition's last value.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // Running queued main-thread work first lets clicks and callbacks post their
            // startService calls before the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Looper work is run after each delivery, because handling one intent can post work or
            // start more services. The loop ends only when no started intent is left.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Sleeping gives background threads such as downloads time to progress before the
                // next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller, and reports the condition as unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs until nothing is left to do for a short while. */
    void settle() {
        // The condition never holds, so this always runs the full 600 ms and the false result is
        // ignored.
        runUntil(() -> false, 600);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            // Requires an explicit component: the target service class is loaded from the intent's
            // component name.
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
