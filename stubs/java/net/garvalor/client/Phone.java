/*
 * Unlike a real phone, where the system delivers service starts and binds, activity results and
 * alarms by itself, none of these reaches the app here until a script line or report hands it
 * over. Between lines, only what settle and wait run on the main looper takes place.
 */
package net.garvalor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.RecordingWebView;
import stubs.StubServer;
import stubs.VpnInterface;

/**
 * The start: runs the app as a phone would, under Robolectric. Robolectric's WebView runs no
 * script, so Phone plays the page (the script file given by -Dphone, one command a line), and it
 * plays the system: it delivers service starts and binds, broadcasts and alarms, answers VPN
 * consent and the document picker, and prints everything the app shows, in order.
 */
@RunWith(RobolectricTestRunner.class)
public final class Phone {
    /** Everything printed, for the tests. */
    final List<String> shown = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private Application app;
    private ActivityController<MainActivity> screen;
    private ServiceController<TunnelService> tunnel;
    private ServiceController<RecoveryService> recovery;
    private Intent recoveryIntent;
    private int starts, dialogs, toasts, unbound;
    private String summary = "", established;
    /** What the page's file chooser and camera request were answered. */
    Uri[] chosen;
    String camera;
    private boolean finished;
    /** What the phone's default uncaught-exception handler caught last, for the main thread. */
    private static volatile Throwable crash;

