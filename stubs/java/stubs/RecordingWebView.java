package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page's side of the WebView: Robolectric's own shadow keeps only the last script
 * the app evaluates, and one command can evaluate two, so this one keeps them all in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final List<String> scripts = new ArrayList<>();
    private static ValueCallback<String> pending;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
            if (callback != null) pending = callback;
        }
    }

    /** Scripts evaluated since the last call. */
    public static List<String> take() {
        synchronized (scripts) {
            List<String> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }

    /** The callback of the newest script that asked for an answer, handed out once. */
    public static ValueCallback<String> takeCallback() {
        synchronized (scripts) {
            ValueCallback<String> callback = pending;
            pending = null;
            return callback;
        }
    }
}
