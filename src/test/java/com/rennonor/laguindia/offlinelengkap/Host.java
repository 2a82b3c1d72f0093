package com.rennonor.laguindia.offlinelengkap;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android plays it on a phone: a service that the app starts
 * is created (or the running one reused) and handed the intent, and the main thread runs.
 */
final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<Class<?>, Integer> latestStartIds = new HashMap<>();
    private static Object process;
    private static int startId;

    private Host() {
    }

    /**
     * Runs the main thread and the started services until done says so; fails after ten seconds.
     */
    static void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Robolectric gives each test a new application, that is a new process, whose local broadcasts
     * have no receivers yet; the support library keeps its LocalBroadcastManager for the whole JVM.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Records the app's local broadcasts of the given actions (prefix + each event) as they arrive.
     */
    static List<Intent> listen(String prefix, String... events) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String event : events) {
            filter.addAction(prefix + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    @SuppressWarnings("unchecked")
    static void deliverStartedServices() {
        // Robolectric gives each test a new application, that is a new process with no services.
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            running.clear();
            latestStartIds.clear();
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException ex) {
                throw new AssertionError(ex);
            }
            ServiceController<? extends Service> controller = running.get(type);
            if (controller != null && stoppedBySelf(shadowOf(controller.get()), latestStartIds.get(type))) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                running.put(type, controller);
            }
            latestStartIds.put(type, ++startId);
            controller.get().onStartCommand(intent, 0, startId);
        }
    }

    /**
     * As on Android: stopSelf(id) stops a service only when id is its latest start; stopSelf() always.
     */
    private static boolean stoppedBySelf(ShadowService service, int latestStartId) {
        return service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == latestStartId);
    }
}
