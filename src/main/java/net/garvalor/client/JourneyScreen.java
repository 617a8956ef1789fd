/*
 * Hosts a local web page inside a WebView and bridges it to the app: the page sends commands
 * through the RouteHost JavaScript interface, and the host answers by calling window functions
 * such as routeState, routeQR, routePaste and routeImportResult. update() builds a JSON snapshot
 * from the tunnel service, the profiles and health files on disk, the preferences and the origin
 * tracker, and pushes it only when it differs from the last one sent. The page must post "ready"
 * before any state or results are pushed. Camera permission and file-chooser requests from the
 * page are held in fields until cameraResult or finishPicker completes them.
 */
package net.garvalor.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class JourneyScreen extends FrameLayout {
    /**
     * Request codes for the image document picker and the camera permission prompt; finishPicker
     * and cameraResult are the entry points that complete the requests these codes start.
     */
    static final int PICK_QR = 46, REQUEST_CAMERA = 47;
    private final MainActivity activity;
    private final WebView browser;
    private final Intent vendorStartup;
    private final boolean hasVendorStartup;
    private final String version;
    private final OriginLocation origin;
    /**
     * JSON text of the last state pushed to the page, used to skip identical pushes; it is reset
     * to empty on "ready" so a freshly loaded page always gets a full state.
     */
    private String last = "";
    /**
     * loaded turns true on the page's "ready" message and gates every push; busy blocks connect,
     * zip import and provider changes; diagnostics adds the route summary to the state; checking
     * stops overlapping release checks.
     */
    private boolean loaded, busy, diagnostics, checking;
    private JSONArray catalog = new JSONArray();
    /**
     * Starts at -1 so the first update() always rebuilds the catalog, since File.lastModified
     * never returns a negative value.
     */
    private long catalogModified = -1;
    /**
     * Pending file-chooser callback from the page; it must be answered exactly once, with a URI or
     * with null.
     */
    private ValueCallback<Uri[]> picked;
    /**
     * Pending camera permission request from the page; it is granted or denied through
     * cameraResult and then cleared.
     */
    private PermissionRequest camera;

    /**
     * Answers the pending camera request with video capture only, or denies it, then drops it, so
     * calling this again does nothing.
     */
    void cameraResult(boolean allowed) {
        if (camera == null) return;
        if (allowed) camera.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        else camera.deny();
        camera = null;
    }

    /**
     * Order matters here: the WebView settings, clients and JavaScript bridge are all installed
     * before loadUrl, so the first page load already runs under them.
     */
    JourneyScreen(MainActivity owner) {
        super(owner);
        activity = owner;
        vendorStartup = new Intent("miui.intent.action.OP_AUTO_START").setPackage("com.miui.securitycenter");
        // True only if some installed activity answers this explicit intent; the result gates the
        // "vendor-startup" command and is reported to the page as vendorStartup.
        hasVendorStartup = vendorStartup.resolveActivity(owner.getPackageManager()) != null;
        String releaseVersion = "";
        try {
            // If the package lookup fails, the version stays an empty string and is sent to the
            // page as such.
            releaseVersion = owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        version = releaseVersion;
        origin = new OriginLocation(owner);
        setBackgroundColor(Color.rgb(0x10, 0x33, 0x32));
        browser = new WebView(owner);
        browser.setBackgroundColor(Color.rgb(0x10, 0x33, 0x32));
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript stays on for the bundled page, while file access and network loads are off;
        // the android_asset page itself still loads with file access disabled.
        settings.setAllowFileAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page attempts, so the WebView never
                // leaves the bundled page.
                return true;
            }
        });
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only a page served from a file URL that asks for video capture is considered;
                // every other origin or resource set is denied outright.
                boolean local = "file".equals(request.getOrigin().getScheme());
                if (local && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    // Any earlier pending request is denied first, so it is not left unanswered
                    // when the new one replaces it.
                    cameraResult(false);
                    camera = request;
                    // If the app already holds CAMERA, the request is granted at once; otherwise
                    // the runtime prompt is shown and the answer must come back through
                    // cameraResult.
                    if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraResult(true);
                    } else {
                        activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    }
                } else {
                    request.deny();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (camera == request) camera = null;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier chooser that was never answered gets null before it is replaced, so
                // every callback receives exactly one value.
                if (picked != null) picked.onReceiveValue(null);
                picked = callback;
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_QR);
                } catch (ActivityNotFoundException ignored) {
                    // With no app able to open documents, the chooser is completed with null right
                    // away instead of staying pending.
                    finishPicker(null);
                }
                // Returning true tells the WebView that the app handles this chooser and will call
                // the callback itself.
                return true;
            }
        });
        browser.addJavascriptInterface(new Commands(), "RouteHost");
        addView(browser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Pads the container by the system bars, cutout and keyboard so the page is never drawn
        // under them; API 30 and later use typed insets, which include the IME, while older
        // versions use the system-window insets.
        setOnApplyWindowInsetsListener((view, edges) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = edges.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            }
            view.setPadding(edges.getSystemWindowInsetLeft(), edges.getSystemWindowInsetTop(),
                    edges.getSystemWindowInsetRight(), edges.getSystemWindowInsetBottom());
            return edges.consumeSystemWindowInsets();
        });
        // The asset page name comes from RouteLanguage.page(); no command is sent to the page
        // until it posts "ready".
        browser.loadUrl("file:///android_asset/journey/" + RouteLanguage.page());
    }

    /**
     * Can be called from a worker thread, so the JavaScript call is posted to the UI thread; a
     * null error becomes the default QR failure text, and any other error string is localized
     * before being passed on.
     */
    private void qrResult(String name, String qr, String error) {
        activity.runOnUiThread(() -> {
            if (activity.isDestroyed()) return;
            browser.evaluateJavascript("window.routeQR(" + JSONObject.quote(name) + ","
                    + JSONObject.quote(qr) + ","
                    + JSONObject.quote(error == null ? RouteLanguage.text("Не удалось создать QR-код")
                    : RouteLanguage.text(error)) + ")", null);
        });
    }

    /**
     * Lets the page handle Back first: exit runs at once if the page has not loaded yet, or later
     * unless window.routeBack returns true. A missing routeBack yields false, which also exits.
     */
    void goBack(Runnable exit) {
        if (!loaded) {
            exit.run();
            return;
        }
        browser.evaluateJavascript("window.routeBack?.() || false", value -> {
            if (!"true".equals(value) && !activity.isDestroyed()) exit.run();
        });
    }

    /**
     * Wraps a single picked URI in an array, or passes null to report a cancel, then clears the
     * callback so a second call does nothing.
     */
    void finishPicker(Uri qr) {
        if (picked == null) return;
        picked.onReceiveValue(qr == null ? null : new Uri[] {qr});
        picked = null;
    }

    /**
     * Pending camera and chooser requests are answered before the bridge is removed and the
     * WebView destroyed, so neither callback is left waiting on a dead view.
     */
    void release() {
        origin.clear();
        cameraResult(false);
        finishPicker(null);
        browser.removeJavascriptInterface("RouteHost");
        removeView(browser);
        browser.destroy();
    }

    /**
     * Sets the busy flag and pushes the new state at once; while busy, connect, zip import and
     * provider changes are refused.
     */
    void status(boolean active) {
        busy = active;
        update();
    }

    /**
     * Ignored before the page is ready; afterwards it reports success and a localized message to
     * the page, then refreshes the state.
     */
    void result(boolean success, String message) {
        if (!loaded || activity.isDestroyed()) return;
        browser.evaluateJavascript("window.routeImportResult(" + success + ","
                + JSONObject.quote(RouteLanguage.text(message)) + ")", null);
        update();
    }

    /**
     * Reads the whole file as UTF-8 and parses it as one JSON object; a missing or malformed file
     * throws to the caller.
     */
    private JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Any exception while building the state skips this push entirely, and last is left unchanged,
     * so the next call tries again.
     */
    private void update() {
        if (!loaded || activity.isDestroyed()) return;
        try {
            JSONObject state = new JSONObject();
            JSONArray profiles = new JSONArray();
            File catalogFile = new File(activity.getFilesDir(), "profiles/profiles.json");
            int count = 0;
            // Without a profiles file the list stays empty and count stays 0.
            if (catalogFile.isFile()) {
                profiles = read(catalogFile).getJSONArray("profiles");
                count = profiles.length();
            }
            // lastModified returns 0 for a missing file, which yields an empty catalog; any other
            // change of timestamp re-runs the native catalog listing, so an unchanged file is
            // listed only once.
            long catalogVersion = catalogFile.lastModified();
            if (catalogVersion != catalogModified) {
                catalog = catalogVersion == 0 ? new JSONArray() : readCatalog(catalogFile);
                catalogModified = catalogVersion;
            }
            boolean running = TunnelService.running();
            // The health file is read only while the service summary starts with the connected
            // prefix; its first Active entry becomes the active profile id.
            boolean connected = running && TunnelService.summary.startsWith("Подключено");
            String active = "";
            boolean hasHealth = false;
            if (connected) try {
                JSONObject health = read(new File(activity.getFilesDir(), "health.json"));
                active = health.getJSONArray("Active").optString(0, "");
                hasHealth = true;
            } catch (Exception ignored) {
            }
            String route = "";
            if (!active.isEmpty()) {
                // Falls back to the profile id when no profile name is known
                route = active;
                for (int index = 0; index < profiles.length(); index++) {
                    JSONObject profile = profiles.getJSONObject(index);
                    if (active.equals(profile.optString("id"))) {
                        route = profile.optString("name", active);
                        break;
                    }
                }
            }
            // Example: service stopped gives "home"; running with no active id gives "travel";
            // running with an active id read from health gives "connected".
            String phase = !running ? "home" : active.isEmpty() ? "travel" : "connected";
            String status = TunnelService.summary;
            if (phase.equals("connected")) status = TunnelService.inProxyMode()
                    ? RouteLanguage.text("Локальный прокси")
                    : RouteLanguage.text("Подключено");
            else if (running && status.startsWith("Подключено")) status = "Поиск маршрута";
            state.put("phase", phase);
            state.put("status", RouteLanguage.text(status));
            state.put("count", count);
            state.put("route", route);
            String selected = MainActivity.selectedProfile(activity);
            // Once health was read without an active id while a profile is selected, the status
            // shows "profile unavailable" if no server is selected, or "searching for a working
            // protocol" if one is.
            if (running && hasHealth && active.isEmpty() && !selected.isEmpty()) {
                state.put("status", RouteLanguage.text(MainActivity.selectedServer(activity).isEmpty()
                        ? "Профиль недоступен" : "Ищем рабочий протокол"));
            }
            state.put("sharedAddress", TunnelService.sharedAddress());
            state.put("appCount", AppProtection.packages(activity).size());
            state.put("canExclude", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
            state.put("tunnelOptions", TunnelOptions.load(activity).json());
            state.put("provider", Provisioning.provider(activity));
            // True only when a built-in provider exists and is the one currently chosen.
            state.put("providerDeviceInfo", !Provisioning.BUILT_IN.isEmpty()
                    && Provisioning.BUILT_IN.equals(Provisioning.provider(activity)));
            state.put("platform", "android");
            state.put("version", version);
            state.put("checking", checking);
            if (diagnostics) state.put("diagnostics", activity.routeSummary());
            state.put("catalog", catalog);
            state.put("server", MainActivity.selectedServer(activity));
            state.put("selected", selected);
            state.put("priority", new JSONArray(activity.profilePriority()));
            state.put("active", active);
            state.put("busy", busy);
            state.put("still", activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("still", false));
            state.put("startOnBoot", BootReceiver.enabled(activity));
            state.put("vendorStartup", hasVendorStartup);
            JSONObject place = origin.current();
            state.put("origin", place == null ? JSONObject.NULL : place);
            state.put("originStatus", origin.status);
            String encoded = state.toString();
            // String comparison of the serialized state: an identical snapshot sends nothing to
            // the page.
            if (!last.equals(encoded)) {
                last = encoded;
                browser.evaluateJavascript("window.routeState(" + encoded + ")", null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the bundled router binary with -list-profiles on the given config and parses its output
     * as a JSON array; stderr is merged into the output, a non-zero exit or any exception yields
     * an empty array.
     */
    private JSONArray readCatalog(File location) {
        try {
            Process process = new ProcessBuilder(activity.getApplicationInfo().nativeLibraryDir + "/librouter.so",
                    "-list-profiles", "-config", location.getPath())
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                byte[] bytes = new byte[4096];
                int count;
                while ((count = input.read(bytes)) != -1) output.write(bytes, 0, count);
            }
            // Only a zero exit code lets the output be parsed; a parse failure falls through to
            // the empty array.
            if (process.waitFor() == 0) return new JSONArray(output.toString("UTF-8"));
        } catch (Exception ignored) {
        }
        return new JSONArray();
    }

    /**
     * Runs the bundled profile tool with the given arguments and returns its trimmed combined
     * stdout and stderr. A non-zero exit throws an IOException carrying that text, or a default
     * import-failure message if the text is empty.
     */
    static String tool(MainActivity context, String stdin, String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(context.getApplicationInfo().nativeLibraryDir + "/libprofiletool.so");
        Collections.addAll(command, arguments);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The stdin stream is closed even when there is nothing to write, so the tool sees end of
        // input and does not wait for more.
        try (OutputStream output = process.getOutputStream()) {
            if (stdin != null) output.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = process.getInputStream()) {
            byte[] bytes = new byte[512];
            int count;
            while ((count = input.read(bytes)) != -1) output.write(bytes, 0, count);
        }
        String text = output.toString("UTF-8").trim();
        if (process.waitFor() != 0) throw new IOException(text.isEmpty()
                ? RouteLanguage.text("Не удалось импортировать профиль") : text);
        return text;
    }

    /**
     * Bridge object exposed to the page as RouteHost; its only method is post(type, data), and
     * unknown types are ignored.
     */
    final class Commands {
        @JavascriptInterface
        public void post(String type, String data) {
            // Bridge calls arrive off the UI thread, so all handling is posted to it; this keeps
            // the fields and the WebView on one thread.
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed()) return;
                switch (type) {
                    case "ready":
                        // Marks the page ready and clears last, so the following update() sends a
                        // full state even if it matches an earlier one.
                        loaded = true;
                        last = "";
                        update();
                        break;
                    case "connect":
                        if (!busy) activity.connect();
                        break;
                    case "select":
                        // The cached catalog is passed along, so these actions see the last
                        // listing that update() produced.
                        activity.selectProfile(data, catalog);
                        break;
                    case "priority":
                        activity.saveProfilePriority(data, catalog);
                        break;
                    case "connect-server":
                        activity.connectServer(data, catalog);
                        break;
                    case "connect-priority":
                        activity.connectPrioritized(data, catalog);
                        break;
                    case "disconnect":
                        activity.disconnect();
                        break;
                    case "share":
                    case "delete":
                        activity.manageProfiles(type, data);
                        break;
                    case "paste-link":
                    case "paste-json":
                        ClipData pasted = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
                        CharSequence text = pasted != null && pasted.getItemCount() > 0
                                ? pasted.getItemAt(0).getText() : null;
                        // Only the first clip item's text is used, capped at 1048576 characters;
                        // an empty clipboard, non-text content or longer text reports a failure
                        // instead. The boolean argument tells the page whether JSON was requested.
                        if (text != null && text.length() <= 1048576) {
                            browser.evaluateJavascript("window.routePaste(" + JSONObject.quote(text.toString())
                                    + "," + type.equals("paste-json") + ")", null);
                        } else {
                            result(false, RouteLanguage.text("В буфере нет текста профиля до 1 МБ."));
                        }
                        break;
                    case "profile-qr":
                        // data is a JSON array of [name, profile]; the tool call runs on its own
                        // thread because it blocks on a child process.
                        new Thread(() -> {
                            String name = "";
                            try {
                                JSONArray item = new JSONArray(data);
                                String profile = item.getString(1);
                                // The profile is read before the name, so a malformed array leaves
                                // the name empty in the error callback.
                                name = item.getString(0);
                                String qr = tool(activity, null, "qr",
                                        new File(activity.getFilesDir(), "profiles").getPath(), profile);
                                // An empty error string marks success; a null exception message
                                // falls back to the default QR failure text.
                                qrResult(name, qr, "");
                            } catch (Exception error) {
                                qrResult(name, "", error.getMessage());
                            }
                        }, "profile-qr").start();
                        break;
                    case "share-qr-image":
                        new Thread(() -> {
                            try {
                                String qr = tool(activity, null, "qr",
                                        new File(activity.getFilesDir(), "profiles").getPath(), data);
                                File shared = SharedProfile.fresh(activity, ".png");
                                // The tool's QR output is decoded as Base64 into a fresh PNG file,
                                // which is then shared through a content URI under the app's share
                                // authority.
                                Files.write(shared.toPath(), Base64.decode(qr, Base64.DEFAULT));
                                Uri uri = new Uri.Builder().scheme("content")
                                        .authority("net.garvalor.client.share")
                                        .appendPath(shared.getName()).build();
                                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                                        .putExtra(Intent.EXTRA_STREAM, uri);
                                // The URI is set both as the stream extra and as ClipData, and
                                // read permission is granted, so the receiving app can open the
                                // file.
                                intent.setClipData(ClipData.newRawUri("QR", uri));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.runOnUiThread(() -> {
                                    if (!activity.isDestroyed()) activity.startActivity(Intent.createChooser(
                                            intent, RouteLanguage.text("Поделиться QR-кодом")));
                                });
                            } catch (Exception ignored) {
                                activity.runOnUiThread(() -> Toast.makeText(activity,
                                        RouteLanguage.text("Не удалось отправить QR-код"), Toast.LENGTH_SHORT).show());
                            }
                        }, "profile-qr").start();
                        break;
                    case "copy-json":
                        new Thread(() -> {
                            try {
                                String json = tool(activity, null, "copy-json",
                                        new File(activity.getFilesDir(), "profiles").getPath(), data);
                                activity.runOnUiThread(() -> {
                                    if (activity.isDestroyed()) return;
                                    ClipData clip = ClipData.newPlainText("JSON", json);
                                    PersistableBundle flags = new PersistableBundle();
                                    // Marks the copied profile JSON as sensitive in the clip
                                    // description before it is placed on the clipboard.
                                    flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                                    clip.getDescription().setExtras(flags);
                                    activity.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
                                    result(true, RouteLanguage.text("JSON скопирован"));
                                });
                            } catch (Exception ignored) {
                                activity.runOnUiThread(() -> result(false,
                                        RouteLanguage.text("Не удалось скопировать JSON профиля.")));
                            }
                        }, "profile-copy").start();
                        break;
                    case "zip":
                        if (!busy) activity.importZip();
                        break;
                    case "provider":
                        // While busy, the provider change is refused and the page gets a failure
                        // with its third argument set to true.
                        if (busy) {
                            browser.evaluateJavascript("window.routeProviderResult(false,'',true)", null);
                            break;
                        }
                        try {
                            // normalize throws IllegalArgumentException for input it rejects,
                            // which reports failure; otherwise the normalized value is stored, the
                            // state is pushed, and the value is echoed back.
                            String provider = Provisioning.normalize(data);
                            activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("profileProvider", provider).apply();
                            update();
                            browser.evaluateJavascript("window.routeProviderResult(true,"
                                    + JSONObject.quote(provider) + ",false)", null);
                        } catch (IllegalArgumentException ignored) {
                            browser.evaluateJavascript("window.routeProviderResult(false,'',false)", null);
                        }
                        break;
                    case "import":
                    case "subscribe":
                        activity.importJourneyProfile(data, type.equals("subscribe") ? "subscribe" : "add");
                        break;
                    case "encrypted-subscription":
                        // Accepted only up to 65536 characters and only for the case-insensitive
                        // crypt pattern, for example a crypt prefix followed by a slash and a
                        // non-blank tail; anything else is dropped without any reply.
                        if (data.length() > 65536 || !data.matches("(?i)happ://crypt[0-9]*/[^\\s]+")) break;
                        new AlertDialog.Builder(activity)
                                .setTitle(RouteLanguage.text("Зашифрованная подписка Happ"))
                                .setMessage(RouteLanguage.text("Эту подписку расшифровывает приложение Happ. Открыть её в Happ?"))
                                .setNegativeButton(RouteLanguage.text("Отмена"), null)
                                .setPositiveButton(RouteLanguage.text("Открыть"), (dialog, option) -> {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data))
                                                .setPackage("com.happproxy"));
                                    } catch (ActivityNotFoundException ignored) {
                                        result(false, RouteLanguage.text("Happ не установлен"));
                                    }
                                })
                                .show();
                        break;
                    case "activate":
                        activity.activate(data);
                        break;
                    case "protection":
                        activity.showProtection();
                        break;
                    case "system-vpn":
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(activity,
                                    RouteLanguage.text("Системные настройки VPN недоступны"),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "start-on-boot":
                        // Only the exact strings "true" and "false" are stored; any other value
                        // changes nothing.
                        if ("true".equals(data) || "false".equals(data)) {
                            activity.getSharedPreferences("vpn-state", Activity.MODE_PRIVATE).edit()
                                    .putBoolean("startOnBoot", Boolean.parseBoolean(data)).apply();
                            TunnelService.refreshRecoveryPreference();
                            update();
                        }
                        break;
                    case "vendor-startup":
                        // Does nothing when no activity resolved the vendor intent at
                        // construction; a launch failure only shows a toast.
                        if (hasVendorStartup) try {
                            activity.startActivity(vendorStartup);
                        } catch (ActivityNotFoundException | SecurityException ignored) {
                            Toast.makeText(activity,
                                    RouteLanguage.text("Настройки автозапуска недоступны"), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "tunnel-options":
                        TunnelOptions.save(activity, data);
                        update();
                        break;
                    case "motion":
                        activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("still", "true".equals(data)).apply();
                        update();
                        break;
                    case "diagnostics":
                        diagnostics = "true".equals(data);
                        update();
                        break;
                    case "update":
                        // The checking flag blocks a second check until the completion callback
                        // clears it and pushes the state again.
                        if (!checking) {
                            checking = true;
                            update();
                            ReleaseUpdate.start(activity, () -> {
                                checking = false;
                                update();
                            });
                        }
                        break;
                }
            });
        }
    }
}
