/*
 * Runs a VPN service that either establishes a TUN interface routing the whole device or only
 * selected apps, or skips the interface in proxy-only mode, and in each case launches a native
 * router process that listens on a local SOCKS port. Every start action goes through startTunnel,
 * which builds or rebuilds the interface and decides guard mode (interface kept, forwarding
 * stopped). Unless guarding, it schedules monitorConnection, which every 1.8 s calls
 * reconcileConnection to restart the router and TUN adapter when the underlying network changes or
 * either dies. Guard state and the resume flag persist in the "vpn-state" preferences so a sticky
 * restart can restore them. Static helpers read the single live instance for other components, and
 * releaseConnection tears everything down in a fixed order.
 */
package net.garvalor.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelService extends VpnService {
    private static final String CHANNEL = "route_connection";
    /**
     * Actions accepted by onStartCommand: RELOAD_ROUTE forces a forwarder restart even on an
     * unchanged network, RECOVER resumes only when the persisted resume flag allows it, and
     * APPLY_PROTECTION rebuilds the interface from the current app selection.
     */
    static final String RELOAD_ROUTE = "net.garvalor.client.RELOAD_ROUTE";
    static final String RECOVER = "net.garvalor.client.RECOVER";
    static final String APPLY_PROTECTION = "net.garvalor.client.APPLY_PROTECTION";
    /**
     * Set on every start command and cleared in onDestroy only if it still points at this object;
     * the static helpers return false, null or an empty string while it is null.
     */
    private static TunnelService instance;
    /**
     * Status text for other components; volatile so a read on another thread sees the latest
     * write, and releaseConnection keeps it when it holds one of the two failure texts.
     */
    static volatile String summary = "Отключено";

    /**
     * All timers post to the main looper, so the runnables, start commands and teardown run on one
     * thread and never interleave.
     */
    private final Handler serviceHandler = new Handler(Looper.getMainLooper());
    private TunnelOptions options;
    private ParcelFileDescriptor tunnel;
    private Process router;
    private Underlay lastPath;
    /**
     * Restart backoff for the router: retryDelay doubles per attempt up to 15 s (1500, 3000, 6000,
     * 12000, 15000) and retryAt is the earliest time of the next attempt.
     */
    private long lastStart, retryAt, retryDelay = 1500L;
    /**
     * nativeRunning tracks the TUN adapter, watching the recovery binding, scoped whether only
     * selected apps are routed, and awaitingInterface a pending retry after establishing failed.
     */
    private boolean nativeRunning, watching, guarding, scoped, proxyOnly, awaitingInterface;
    /**
     * Doubles after each failed establish (2 s, 4 s, 8 s, 16 s, then 30 s cap) and returns to 2 s
     * after a successful start.
     */
    private long interfaceRetryDelay = 2000L;

    /**
     * Snapshot of the network the router rides over, the DNS server handed to it, and a Wi-Fi IPv4
     * address with prefix length or an empty string; matches compares all three, so a change in
     * any one makes reconcileConnection restart the router.
     */
    private static final class Underlay {
        final Network network;
        final String dns, wifi;
        Underlay(Network network, String dns, String wifi) {
            this.network = network;
            this.dns = dns;
            this.wifi = wifi;
        }
        boolean matches(Underlay other) {
            return other != null && network.equals(other.network) && dns.equals(other.dns)
                    && wifi.equals(other.wifi);
        }
    }

    private final Binder ownerToken = new Binder();
    /**
     * The callbacks are empty because the binding is held only for its BIND_AUTO_CREATE effect of
     * keeping RecoveryService created while bound.
     */
    private final ServiceConnection recoveryConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {}
        public void onServiceDisconnected(ComponentName name) {}
    };

    /**
     * ConnectionRecovery.monitor gets the requested state on every call, but binding and unbinding
     * happen only when it differs from watching, so repeated calls never bind twice or unbind an
     * unbound connection; a failed bind leaves watching false so a later call tries again.
     */
    private void watchConnection(boolean watch) {
        ConnectionRecovery.monitor(this, watch);
        if (watch == watching) return;
        if (watch) {
            watching = bindService(RecoveryService.watch(this, ownerToken), recoveryConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            unbindService(recoveryConnection);
            watching = false;
        }
    }

    /**
     * Re-evaluates the resume preference from outside the service; does nothing when no service is
     * alive.
     */
    static void refreshRecoveryPreference() {
        if (instance != null) instance.updateRecovery();
    }

    /**
     * Resumption is persisted only when boot resumption is enabled, a session exists and guard is
     * off, and the same value decides whether the recovery binding is held; startTunnel reads this
     * flag for RECOVER actions.
     */
    private void updateRecovery() {
        boolean resume = BootReceiver.enabled(this) && hasSession() && !guarding;
        getSharedPreferences("vpn-state", MODE_PRIVATE).edit()
                .putBoolean("resumeConnection", resume).apply();
        watchConnection(resume);
    }

    /**
     * Reuses the boot action so startTunnel applies its resume checks to the retry; the
     * awaitingInterface test turns a callback that outlived its cancellation into a no-op.
     */
    private final Runnable retryInterface = () -> {
        if (awaitingInterface) startTunnel(Intent.ACTION_BOOT_COMPLETED, false);
    };

    /**
     * Reschedules itself every 1.8 s and stops once the session ends or guard turns on;
     * startTunnel removes it before posting it again, so only one chain runs.
     */
    private final Runnable monitorConnection = new Runnable() {
        public void run() {
            if (!hasSession() || guarding) return;
            reconcileConnection(false);
            serviceHandler.postDelayed(this, 1800L);
        }
    };

    private final BroadcastReceiver packageChanges = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Events are ignored while no interface exists, as in proxy-only mode; the package
            // URI's scheme-specific part is the package name.
            if (tunnel == null || intent.getData() == null) return;
            String changed = intent.getData().getSchemeSpecificPart();
            // Only changes to selected packages re-apply protection.
            if (AppProtection.packages(context).contains(changed))
                startForegroundService(new Intent(context, TunnelService.class)
                        .setAction(APPLY_PROTECTION));
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(packageChanges, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(packageChanges, filter);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        String requested = intent == null ? null : intent.getAction();
        // A null intent is a sticky system restart; restore the persisted
        // guard state.
        boolean recoveredGuard = intent == null && getSharedPreferences("vpn-state", MODE_PRIVATE)
                .getBoolean("guard", false);
        return startTunnel(requested, recoveredGuard);
    }

    private int startTunnel(String action, boolean recoveredGuard) {
        boolean reload = RELOAD_ROUTE.equals(action);
        boolean protectionUpdate = APPLY_PROTECTION.equals(action);
        if (protectionUpdate) {
            // A running, unguarded session stays open; otherwise guard.
            recoveredGuard = !hasSession() || guarding;
        }

        // A service launched with startForegroundService must enter the foreground promptly, so
        // this happens before any rebuilding; an existing session already shows notification 1.
        if (!hasSession()) startForeground(1, notification());
        // This call supersedes any pending interface retry, so the retry is cancelled before the
        // outcome is known.
        serviceHandler.removeCallbacks(retryInterface);
        awaitingInterface = false;
        // For boot and recovery starts, a live unguarded session is left alone; a RECOVER without
        // the persisted resume flag, or any resume while BootReceiver is not ready, stops the
        // service unless a session already exists.
        boolean resume = Intent.ACTION_BOOT_COMPLETED.equals(action) || RECOVER.equals(action);
        if (resume) {
            if (hasSession() && !guarding) return START_STICKY;
            if ((RECOVER.equals(action) && !getSharedPreferences("vpn-state", MODE_PRIVATE)
                    .getBoolean("resumeConnection", false)) || !BootReceiver.ready(this)) {
                if (hasSession()) return START_STICKY;
                releaseConnection(); stopSelf(); return START_NOT_STICKY;
            }
        }
        // Guard mode needs a protection setup, so a guard request without one ends the service.
        if (recoveredGuard && !AppProtection.configured(this)) {
            releaseConnection(); stopSelf(); return START_NOT_STICKY;
        }
        try {
            // The interface is rebuilt when there is no session, when protection is reapplied, or
            // when leaving guard mode; an ordinary start or reload on a running session keeps its
            // interface and only reconciles the forwarder.
            if (!hasSession() || protectionUpdate || guarding && !recoveredGuard) {
                options = TunnelOptions.load(this);
                Set<String> selected = AppProtection.packages(this);
                // Proxy-only runs only with no selected apps, no guard request and system
                // always-on VPN off; otherwise an interface is built even with the proxy-only
                // option set.
                if (options.proxyOnly && selected.isEmpty() && !recoveredGuard && !systemAlwaysOn()) {
                    stopForwarder();
                    if (tunnel != null) { tunnel.close(); tunnel = null; }
                    proxyOnly = true;
                    scoped = false;
                    lastPath = null; resetBackoff();
                } else {
                    Builder builder = new Builder().setSession(RouteLanguage.text("Маршрут"))
                        .setMtu(options.mtu)
                        .addAddress("198.18.0.1", 30).addAddress("fd42:1::1", 64)
                        .addRoute("0.0.0.0", 0).addRoute("::", 0)
                        .addDnsServer("198.18.0.2");
                    if (selected.isEmpty()) {
                        // Excluding this package keeps the router, a child process of this app,
                        // from sending its own traffic back into the tunnel.
                        builder.addDisallowedApplication(getPackageName());
                        // excludeRoute requires Android 13, so on older versions LAN and custom
                        // exclusions are not applied.
                        if (options.excludeLan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            for (String local : new String[] {"10.0.0.0/8","172.16.0.0/12","192.168.0.0/16","fc00::/7"})
                                builder.excludeRoute(TunnelOptions.prefix(local));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !options.routes.isEmpty())
                            for (String route : options.routes.split("[,\\s]+")) {
                                IpPrefix prefix = TunnelOptions.prefix(route);
                                if (prefix != null && !prefix.getAddress().isLoopbackAddress())
                                    builder.excludeRoute(prefix);
                            }
                    } else {
                        // Only the selected applications are routed; packages
                        // that are not installed are skipped, and with none
                        // left the service stops.
                        int allowed = 0;
                        for (String packageName : selected)
                            try { builder.addAllowedApplication(packageName); allowed++; }
                            catch (PackageManager.NameNotFoundException ignored) {}
                        if (allowed == 0) { releaseConnection(); stopSelf(); return START_NOT_STICKY; }
                    }
                    ParcelFileDescriptor next = builder.establish();
                    // establish returns null without VPN consent; the exception leads to the retry
                    // or failure handling below.
                    if (next == null) throw new IOException("VPN consent unavailable");
                    // The new interface is established before the old forwarder stops, and the
                    // adapter stops before the old descriptor is closed.
                    ParcelFileDescriptor oldTunnel = tunnel;
                    stopForwarder();
                    tunnel = next;
                    scoped = !selected.isEmpty();
                    if (oldTunnel != null) oldTunnel.close();
                    // Clearing lastPath makes reconcileConnection see a change and start a
                    // forwarder on the new descriptor.
                    proxyOnly = false; lastPath = null; resetBackoff();
                }
            }
        } catch (Exception e) {
            // Establishing failed: when no guard was requested, no interface exists and
            // BootReceiver is ready, a retry is scheduled with the doubling delay; otherwise
            // guarding is set without being persisted and the service stops only if it has no
            // interface.
            stopForwarder();
            serviceHandler.removeCallbacks(monitorConnection);
            if (!recoveredGuard && tunnel == null && BootReceiver.ready(this)) {
                awaitingInterface = true;
                guarding = false;
                summary = "Восстанавливаем VPN";
                serviceHandler.postDelayed(retryInterface, interfaceRetryDelay);
                interfaceRetryDelay = Math.min(30_000L, interfaceRetryDelay * 2L);
                return START_STICKY;
            }
            guarding = true;
            summary = "Не удалось применить правила VPN";
            if (tunnel == null) stopSelf();
            return START_NOT_STICKY;
        }
        interfaceRetryDelay = 2000L;
        // updateRecovery runs after the guard state is final because the resume flag depends on
        // guarding.
        setGuard(recoveredGuard);
        updateRecovery();
        serviceHandler.removeCallbacks(monitorConnection);
        if (!guarding) {
            // Reload and protection updates force a router restart even on an unchanged network.
            reconcileConnection(reload || protectionUpdate);
            serviceHandler.postDelayed(monitorConnection, 1800L);
        }
        return START_STICKY;
    }

    /**
     * The guard flag is persisted so a sticky restart restores it; enabling guard stops forwarding
     * while the interface stays, and the notification is re-posted with the matching text.
     */
    private void setGuard(boolean active) {
        guarding = active;
        getSharedPreferences("vpn-state", MODE_PRIVATE).edit()
                .putBoolean("guard", active).apply();
        if (active) {
            serviceHandler.removeCallbacks(monitorConnection);
            stopForwarder(); lastPath = null; resetBackoff();
            summary = "Доступ приложений заблокирован";
        }
        getSystemService(NotificationManager.class)
                .notify(1, notification());
    }

    /**
     * retryAt of zero lets the next restart run immediately.
     */
    private void resetBackoff() { retryAt = 0; retryDelay = 1500L; }

    private void reconcileConnection(boolean force) {
        Underlay path = activeUnderlay();
        // With no usable network the forwarder is stopped and the service waits; the next monitor
        // tick retries.
        if (path == null) {
            if (router != null || nativeRunning) stopForwarder();
            lastPath = null; resetBackoff();
            summary = "Ожидание сети";
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean changed = !path.matches(lastPath);
        // Healthy means the router process is alive and, outside proxy-only mode, the TUN adapter
        // reports running.
        boolean alive = router != null && router.isAlive()
                && (proxyOnly || nativeRunning && TProxyService.TProxyIsRunning());
        if (!force && !changed && alive) {
            // After 10 s of healthy uptime the backoff resets, so a router that keeps dying within
            // 10 s of starting waits longer each time, while one that ran 10 s restarts after 1.5
            // s.
            if (now - lastStart >= 10_000L) resetBackoff();
            return;
        }
        // A network change or forced reload starts over at 1.5 s and bypasses any pending wait.
        if (force || changed) resetBackoff();
        // Back off between restart attempts.
        if (now < retryAt) {
            summary = "Восстанавливаем VPN";
            return;
        }
        lastPath = path;
        stopForwarder();
        File health = new File(getFilesDir(), "health.json");
        health.delete();   // stale readiness must not mask a failed restart
        // retryAt is set before the attempt so a failing start is spaced out: attempts at t, t+1.5
        // s, t+4.5 s, t+10.5 s, and so on.
        retryAt = now + retryDelay;
        retryDelay = Math.min(15_000L, retryDelay * 2L);
        try {
            startForwarder(path.dns, health);
            lastStart = SystemClock.elapsedRealtime();
            summary = "Подключено · проверка серверов";
        } catch (Exception | UnsatisfiedLinkError e) {
            stopForwarder();
            summary = "Восстанавливаем VPN";
            Log.w("RouteConnection", "Forwarder restart failed: "
                    + e.getClass().getSimpleName());
        }
    }

    private void startForwarder(String dns, File health) throws Exception {
        File files = getFilesDir();
        File profiles = new File(files, "profiles");
        String nativeDir = getApplicationInfo().nativeLibraryDir;
        // Round-tripping through a JSON string gives a separate object, so adding the Wi-Fi
        // address leaves options.advanced unchanged.
        JSONObject tuning = new JSONObject(options.advanced.toString());
        // The Wi-Fi address is passed only when LAN sharing is on, the whole device is routed and
        // a path is known.
        if (options.shareLan && !scoped && lastPath != null) tuning.put("wifi", lastPath.wifi);
        List<String> command = new ArrayList<>(Arrays.asList(
                nativeDir + "/librouter.so",
                "-engines", nativeDir,
                "-listen", "127.0.0.1:" + options.socks,
                "-advanced", tuning.toString(),
                "-config", new File(profiles, "profiles.json").getPath(),
                "-dns", dns, "-status", health.getPath()));
        String selectedProfile = MainActivity.selectedProfile(this);
        String selectedServer = MainActivity.selectedServer(this);
        // A selected server takes precedence over a profile; the priority order is a JSON array in
        // "route-selection", so ["a","b"] becomes "-order a,b" and an empty array an empty value.
        if (!selectedServer.isEmpty()) {
            command.add("-server"); command.add(selectedServer);
            JSONArray encodedPriority = new JSONArray(getSharedPreferences("route-selection",
                    MODE_PRIVATE).getString("priority", "[]"));
            ArrayList<String> order = new ArrayList<>();
            for (int index = 0; index < encodedPriority.length(); index++)
                order.add(encodedPriority.getString(index));
            command.add("-order"); command.add(TextUtils.join(",", order));
        } else if (!selectedProfile.isEmpty()) {
            command.add("-profile"); command.add(selectedProfile);
        }
        if (scoped) command.add("-vpn-only");
        // The router runs in the profiles directory with stderr merged into router.log, which is
        // truncated on each start.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(profiles).redirectErrorStream(true)
                .redirectOutput(new File(getFilesDir(), "router.log"));
        // Tell the router which process runs this service.
        builder.environment().put("ROUTE_SERVICE_PID", Integer.toString(android.os.Process.myPid()));
        // Fresh SOCKS password for each router start, shared with the TUN adapter.
        String sessionSecret = UUID.randomUUID().toString();
        if (!proxyOnly) {
            builder.environment().put("ROUTE_ANDROID_TUN_SESSION", sessionSecret);
        }
        // The router starts in both modes; only with an interface does the TUN adapter follow.
        router = builder.start();

        // Proxy-only mode runs without a TUN adapter.
        if (proxyOnly) return;

        String yaml = "tunnel:\n  mtu: " + options.mtu
                + "\n  ipv4: 198.18.0.1\n  ipv6: 'fd42:1::1'\n"
                + "socks5:\n  address: 127.0.0.1\n  port: " + options.socks
                + "\n  udp: 'udp'\n  username: 'route'\n  password: '"
                + sessionSecret + "'\n"
                + "mapdns:\n  address: 198.18.0.2\n  port: 53\n"
                + "  network: 198.19.0.0\n  netmask: 255.255.0.0\n"
                + "  cache-size: " + options.cache + "\n";
        // Timeouts are configured in seconds and written in milliseconds, e.g. tcp 300 becomes
        // 300000; zero omits the key, and the misc section appears only if one is nonzero.
        if (options.tcp != 0 || options.udp != 0) {
            yaml += "misc:\n";
            if (options.tcp != 0)
                yaml += "  tcp-read-write-timeout: " + options.tcp * 1000 + "\n";
            if (options.udp != 0)
                yaml += "  udp-read-write-timeout: " + options.udp * 1000 + "\n";
        }
        File bridge = new File(getFilesDir(), "tun.yml");
        try (FileOutputStream output = new FileOutputStream(bridge)) {
            output.write(yaml.getBytes(StandardCharsets.UTF_8));
        }
        // The connectivity manager handed to the adapter is cleared again in releaseConnection.
        TProxyService.setManager(getSystemService(ConnectivityManager.class));
        nativeRunning = TProxyService.TProxyStartService(bridge.getPath(), tunnel.getFd());
        // Throwing here lets reconcileConnection stop the already started router as well.
        if (!nativeRunning) throw new IOException("TUN-адаптер не запустился");
    }

    static String sharedAddress() {
        return instance == null || instance.guarding || instance.scoped
                || instance.options == null || !instance.options.shareLan
                || instance.lastPath == null || instance.lastPath.wifi.isEmpty() ? ""
                : instance.lastPath.wifi.split("/")[0] + ":" + instance.options.socks;
    }

    static boolean hasInterface() {
        // Unlike hasSession, proxy-only mode does not count here.
        return instance != null && instance.tunnel != null;
    }

    private boolean hasSession() {
        return proxyOnly || tunnel != null;
    }

    /**
     * Guard mode counts as not running, while a pending interface retry counts as running.
     */
    static boolean running() {
        return instance != null && (instance.awaitingInterface
                || instance.hasSession() && !instance.guarding);
    }
    static boolean inProxyMode() { return running() && instance.proxyOnly; }

    static boolean systemAlwaysOn() {
        // isAlwaysOn requires Android 10, so earlier versions report false.
        return instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && instance.isAlwaysOn();
    }

    static boolean systemLockdown() {
        return systemAlwaysOn() && instance.isLockdownEnabled();
    }

    /**
     * With protection configured, disconnecting enters guard mode instead of stopping, building a
     * guarded interface if none exists; with system always-on and no protection it returns false
     * and keeps the session; otherwise resumption is cleared before the service stops.
     */
    static boolean disconnect() {
        TunnelService current = instance;
        if (current == null) return false;
        if (AppProtection.configured(current)) {
            current.awaitingInterface = false;
            current.serviceHandler.removeCallbacks(current.retryInterface);
            if (!current.hasSession()) {
                current.startTunnel(APPLY_PROTECTION, true);
            } else {
                current.setGuard(true);
                current.updateRecovery();
            }
            return true;
        }
        if (systemAlwaysOn()) return false;
        current.getSharedPreferences("vpn-state", MODE_PRIVATE).edit()
                .putBoolean("resumeConnection", false).apply();
        current.releaseConnection(); current.stopSelf(); return true;
    }

    static Network originNetwork() {
        // Reported only while an interface exists, so proxy-only mode yields null.
        return instance == null || instance.lastPath == null || instance.tunnel == null
                ? null : instance.lastPath.network;
    }

    /**
     * The active network is used when it is not a VPN, even if it turns out unusable; all networks
     * are scanned only when there is no active network or it is a VPN.
     */
    private Underlay activeUnderlay() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network preferred = connectivity.getActiveNetwork();
        if (preferred != null) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(preferred);
            if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return usableUnderlay(connectivity, preferred, capabilities);
        }
        for (Network candidate : connectivity.getAllNetworks()) {
            Underlay path = usableUnderlay(connectivity, candidate, connectivity.getNetworkCapabilities(candidate));
            if (path != null) return path;
        }
        return null;
    }

    private Underlay usableUnderlay(ConnectivityManager connectivity, Network network,
                                    NetworkCapabilities capabilities) {
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return null;
        LinkProperties link = connectivity.getLinkProperties(network);
        if (link == null) return null;
        String wifi = "";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            for (LinkAddress address : link.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address
                        && address.getAddress().isSiteLocalAddress()
                        && address.getPrefixLength() >= 8) {
                    wifi = address.getAddress().getHostAddress() + "/" + address.getPrefixLength();
                    break;
                }
            }
        }
        // A resolver set in the options overrides the network's DNS servers;
        // `auto` uses the network's own.
        if (options != null && !"auto".equals(options.dns))
            return new Underlay(network, options.dns, wifi);
        // Without a configured resolver, the first non-link-local DNS server is used; a network
        // with none is treated as unusable. Before options load, network DNS is used.
        for (InetAddress server : link.getDnsServers()) {
            if (!server.isLinkLocalAddress())
                return new Underlay(network, server.getHostAddress(), wifi);
        }
        return null;
    }

    private Notification notification() {
        // Recreating the channel with the same id on each call is harmless, so every notification
        // refresh can call this.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "VPN",
                        NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setContentTitle(RouteLanguage.text("Маршрут"))
                .setContentText(RouteLanguage.text(proxyOnly ? "Локальный прокси"
                        : guarding ? "Доступ выбранных приложений заблокирован"
                        : "VPN-подключение"))
                .setContentIntent(open)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setOngoing(true).build();
    }

    @Override public void onRevoke() {
        // Posted to the main handler so teardown runs on the same thread as the rest; clearing
        // resumption keeps recovery from reopening the revoked VPN.
        serviceHandler.post(() -> {
            getSharedPreferences("vpn-state", MODE_PRIVATE).edit()
                .putBoolean("resumeConnection", false).apply();
            releaseConnection(); stopSelf();
        });
    }

    @Override public void onDestroy() {
        // Unregistering first stops package events from starting work during teardown.
        unregisterReceiver(packageChanges);
        releaseConnection();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Unbinds recovery, cancels both timers, stops the adapter and router before closing the
     * descriptor, then clears the adapter's manager and removes the notification.
     */
    private void releaseConnection() {
        watchConnection(false);
        serviceHandler.removeCallbacks(retryInterface);
        awaitingInterface = false;
        serviceHandler.removeCallbacks(monitorConnection);
        lastPath = null; resetBackoff();
        stopForwarder();
        if (tunnel != null) {
            // The adapter is stopped above before its descriptor is closed.
            try { tunnel.close(); } catch (IOException ignored) {}
            tunnel = null;
        }
        TProxyService.setManager(null);
        if (!summary.startsWith("Ошибка") && !summary.startsWith("Не удалось")) summary = "Отключено";
        proxyOnly = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * The adapter stops first; the router gets a graceful destroy with 1.8 s to exit, then a
     * forced kill with 0.6 s more, so this can block the main thread about 2.4 s; an interrupt
     * forces the kill and restores the interrupt flag.
     */
    private void stopForwarder() {
        if (nativeRunning) TProxyService.TProxyStopService();
        nativeRunning = false;
        if (router != null) {
            router.destroy();
            try {
                if (!router.waitFor(1800L, TimeUnit.MILLISECONDS)) {
                    router.destroyForcibly();
                    router.waitFor(600L, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                router.destroyForcibly();
                Thread.currentThread().interrupt();
            }
            router = null;
        }
    }
}
