package stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for the phone's per-network resolver: Robolectric's own Network shadow, with names
 * resolved by this machine, since the JVM lacks libcore's InetAddress.getAllByNameOnNet.
 */
@Implements(Network.class)
public class NetworkResolver extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
