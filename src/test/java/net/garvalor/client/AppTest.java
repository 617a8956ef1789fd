/*
 * Robolectric tests for the first state the page gets after ready, for host normalization, and for
 * the provider fallback. A test that starts a Phone stores it in the field so that end can close
 * it whether the test passes or fails.
 */
package net.garvalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Phone phone;

    @After
    public void end() {
        // The normalize and provider tests start no Phone, so the field can still be null here.
        if (phone != null) phone.close();
    }

    @Test
    public void readyAnswersWithTheFirstState() throws Exception {
        // The state is read only after "post ready": the page first announces that it is ready,
        // and the app then replies with its state.
        phone = Phone.start();
        phone.line("post ready");
        JSONObject state = phone.state();
        assertEquals("home", state.getString("phase"));
        assertEquals(0, state.getInt("count"));
        assertEquals("1.0.0", state.getString("version"));
    }

    @Test
    public void normalizeKeepsAHostAndClearsOnEmptyInput() {
        // Surrounding spaces, the scheme, letter case and one trailing slash are removed; a path,
        // an inner space and an empty label each throw.
        assertEquals("profiles.example.org", Provisioning.normalize(" https://Profiles.Example.org/ "));
        assertEquals("", Provisioning.normalize("  "));
        assertThrows(IllegalArgumentException.class, () -> Provisioning.normalize("example.org/path"));
        assertThrows(IllegalArgumentException.class, () -> Provisioning.normalize("exa mple.org"));
        assertThrows(IllegalArgumentException.class, () -> Provisioning.normalize("a..b"));
    }

    @Test
    public void providerFallsBackToTheDefault() {
        // A fresh Robolectric application has nothing saved under profileProvider, so the default
        // is returned.
        assertEquals(ReleaseUpdate.DEFAULT_PROVIDER, Provisioning.provider(RuntimeEnvironment.getApplication()));
    }
}
