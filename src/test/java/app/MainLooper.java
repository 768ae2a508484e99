/*
 * Helpers for Robolectric's paused main looper. runUntil advances the looper while other threads
 * run in real time, and progressMessages reads the messages that progress dialogs showed.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the main looper as the host would, while the library's own threads work for real.
 */
public final class MainLooper {

    /**
     * Checks the condition, sleeps 2 ms of real time, then advances the main looper's clock by 16
     * ms so that posted and delayed messages run. A condition that is already true returns before
     * any advance. The method fails once 20000 ms of real time have passed.
     */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    // The messages of every progress dialog shown so far
    public static List<String> progressMessages() {
        List<String> messages = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                messages.add(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()));
            }
        }
        return messages;
    }
}
