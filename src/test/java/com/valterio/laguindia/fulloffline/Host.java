package com.valterio.laguindia.fulloffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the platform's part for tests and the launcher: hands each service the code starts its
 * intents (one instance per service class), runs the loopers, and records local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host(String... actions) {
        // Each test is a new process: the receivers of an earlier test's app must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Every category of an intent must be in the filter, so broadcasts that carry the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the intent's service as the platform would, creating the service on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) {
        // There is one controller per service class name, so later intents reach the same running
        // instance, as on the platform.
        ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).create();
            } catch (ClassNotFoundException e) {
                // A class that cannot be found fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            services.put(intent.getComponent().getClassName(), controller);
        }
        // startId counts every delivery across all services and starts at 1. Flags are always 0.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /** Delivers the services that the code starts and runs the loopers until done holds. */
    void runUntil(BooleanSupplier done) {
        // The wall-clock limit of 10 s turns a result that never comes into a "timed out" failure
        // instead of a hang.
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Intent started;
            // Services started while an earlier delivery was handled are picked up here on the
            // next pass.
            while ((started = shadowOf(app).getNextStartedService()) != null)
                deliver(started);
            idle();
        }
        // The condition is checked again after the loop, so running out of time fails the test.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The first broadcast of that action, once it has come. */
    Intent await(String action) {
        return await(action, null, null);
    }

    /** The first broadcast of that action whose extra has that value, once it has come. */
    Intent await(final String action, final String extra, final String value) {
        runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return received(action, extra, value) != null;
            }
        });
        // The match is looked up again, because runUntil gives back only that it was found.
        return received(action, extra, value);
    }

    private Intent received(String action, String extra, String value) {
        // Arrival order is kept, so the earliest match wins, and earlier broadcasts must be
        // cleared to be ignored. A null extra matches any broadcast of the action. With an extra,
        // value must not be null.
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()) && (extra == null || value.equals(intent.getStringExtra(extra))))
                return intent;
        return null;
    }

    static void idle() {
        // Background loopers run first, so work they post to the main looper runs in the same
        // call. Loopers whose thread has ended are skipped.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The short sleep gives real background threads time to progress between passes.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
