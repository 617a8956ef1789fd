/*
 * Holds an immutable snapshot of tunnel settings stored in the "route-tunnel" preferences. `load`
 * reads each setting with a default, and `json` turns the snapshot into one object by merging the
 * advanced keys with the mode, route, LAN, MTU, DNS, cache and timeout values. `save` takes the
 * reverse path from such JSON. It checks every field against fixed allowed values and CIDR syntax
 * through `prefix`, and writes only if all checks pass.
 */
package net.garvalor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.InetAddresses;
import android.net.IpPrefix;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

final class TunnelOptions {
  final boolean proxyOnly;
  final String routes;
  final boolean shareLan;
  final JSONObject advanced;
  /**
   * Read from advanced "socks" with 17680 as the default; `optInt` also accepts a numeric string.
   */
  final int socks;
  final boolean excludeLan;
  final int mtu;
  final int cache;
  final String dns;
  final int tcp;
  final int udp;

  private TunnelOptions(
      int mtu,
      int cache,
      String dns,
      int tcp,
      int udp,
      JSONObject advanced,
      boolean excludeLan,
      boolean shareLan,
      String routes,
      boolean proxyOnly) {
    this.proxyOnly = proxyOnly;
    this.routes = routes;
    this.shareLan = shareLan;
    this.advanced = advanced;
    socks = advanced.optInt("socks", 17680);
    this.excludeLan = excludeLan;
    this.mtu = mtu;
    this.cache = cache;
    this.dns = dns;
    this.tcp = tcp;
    this.udp = udp;
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("route-tunnel", Context.MODE_PRIVATE);
  }

  static TunnelOptions load(Context context) {
    SharedPreferences preferences = prefs(context);
    JSONObject advanced;
    try {
      // Corrupt stored JSON resets the advanced settings to empty instead of failing the load.
      advanced = new JSONObject(preferences.getString("advanced", "{}"));
    } catch (JSONException failure) {
      advanced = new JSONObject();
    }
    return new TunnelOptions(
        preferences.getInt("mtu", 1500),
        preferences.getInt("cache", 4096),
        preferences.getString("dns", "auto"),
        preferences.getInt("tcp", 0),
        preferences.getInt("udp", 0),
        advanced,
        preferences.getBoolean("excludeLan", false),
        preferences.getBoolean("shareLan", false),
        preferences.getString("routes", ""),
        preferences.getBoolean("proxyOnly", false));
  }

  JSONObject json() throws JSONException {
    // The advanced object is copied through `toString`, so the puts leave the held object
    // unchanged. The string values here are the ones `save` maps back to booleans.
    return new JSONObject(advanced.toString())
        .put("mode", proxyOnly ? "proxy" : "vpn")
        .put("routes", routes)
        .put("lan", shareLan ? "wifi" : "off")
        .put("exclude", excludeLan ? "lan" : "none")
        .put("mtu", mtu)
        .put("dns", dns)
        .put("cache", cache)
        .put("tcp", tcp)
        .put("udp", udp);
  }

  static IpPrefix prefix(String value) {
    String[] route = value.split("/", -1);
    if (route.length != 2
        || !InetAddresses.isNumericAddress(route[0])
        || !route[1].matches("[0-9]{1,3}")) return null;
    try {
      InetAddress address = InetAddresses.parseNumericAddress(route[0]);
      int length = Integer.parseInt(route[1]);
      return length < 1 || length > address.getAddress().length * 8
          ? null
          : new IpPrefix(address, length);
    } catch (IllegalArgumentException ignored) {
      // Any `IllegalArgumentException` from parsing or from `IpPrefix` counts as an invalid route.
      return null;
    }
  }

  static void save(Context context, String json) {
    // Every failed check returns silently and leaves the stored settings untouched. A
    // `JSONException`, such as a missing mtu, cache or dns, is swallowed the same way.
    try {
      JSONObject value = new JSONObject(json);
      int mtu = value.getInt("mtu");
      int cache = value.getInt("cache");
      int tcp = value.optInt("tcp", 0);
      int udp = value.optInt("udp", 0);
      // Timeouts must be one of the fixed choices, with 0 as the default when absent.
      if ((tcp != 0 && tcp != 60 && tcp != 300 && tcp != 900)
          || (udp != 0 && udp != 30 && udp != 60 && udp != 180)) return;
      String dns = value.getString("dns");
      if (mtu != 1280 && mtu != 1400 && mtu != 1420 && mtu != 1500) return;
      if (cache != 1024 && cache != 4096 && cache != 8192) return;
      if (!dns.equals("auto") && !InetAddresses.isNumericAddress(dns)) return;
      String routes = value.optString("routes", "").trim();
      if (routes.length() > 2048) return;
      if (!routes.isEmpty()) {
        String[] parsed = routes.split("[,\\s]+");
        if (parsed.length > 32) return;
        for (String item : parsed) if (prefix(item) == null) return;
      }
      JSONObject advanced = new JSONObject();
      for (String key :
          new String[] {
            "engineDNS", "http", "socks", "sniff", "mux", "ip", "fragment", "method",
            "timeout", "interval"
          }) {
        // Only these ten keys are kept, with their original JSON types.
        if (value.has(key)) advanced.put(key, value.get(key));
      }
      // `optString` stringifies numbers, so socks given as 10808 or as "10808" both match. Absent
      // keys fall back to defaults that pass.
      if (!advanced.optString("engineDNS", "profile").matches("profile|cloudflare|google|quad9")
          || !advanced.optString("http", "0").matches("0|8080|10809")
          || !advanced.optString("mux", "profile").matches("profile|off|4|8|16")
          || !advanced.optString("sniff", "profile").matches("profile|on|off")
          || !advanced.optString("ip", "profile")
              .matches("profile|UseIPv4|UseIPv6")
          || !advanced.optString("fragment", "profile").matches("profile|tlshello")
          || !advanced.optString("method", "GET").matches("GET|HEAD")
          || !advanced.optString("timeout", "6").matches("5|6|10|15")
          || !advanced.optString("interval", "15").matches("15|30|60")
          || !advanced.optString("socks", "17680").matches("1080|10808|17680")) return;
      // Mode, LAN and exclude are stored as booleans: any value other than "proxy", "wifi" or
      // "lan" means false. `apply` writes asynchronously.
      prefs(context).edit()
          .putBoolean("proxyOnly", value.optString("mode").equals("proxy"))
          .putString("routes", routes)
          .putBoolean("shareLan", value.optString("lan").equals("wifi"))
          .putString("advanced", advanced.toString())
          .putBoolean("excludeLan", value.optString("exclude").equals("lan"))
          .putInt("mtu", mtu)
          .putInt("cache", cache)
          .putString("dns", dns)
          .putInt("tcp", tcp)
          .putInt("udp", udp)
          .apply();
    } catch (JSONException ignored) {
    }
  }
}
