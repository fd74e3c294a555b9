package com.dorbevan.go1984mobileclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stops the process exit that ServerEdit.triggerRebirth ends with, so that the test JVM lives on,
 * and counts it.
 */
class ExitTrap extends SecurityManager {

    final AtomicInteger exits = new AtomicInteger();
    /**
     * Captured when the trap is built, before install replaces it, so remove restores whatever was
     * there before.
     */
    private final SecurityManager previous = System.getSecurityManager();

    static ExitTrap install() {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        return trap;
    }

    void remove() {
        System.setSecurityManager(previous);
    }

    /**
     * Every other permission is allowed, so the test runtime keeps working while the trap is
     * installed.
     */
    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        exits.incrementAndGet();
        // Throwing stops System.exit, and the exception travels up through the caller.
        throw new SecurityException("exit " + status);
    }

    /** Runs an action that must end in a restart: the exit and a new MainActivity task. */
    void expectRebirth(Runnable action) {
        try {
            action.run();
            // Idling runs a restart that was posted to the main thread. The exit may be thrown
            // from run or from idle, and both are caught below.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
            // the trapped exit
        }
        assertRebirth();
    }

    void assertRebirth() {
        // Exactly one exit is expected; callers reset the count before a second use.
        assertEquals(1, exits.get());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masked, so other flags may also be set, as long as CLEAR_TASK is among them.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
