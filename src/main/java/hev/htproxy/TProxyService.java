/*
 * Bridges Java to the native "hev-socks5-tunnel" library, which is loaded when the class
 * initializes, and exposes start, stop, stats and running calls. It also lets native code ask
 * which app UID owns a TCP connection, using a ConnectivityManager that must first be supplied
 * through setManager.
 */
package hev.htproxy;

import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class TProxyService {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    public static native boolean TProxyStartService(String config_path, int fd);

    public static native boolean TProxyStopService();

    public static native long[] TProxyGetStats();

    public static native boolean TProxyIsRunning();

    /**
     * Volatile so that a manager set on one thread is seen by whichever thread performs lookups;
     * until setManager runs it is null and every lookup returns -1.
     */
    private static volatile ConnectivityManager manager;

    public static void setManager(ConnectivityManager nextManager) {
        manager = nextManager;
    }

    // Looks up the UID owning a TCP connection; -1 when unknown or unsupported
    public static int routeOwnerUid(
            String localAddress,
            int localPort,
            String remoteAddress,
            int remotePort) {
        // Reads the field once into a local so a concurrent setManager cannot swap it between the
        // null check and the call.
        var current = manager;
        // getConnectionOwnerUid exists only from Android Q (API 29) onward.
        if (current == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1;
        }
        // Any exception here becomes -1, for example an address string that getByName cannot
        // resolve.
        try {
            return current.getConnectionOwnerUid(
                    OsConstants.IPPROTO_TCP,
                    new InetSocketAddress(InetAddress.getByName(localAddress), localPort),
                    new InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort));
        } catch (Exception ignored) {
            return -1;
        }
    }

    private TProxyService() {}
}