    @Test
    public void run() throws Exception {
        Phone phone = start();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("phone", "stubs/tour.txt")))) {
                phone.line(line);
            }
        } finally {
            phone.close();
        }
    }

    /** Sets up the phone, launches MainActivity and prints what it shows. */
    static Phone start() throws Exception {
        return start(true);
    }

    /** The same, on a phone with or without the vendor's autostart screen. */
    static Phone start(boolean vendorStartup) throws Exception {
        Phone phone = new Phone();
        phone.boot(vendorStartup);
        return phone;
    }

    private void boot(boolean vendorStartup) throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingWebView.take();
        TunnelService.summary = "Отключено";
        VpnInterface.established = null;
        dialogs = ShadowDialog.getShownDialogs().size();
        toasts = ShadowToast.shownToastCount();
        // Android's runtime always has a default handler, which ends the process.
        crash = null;
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // Unlike Android's default handler, which ends the process at once, this one only
            // records the throwable. Report later prints it and tears down the services.
            Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> crash = failure);
        }
        wifi(true);
        StubServer.start(Paths.get("stubs/server"));
        // The installer unpacks the APK's native libraries; the build puts the stand-ins there.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        install("org.telegram.messenger", "Telegram");
        install("com.android.chrome", "Chrome");
        if (vendorStartup) {
            ResolveInfo autostart = new ResolveInfo();
            autostart.activityInfo = new ActivityInfo();
            autostart.activityInfo.packageName = "com.miui.securitycenter";
            autostart.activityInfo.name = "com.miui.permcenter.autostart.AutoStartManagementActivity";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("miui.intent.action.OP_AUTO_START")
                    .setPackage("com.miui.securitycenter"), autostart);
        }
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /**
     * The default network as a Wi-Fi network with internet, or, when not validated, one that
     * has not passed its check yet. Nothing dials its addresses.
     */
    void wifi(boolean validated) throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.23"), 24));
        link.addDnsServer(InetAddress.getByName("192.168.1.1"));
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    /** A launcher app: installed, and listed for MAIN/LAUNCHER. */
    private void install(String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.nonLocalizedLabel = label;
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = name;
        launcher.activityInfo.name = name + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    MainActivity activity() {
        return screen.get();
    }

    /** The newest state the app sent to the page. */
    JSONObject state() throws Exception {
        return new JSONObject(states.get(states.size() - 1));
    }

    /** Runs one script line. */
    void line(String line) throws Exception {
        print("> " + line);
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "":
            case "#":
                return;
            case "post":
                String[] post = rest.split(" ", 2);
                post(post[0], post.length > 1 ? post[1] : "");
                break;
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(rest);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    // Looper time moves on by the same 20 ms that were slept, so delayed work
                    // falls due about when it would on a device. The system's other parts act only
                    // through report.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    report();
                }
                break;
            case "consent":
                Intent consent = VpnService.prepare(app);
                ShadowActivity.IntentForResult request = pending(consent::filterEquals);
                if (rest.equals("yes")) ShadowVpnService.setPrepareResult(null);
                shadowOf(screen.get()).receiveResult(request.intent,
                        rest.equals("yes") ? MainActivity.RESULT_OK : MainActivity.RESULT_CANCELED, null);
                break;
            case "pick":
                ShadowActivity.IntentForResult pick = pending(intent -> Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()));
                shadowOf(screen.get()).receiveResult(pick.intent, rest.equals("none")
                        ? MainActivity.RESULT_CANCELED : MainActivity.RESULT_OK, rest.equals("none")
                        ? null : new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
                break;
            case "clip":
                app.getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("text", rest));
                break;
            case "press":
                press(rest);
                break;
            case "back":
                // The page answers window.routeBack: true when it closed a panel.
                screen.get().onBackPressed();
                ValueCallback<String> answer = RecordingWebView.takeCallback();
                if (answer != null) answer.onReceiveValue(rest.isEmpty() ? "false" : rest);
                break;
            case "chooser":
                // The page's image input.
                shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), uris -> {
                    chosen = uris;
                    print("chooser: " + (uris == null ? "null" : Arrays.toString(uris)));
                }, null);
                break;
            case "camera":
                // The page's getUserMedia, from the bundled page.
                shadowOf(webView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                    @Override
                    public Uri getOrigin() {
                        return Uri.parse("file:///android_asset/");
                    }

                    @Override
                    public String[] getResources() {
                        return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
                    }

                    @Override
                    public void grant(String[] resources) {
                        camera = "grant";
                        print("camera: grant " + Arrays.toString(resources));
                    }

                    @Override
                    public void deny() {
                        camera = "deny";
                        print("camera: deny");
                    }
                });
                break;
            case "permission":
                ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
                boolean granted = rest.equals("yes");
                if (granted) shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Delivered as the system does, so the activity takes its next request.
                shadowOf(screen.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
                        asked.requestCode, MainActivity.RESULT_OK, new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "boot":
                // Sent from the app's own context, while on a device only the system may send this
                // protected broadcast.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "crash":
                Thread worker = new Thread(() -> {
                    throw new IllegalStateException("worker failed");
                }, "worker");
                worker.start();
                worker.join();
                break;
            case "package-removed":
                shadowOf(app.getPackageManager()).removePackage(rest);
                shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), rest);
                // Sent from the app's context, and without the EXTRA_UID and EXTRA_REPLACING
                // extras the system puts on this broadcast.
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", rest, null)));
                break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // Every scheduled alarm fires at once, whatever its trigger time or type,
                    // unlike AlarmManager, which fires each one only when it falls due.
                    alarms.fireAlarm(alarm);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown line: " + line);
        }
        settle();
    }

    /** The page's RouteHost.post. */
    private void post(String type, String data) {
        Object bridge = shadowOf(webView()).getJavascriptInterface("RouteHost");
        ((JourneyScreen.Commands) bridge).post(type, data);
    }

    private android.webkit.WebView webView() {
        return find(screen.get().getWindow().getDecorView(), android.webkit.WebView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The oldest request for a result that matches, waiting for its answer. */
    private ShadowActivity.IntentForResult pending(Predicate<Intent> matches) {
        ShadowActivity shadow = shadowOf(screen.get());
        ShadowActivity.IntentForResult request;
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            if (matches.test(request.intent)) return request;
        }
        throw new IllegalStateException("Nothing is waiting for that answer");
    }

    private void press(String what) {
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing()) dialog = shown;
        if (dialog == null) throw new IllegalStateException("No dialog is showing");
        AlertDialog alert = (AlertDialog) dialog;
        if (what.equals("positive")) {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (what.equals("negative")) {
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else if (what.startsWith("item ")) {
            int position = Integer.parseInt(what.substring(5));
            ListView list = alert.getListView();
            list.performItemClick(list.getAdapter().getView(position, null, list), position,
                    list.getItemIdAtPosition(position));
            printItems(alert);
        } else if (what.startsWith("type ")) {
            find(shadowOf(alert).getCustomTitleView(), EditText.class).setText(what.substring(5));
            printItems(alert);
        } else {
            throw new IllegalArgumentException(what);
        }
    }

    /** Runs what is due on the main looper and delivers what the app asked of the system. */
    void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            looper.idle();
        } while (report());
    }

    /** Prints what is new and plays the system's part; true when anything happened. */
    private boolean report() {
        boolean happened = false;
        Throwable failure = crash;
        if (failure != null) {
            // The process dies: its services end with it.
            crash = null;
            happened = true;
            print("crash: " + failure);
            end();
        }
        for (String script : RecordingWebView.take()) {
            happened = true;
            if (script.startsWith("window.routeState(")) {
                states.add(script.substring(18, script.length() - 1));
            }
            // A QR image is shown as its length.
            print("page: " + script.replaceFirst("^(window\\.routeQR\\((?:\"(?:[^\"\\\\]|\\\\.)*\"),)\"([^\"]*)\"",
                    "$1<" + qrLength(script) + " characters>"));
        }
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (; dialogs < all.size(); dialogs++) {
            happened = true;
            printDialog(all.get(dialogs));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            happened = true;
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            happened = true;
            print("activity: " + describe(started));
            receive(started);
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            happened = true;
            deliver(started);
        }
        List<?> connections = shadowOf(app).getUnboundServiceConnections();
        if (connections.size() > unbound) {
            unbound = connections.size();
            if (recovery != null) {
                print("service: unbind RecoveryService");
                recovery.get().onUnbind(recoveryIntent);
                recovery.destroy();
                recovery = null;
            }
        }
        if (tunnel != null && shadowOf(tunnel.get()).isStoppedBySelf()) {
            happened = true;
            print("service: TunnelService stopped itself");
            tunnel.destroy();
            tunnel = null;
        }
        if (VpnInterface.established != null && !VpnInterface.established.equals(established)) {
            established = VpnInterface.established;
            print("interface: " + established);
        }
        if (!finished && screen.get().isFinishing()) {
            finished = true;
            print("activity: MainActivity finished");
        }
        if (!summary.equals(TunnelService.summary)) {
            summary = TunnelService.summary;
            print("summary: " + summary);
        }
        return happened;
    }

    private static int qrLength(String script) {
        String[] parts = script.split("\",\"", 3);
        return parts.length < 3 ? 0 : parts[1].length();
    }

    /** The system's side of startForegroundService and bindService. */
    private void deliver(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(RecoveryService.class.getName())) {
            print("service: bind RecoveryService");
            recoveryIntent = intent;
            recovery = Robolectric.buildService(RecoveryService.class, intent).create();
            recovery.get().onBind(intent);
        } else if (name.equals(TunnelService.class.getName())) {
            print("service: start " + describe(intent));
            if (tunnel == null) tunnel = Robolectric.buildService(TunnelService.class).create();
            tunnel.get().onStartCommand(intent, 0, ++starts);
        } else {
            print("service: nothing handles " + describe(intent));
        }
    }

    /** Plays the receiving app for ACTION_SEND, directly or inside a chooser. */
    private void receive(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        // A receiving app is played only for ACTION_SEND, bare or inside a chooser. Any other
        // started activity is just printed and never launched, unlike on a device, where the
        // matching activity would start.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (Cursor cursor = app.getContentResolver().query(stream, null, null, null, null)) {
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            File copy = new File("target/phone", name);
            copy.getParentFile().mkdirs();
            try (InputStream input = app.getContentResolver().openInputStream(stream)) {
                Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            print("received: " + name + ", " + size + " bytes, copied to " + copy.getPath());
        } catch (Exception failure) {
            print("received nothing: " + failure);
        }
    }

    private void printDialog(Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) {
            print("dialog: " + shadowOf(dialog).getTitle());
            return;
        }
        ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
        StringBuilder text = new StringBuilder("dialog: ");
        if (shadow.getTitle() != null && shadow.getTitle().length() > 0) text.append(shadow.getTitle());
        View custom = shadow.getCustomTitleView();
        if (custom != null) {
            List<TextView> views = new ArrayList<>();
            collect(custom, views);
            for (TextView view : views) {
                if (text.length() > 8) text.append(" | ");
                text.append(view.getText());
            }
        }
        if (shadow.getMessage() != null) text.append(" | ").append(shadow.getMessage());
        print(text.toString());
        printItems((AlertDialog) dialog);
    }

    private void printItems(AlertDialog dialog) {
        ListView list = dialog.getListView();
        if (list == null || list.getAdapter() == null) return;
        View custom = shadowOf(dialog).getCustomTitleView();
        if (custom != null) {
            List<TextView> views = new ArrayList<>();
            collect(custom, views);
            print("  " + views.get(views.size() - 1).getText());
        }
        for (int index = 0; index < list.getAdapter().getCount(); index++) {
            print("  [" + (list.isItemChecked(index) ? "x" : " ") + "] " + list.getAdapter().getItem(index));
        }
    }

    private static void collect(View view, List<TextView> views) {
        if (view instanceof TextView && !(view instanceof EditText)) views.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), views);
            }
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() == null ? "(no action)" : intent.getAction());
        if (intent.getComponent() != null) text.append(" to ").append(intent.getComponent().getShortClassName());
        if (intent.getPackage() != null) text.append(" package=").append(intent.getPackage());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }

    private void print(String text) {
        shown.add(text);
        System.out.println(text);
    }

    private void end() {
        // A killed Android process runs no onDestroy, but destroy here calls each live service's
        // onDestroy, so cleanup runs that would not run after a real crash.
        if (tunnel != null) tunnel.destroy();
        if (recovery != null) recovery.destroy();
        tunnel = null;
        recovery = null;
    }

    /** Ends the app's services and the screen, as the end of the process would. */
    void close() {
        end();
        // Likewise, the activity gets onPause, onStop and onDestroy, which a process being killed
        // would not deliver.
        if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
    }
}
