/*
 * Arranges for TunnelService to be restarted with its RECOVER action about four seconds after a
 * failure. monitor wraps the process-wide uncaught exception handler a single time. The wrapper
 * schedules the restart only while armed is true, then hands the crash to the earlier handler.
 */
package net.garvalor.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class ConnectionRecovery {
    /**
     * Volatile because the crashing thread reads it without holding the class lock.
     */
    private static volatile boolean armed;
    /**
     * Guarded by the class lock in monitor, so the handler chain is wrapped at most once.
     */
    private static boolean installed;

    static synchronized void monitor(Context context, boolean active) {
        armed = active;
        if (!active || installed) return;
        var application = context.getApplicationContext();
        var previous = Thread.getDefaultUncaughtExceptionHandler();
        // If there is no existing default handler, nothing is wrapped and installed stays false,
        // so a later active call tries again.
        if (previous == null) return;
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, failure) -> {
                    try {
                        // The finally block makes the previous handler run even if scheduling
                        // throws.
                        if (armed) schedule(application);
                    } finally {
                        previous.uncaughtException(thread, failure);
                    }
                });
        installed = true;
    }

    static void schedule(Context context) {
        // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer
        // alarm replaces an earlier pending one.
        var service =
                PendingIntent.getForegroundService(
                        context,
                        1,
                        new Intent(context, TunnelService.class)
                                .setAction(TunnelService.RECOVER),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAndAllowWhileIdle with ELAPSED_REALTIME_WAKEUP lets the alarm fire even in idle mode,
        // 4 000 ms after now.
        context.getSystemService(AlarmManager.class)
                .setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 4_000,
                        service);
    }
}
