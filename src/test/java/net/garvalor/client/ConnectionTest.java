/*
 * Drives connect, disconnect, consent, per-app protection, proxy-only mode and restart recovery
 * through a Phone that takes text commands, then checks TunnelService and what VpnInterface
 * recorded. withProfile, await and lines are static so the other test classes can reuse them.
 * await is the way answers from the page are waited for: it scans only the entries added to
 * phone.shown after its own command and advances time with "wait 100" between scans.
 */
package net.garvalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VpnInterface;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.close();
    }

    /** A phone with the page ready and one imported profile. */
    static Phone withProfile() throws Exception {
        // The import result is awaited because it arrives later than the command; every connect in
        // these tests needs a profile to already be in the catalog.
        Phone phone = Phone.start();
        phone.line("post ready");
        await(phone, "post import socks5://127.0.0.1:9#Local", "routeImportResult");
        return phone;
    }

    /** Runs the line, then waits until a line shown after it contains the text; returns that line. */
    static String await(Phone phone, String line, String text) throws Exception {
        // from marks where the new output starts, so a matching line left by an earlier command is
        // not taken as the answer.
        int from = phone.shown.size();
        phone.line(line);
        // This gives up after 200 rounds of "wait 100". The subList is rebuilt on each round so
        // that it includes lines added during the last wait.
        for (int tries = 0; tries < 200; tries++) {
            for (String shown : phone.shown.subList(from, phone.shown.size())) {
                if (shown.contains(text)) return shown;
            }
            phone.line("wait 100");
        }
        throw new AssertionError("Not shown: " + text);
    }

    static void lines(Phone phone, String... lines) throws Exception {
        for (String line : lines) phone.line(line);
    }

    @Test
    public void connectThenDisconnectThenConnectWithoutAsking() throws Exception {
        phone = withProfile();
        // The first connect needs a positive press on the dialog and then a granted consent before
        // the tunnel runs.
        lines(phone, "post connect", "press positive", "consent yes");
        assertTrue(TunnelService.running());
        assertEquals("Подключено · проверка серверов", TunnelService.summary);
        // With no app protection configured, the interface gets an empty allowed-apps list,
        // meaning no per-app restriction.
        assertEquals(List.of(), VpnInterface.allowedApps);
        lines(phone, "post disconnect");
        assertFalse(TunnelService.running());
        assertEquals("Отключено", TunnelService.summary);
        assertEquals("home", phone.state().getString("phase"));
        // Only the output after the second connect is checked: consent was already given, so
        // connecting again must not show any dialog.
        int shown = phone.shown.size();
        lines(phone, "post connect");
        assertTrue(TunnelService.running());
        assertFalse(phone.shown.subList(shown, phone.shown.size()).toString().contains("dialog:"));
    }

    @Test
    public void refusedConsentLeavesTheTunnelStopped() throws Exception {
        phone = withProfile();
        lines(phone, "post connect", "press positive", "consent no");
        assertFalse(TunnelService.running());
        // A null established value shows that no interface was built after the refusal.
        assertNull(VpnInterface.established);
    }

    @Test
    public void protectedAppsAloneUseTheTunnelAndAreBlockedOnDisconnect() throws Exception {
        phone = withProfile();
        // Ticking list item 1 and confirming twice with consent turns on protection; the blocking
        // summary is shown even before any connect.
        lines(phone, "post protection", "press item 1", "press positive", "press positive", "consent yes");
        assertEquals("Доступ приложений заблокирован", TunnelService.summary);
        lines(phone, "post connect");
        // Once protection is on, only the ticked app is in the allowed list of the tunnel
        // interface.
        assertEquals(List.of("org.telegram.messenger"), VpnInterface.allowedApps);
        assertEquals("Подключено · проверка серверов", TunnelService.summary);
        lines(phone, "post disconnect");
        assertFalse(TunnelService.running());
        // After disconnect the router stops but the interface stays up, which keeps the protected
        // app's traffic blocked.
        assertTrue(TunnelService.hasInterface());
        assertEquals("Доступ приложений заблокирован", TunnelService.summary);
        // Unticking the only app turns protection off and ends the guard.
        lines(phone, "post protection", "press item 0", "press positive");
        assertFalse(AppProtection.configured(phone.activity()));
        assertFalse(TunnelService.hasInterface());
    }

    @Test
    public void removingAProtectedAppReappliesProtection() throws Exception {
        phone = withProfile();
        // Ticking items 0 and 1 protects two apps. Removing one package then rebuilds the allowed
        // list with the remaining app, while the tunnel stays running.
        lines(phone, "post protection", "press item 0", "press item 1", "press positive", "press positive",
                "consent yes", "post connect");
        assertEquals(2, VpnInterface.allowedApps.size());
        lines(phone, "package-removed com.android.chrome");
        assertEquals(List.of("org.telegram.messenger"), VpnInterface.allowedApps);
        assertTrue(TunnelService.running());
    }

    @Test
    public void proxyOnlyStartsTheRouterWithoutConsentOrInterface() throws Exception {
        phone = withProfile();
        // The tunnel-options JSON switches the mode to proxy; after that, connect needs neither a
        // dialog nor consent and builds no interface.
        lines(phone, "post tunnel-options {\"mode\":\"proxy\",\"mtu\":1500,\"dns\":\"auto\",\"cache\":4096}",
                "post connect");
        assertTrue(TunnelService.inProxyMode());
        assertEquals("Подключено · проверка серверов", TunnelService.summary);
        assertFalse(phone.shown.toString().contains("dialog:"));
        assertNull(VpnInterface.established);
    }

    @Test
    public void bootAndRecoveryResumeTheConnection() throws Exception {
        phone = withProfile();
        lines(phone, "post start-on-boot true", "post connect", "press positive", "consent yes");
        // The resumeConnection flag in the "vpn-state" preferences is set once start-on-boot is on
        // and a connection has been made.
        assertTrue(phone.activity().getSharedPreferences("vpn-state", Context.MODE_PRIVATE)
                .getBoolean("resumeConnection", false));
        // After a simulated crash, both the alarm and boot paths bring the tunnel back using that
        // flag.
        lines(phone, "crash");
        assertFalse(TunnelService.running());
        lines(phone, "alarm");
        assertTrue(TunnelService.running());
        assertEquals("Подключено · проверка серверов", TunnelService.summary);
        lines(phone, "crash", "boot");
        assertTrue(TunnelService.running());
    }
}
