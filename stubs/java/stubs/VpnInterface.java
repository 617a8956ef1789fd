package stubs;

import android.content.pm.PackageManager;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's VPN subsystem behind VpnService.Builder: the members that fail under
 * Robolectric. It keeps what TunnelService configured, and establish hands out a descriptor that
 * stands for the TUN device.
 */
@Implements(VpnService.Builder.class)
public class VpnInterface {
    /** The configuration of the newest interface established, one line. */
    public static volatile String established;
    /** The apps the newest interface allows (empty: all but the disallowed ones). */
    public static volatile List<String> allowedApps = new ArrayList<>();

    /** The device's side of the newest interface. */
    private static ParcelFileDescriptor device;

    @RealObject private VpnService.Builder builder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dns = new ArrayList<>();
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return application(packageName, allowed);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return application(packageName, disallowed);
    }

    /** As on Android, a package that is not installed is refused. */
    private VpnService.Builder application(String packageName, List<String> list)
            throws PackageManager.NameNotFoundException {
        service().getPackageManager().getPackageInfo(packageName, 0);
        list.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service()) != null) return null;
        List<String> excluded = new ArrayList<>();
        for (RouteInfo route : ReflectionHelpers.<List<RouteInfo>>getField(builder, "mRoutes")) {
            if (route.getType() == RouteInfo.RTN_THROW) excluded.add(route.getDestination().toString());
        }
        int mtu = ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "mtu");
        allowedApps = new ArrayList<>(allowed);
        established = "addresses " + addresses + " routes " + routes + " excluded " + excluded
                + " dns " + dns + " allowed " + allowed + " disallowed " + disallowed + " mtu " + mtu;
        // The TUN device: one end of a pipe (Robolectric has no socket pairs); the device keeps the other.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        if (device != null) device.close();
        device = pipe[1];
        return pipe[0];
    }

    private VpnService service() {
        return ReflectionHelpers.getField(builder, "this$0");
    }
}
