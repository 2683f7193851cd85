package com.melmelin.magnumconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.melmelin.magnumconnect.device.DeviceActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.state.AntennaCommands;

/** Starts the main screen as a phone would and lets the main looper run. */
public class Rig {
    public final List<ActivityController<?>> started = new ArrayList<>();

    public Rig() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AntennaCommands.connections.clear();
        AntennaCommands.messages.clear();
        AntennaCommands.activeConnection = null;
        AntennaCommands.latestVersion = "";
        AntennaCommands.updateSize = "";
        AntennaCommands.alarmInterval = 1;
    }

    public DeviceActivity main() {
        return start(DeviceActivity.class, null);
    }

    public <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        started.add(controller);
        controller.setup();
        run();
        return controller.get();
    }

    /**
     * Lets the app run for a while: the BLE library runs its delayed steps on timer threads in real
     * time, and the main looper runs what they and the app post.
     */
    public static void run() {
        until(() -> false, 12);
    }

    /** Runs until the condition holds, or fails after about three seconds. */
    public static void until(BooleanSupplier condition) {
        if (!until(condition, 40)) throw new AssertionError("timed out");
    }

    private static boolean until(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(70);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The activity that the given one started last, built and shown. */
    public <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("not started: " + type.getSimpleName() + " but " + intent);
        return start(type, intent);
    }

    public void stop() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        run();
    }
}
