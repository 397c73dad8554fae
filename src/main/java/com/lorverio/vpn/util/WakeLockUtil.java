/*
 * Holds at most one partial wake lock per instance, which keeps the CPU running while the screen
 * may be off. The lock is created from the HSVpnApi context and released on demand.
 */
package com.lorverio.vpn.util;

import android.content.Context;
import android.os.PowerManager;

import com.lorverio.vpn.HSVpnApi;

public class WakeLockUtil {

    private PowerManager.WakeLock wakeLock;

    public void acquireWakeLock() {
        Context context = HSVpnApi.getContext();
        // Repeated acquire calls do nothing while a lock is held, and nothing happens when no
        // context is available yet.
        if (wakeLock == null && context != null) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field lets a later acquireWakeLock create a new lock.
            wakeLock = null;
        }
    }

}
