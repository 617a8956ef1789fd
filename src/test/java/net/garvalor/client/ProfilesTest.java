/*
 * Covers the profile catalog: importing links, JSON configs, pasted text and base64 subscriptions,
 * setting priority and selection, routing through the local SOCKS5 router, sharing, copying and
 * deleting, and replacing the catalog from ZIP archives. Tests look up profiles by name through
 * id, and both echoServer and the subscription HttpServer use loopback ports chosen by the system.
 * The static zip helper is also used by ServersTest to build local archives. end closes the phone
 * and the echo socket so no thread or port outlives a test.
 */
package net.garvalor.client;

import static net.garvalor.client.ConnectionTest.await;
import static net.garvalor.client.ConnectionTest.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private Phone phone;
    /**
     * Closing this in end is what lets the accept loop of echoServer exit.
     */
    private ServerSocket echo;

    @After
    public void end() throws Exception {
        if (phone != null) phone.close();
        if (echo != null) echo.close();
    }

    /**
     * Returns the id of the first catalog entry with an exactly matching name, and throws
     * AssertionError if there is none.
     */
    private String id(String name) throws Exception {
        JSONArray catalog = phone.state().getJSONArray("catalog");
        for (int index = 0; index < catalog.length(); index++) {
            if (catalog.getJSONObject(index).getString("name").equals(name)) return catalog.getJSONObject(index).getString("id");
        }
        throw new AssertionError("No profile " + name);
    }

    /** A loopback server that echoes one connection at a time. */
    private int echoServer() throws Exception {
        // Port 0 lets the system pick a free port, which the method returns for building the
        // socks5 link.
        echo = new ServerSocket(0);
        new Thread(() -> {
            // Connections are served one after another on a single thread. Each one copies its
            // input back until the client shuts it. Closing the socket makes accept throw; that is
            // caught, and the loop then sees isClosed and ends.
            while (!echo.isClosed()) {
                try (Socket client = echo.accept()) {
                    client.getInputStream().transferTo(client.getOutputStream());
                } catch (Exception closed) {
                    // The next connection, or the end.
                }
            }
        }).start();
        return echo.getLocalPort();
    }

    @Test
    public void importsLinksConfigsPastesAndSubscriptions() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        String link = "vless://uuid@example.org:443?security=tls#Vless%20one";
        // Importing the same link twice reports the duplicate instead of adding it, and text that
        // is not a link reports false.
        assertTrue(await(phone, "post import " + link, "routeImportResult").endsWith("(true,\"Добавлено профилей · 1\")"));
        assertTrue(await(phone, "post import " + link, "routeImportResult").contains("Этот профиль уже добавлен."));
        assertTrue(await(phone, "post import no profile", "routeImportResult").contains("(false,\"Не удалось распознать профиль\")"));
        // A config with outbounds is stored as kind "xray", with the endpoint taken from the first
        // server's address and port. It is catalog index 1 because the vless profile is index 0.
        String config = "{\"remarks\":\"Config\",\"outbounds\":[{\"protocol\":\"trojan\",\"settings\":{\"servers\":[{\"address\":\"example.net\",\"port\":8443}]}}]}";
        assertTrue(await(phone, "post import " + config, "routeImportResult").contains("Добавлено профилей · 1"));
        assertEquals("example.net:8443", phone.state().getJSONArray("catalog").getJSONObject(1).getString("endpoint"));
        assertEquals("xray", phone.state().getJSONArray("catalog").getJSONObject(1).getString("kind"));

        // The clipboard is still empty here, so paste-link reports the limit message. After
        // "clip", paste-json returns the link text and true.
        assertTrue(await(phone, "post paste-link", "routeImportResult").contains("В буфере нет текста профиля до 1 МБ."));
        phone.line("clip " + link);
        assertTrue(await(phone, "post paste-json", "routePaste").matches(".*\\(\"vless:.*example.org:443.*\",true\\)"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is base64 of three lines; the http line is not a profile, so 2 are added. The
        // count is then 1 + 1 + 2 = 4.
        byte[] body = Base64.getEncoder().encode(("socks5://127.0.0.1:7001#One\nhttp://not-a-profile\n"
                + "trojan://secret@127.0.0.1:7002#Two\n").getBytes(StandardCharsets.UTF_8));
        server.createContext("/sub", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertTrue(await(phone, "post subscribe http://127.0.0.1:" + server.getAddress().getPort() + "/sub",
                    "routeImportResult").contains("Добавлено профилей · 2"));
        } finally {
            // The server is stopped in finally so its port is freed even when the assertion fails.
            server.stop(0);
        }
        assertEquals(4, phone.state().getInt("count"));
    }

    @Test
    public void selectionPriorityAndTheRouterRoute() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        await(phone, "post import socks5://127.0.0.1:" + echoServer() + "#Echo", "routeImportResult");
        await(phone, "post import socks5://127.0.0.1:9#Dead", "routeImportResult");
        String live = id("Echo");
        String dead = id("Dead");
        // The unknown id "x" is dropped and the repeated dead id is kept only at its first place,
        // giving [dead, live].
        phone.line("post priority [\"" + dead + "\",\"x\",\"" + dead + "\",\"" + live + "\"]");
        assertEquals(new JSONArray().put(dead).put(live).toString(), phone.state().getJSONArray("priority").toString());
        phone.line("post select " + live);
        assertEquals(live, phone.state().getString("selected"));

        // The dead server first, then the priority order: the router settles on the live one.
        lines(phone, "post connect-server " + dead, "press positive", "consent yes");
        assertEquals("127.0.0.1:9", MainActivity.selectedServer(phone.activity()));
        await(phone, "wait 100", "\"phase\":\"connected\"");
        assertEquals("Echo", phone.state().getString("route"));
        phone.line("post diagnostics true");
        // Both diagnostics targets at the end of the text report the live profile's id as their
        // route.
        assertTrue(phone.state().getString("diagnostics").endsWith("\n\nTelegram: " + live + "\nChatGPT: " + live));

        // The router relays a SOCKS5 connection for the adapter's user and session password.
        String yaml = new String(Files.readAllBytes(new File(phone.activity().getFilesDir(), "tun.yml").toPath()));
        String password = yaml.replaceAll("(?s).*password: '([^']*)'.*", "$1");
        // This connects straight to the router's listening port 17680, playing the adapter's part.
        try (Socket socks = new Socket("127.0.0.1", 17680)) {
            OutputStream out = socks.getOutputStream();
            DataInputStream in = new DataInputStream(socks.getInputStream());
            // This is the SOCKS5 greeting: version 5, one method, method 2 for username and
            // password. readUnsignedShort reads the two reply bytes, version and method, and &
            // 0xFF keeps the method, so the result is 2.
            out.write(new byte[] {5, 1, 2});
            assertEquals(2, in.readUnsignedShort() & 0xFF);
            byte[] user = "route".getBytes(StandardCharsets.UTF_8);
            byte[] secret = password.getBytes(StandardCharsets.UTF_8);
            // Username and password sub-negotiation, version 1, with each field preceded by its
            // one-byte length. A status byte of 0 in the reply means the login was accepted.
            out.write(1);
            out.write(user.length);
            out.write(user);
            out.write(secret.length);
            out.write(secret);
            assertEquals(0, in.readUnsignedShort() & 0xFF);
            out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort()});
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            // "ping" travels through the router to the echo server and back, which proves that
            // data is relayed both ways.
            out.write("ping".getBytes(StandardCharsets.UTF_8));
            byte[] answer = new byte[4];
            in.readFully(answer);
            assertEquals("ping", new String(answer, StandardCharsets.UTF_8));
        }

        phone.line("post disconnect");
        // connect-priority selects the profile by id and clears the selected server, and the
        // tunnel starts without any dialog because consent was already given.
        phone.line("post connect-priority " + dead);
        assertEquals(dead, MainActivity.selectedProfile(phone.activity()));
        assertEquals("", MainActivity.selectedServer(phone.activity()));
        assertTrue(TunnelService.running());
    }

    @Test
    public void qrShareCopyAndDelete() throws Exception {
        phone = ConnectionTest.withProfile();
        String id = id("Local");
        // The QR answer must not report an empty payload.
        assertFalse(await(phone, "post profile-qr [\"Local\",\"" + id + "\"]", "routeQR").contains("<0 characters>"));
        assertTrue(await(phone, "post share-qr-image " + id, "received:").startsWith("received: Route-QR.png"));
        assertTrue(await(phone, "post share [\"" + id + "\"]", "received:").startsWith("received: Route-profiles.zip"));
        await(phone, "post copy-json " + id, "JSON скопирован");
        ClipData clip = phone.activity().getSystemService(ClipboardManager.class).getPrimaryClip();
        // The copied JSON contains the profile's server, and the clip is marked sensitive through
        // EXTRA_IS_SENSITIVE.
        assertTrue(clip.getItemAt(0).getText().toString().contains("\"server\": \"127.0.0.1\""));
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

        lines(phone, "post select " + id, "post connect", "press positive", "consent yes",
                "post delete [\"" + id + "\"]");
        // Deleting while connected is refused with a toast, and the count stays 1. After
        // disconnect, the same delete succeeds and clears the selection.
        assertTrue(phone.shown.contains("toast: Отключите VPN перед удалением профилей"));
        assertEquals(1, phone.state().getInt("count"));
        phone.line("post disconnect");
        phone.line("post delete [\"" + id + "\"]");
        assertEquals(0, phone.state().getInt("count"));
        assertEquals("", phone.state().getString("selected"));
    }

    /** A profile ZIP in target/phone: its profiles.json, and each member holding "{}". */
    static File zip(String name, JSONArray profiles, String... members) throws Exception {
        // profiles.json is written first; each extra member holds only "{}", which is enough to
        // exist as a file.
        File file = new File("target/phone", name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("profiles.json"));
            zip.write(new JSONObject().put("profiles", profiles).toString().getBytes(StandardCharsets.UTF_8));
            for (String member : members) {
                zip.putNextEntry(new ZipEntry(member));
                zip.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void zipInstallReplacesProfilesAndRefusesBrokenArchives() throws Exception {
        phone = ConnectionTest.withProfile();
        String id = id("Local");
        // The share writes Route-profiles.zip holding only Local. Installing it after Other was
        // added replaces the whole catalog, so the count goes from 2 to 1 after the wait.
        await(phone, "post share [\"" + id + "\"]", "received:");
        await(phone, "post import socks5://127.0.0.1:10#Other", "routeImportResult");
        assertEquals(2, phone.state().getInt("count"));
        phone.line("post zip");
        phone.line("pick target/phone/Route-profiles.zip");
        assertTrue(phone.shown.contains("toast: Профили импортированы"));
        phone.line("wait 1300");
        assertEquals(1, phone.state().getInt("count"));

        // Copies are made through toString so that changing the id, port or kind does not alter
        // good itself.
        JSONObject good = new JSONObject().put("id", "p1").put("name", "P").put("kind", "socks").put("port", 20000);
        JSONArray many = new JSONArray();
        // many.zip lists 33 profiles, each with its own member file, so it is complete except for
        // how many profiles it holds.
        String[] files = new String[33];
        for (int index = 0; index < 33; index++) {
            many.put(new JSONObject(good.toString()).put("id", "p" + index).put("port", 20000 + index));
            files[index] = "p" + index + ".json";
        }
        // Each archive differs from a valid one in a single way: a "../" member name, a listed
        // profile without its member file, an unknown kind, or 33 profiles.
        File[] broken = {
            zip("member.zip", new JSONArray().put(good), "p1.json", "../p2.json"),
            zip("missing.zip", new JSONArray().put(good)),
            zip("kind.zip", new JSONArray().put(new JSONObject(good.toString()).put("kind", "unknown")), "p1.json"),
            zip("many.zip", many, files),
        };
        for (File archive : broken) {
            int from = phone.shown.size();
            phone.line("post zip");
            phone.line("pick " + archive.getPath());
            phone.line("wait 1300");
            assertTrue(archive.getName(), phone.shown.subList(from, phone.shown.size()).contains("toast: Не удалось импортировать ZIP"));
            // The first catalog id is still the Local profile, which proves that a refused archive
            // replaced nothing.
            assertEquals(id, phone.state().getJSONArray("catalog").getJSONObject(0).getString("id"));
        }
    }
}
