/*
 * Test helpers that stand in for the Android host under Robolectric, which only records the
 * services the app starts. Each pending start intent is turned into a built and started service,
 * and then the service's worker looper and the main looper are idled. A reset of the static
 * broadcast manager and a polling wait complete the set the tests use.
 */
package com.Velmevo.djlosdol.dennycaknan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: runs each service the app starts, as Android would,
 * and delivers the local broadcasts they send.
 */
final class AppHost {

    private AppHost() {
    }

    /**
     * Runs the next started service with its intent, waits for its worker, and returns it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> runNextService() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // The intent's component gives the service class, and the same intent is passed on so that
        // onStartCommand sees its extras.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        finishWork(controller.get());
        return controller;
    }

    /**
     * Waits until an IntentService's worker has handled all it was given, then delivers what was
     * posted to the main thread.
     */
    static void finishWork(Service service) {
        if (service instanceof IntentService) {
            // An IntentService handles intents on the looper of its own thread, which is reachable
            // only through the private mServiceLooper field.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        // The main looper is idled last, so results the worker posted back to the main thread are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started services until none is left.
     */
    static void runStartedServices() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        // Running one service may start further ones, so the loop ends only when none is pending.
        while (runNextService() != null) {
        }
    }

    /**
     * LocalBroadcastManager is a static singleton that outlives a test: drop the receivers that
     * earlier tests registered.
     */
    static void dropReceivers() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Idles the main looper until done holds, for at most five seconds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five-second limit; the sleep lets worker threads make
        // progress between idles.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
