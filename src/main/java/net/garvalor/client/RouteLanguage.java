/*
 * Holds the process-wide UI language and translation catalog in static fields that `onCreate` and
 * `onConfigurationChanged` both refresh through `load`. `load` picks the first of ru, en or es in
 * the user's locale list, falling back to en, and reads a JSON catalog from assets for any
 * language except Russian. `text` uses Russian source strings as keys and `page` picks the
 * matching HTML file.
 */
package net.garvalor.client;

import android.app.Application;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public final class RouteLanguage extends Application {
  private static String language = "ru";
  /**
   * Stays empty until `load` runs, so until then `text` returns its argument unchanged.
   */
  private static JSONObject strings = new JSONObject();

  @Override
  public void onCreate() {
    super.onCreate();
    load(getResources().getConfiguration());
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    load(configuration);
  }

  private void load(Configuration configuration) {
    String selected = "en";
    LocaleList locales = configuration.getLocales();
    for (int index = 0; index < locales.size(); index++) {
      String code = locales.get(index).getLanguage();
      // The first supported language in preference order wins. For example, [de, es, en] selects
      // es.
      if (code.equals("ru") || code.equals("en") || code.equals("es")) {
        selected = code;
        break;
      }
    }
    JSONObject catalog = new JSONObject();
    if (!selected.equals("ru")) {
      try (InputStream input = getAssets().open("journey/strings-" + selected + ".json");
          Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
        catalog = new JSONObject(scanner.next());
      } catch (Exception ignored) {
        // A missing or malformed catalog reverts to Russian with an empty catalog, so `text` and
        // `page` stay consistent.
        selected = "ru";
      }
    }
    language = selected;
    strings = catalog;
  }

  static String page() {
    // For example, "es" gives "index-es.html".
    return language.equals("ru") ? "index.html" : "index-" + language + ".html";
  }

  static String text(String russian) {
    return russian == null ? null : strings.optString(russian, russian);
  }
}
