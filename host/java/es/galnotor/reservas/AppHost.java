package es.galnotor.reservas;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AndroidKeyStoreProvider;

/**
 * Plays the device and the page around the app under Robolectric, for the tests and the start:
 * launches MainActivity as Capacitor joins it, posts the page's messages to the bridge, gives the
 * answers of the scripts the WebView runs, and launches the app's own activities that the app
 * starts. The stand-ins in stubs/ run as separate processes.
 */
class AppHost {
    static final String APK = "target/Reservas-Android.apk";
    static final Signature SIGNER = new Signature("5265736572766173");
    private static final List<Process> STAND_INS = new ArrayList<>();

    final ActivityController<MainActivity> main;
    ActivityController<RadikalAssistantActivity> assistant;
    /** Every script the bridge evaluated in the main WebView: replies and plugin events. */
    final List<String> replies = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    /** Every script the assistant's WebView was asked to run, in order. */
    final List<String> scripts = new ArrayList<>();
    private String seen;
    private String seenScript;
    private int repliesMark;
    private int scriptsMark;
    private int callbackId;
    private long lastPump = System.currentTimeMillis();

    AppHost() throws Exception {
        startStandIns();
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo installed = pm.getPackageInfo("es.galnotor.reservas", PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        installed.signatures = new Signature[] {SIGNER};
        shadowOf(pm).installPackage(installed);
        archive("es.galnotor.reservas", 2, SIGNER);
        // FileProvider keeps the roots it read in a static cache, which would outlive this test's files.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** What the device's package manager reports for the APK that the backend stand-in serves. */
    static void archive(String packageName, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[] {signer};
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String name : new String[] {"deobriga-update.part", "deobriga-update.apk"}) {
            shadowOf(pm).setPackageArchiveInfo(new File(cache, name).getAbsolutePath(), info);
        }
    }

    static synchronized void startStandIns() throws Exception {
        if (!STAND_INS.isEmpty()) return;
        if (!new File(APK).exists()) Files.copy(Paths.get("target/resources.ap_"), Paths.get(APK), StandardCopyOption.REPLACE_EXISTING);
        for (String[] standIn : new String[][] {{"stubs/backend.js", APK, "bookings.example"}, {"stubs/radikal.js", "", "esp.radikalplayers.com"}}) {
            STAND_INS.add(new ProcessBuilder("node", standIn[0], standIn[1]).inheritIO().start());
            waitForPort(standIn[2]);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> STAND_INS.forEach(Process::destroy)));
    }

    private static void waitForPort(String host) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, 443), 200);
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The stand-in for " + host + " did not start");
    }

    WebView web() {
        return main.get().getBridge().getWebView();
    }

    /** The WebView in front: the assistant's while it runs, else the app's. */
    WebView front() {
        return assistant != null && !assistant.get().isFinishing() ? assistantWeb() : web();
    }

    private WebView assistantWeb() {
        return (WebView) field(assistant.get(), "web");
    }

    String status() {
        return assistant == null ? "" : ((android.widget.TextView) field(assistant.get(), "status")).getText().toString();
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts a message to the bridge as the page does. */
    void send(String message) {
        mark();
        ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Posts a plugin call as the page does and returns its callback id. */
    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = "host" + ++callbackId;
        send(new JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
        return id;
    }

    /** Calls a plugin method and waits for its reply: the data of a resolve, or the message of a reject. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = post(pluginId, methodName, options);
        String reply = until(s -> s.contains("\"callbackId\":\"" + id + "\""), 20000);
        if (reply == null) throw new AssertionError("No reply to " + methodName);
        return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
    }

    /** Notes where the replies and scripts that the next action brings begin. */
    private void mark() {
        repliesMark = replies.size();
        scriptsMark = scripts.size();
    }

    /**
     * Runs the app until a reply or assistant script since the last action matches, at most millis
     * of real time; null if none did.
     */
    String until(Predicate<String> match, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            for (int i = repliesMark; i < replies.size(); i++) if (match.test(replies.get(i))) return replies.get(i);
            for (int i = scriptsMark; i < scripts.size(); i++) if (match.test(scripts.get(i))) return scripts.get(i);
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Runs what is due on the main looper one task at a time, with the app's clock kept at real
     * time, noting each script the bridge evaluates and each activity the app starts.
     */
    void pump() {
        long now = System.currentTimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(now - lastPump));
        lastPump = now;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            record();
            while (!looper.isIdle()) {
                looper.runOneTask();
                record();
            }
        } while (launchStarted());
    }

    private void record() {
        String last = shadowOf(web()).getLastEvaluatedJavascript();
        if (last != null && last != seen) replies.add(seen = last);
        last = assistant == null ? null : shadowOf(assistantWeb()).getLastEvaluatedJavascript();
        if (last != null && last != seenScript) scripts.add(seenScript = last);
    }

    /**
     * Notes the activities the app started; one of its own is launched as the device would, and
     * MainActivity comes back when the assistant finishes.
     */
    private boolean launchStarted() {
        boolean launched = false;
        if (assistant != null && assistant.get().isFinishing() && !assistant.get().isDestroyed()) {
            assistant.pause().stop().destroy();
            main.resume();
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(intent);
            if (intent.getComponent() != null && RadikalAssistantActivity.class.getName().equals(intent.getComponent().getClassName())) {
                main.pause();
                assistant = Robolectric.buildActivity(RadikalAssistantActivity.class, intent).setup();
                launched = true;
            }
        }
        return launched;
    }

    /** The WebView in front is now at url: it loads and finishes that page. */
    void page(String url) {
        mark();
        WebView web = front();
        web.loadUrl(url);
        if (web != web()) {
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
    }

    /** Gives the answer of the script the WebView in front is waiting on. */
    void answer(String value) {
        mark();
        shadowOf(front()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    void back(String answer) throws Exception {
        main.get().getOnBackPressedDispatcher().onBackPressed();
        answer(JSONObject.quote(answer));
    }

    /** The app goes to the background and comes back. */
    void resume() {
        mark();
        if (front() == web()) main.pause().resume();
        else assistant.pause().resume();
        pump();
    }
}
