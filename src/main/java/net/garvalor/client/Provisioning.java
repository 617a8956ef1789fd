/*
 * Reads the saved profile provider host, turns typed provider input into a bare lower-case host,
 * and opens the activation POST to a provider. A value read by provider goes into request
 * unchanged, so it is expected to already be in the form normalize returns. request writes the
 * form body and returns the connection without reading the response, which is left to the caller.
 */
package net.garvalor.client;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * The profile provider saved in MainActivity's preferences, and the activation request that asks
 * it for profiles with a six-digit access code.
 */
final class Provisioning {
  /**
   * request compares against this with case-sensitive equals, so a provider must already be lower
   * case, as normalize makes it, to match.
   */
  static final String BUILT_IN = "route.provider.example";

  /**
   * When nothing is saved under profileProvider, ReleaseUpdate.DEFAULT_PROVIDER is returned; a
   * saved value comes back as stored, without normalizing.
   */
  static String provider(Context context) {
    return context
        .getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
        .getString("profileProvider", ReleaseUpdate.DEFAULT_PROVIDER);
  }

  /** Returns a bare host name, or "" for empty input; anything else throws. */
  static String normalize(String value) {
    String host = value.trim();
    if (host.startsWith("https://")) host = host.substring("https://".length());
    if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
    host = host.toLowerCase(Locale.ROOT);
    if (host.isEmpty()) return "";
    // Each label must be non-empty and hold only letters, digits or hyphens. This rejects "a..b",
    // a leading or trailing dot, ports, paths and spaces; only the total length is capped, not the
    // length of each label.
    if (host.length() > 253 || !host.matches("[a-z0-9-]+(\\.[a-z0-9-]+)*")) {
      throw new IllegalArgumentException("Invalid provider");
    }
    return host;
  }

  static HttpsURLConnection request(Context context, String provider, String code)
      throws IOException {
    // The URL is built by string concatenation, so provider must be a bare host; a path or a
    // scheme would end up inside the URL.
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL("https://" + provider + "/activate").openConnection();
    // A 3xx answer reaches the caller as it is, instead of the POST being replayed at another
    // location.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(6_000);
    connection.setReadTimeout(6_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Accept", "application/zip");
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    // The code is only URL-encoded here; its six-digit format is not checked in this method.
    String form = "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
    // Only the built-in provider receives the device description.
    if (BUILT_IN.equals(provider)) {
      // URLEncoder turns the spaces between manufacturer, model and release into '+', so the form
      // becomes "code=...&device=Maker+Model+Android+N".
      form += "&device=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL
          + " Android " + Build.VERSION.RELEASE, StandardCharsets.UTF_8);
    }
    // Writing the body is what sends the request. If it fails, the connection is released before
    // rethrowing, because the caller never gets hold of it.
    try (OutputStream output = connection.getOutputStream()) {
      output.write(form.getBytes(StandardCharsets.UTF_8));
    } catch (IOException failure) {
      connection.disconnect();
      throw failure;
    }
    return connection;
  }
}
