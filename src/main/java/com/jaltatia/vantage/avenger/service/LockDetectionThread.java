/*
 * Polls the keyguard every 500 ms on its own thread while started. When the locked state differs
 * from the last value seen, it stores the new value and calls each registered LockCallback with
 * it. start sets the running flag before the thread begins, and finish clears it so the loop ends
 * after its current sleep.
 */
package com.jaltatia.vantage.avenger.service;

import android.app.KeyguardManager;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LockDetectionThread extends Thread {

    KeyguardManager keyguardManager;
    // Callbacks may be added or removed from other threads while the loop dispatches.
    List<LockCallback> tasks = new CopyOnWriteArrayList<>();
    AtomicBoolean isDeviceLocked;
    AtomicBoolean isStarted;

    public LockDetectionThread(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
        // Seeded with the current state, so a callback fires only on a later change, not for the
        // state at construction.
        isDeviceLocked = new AtomicBoolean(keyguardManager.isDeviceLocked());
        isStarted = new AtomicBoolean(false);
    }

    public void addTask(LockCallback lockCallback) {
        // Duplicates by equals are ignored, so a callback is called once per change.
        if (!this.tasks.contains(lockCallback)) {
            this.tasks.add(lockCallback);
        }
    }

    public void removeTask(LockCallback lockCallback) {
        this.tasks.remove(lockCallback);
    }

    @Override
    public void run() {
        while (isStarted.get()) {
            if (keyguardManager.isDeviceLocked() != isDeviceLocked.get()) {
                isDeviceLocked.set(keyguardManager.isDeviceLocked());
                tasks.stream().forEach(lockCallback -> lockCallback.run(isDeviceLocked.get()));
            }
            SystemClock.sleep(500);
        }
    }

    public boolean isStarted() {
        return isStarted.get();
    }
    public synchronized void start() {
        // Set before super.start so that run's loop condition is already true when the thread
        // begins.
        isStarted.set(true);
        super.start();
    }

    public void finish() {
        isStarted.set(false);
    }

    public void clearTasks() {
        this.tasks.clear();
    }

    public interface LockCallback {
        void run(boolean isDeviceLocked);
    }
}
