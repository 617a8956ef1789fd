/*
 * Finds the country of the device's underlying non-VPN network by asking two IP geolocation
 * services in turn over that network, and for RU or GE codes also its coordinates. current picks
 * the network and resets cached state when that network changes. When no lookup is pending and the
 * retry time has passed, it starts a background thread. The thread posts its outcome to the main
 * looper, where a generation ticket discards results that belong to a cleared or replaced network.
 * The fields are unsynchronized and updates are applied on the main looper, so current and clear
 * belong on the main thread.
 */
package net.garvalor.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OriginLocation {
    private final ConnectivityManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The network seen by the previous current call; a change triggers a full reset.
     */
    private Network last;
    private JSONObject location;
    String status = "";
    /**
     * elapsedRealtime in milliseconds before which no new lookup starts; 0 allows one immediately.
     */
    private long nextCheck;
    private boolean pending;
    /**
     * Incremented by clear and by each network change; every lookup captures it as a ticket.
     */
    private int generation;

    OriginLocation(Context context) {
        manager = context.getSystemService(ConnectivityManager.class);
    }

    void clear() {
        // Bumping the generation voids any lookup in flight, and clearing pending lets the next
        // current call start a fresh one.
        generation++;
        last = null;
        location = null;
        pending = false;
        nextCheck = 0;
    }

    JSONObject current() {
        // Prefers the network TunnelService reports as the origin and falls back to the active
        // network.
        var network = TunnelService.originNetwork();
        if (network == null) network = manager.getActiveNetwork();
        var capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        // Only a validated network without a VPN is queried, so the services see the device's own
        // network address.
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            network = null;
        // Objects.equals handles null on either side, so switching from a network to none also
        // resets the state.
        if (!Objects.equals(last, network)) {
            generation++;
            last = network;
            location = null;
            nextCheck = 0;
            pending = false;
        }
        if (network == null)
            status = RouteLanguage.text("Локация сети · исходная сеть недоступна");
        // Allows at most one lookup at a time and none before the retry time.
        if (network != null && !pending && SystemClock.elapsedRealtime() >= nextCheck) {
            // Captured so the main-thread callback can tell whether the state was reset meanwhile.
            var ticket = generation;
            pending = true;
            status = RouteLanguage.text("Локация сети · определяем место по IP");
            var checkedNetwork = network;
            new Thread(
                            () -> {
                                var label =
                                        RouteLanguage.text(
                                                "Локация сети · сервисы геолокации недоступны");
                                JSONObject result = null;
                                var success = false;
                                // providerId 0 asks ipinfo.io and 1 asks ipwho.is; the loop stops
                                // at the first usable answer.
                                for (var providerId = 0; providerId < 2; providerId++) {
                                    var ipwhois = providerId == 1;
                                    HttpsURLConnection connection = null;
                                    try {
                                        connection =
                                                (HttpsURLConnection)
                                                        checkedNetwork.openConnection(
                                                                new URL(
                                                                        ipwhois
                                                                                ? "https://ipwho.is/?fields=success,country_code,city,latitude,longitude"
                                                                                : "https://ipinfo.io/json"),
                                                                Proxy.NO_PROXY);
                                        connection.setConnectTimeout(5500);
                                        connection.setReadTimeout(5500);
                                        connection.setUseCaches(false);
                                        // Redirects are not followed, so any non-200 answer,
                                        // redirects included, moves on to the next provider.
                                        connection.setInstanceFollowRedirects(false);
                                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                                            continue;
                                        try (var input = connection.getInputStream()) {
                                            var body = new ByteArrayOutputStream();
                                            var buffer = new byte[512];
                                            int read;
                                            while ((read = input.read(buffer)) != -1) {
                                                // Caps the body at 8192 bytes: after sixteen full
                                                // 512-byte reads the size is 8192, so one more byte
                                                // throws, and the catch moves to the next provider.
                                                if (body.size() + read > 8192)
                                                    throw new IOException();
                                                body.write(buffer, 0, read);
                                            }
                                            var json =
                                                    new JSONObject(
                                                            new String(
                                                                    body.toByteArray(),
                                                                    StandardCharsets.UTF_8));
                                            // An ipwho.is answer is rejected unless its success
                                            // field is true.
                                            if (ipwhois && !json.optBoolean("success")) continue;
                                            var code =
                                                    json.getString(ipwhois ? "country_code" : "country");
                                            // Anything other than two uppercase letters sends the
                                            // loop to the next provider.
                                            if (!code.matches("[A-Z]{2}")) continue;
                                            var russia = code.equals("RU");
                                            // Countries other than RU and GE get only a localized
                                            // country name in the label, and this branch does not
                                            // set result.
                                            if (!russia && !code.equals("GE")) {
                                                label =
                                                        RouteLanguage.text("Локация сети · ")
                                                                + new Locale("", code)
                                                                        .getDisplayCountry(
                                                                                Locale.getDefault());
                                            } else {
                                                double latitude;
                                                double longitude;
                                                if (ipwhois) {
                                                    latitude = json.getDouble("latitude");
                                                    longitude = json.getDouble("longitude");
                                                } else {
                                                    // ipinfo returns coordinates as a single "lat,lon"
                                                    // string; for example "41.7,44.8" splits into 41.7
                                                    // and 44.8, and a missing part throws so the next
                                                    // provider is tried.
                                                    var parts = json.getString("loc").split(",");
                                                    latitude = Double.parseDouble(parts[0]);
                                                    longitude = Double.parseDouble(parts[1]);
                                                }
                                                // Negated comparisons also reject NaN
                                                if (!(Math.abs(latitude) < 90)
                                                        || !(Math.abs(longitude) <= 180)) continue;
                                                // Reached only when the absolute latitude is
                                                // strictly under 90 and the absolute longitude is at
                                                // most 180, so a latitude of exactly 90 is rejected
                                                // while a longitude of 180 is kept.
                                                result =
                                                        new JSONObject().put("country", code);
                                                result.put("lat", latitude).put("lon", longitude);
                                                label =
                                                        RouteLanguage.text("Локация сети · ")
                                                                + RouteLanguage.text(
                                                                        code.equals("RU") ? "Россия" : "Грузия")
                                                                + " · "
                                                                + json.optString("city", "");
                                            }
                                            // The provider name is appended to either kind of
                                            // label.
                                            label = label + " (" + (ipwhois ? "ipwho.is" : "IPinfo") + ")";
                                            success = true;
                                            break;
                                        }
                                    } catch (Exception ignored) {
                                    } finally {
                                        // The finally block releases the connection after success,
                                        // continue or exception alike.
                                        if (connection != null) connection.disconnect();
                                    }
                                }
                                // Copied into effectively final locals so the posted lambda can
                                // capture them.
                                var finalResult = result;
                                var finalLabel = label;
                                var finalSuccess = success;
                                // Results go back to the main looper so the shared fields are
                                // written only there.
                                main.post(
                                        () -> {
                                            // A stale ticket, left behind by clear or a network
                                            // change, drops the result; the reset has already set
                                            // pending and nextCheck.
                                            if (ticket == generation) {
                                                location = finalResult;
                                                status = finalLabel;
                                                pending = false;
                                                // The next lookup waits 3 600 000 ms (one hour)
                                                // after any accepted answer, including countries
                                                // without coordinates, and 300 000 ms (five minutes)
                                                // when both providers failed.
                                                nextCheck =
                                                        SystemClock.elapsedRealtime()
                                                                + (finalSuccess
                                                                        ? 3_600_000L
                                                                        : 300_000L);
                                            }
                                        });
                            },
                            "origin-location")
                    .start();
        }
        // Returns the cached value at once; a lookup started by this call shows up only on a later
        // call.
        return location;
    }
}
