/*
 * Tests the provider setting and the calls the app makes to remote services, using StubServer with
 * its data folder. serve copies that data, replaces one file and restarts StubServer on the copy,
 * so a test can change a single answer without touching stubs/server. StubServer.stop is used to
 * cover requests that fail. Each test ends with its own Phone open, which end closes.
 */
package net.garvalor.client;

import static net.garvalor.client.ConnectionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.close();
    }

    /** Points the server stand-in at a copy of its data with one file replaced. */
    private static void serve(String name, String content) throws Exception {
        // Only top-level files and the profiles-07 folder are copied; any other subfolder of
        // stubs/server would be left out.
        Path copy = Files.createTempDirectory("server");
        for (File file : new File("stubs/server").listFiles()) {
            if (file.isFile()) Files.copy(file.toPath(), copy.resolve(file.getName()));
        }
        // Files.copy of a directory creates only an empty directory, which is why its files are
        // copied one by one just below.
        Files.copy(Paths.get("stubs/server/profiles-07"), copy.resolve("profiles-07"));
        for (File file : new File("stubs/server/profiles-07").listFiles()) {
            Files.copy(file.toPath(), copy.resolve("profiles-07").resolve(file.getName()));
        }
        Files.write(copy.resolve(name), content.getBytes(StandardCharsets.UTF_8));
        StubServer.start(copy);
    }

    @Test
    public void providerIsSavedOrRefused() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        // The result carries a success flag, the saved host and a busy flag. The busy flag is
        // false here and true in the busy case below.
        assertTrue(await(phone, "post provider https://Profiles.Example.org/", "routeProviderResult")
                .endsWith("(true,\"profiles.example.org\",false)"));
        assertEquals("profiles.example.org", phone.state().getString("provider"));
        // A refused host leaves the earlier saved provider in place.
        assertTrue(await(phone, "post provider example.org/path", "routeProviderResult").endsWith("(false,'',false)"));
        assertEquals("profiles.example.org", Provisioning.provider(phone.activity()));

        // A subscription that does not answer yet keeps the app busy.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        slow.start();
        try {
            phone.line("post subscribe http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            phone.line("wait 1300");
            assertTrue(phone.state().getBoolean("busy"));
            // While busy, a provider change is refused and the busy flag comes back true.
            assertTrue(await(phone, "post provider other.example", "routeProviderResult").endsWith("(false,'',true)"));
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void activationInstallsProfilesAndKeepsLocalExtras() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        // The empty value normalizes to "", which clears the provider, so activation asks for one
        // instead of sending the code.
        phone.line("post provider ");
        assertTrue(await(phone, "post activate 482913", "routeImportResult").contains("Укажите провайдера в настройках"));
        phone.line("post provider updates.example");
        // Five digits are refused before any request is made.
        assertTrue(await(phone, "post activate 48291", "routeImportResult").contains("Введите шесть цифр при отключённом VPN."));

        // A local profile of the same numbered series, installed from a ZIP beside a downloaded id.
        File local = ProfilesTest.zip("local-07.zip", new JSONArray(
                "[{\"id\":\"1-alpha-07\",\"name\":\"Alpha\",\"kind\":\"socks\",\"port\":21001},"
                + "{\"id\":\"3-gamma-07\",\"name\":\"Gamma\",\"kind\":\"socks\",\"port\":21003}]"),
                "1-alpha-07.json", "3-gamma-07.json", "3-gamma-07.pem");
        phone.line("post zip");
        phone.line("pick " + local.getPath());
        assertTrue(await(phone, "post activate 482913", "routeImportResult").contains("(true,\"Профили получены\")"));
        phone.line("wait 1300");
        assertEquals(3, phone.state().getJSONArray("catalog").length());
        assertTrue(new File(phone.activity().getFilesDir(), "profiles/3-gamma-07.pem").isFile());

        // Five wrong codes in a row are each refused, and the sixth attempt gets the
        // too-many-attempts answer.
        for (int attempt = 0; attempt < 5; attempt++) {
            assertTrue(await(phone, "post activate 00000" + attempt, "routeImportResult").contains("Код доступа не принят"));
        }
        assertTrue(await(phone, "post activate 000009", "routeImportResult").contains("Слишком много попыток. Повторите позже"));
        // With StubServer stopped, activation fails and the three installed profiles stay.
        StubServer.stop();
        assertTrue(await(phone, "post activate 482913", "routeImportResult").contains("Не удалось получить профили"));
        assertEquals(3, phone.state().getInt("count"));
    }

    @Test
    public void updateOffersTheDownloadOrSaysItIsCurrent() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        phone.line("post update");
        // checking is true right after the command and false once the dialog is shown.
        assertTrue(phone.state().getBoolean("checking"));
        await(phone, "wait 100", "dialog: Доступен «Маршрут» 1.0.1");
        assertFalse(phone.state().getBoolean("checking"));
        phone.line("press positive");
        assertTrue(phone.shown.contains("activity: android.intent.action.VIEW data=https://updates.example/route.apk"));

        // The replaced release.json reports version 1.0.0, the same version AppTest expects from
        // the state, so the check reports the app as current.
        serve("release.json", "{\"android\":{\"build\":1,\"version\":\"1.0.0\"}}");
        await(phone, "post update", "dialog: Установлена актуальная версия");
        StubServer.stop();
        await(phone, "post update", "dialog: Проверка обновлений недоступна");
    }

    @Test
    public void networkLocationNamesThePlace() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        // The default location data gives the country code and coordinates checked below.
        await(phone, "wait 100", "\"originStatus\":\"Локация сети · Россия · Moscow (IPinfo)\"");
        JSONObject origin = phone.state().getJSONObject("origin");
        assertEquals("RU", origin.getString("country"));
        assertEquals(55.7558, origin.getDouble("lat"), 1e-9);
        assertEquals(37.6173, origin.getDouble("lon"), 1e-9);
        phone.close();

        phone = Phone.start();
        // With the replaced place.json, the status names the country without a city, and origin
        // becomes null.
        serve("place.json", "{\"country_code\":\"DE\",\"city\":\"Berlin\",\"latitude\":52.52,\"longitude\":13.4}");
        phone.line("post ready");
        await(phone, "wait 100", "\"originStatus\":\"Локация сети · Германия (IPinfo)\"");
        assertTrue(phone.state().isNull("origin"));
        phone.close();

        phone = Phone.start();
        // Wi-Fi is turned off before ready, and the status reports the unavailable network without
        // any wait.
        phone.wifi(false);
        phone.line("post ready");
        assertEquals("Локация сети · исходная сеть недоступна", phone.state().getString("originStatus"));
    }
}
