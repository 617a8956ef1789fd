/*
 * Checks a remote release descriptor on a background thread and reports the result in a dialog on
 * the UI thread. `start` spawns a thread that runs `check`. `check` reads the installed version
 * code, has `fetch` download at most 4096 bytes of JSON over HTTPS, and validates the "android"
 * entry. It then runs `cleanup` and shows one of three dialogs: an offer to download, an
 * up-to-date notice, or a failure notice. Accepting the offer calls `openDownload`, which hands
 * the APK URL to whatever app handles it.
 */
package net.garvalor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ReleaseUpdate {
  static final String DEFAULT_PROVIDER = "updates.example";
  private static final String ORIGIN = "https://" + DEFAULT_PROVIDER;

  /**
   * Returns at once. `cleanup` runs on the UI thread just before a dialog appears, and not at all
   * if the activity is already gone by then.
   */
  static void start(Activity activity, Runnable cleanup) {
    new Thread(() -> check(activity, cleanup), "release-update").start();
  }

  private static void check(Activity activity, Runnable cleanup) {
    try {
      PackageInfo installed =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // `getLongVersionCode` exists from API 28 (P). Older releases only have the int
      // `versionCode` field.
      long current =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? installed.getLongVersionCode()
              : installed.versionCode;
      // A missing key or wrong type throws `JSONException`, which is caught below together with
      // network errors.
      JSONObject android = fetch().getJSONObject("android");
      long build = android.getLong("build");
      String version = android.getString("version");
      // The build must be positive, and the version must be two or three dot-separated numeric
      // groups. For example "2.4" and "2.4.1" pass, while "2" and "2.4-beta" throw.
      if (build < 1 || !version.matches("[0-9]+(?:\\.[0-9]+){1,2}")) {
        throw new IOException("Invalid release");
      }
      activity.runOnUiThread(
          () -> {
            // The thread can outlive the activity, and showing a dialog on a destroyed or
            // finishing activity would fail, so the result is dropped.
            if (activity.isDestroyed() || activity.isFinishing()) return;
            cleanup.run();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            // The remote build number is compared with the installed version code, not the version
            // strings. Equal or lower shows the installed `versionName` as current.
            if (build > current) {
              dialog
                  .setTitle(RouteLanguage.text("Доступен «Маршрут» ") + version)
                  .setMessage(
                      RouteLanguage.text(
                          "После скачивания откройте APK и подтвердите обновление в Android."))
                  .setNegativeButton(RouteLanguage.text("Позже"), null)
                  .setPositiveButton(
                      RouteLanguage.text("Скачать APK"), (ignored, id) -> openDownload(activity));
            } else {
              dialog
                  .setTitle(RouteLanguage.text("Установлена актуальная версия"))
                  .setMessage(RouteLanguage.text("Маршрут ") + installed.versionName)
                  .setPositiveButton("OK", null);
            }
            dialog.show();
          });
    } catch (Exception ignored) {
      // Network, HTTP status, size, JSON and validation failures all arrive here and produce one
      // generic dialog that does not give the reason.
      activity.runOnUiThread(
          () -> {
            if (activity.isDestroyed() || activity.isFinishing()) return;
            cleanup.run();
            new AlertDialog.Builder(activity)
                .setTitle(RouteLanguage.text("Проверка обновлений недоступна"))
                .setMessage(RouteLanguage.text("Повторите проверку, когда появится связь с сервером."))
                .setPositiveButton("OK", null)
                .show();
          });
    }
  }

  private static JSONObject fetch() throws Exception {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(ORIGIN + "/version.json").openConnection();
    // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(6_000);
    connection.setReadTimeout(6_000);
    connection.setRequestProperty("Accept", "application/json");
    try {
      // `getContentLength` returns -1 when the length is unknown, which passes this check; the
      // read loop then enforces the same limit as data arrives.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || connection.getContentLength() > 4_096) {
        throw new IOException("Release unavailable");
      }
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
          // The limit is checked before writing, so the buffer never exceeds 4096 bytes. For
          // example, 4000 bytes held plus a 1024-byte read makes 5024 and aborts.
          if (output.size() + length > 4_096) throw new IOException("Release metadata too large");
          output.write(buffer, 0, length);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      // Runs after success and after any exception alike.
      connection.disconnect();
    }
  }

  /**
   * If no app can handle ACTION_VIEW for the APK URL, a long toast asks the user to open the site
   * manually.
   */
  private static void openDownload(Activity activity) {
    try {
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/route.apk")));
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(
              activity,
              RouteLanguage.text("Откройте updates.example в браузере"),
              Toast.LENGTH_LONG)
          .show();
    }
  }
}
