package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the tests share: Android's part in starting services and delivering local broadcasts. */
final class TestSupport {
    static final String P = "com.Free.Natural.Sounds.Ringtones.Effects.Hyena.";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The LocalBroadcastManager singleton outlives each test's application, so it starts anew. */
    static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Collects the local broadcasts of the given actions (each after P). */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("condition not met in time");
    }

    /** Starts a service the way Android does for a startService call. */
    static <T extends Service> ServiceController<T> start(Class<T> serviceClass, Intent intent) {
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /** Runs the next service of this class that the app started, as Android would. */
    static <T extends Service> T runStarted(Class<T> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return start(serviceClass, intent).get();
            }
        }
        fail(serviceClass.getSimpleName() + " was not started");
        return null;
    }

    static ServiceController<AudioCacheService> startCacheService() {
        return start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
    }

    static void command(ServiceController<? extends Service> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
    }
}
