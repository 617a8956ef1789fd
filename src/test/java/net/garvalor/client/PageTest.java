/*
 * Checks how the app reacts to the device and to the page outside of connecting: the locale
 * chooses both the page file and the translated texts, the file chooser and camera permission pass
 * their answers back, back presses finish or defer to the page depending on readiness, and system
 * screens open or report that they cannot. The last part switches Robolectric to refuse intents
 * that nothing handles, to cover phones without these screens.
 */
package net.garvalor.client;

import static net.garvalor.client.ConnectionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.close();
    }

    /**
     * Setting the qualifiers alone changes the configuration, but the application must also be
     * told through onConfigurationChanged for RouteLanguage to pick up the new language.
     */
    private static void locale(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        RouteLanguage application = (RouteLanguage) RuntimeEnvironment.getApplication();
        application.onConfigurationChanged(application.getResources().getConfiguration());
    }

    @Test
    public void languageFollowsTheLocale() {
        // Each row holds a locale, the expected page and the expected text for the Russian key.
        // "de" has no page of its own and falls back to English, and "ru" uses plain index.html.
        String[][] cases = {
            {"en", "index-en.html", "Disconnected"},
            {"de", "index-en.html", "Disconnected"},
            {"es", "index-es.html", "Desconectado"},
            {"ru", "index.html", "Отключено"},
        };
        for (String[] locale : cases) {
            locale(locale[0]);
            // The locale is passed as the assertion message, so a failure names the row that
            // broke.
            assertEquals(locale[0], locale[1], RouteLanguage.page());
            assertEquals(locale[0], locale[2], RouteLanguage.text("Отключено"));
        }
    }

    @Test
    public void chooserAndCameraGetTheirAnswers() throws Exception {
        phone = Phone.start();
        // The file is actually created under target/phone; the chooser answer must be the file:
        // URI of its absolute path.
        File image = new File("target/phone/code.png");
        image.getParentFile().mkdirs();
        image.createNewFile();
        phone.line("chooser");
        phone.line("pick " + image.getPath());
        assertEquals(Uri.fromFile(image.getAbsoluteFile()), phone.chosen[0]);
        phone.line("chooser");
        // Cancelling the chooser sets chosen to null rather than an empty array.
        phone.line("pick none");
        assertNull(phone.chosen);

        phone.line("camera");
        // The camera answer stays null until the permission prompt is answered; it then becomes
        // "deny" or "grant".
        assertNull(phone.camera);
        phone.line("permission no");
        assertEquals("deny", phone.camera);
        phone.line("camera");
        phone.line("permission yes");
        assertEquals("grant", phone.camera);
    }

    @Test
    public void backBeforeReadyFinishes() throws Exception {
        phone = Phone.start();
        // Before ready the page cannot take the back press, so the activity finishes.
        phone.line("back");
        assertTrue(phone.activity().isFinishing());
    }

    @Test
    public void backAfterReadyAsksThePage() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        // "back true" means the page handled the press and the activity stays; with "back false"
        // it finishes.
        phone.line("back true");
        assertFalse(phone.activity().isFinishing());
        phone.line("back false");
        assertTrue(phone.activity().isFinishing());
    }

    @Test
    public void systemScreensOpenOrSaySo() throws Exception {
        phone = Phone.start();
        phone.line("post ready");
        phone.line("post system-vpn");
        assertTrue(phone.shown.contains("activity: android.settings.VPN_SETTINGS"));
        phone.line("post vendor-startup");
        assertTrue(phone.shown.contains("activity: miui.intent.action.OP_AUTO_START package=com.miui.securitycenter"));
        int shown = phone.shown.size();
        // A link not of the crypt2 form adds exactly one shown entry, so no dialog or activity
        // follows it.
        phone.line("post encrypted-subscription happ://other/link");
        assertEquals(shown + 1, phone.shown.size());
        // A crypt2 link asks first; a positive press opens a VIEW intent for the link's handler
        // package, carrying the link as data.
        phone.line("post encrypted-subscription happ://crypt2/abc");
        phone.line("press positive");
        assertTrue(phone.shown.contains("activity: android.intent.action.VIEW package=com.happproxy data=happ://crypt2/abc"));

        // A phone where nothing handles these screens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.line("post system-vpn");
        assertTrue(phone.shown.contains("toast: Системные настройки VPN недоступны"));
        phone.line("post encrypted-subscription happ://crypt2/abc");
        assertTrue(await(phone, "press positive", "routeImportResult").contains("Happ не установлен"));
    }

    @Test
    public void vendorStartupDoesNothingWithoutTheScreen() throws Exception {
        // With this Phone, the state reports vendorStartup as false, and the command adds only one
        // shown entry, with no activity launched.
        phone = Phone.start(false);
        phone.line("post ready");
        assertFalse(phone.state().getBoolean("vendorStartup"));
        int shown = phone.shown.size();
        phone.line("post vendor-startup");
        assertEquals(shown + 1, phone.shown.size());
    }
}
