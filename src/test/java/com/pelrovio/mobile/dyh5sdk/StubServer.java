/*
 * Launches GameServer in a child JVM on port 0 serving the given folder, and lets tests wait on
 * background work by idling the Robolectric main looper.
 */
package com.pelrovio.mobile.dyh5sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

// The stand-in game server of stubs/, started as the README starts it, on a free port of this machine.
public class StubServer {

    public final Process process;
    public final String url;

    public StubServer(Path files) throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "0",
                files.toString(), "stubs/gifts.txt").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.substring("listening on ".length());
    }

    // runs what reaches the main looper until done holds, ten seconds at most
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // On timeout it returns without error, leaving the failure to the caller's asserts.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
