package es.galnotor.reservas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): MainActivity under Robolectric, with the page's and the device's part played
 * on standard input, one line each: a JSON message as the page posts it to androidBridge;
 * "page URL"; "back ANSWER"; "resume"; "js VALUE" (the answer of the script that the WebView in
 * front waits on); "cookie NAME=VALUE" (a Radikal session cookie in the WebView's cookie store).
 * It prints every reply and event of the bridge, every intent the app starts, the assistant's
 * status and each script the assistant runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void run() throws Exception {
        AppHost host = new AppHost();
        // The device lets the app install packages, so that AppUpdate.install reaches the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("started: " + host.web().getUrl());
        int replies = 0, intents = 0, scripts = 0;
        String status = "";
        // A line is taken once the app has been quiet for a second, so that piped lines wait for
        // the replies and scripts of the lines before them.
        long quietSince = System.currentTimeMillis();
        while (true) {
            String line = System.currentTimeMillis() - quietSince < 1000 ? null : lines.poll(20, TimeUnit.MILLISECONDS);
            if ("\u0004".equals(line)) break;
            try {
                if (line != null) handle(host, line.trim());
                host.pump();
                Thread.sleep(10);
            } catch (Exception error) {
                System.out.println("error: " + error);
            }
            if (line != null || replies < host.replies.size() || intents < host.started.size() || scripts < host.scripts.size()) quietSince = System.currentTimeMillis();
            for (; replies < host.replies.size(); replies++) System.out.println("bridge: " + host.replies.get(replies));
            for (; intents < host.started.size(); intents++) System.out.println("intent: " + describe(host.started.get(intents)));
            if (!status.equals(host.status())) System.out.println("assistant: " + (status = host.status()));
            for (; scripts < host.scripts.size(); scripts++) {
                String script = host.scripts.get(scripts);
                System.out.println("js? " + script.substring(script.lastIndexOf('\n') + 1));
            }
        }
    }

    private static void handle(AppHost host, String line) throws Exception {
        String argument = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("{")) host.send(line);
        else if (line.startsWith("page ")) host.page(argument);
        else if (line.startsWith("back ")) host.back(argument);
        else if (line.equals("resume")) host.resume();
        else if (line.startsWith("js ")) host.answer(argument);
        else if (line.startsWith("cookie ")) CookieManager.getInstance().setCookie("https://esp.radikalplayers.com", argument);
        else if (!line.isEmpty()) System.out.println("unknown: " + line);
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toUri(0));
        Bundle extras = intent.getExtras();
        if (extras != null) for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Intent) text.append(' ').append(key).append('=').append(describe((Intent) value));
            if (value instanceof Uri) text.append(' ').append(key).append('=').append(value);
        }
        return text.toString();
    }
}
