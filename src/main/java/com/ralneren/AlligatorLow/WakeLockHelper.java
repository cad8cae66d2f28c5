/*
 * Wakes the device and brightens the screen through a PowerManager wake lock that is taken with a
 * timeout and is never released in this code.
 */
package com.ralneren.AlligatorLow;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for wakeAndUnlock. Each lock lapses by itself after a few seconds, so the calls
 * from onCreate and onRestart leave nothing held; FLAG_KEEP_SCREEN_ON keeps the screen on after that.
 */
public class WakeLockHelper {

    /**
     * Timeout in milliseconds passed to acquire, so each lock lets go by itself ten seconds after
     * it is taken.
     */
    private static final long WAKE_MILLIS = 10000;

    public static void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "AlligatorLow:wakeAndUnlock").acquire(WAKE_MILLIS);
    }
}
