/*
 * Android activity behind the tunnel client's screen. It hosts a JourneyScreen view and polls its
 * status every 1.2 seconds while resumed. It turns user actions into TunnelService intents or tool
 * calls: importing profiles from a picked ZIP, a six-digit provisioning code or a source string,
 * sharing or deleting profiles, binding apps, and choosing servers or profiles. Downloaded and
 * picked archives both pass through install, which checks them in a temporary directory before
 * swapping it in as files/profiles. Selection and priority live in the "route-selection"
 * preferences. The activating flag keeps other actions out while an import or download thread
 * runs. VPN use passes a one-time disclosure, then VpnService consent, whose result returns
 * through onActivityResult request codes.
 */
package net.garvalor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell ZIP import, tunnel consent and app-binding
     * consent apart; they need to stay distinct from each other and from JourneyScreen.PICK_QR.
     */
    private static final int IMPORT = 1;
    private static final int VPN = 2;
    private static final int PROTECT = 48;
    /**
     * Created on the main thread with the activity, so the refresh runnable posted through it runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private JourneyScreen journey;
    /**
     * True while a profile import or download thread runs; set on the UI thread before the thread
     * starts and cleared only in that thread's runOnUiThread callback, so every check of it
     * happens on the UI thread.
     */
    private boolean activating;
    /**
     * Packages chosen in showProtection that are waiting for VPN consent; kept across recreation
     * under "pending-protection" and consumed by the PROTECT branch of onActivityResult.
     */
    private Set<String> pendingProtection;
    /**
     * Reposts itself every 1200 ms; onResume starts it and onPause removes it, so polling stops
     * while the activity is not in the foreground.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (journey != null) {
                journey.status(activating);
            }
            handler.postDelayed(this, 1_200);
        }
    };
    /**
     * Set only on Android 13 and later; onDestroy runs it to drop the back callback registered in
     * onCreate.
     */
    private Runnable unregisterBack;
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores a binding list that was still waiting for consent when the activity was
        // recreated.
        if (saved != null && saved.containsKey("pending-protection")) {
            pendingProtection = new HashSet<>(saved.getStringArrayList("pending-protection"));
        }
        journey = new JourneyScreen(this);
        setContentView(journey);
        // From Android 13, back events go through OnBackInvokedDispatcher; older versions use the
        // onBackPressed override, and both paths end in handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            OnBackInvokedCallback callback = this::handleBack;
            dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            unregisterBack = () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
    private void handleBack() {
        if (journey == null) {
            super.onBackPressed();
        } else {
            // Hands the default activity back behaviour to the screen as a callback, so the screen
            // decides whether it runs.
            journey.goBack(super::onBackPressed);
        }
    }
    @Override
    public void onBackPressed() {
        handleBack();
    }
    @Override
    protected void onDestroy() {
        if (unregisterBack != null) {
            unregisterBack.run();
        }
        if (journey != null) {
            journey.release();
        }
        super.onDestroy();
    }
    /**
     * names is a JSON array of profile ids; action "share" exports them, anything else deletes.
     * Sharing is allowed while the tunnel runs, deletion is not, and both are refused while an
     * import or download is active.
     */
    void manageProfiles(String action, String names) {
        boolean share = action.equals("share");
        if (activating || (!share && TunnelService.running())) {
            Toast.makeText(this, RouteLanguage.text(activating
                    ? "Дождитесь окончания операции"
                    : "Отключите VPN перед удалением профилей"), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONArray ids = new JSONArray(names);
            List<String> args = new ArrayList<>();
            // Tool arguments in order: the verb, the profiles directory, for export the output ZIP
            // path, then one argument per id.
            args.add(share ? "export" : "delete");
            args.add(new File(getFilesDir(), "profiles").getPath());
            File zip = share ? SharedProfile.fresh(this) : null;
            if (share) {
                args.add(zip.getPath());
            }
            boolean selectedDeleted = false;
            for (int index = 0; index < ids.length(); index++) {
                String id = ids.getString(index);
                args.add(id);
                // Notes whether the stored selection is being removed; for example, deleting
                // ["a","b"] while "b" is selected clears both the profile and server keys
                // afterwards.
                selectedDeleted |= id.equals(selectedProfile(this));
            }
            // Runs on the UI thread; any exception from it or from the JSON parsing falls to the
            // catch and shows the generic failure toast.
            JourneyScreen.tool(this, null, args.toArray(new String[0]));
            if (share) {
                // Content URI naming the ZIP by file name under the share authority; read access
                // is granted by the flag and also set as ClipData, which the chooser uses to pass
                // the grant on to the receiving app.
                Uri uri = new Uri.Builder().scheme("content")
                        .authority("net.garvalor.client.share")
                        .appendPath(zip.getName()).build();
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send.setClipData(ClipData.newRawUri("ZIP", uri));
                startActivity(Intent.createChooser(send,
                        RouteLanguage.text("Поделиться профилями")));
            } else {
                if (selectedDeleted) {
                    getSharedPreferences("route-selection", MODE_PRIVATE).edit()
                            .remove("profile").remove("server").apply();
                }
                // activating is known to be false here because of the check at the top.
                journey.status(false);
                Toast.makeText(this, RouteLanguage.text("Профили удалены"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            Toast.makeText(this,
                    RouteLanguage.text("Не удалось выполнить действие с профилями"),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The tool runs off the UI thread and returns the number of profiles added as text; "0" means
     * the profile was already present and is reported as a duplicate, not as an error.
     */
    void importJourneyProfile(String source, String sourceKind) {
        if (activating) {
            journey.result(false, RouteLanguage.text("Завершите текущее соединение или импорт."));
            return;
        }
        // Set before the thread starts, so a second tap is refused until the callback clears it.
        activating = true;
        new Thread(() -> {
            String message;
            boolean success = false;
            boolean changed = false;
            try {
                String added = JourneyScreen.tool(this, source, sourceKind,
                        new File(getFilesDir(), "profiles").getPath());
                changed = !added.equals("0");
                message = added.equals("0")
                        ? RouteLanguage.text("Этот профиль уже добавлен.")
                        : RouteLanguage.text("Добавлено профилей · ") + added;
                success = true;
            } catch (Exception error) {
                // The exception's message is shown as is; a null message falls back to the generic
                // failure text below.
                message = error.getMessage();
            }
            String result = message == null
                    ? RouteLanguage.text("Не удалось добавить профиль") : message;
            // Copies into effectively final locals, as the lambda requires.
            boolean reload = changed;
            boolean ok = success;
            runOnUiThread(() -> {
                activating = false;
                // The thread can outlive the activity; the flag is still cleared, but the service
                // and view are touched only if the activity is still alive.
                if (!isDestroyed()) {
                    // Only a real change reloads a running tunnel, so re-importing an existing
                    // profile leaves the connection alone.
                    if (reload && TunnelService.running()) {
                        startForegroundService(new Intent(this, TunnelService.class)
                                .setAction(TunnelService.RELOAD_ROUTE));
                    }
                    journey.result(ok, result);
                }
            });
        }, "profile-import").start();
    }

    void disconnect() {
        if (!TunnelService.running()) return;
        // If the service does not stop and the system always-on VPN is set, the user is sent to
        // VPN settings and the status refresh is skipped.
        if (!TunnelService.disconnect() && TunnelService.systemAlwaysOn()) {
            startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
            return;
        }
        if (journey != null) journey.status(activating);
    }

    void showProtection() {
        // Working copy edited as boxes are ticked; on Save it is compared with a fresh
        // AppProtection.packages read to detect a change.
        Set<String> selected = AppProtection.packages(this);
        Map<String, String> apps = new LinkedHashMap<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // One entry per package with a launcher activity, excluding this app; a package with
        // several launcher activities keeps the label read last.
        for (ResolveInfo item : getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            String name = item.activityInfo.packageName;
            if (!name.equals(getPackageName())) {
                apps.put(name, item.loadLabel(getPackageManager()).toString());
            }
        }
        // Selected packages that no longer have a launcher entry still appear, labelled by package
        // name, so they can be unticked.
        for (String name : selected) {
            if (!apps.containsKey(name)) apps.put(name, name);
        }
        List<String> order = new ArrayList<>(apps.keySet());
        // Selected packages sort first, then by label ignoring case; e.g. selected {b} with labels
        // a="Zeta", b="Alpha", c="beta" gives b, c, a. The order is computed once, so ticking does
        // not move rows.
        order.sort((left, right) -> {
            int selectedOrder = Boolean.compare(selected.contains(right),
                    selected.contains(left));
            return selectedOrder == 0
                    ? apps.get(left).compareToIgnoreCase(apps.get(right))
                    : selectedOrder;
        });
        // 20 dp converted to pixels, used as the page padding.
        int page = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(page, page, page, 0);
        TextView title = new TextView(this);
        title.setText(RouteLanguage.text("Привязка приложений"));
        title.setTextSize(20);
        content.addView(title);
        TextView description = new TextView(this);
        description.setPadding(0, page / 2, 0, page / 2);
        description.setText(RouteLanguage.text("Выбранные приложения используют VPN любого сервера. Пока работает служба, при отключении VPN их трафик блокируется. При пустом списке VPN действует для всего телефона."));
        content.addView(description);
        EditText filter = new EditText(this);
        filter.setSingleLine();
        filter.setHint(RouteLanguage.text("Название или пакет приложения"));
        content.addView(filter);
        TextView count = new TextView(this);
        count.setPadding(0, page / 4, 0, page / 4);
        content.addView(count);
        ArrayAdapter<String> items = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice);
        List<String> visible = new ArrayList<>();
        // Title, description, filter and counter go in the custom title because setAdapter fills
        // the dialog body with the list; the null click listener leaves checking to the ListView.
        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(content)
                .setAdapter(items, null)
                .setPositiveButton(RouteLanguage.text("Сохранить"), (__, ___) -> {
                    // Saving an empty list skips disclosure and consent, since it only clears the
                    // binding.
                    if (selected.equals(AppProtection.packages(this))) return;
                    if (selected.isEmpty()) {
                        applyProtection(selected); return;
                    }
                    discloseVpn(() -> {
                        Intent prepare = VpnService.prepare(this);
                        if (prepare != null) {
                            // Kept in a field so the choice survives until the consent result
                            // arrives, even across recreation.
                            pendingProtection = new HashSet<>(selected);
                            startActivityForResult(prepare, PROTECT);
                        } else {
                            applyProtection(selected);
                        }
                    });
                })
                .setNegativeButton(RouteLanguage.text("Отмена"), null)
                .create();
        // Keeps the keyboard down until the user taps the filter field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
        // The dialog's ListView exists only after show(), so choice mode and listeners are set
        // afterwards.
        ListView list = dialog.getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The count shows the whole selection, not just the rows that match the filter.
        Runnable updateCount = () -> count.setText((visible.isEmpty()
                ? RouteLanguage.text("Ничего не найдено") + " · " : "")
                + RouteLanguage.text("Выбрано приложений: ") + selected.size());
        // Rebuilds the rows from order, keeping packages whose label or package name contains the
        // lowercased query; e.g. "map" matches label "Maps" or package "com.x.maps". visible maps
        // row positions to package names.
        Runnable refreshList = () -> {
            String query = filter.getText().toString().trim()
                    .toLowerCase(Locale.ROOT);
            visible.clear();
            // Change notifications are paused so the adapter refreshes once after the loop, not
            // once per add.
            items.setNotifyOnChange(false);
            items.clear();
            list.clearChoices();
            for (String name : order) {
                String label = apps.get(name);
                if (label.toLowerCase(Locale.ROOT).contains(query)
                        || name.toLowerCase(Locale.ROOT).contains(query)) {
                    visible.add(name);
                    items.add(label);
                }
            }
            items.notifyDataSetChanged();
            // Checks are set again from selected because clearChoices dropped them and row
            // positions change with the filter.
            for (int index = 0; index < visible.size(); index++) {
                list.setItemChecked(index, selected.contains(visible.get(index)));
            }
            updateCount.run();
        };
        // In multiple-choice mode the ListView toggles the check before calling this listener, so
        // isItemChecked already holds the new state.
        list.setOnItemClickListener((__, ___, position, ____) -> {
            String name = visible.get(position);
            if (list.isItemChecked(position)) {
                selected.add(name);
            } else {
                selected.remove(name);
            }
            updateCount.run();
        });
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                    int count) {
                refreshList.run();
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        refreshList.run();
    }

    /**
     * Nothing is sent to the service if saving fails. Otherwise the service is started when there
     * is a list to apply or an interface already up, so clearing the list still reaches a running
     * tunnel.
     */
    private void applyProtection(Set<String> selected) {
        if (!AppProtection.save(this, selected)) {
            Toast.makeText(this, RouteLanguage.text("Не удалось сохранить список"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!selected.isEmpty() || TunnelService.hasInterface()) {
            startForegroundService(new Intent(this, TunnelService.class)
                    .setAction(TunnelService.APPLY_PROTECTION));
        }
        journey.status(activating);
    }

    /**
     * The picked document comes back to onActivityResult under IMPORT; import is refused while the
     * tunnel runs or an operation is active.
     */
    void importZip() {
        if (activating || TunnelService.running()) {
            Toast.makeText(this, RouteLanguage.text("Сначала отключите VPN"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip");
        startActivityForResult(request, IMPORT);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingProtection != null) {
            state.putStringArrayList("pending-protection", new ArrayList<>(pendingProtection));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If apps are bound, no tunnel interface is up and consent is already held, the service is
        // asked to apply the binding on every resume.
        if (!TunnelService.hasInterface() && AppProtection.configured(this)
                && VpnService.prepare(this) == null) {
            startForegroundService(new Intent(this, TunnelService.class)
                    .setAction(TunnelService.APPLY_PROTECTION));
        }
        handler.post(refresh);
    }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
    static String selectedProfile(Context context) {
        return context.getSharedPreferences("route-selection", MODE_PRIVATE).getString("profile", "");
    }

    /**
     * JSON array of profile ids, "[]" when nothing is stored.
     */
    String profilePriority() {
        return getSharedPreferences("route-selection", MODE_PRIVATE)
                .getString("priority", "[]");
    }

    /**
     * Accepts at most 2048 characters and 32 entries, keeps only ids found in profiles and drops
     * repeats, keeping the first. E.g. ["b","x","a","b"] with known {a,b} stores ["b","a"].
     * Malformed JSON is ignored silently.
     */
    void saveProfilePriority(String value, JSONArray profiles) {
        if (activating || value == null || value.length() > 2_048) return;
        try {
            JSONArray requested = new JSONArray(value);
            if (requested.length() > 32) return;
            Set<String> known = new HashSet<>();
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject item = profiles.optJSONObject(index);
                if (item != null) known.add(item.optString("id"));
            }
            JSONArray ordered = new JSONArray();
            for (int index = 0; index < requested.length(); index++) {
                String id = requested.optString(index);
                if (known.contains(id) && seen.add(id)) ordered.put(id);
            }
            getSharedPreferences("route-selection", MODE_PRIVATE).edit()
                    .putString("priority", ordered.toString()).apply();
            journey.status(activating);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Connects only when the tunnel is down and the given id was found and selected as a plain
     * profile, with no server key.
     */
    void connectPrioritized(String server, JSONArray profiles) {
        if (!TunnelService.running() && server != null && !server.isEmpty()
                && selectProfile(server, profiles)) {
            connect();
        }
    }

    static String selectedServer(Context context) {
        return context.getSharedPreferences("route-selection", MODE_PRIVATE)
                .getString("server", "");
    }

    /**
     * Uses the first server entry whose id matches; its "endpoint" names the profile, looked up in
     * the same servers array, and the server id is stored alongside. An unknown id or empty
     * endpoint does nothing.
     */
    void connectServer(String id, JSONArray servers) {
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.optJSONObject(index);
            if (server == null || !id.equals(server.optString("id"))) continue;
            String profile = server.optString("endpoint");
            if (!profile.isEmpty() && selectProfile(id, servers, profile) && !TunnelService.running()) {
                connect();
            }
            return;
        }
    }
    boolean selectProfile(String id, JSONArray profiles) { return selectProfile(id, profiles, ""); }
    /**
     * An empty id counts as found without scanning. Preferences are written when the server key
     * changes or, with no server, when the profile changes; e.g. stored server "s1" and a call
     * with server "" writes even if the profile is the same. Returns true whenever the id was
     * found, changed or not.
     */
    private boolean selectProfile(String id, JSONArray profiles, String server) {
        if (activating || id == null) return false;
        boolean found = id.isEmpty();
        for (int index = 0; !found && index < profiles.length(); index++) {
            JSONObject object = profiles.optJSONObject(index);
            found = object != null && id.equals(object.optString("id"));
        }
        if (!found) return false;
        if (!server.equals(selectedServer(this))
                || (server.isEmpty() && !id.equals(selectedProfile(this)))) {
            getSharedPreferences("route-selection", MODE_PRIVATE).edit()
                    .putString("profile", id).putString("server", server).apply();
            // A running tunnel is told to reload so it picks up the newly stored selection.
            if (TunnelService.running()) {
                TunnelService.summary = RouteLanguage.text("Переключаем профиль");
                startForegroundService(new Intent(this, TunnelService.class)
                        .setAction(TunnelService.RELOAD_ROUTE));
            }
            journey.status(activating);
        }
        return true;
    }
    void connect() {
        // Requires an imported manifest; while an operation is running the same import hint is
        // shown.
        if (activating || !new File(getFilesDir(), "profiles/profiles.json").isFile()) {
            Toast.makeText(this, RouteLanguage.text("Импортируйте профили"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Proxy-only mode without app binding and without system always-on starts the service
        // directly, skipping the disclosure and VpnService consent.
        if (TunnelOptions.load(this).proxyOnly && !AppProtection.configured(this)
                && !TunnelService.systemAlwaysOn()) {
            startForegroundService(new Intent(this, TunnelService.class));
            return;
        }
        discloseVpn(this::requestTunnel);
    }

    private void discloseVpn(Runnable afterDisclosure) {
        // Acceptance is stored in this activity's own preferences, separate from
        // "route-selection"; cancelling the dialog stores nothing, and the continuation does not
        // run.
        if (getPreferences(MODE_PRIVATE).getBoolean("vpnDisclosure1", false)) {
            afterDisclosure.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(RouteLanguage.text("Подключение VPN"))
                .setMessage(RouteLanguage.text("Маршрут использует Android VpnService для обработки трафика выбранных приложений. Сервер выбранного профиля получает адреса назначений и передаваемый через него трафик. Российские адреса могут открываться напрямую. Для выбора доступного маршрута клиент проверяет соединение с Telegram и ChatGPT."))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(RouteLanguage.text("Разрешить и продолжить"),
                        (dialog, which) -> {
                            getPreferences(MODE_PRIVATE).edit()
                                    .putBoolean("vpnDisclosure1", true).apply();
                            afterDisclosure.run();
                        }).show();
    }

    private void requestTunnel() {
        // A null prepare result means consent is already held; otherwise the consent screen's
        // result returns under VPN.
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) startForegroundService(new Intent(this, TunnelService.class));
        else startActivityForResult(prepare, VPN);
    }
    void activate(String code) {
        // Fails first when no provider is set, before checking the code.
        String provider = Provisioning.provider(this);
        if (provider.isEmpty()) {
            journey.result(false, RouteLanguage.text("Укажите провайдера в настройках"));
            return;
        }
        // The code must be exactly six ASCII digits, and the tunnel must be down with no other
        // operation active.
        if (activating || TunnelService.running() || !code.matches("[0-9]{6}")) {
            journey.result(false, RouteLanguage.text("Введите шесть цифр при отключённом VPN."));
            return;
        }
        activating = true;
        new Thread(() -> {
            String message;
            boolean success = false;
            HttpsURLConnection connection = null;
            try {
                connection = Provisioning.request(this, provider, code);
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        // The content type must equal "application/zip" exactly; a value carrying
                        // parameters fails this check and counts as a failure.
                        if (!"application/zip".equals(connection.getContentType())) {
                            throw new IOException("Unexpected reply type");
                        }
                        try (InputStream input = connection.getInputStream()) {
                            // merge is true for downloads, so local profiles of the same numbered
                            // series can be carried over by install.
                            install(input, true);
                        }
                        success = true;
                        message = RouteLanguage.text("Профили получены");
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        message = RouteLanguage.text("Код доступа не принят");
                        break;
                    case 429:
                        message = RouteLanguage.text("Слишком много попыток. Повторите позже");
                        break;
                    default:
                        message = RouteLanguage.text("Сервер выдачи временно недоступен");
                }
            } catch (Exception ignored) {
                message = RouteLanguage.text("Не удалось получить профили");
            } finally {
                // Released in every outcome, including failure after the request was made.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            boolean ok = success;
            String text = message;
            runOnUiThread(() -> {
                activating = false;
                if (!isDestroyed()) {
                    journey.result(ok, text);
                }
            });
        }, "profile-download").start();
    }
    /**
     * Builds the status text from the manifest's profile count and the binding flags; an
     * unreadable manifest yields the error text instead.
     */
    String routeSummary() {
        File manifest = new File(getFilesDir(), "profiles/profiles.json");
        if (!manifest.isFile()) return RouteLanguage.text("Профили ещё не импортированы");
        String text;
        try {
            JSONArray profiles = read(manifest).getJSONArray("profiles");
            text = RouteLanguage.text("Профили: ") + profiles.length()
                    + RouteLanguage.text("\nДомены .ru, .su, .рф и сети RU идут напрямую для обычных приложений");
            if (AppProtection.configured(this)) {
                text += RouteLanguage.text("\nВыбранные приложения используют только VPN любого сервера");
                if (!TunnelService.systemLockdown()) {
                    text += RouteLanguage.text("\nБлокировка Android при остановке VPN выключена");
                }
            }
        } catch (Exception ignored) {
            return RouteLanguage.text("Ошибка чтения профилей");
        }
        // Route health lines are added only when TunnelService.summary starts with the connected
        // text, reading entries 1 and 2 of the "Active" array in health.json; any failure there
        // returns the text without them.
        if (!TunnelService.summary.startsWith("Подключено")) return text;
        try {
            JSONArray active = read(new File(getFilesDir(), "health.json")).getJSONArray("Active");
            return text + "\n\nTelegram: " + path(active, 1)
                    + "\nChatGPT: " + path(active, 2);
        } catch (Exception ignored) {
            return text;
        }
    }
    /**
     * A missing or empty entry becomes the no-route text.
     */
    private static String path(JSONArray active, int position) {
        String path = active.optString(position, "");
        return path.isEmpty()
                ? RouteLanguage.text("нет доступного маршрута") : path;
    }
    /**
     * Reads the whole file as UTF-8 and parses it as one JSON object; any read or parse error
     * propagates.
     */
    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == JourneyScreen.REQUEST_CAMERA && journey != null) {
            // Only the first result decides; an empty result array counts as denied.
            journey.cameraResult(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The pending list is applied only on consent and cleared either way; control then falls
        // through to checks that do not match PROTECT.
        if (request == PROTECT) {
            if (result == RESULT_OK && pendingProtection != null) {
                applyProtection(pendingProtection);
            }
            pendingProtection = null;
        } else if (request == JourneyScreen.PICK_QR) {
            // The picker receives null when cancelled or when no data came back.
            journey.finishPicker(result == RESULT_OK && data != null ? data.getData() : null);
        } else if (result != RESULT_OK) {
            return;
        }
        if (request == VPN) startForegroundService(new Intent(this, TunnelService.class));
        // A ZIP picked by the user installs with merge off; the toast reports failure for any
        // exception, including a rejected archive.
        if (request == IMPORT && data != null && data.getData() != null) {
            try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                install(input, false);
                Toast.makeText(this, RouteLanguage.text("Профили импортированы"), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
                Toast.makeText(this, RouteLanguage.text("Не удалось импортировать ZIP"), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Unpacks into a fresh temp directory under the app files, checks the archive and manifest,
     * then swaps it in as "profiles" by renaming. Any failure before the swap leaves the old
     * profiles untouched and deletes the temp directory.
     */
    private void install(InputStream source, boolean merge) throws Exception {
        File temp = Files.createTempDirectory(getFilesDir().toPath(), "profiles-").toFile();
        boolean committed = false;
        try {
            Set<String> names = new HashSet<>();
            try (ZipInputStream zip = new ZipInputStream(source)) {
                long total = 0;
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Entry names are restricted to a flat letters, digits, "_" and "-" name with
                    // one allowed extension, so nothing can be written outside temp. Duplicates
                    // are rejected, and a 65th entry fails.
                    if (!name.matches("[A-Za-z0-9_-]{1,40}\\.(json|conf|toml|pem)")
                            || !names.add(name) || names.size() > 64) throw new IOException("Invalid archive member");
                    try (FileOutputStream output = new FileOutputStream(new File(temp, name))) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = zip.read(buffer)) != -1; ) {
                            // Counts decompressed bytes across all entries; passing 1 MiB in total
                            // aborts.
                            total += read;
                            if (total > 1_048_576) throw new IOException("Archive too large");
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
            JSONArray profiles = read(new File(temp, "profiles.json")).getJSONArray("profiles");
            // The manifest must list between 1 and 32 profiles.
            if (profiles.length() < 1 || profiles.length() > 32) throw new IOException("Invalid manifest");
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.getJSONObject(index);
                String id = profile.getString("id");
                String suffix;
                // The file suffix follows from kind: amneziawg uses .conf, trusttunnel uses .toml,
                // the listed kinds use .json, and any other kind rejects the whole archive.
                switch (profile.getString("kind")) {
                    case "amneziawg": suffix = ".conf"; break;
                    case "xray":
                    case "vmess":
                    case "vless":
                    case "shadowsocks":
                    case "socks":
                    case "trojan":
                    case "wireguard":
                    case "hysteria":
                    case "xhttp-tls":
                    case "xhttp-reality":
                    case "naive":
                    case "mieru":
                        suffix = ".json"; break;
                    case "trusttunnel": suffix = ".toml"; break;
                    default: throw new IOException("Unsupported profile");
                }
                // Each id must be a plain name whose file with that suffix is in the archive; .pem
                // files may be included but are not required.
                if (!id.matches("[A-Za-z0-9_-]{1,40}") || !names.contains(id + suffix)) {
                    throw new IOException("Profile file missing");
                }
            }
            File destination = new File(getFilesDir(), "profiles");
            if (merge && destination.isDirectory()) {
                preserveExtraServers(destination, temp, profiles);
            }
            // When profiles already exist, the tool gets the old and staged directories before the
            // swap.
            if (destination.isDirectory()) {
                JourneyScreen.tool(this, null, "preserve", destination.getPath(), temp.getPath());
            }
            // The swap goes in steps: clear any leftover backup, rename the current directory to
            // the backup, rename temp into place, and restore the backup if that last rename
            // fails.
            File previous = new File(getFilesDir(), "profiles.previous");
            remove(previous);
            if (destination.exists() && !destination.renameTo(previous)) {
                throw new IOException("Previous profile storage unavailable");
            }
            if (!temp.renameTo(destination)) {
                if (previous.exists()) previous.renameTo(destination);
                throw new IOException("Profile storage unavailable");
            }
            // Set only after temp has become the live directory, so the finally block no longer
            // deletes it.
            committed = true;
            remove(previous);
        } finally {
            if (!committed) remove(temp);
        }
    }
    // Carries local profiles of the same numbered series that the download does not replace into the staging directory.
    private static void preserveExtraServers(File existing, File staging,
            JSONArray imported) throws Exception {
        // Applies only when every imported id has the form digits-name-two digits, all with the
        // same last two digits. Each imported id's leading number and port are collected.
        JSONArray current = read(new File(existing, "profiles.json")).getJSONArray("profiles");
        Set<String> identifiers = new HashSet<>();
        Set<String> prefixes = new HashSet<>();
        Set<Integer> ports = new HashSet<>();
        String suffix = null;
        for (int index = 0; index < imported.length(); index++) {
            JSONObject profile = imported.getJSONObject(index);
            String id = profile.getString("id");
            if (!id.matches("[0-9]+-[A-Za-z0-9_-]+-[0-9]{2}")) return;
            String nextSuffix = id.substring(id.length() - 2);
            if (suffix != null && !suffix.equals(nextSuffix)) return;
            suffix = nextSuffix;
            identifiers.add(id);
            prefixes.add(id.split("-", 2)[0]);
            ports.add(profile.getInt("port"));
        }
        // Nothing is carried over unless the current manifest shares at least one id with the
        // download.
        boolean numbered = false;
        for (int index = 0; index < current.length(); index++) {
            numbered |= identifiers.contains(current.getJSONObject(index).getString("id"));
        }
        if (!numbered) return;

        int originalCount = imported.length();
        for (int index = 0; index < current.length(); index++) {
            JSONObject profile = current.getJSONObject(index);
            String id = profile.getString("id");
            // Copies only local profiles with the same two-digit ending whose leading number the
            // download lacks. E.g. a download of "1-a-07" and "2-b-07" keeps a local "5-c-07" but
            // not "3-d-08".
            if (!id.matches("[A-Za-z0-9_-]{1,40}") || !id.endsWith("-" + suffix)
                    || prefixes.contains(id.split("-", 2)[0])) continue;
            // A carried profile that would pass 32 entries or reuse a port fails the whole
            // install.
            if (imported.length() >= 32 || !ports.add(profile.getInt("port"))) {
                throw new IOException("Local profiles conflict");
            }
            String kind = profile.getString("kind");
            // Same suffix rule as install, except kinds it does not name default to .json; a
            // matching .pem key is copied along when present.
            String fileSuffix = kind.equals("trusttunnel") ? ".toml"
                    : kind.equals("amneziawg") ? ".conf" : ".json";
            Files.copy(new File(existing, id + fileSuffix).toPath(),
                    new File(staging, id + fileSuffix).toPath());
            File key = new File(existing, id + ".pem");
            if (key.isFile()) {
                Files.copy(key.toPath(), new File(staging, key.getName()).toPath());
            }
            // Appends to the caller's array, which is then written as the staged manifest.
            imported.put(profile);
        }
        // The staged manifest is rewritten only if something was carried over.
        if (imported.length() != originalCount) {
            Files.write(new File(staging, "profiles.json").toPath(),
                    new JSONObject().put("profiles", imported)
                            .toString().getBytes(StandardCharsets.UTF_8));
        }
    }
    /**
     * Deletes direct children, then the directory itself, which fits the flat layout install
     * writes; delete results are not checked, and a missing directory is a no-op.
     */
    private static void remove(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) child.delete();
        directory.delete();
    }
}
