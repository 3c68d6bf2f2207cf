/*
 * Hosts the web app in a Capacitor bridge activity and registers three native plugins before the
 * bridge starts. It adds two native hooks on top. On each resume it either sends the page back to
 * the app shell when payment returns are pending, or tells the page it has resumed. The system
 * back button is offered to a page-defined handler first.
 */
package es.galnotor.reservas;

import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onResume() {
        super.onResume();
        if (getBridge() == null) return;
        // The 300 ms delay lets the WebView settle after resume. The activity and bridge are
        // checked again because they may be gone by the time the task runs.
        getBridge().getWebView().postDelayed(() -> {
            if (isFinishing() || isDestroyed() || getBridge() == null) return;
            String currentUrl = getBridge().getWebView().getUrl();
            // Pending returns are kept as a JSON array string under the key ids. A missing key or
            // exactly "[]" counts as nothing pending.
            boolean hasPending = !"[]".equals(getSharedPreferences("deobriga-payment-return", MODE_PRIVATE)
                    .getString("ids", "[]"));
            Uri current = Uri.parse(currentUrl == null ? "" : currentUrl);
            if (hasPending && DeobrigaApiPlugin.isLocalPage(current)
                    && !"/".equals(current.getPath()) && !"/index.html".equals(current.getPath())) {
                // Pending payment returns: go back to the app shell with the registrations view.
                getBridge().getWebView().loadUrl("https://localhost/index.html?inscripciones=1");
                return;
            }
            // Otherwise the page only gets a window event, so its own code decides what to
            // refresh.
            getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('deobriga-native-resumed'))", null);
        }, 300);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(RadikalAssistantPlugin.class);
        registerPlugin(DeobrigaApiPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getBridge() == null) {
                    moveTaskToBack(true);
                    return;
                }
                getBridge().getWebView().evaluateJavascript(
                        "window.deobrigaHandleBack ? window.deobrigaHandleBack() : 'navigate'",
                        result -> {
                            // evaluateJavascript hands back the value JSON-encoded, so a string
                            // result keeps its quotes. Any other result, including the default
                            // 'navigate', falls through to WebView history and then to the home
                            // anchor.
                            if ("\"handled\"".equals(result)) return;
                            if ("\"root\"".equals(result)) {
                                moveTaskToBack(true);
                            } else if (getBridge().getWebView().canGoBack()) {
                                getBridge().getWebView().goBack();
                            } else {
                                getBridge().getWebView().loadUrl("https://localhost/index.html#inicio");
                            }
                        });
            }
        });
    }
}
