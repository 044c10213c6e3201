/*
 * Stands in for the system's part in running services under Robolectric. It starts each queued
 * service, waits for it to finish and repeats while services keep starting others. idle
 * interleaves main-looper runs with short sleeps, so real background threads can post their
 * results back.
 */
package com.ixlerel.dev5838.app837500;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * Test helper that plays the host's part for services: runs the services that the app started,
 * each intent on the calling thread, and the main looper's and background tasks' work.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    /** Lets background tasks finish and runs what they posted to the main thread. */
    static void idle() throws InterruptedException {
        // Ten rounds with 20 ms sleeps give background threads about 200 ms, and the last idle
        // runs what they posted at the end.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent in a new instance of its service, to the end of an IntentService's work. */
    static <T extends Service> T run(Class<T> serviceClass, Intent intent) throws Exception {
        // Flags 0 and start id 1, as for a service's first start.
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        // An IntentService is polled until it stops itself, up to 500 idle rounds, which is about
        // 100 s. Any other service gets a single round.
        for (int i = 0; i < 500 && service instanceof IntentService && !shadowOf(service).isStoppedBySelf(); i++) {
            idle();
        }
        idle();
        return service;
    }

    /** Runs every service that the app has started, and those that these start in turn. */
    static void runStartedServices() throws Exception {
        idle();
        Intent intent;
        // Each call consumes one queued intent, and services started during run join the queue, so
        // the loop ends only when none remain.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            run(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        }
    }
}
