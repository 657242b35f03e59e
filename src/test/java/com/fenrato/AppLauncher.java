/*
 * Runs MainActivity under Robolectric from a plain main method, so the local server stays
 * reachable from outside while the test thread loops.
 */
package com.fenrato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: runs the app under Robolectric and keeps its server up until stopped. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // run never returns normally, so this exit happens only after the test throws, and then
        // with code 1.
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Serving on http://127.0.0.1:18082/ (Ctrl-C to stop)");
        while (true) {
            // Draining queued main-looper tasks every 100 ms lets work posted to the main thread
            // proceed while the server runs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
