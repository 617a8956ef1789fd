/*
 * When boot completes, starts TunnelService in the foreground with the boot action, but only if
 * ready passes. ready requires start-on-boot to be enabled and the profiles file to exist. It also
 * requires either proxy-only mode with no protected apps, or an accepted VPN disclosure together
 * with VPN permission that is already granted.
 */
package net.garvalor.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import java.io.File;

public final class BootReceiver extends BroadcastReceiver {
    static boolean enabled(Context context) {
        return context.getSharedPreferences("vpn-state", Context.MODE_PRIVATE)
                .getBoolean("startOnBoot", false);
    }

    static boolean ready(Context context) {
        if (!enabled(context)
                || !new File(context.getFilesDir(), "profiles/profiles.json").isFile()) return false;
        // Proxy-only mode with no protected packages skips the VPN consent checks below.
        if (TunnelOptions.load(context).proxyOnly && !AppProtection.configured(context)) return true;
        // VpnService.prepare returns null only when consent is already held; a boot broadcast has
        // no activity that could ask for it.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .getBoolean("vpnDisclosure1", false)
                && VpnService.prepare(context) == null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !ready(context)) return;
        // Android may refuse a foreground service start from the background; the refusal is logged
        // rather than crashing the receiver.
        try {
            context.startForegroundService(
                    new Intent(context, TunnelService.class)
                            .setAction(Intent.ACTION_BOOT_COMPLETED));
        } catch (IllegalStateException | SecurityException exception) {
            Log.w("RouteConnection", "Android restricted VPN startup at boot", exception);
        }
    }
}
