/*
 * Keeps a set of package names as the keys of a private SharedPreferences file, each stored with
 * the value true; an empty set means protection is not configured.
 */
package net.garvalor.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

final class AppProtection {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-protection", Context.MODE_PRIVATE);
    }

    static Set<String> packages(Context context) {
        // Returns a new HashSet, so callers can change it without touching the stored preferences.
        return new HashSet<>(prefs(context).getAll().keySet());
    }

    static boolean configured(Context context) {
        return !packages(context).isEmpty();
    }

    static boolean save(Context context, Set<String> packages) {
        // Clearing before the puts makes save replace the whole set; commit writes synchronously
        // and reports whether it succeeded.
        var editor = prefs(context).edit().clear();
        for (var name : packages) editor.putBoolean(name, true);
        return editor.commit();
    }
}
