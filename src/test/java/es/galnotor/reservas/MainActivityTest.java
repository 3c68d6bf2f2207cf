/*
 * Builds a fresh AppHost before each test and drives MainActivity through it: the first page load,
 * resumes with and without a pending payment return, and Back presses answered by the page. Each
 * test reads the outcome from the WebView URL, from the activity's shadow or from the replies of
 * the bridge plugins.
 */
package es.galnotor.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the resume and the Back key, through MainActivity as Capacitor joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost host;

    @Before public void start() throws Exception {
        host = new AppHost();
    }

    /**
     * Each plugin answers, so all three are registered. AppUpdate and DeobrigaApi resolve with
     * data, while RadikalAssistant rejects readLeagueScore because the host starts on the local
     * root, not an admin page.
     */
    @Test public void startRegistersThePluginsAndShowsTheLocalPage() throws Exception {
        assertEquals("https://localhost", host.web().getUrl());
        JSONObject version = host.call("AppUpdate", "installedVersion", new JSONObject());
        assertEquals("1.0", version.getJSONObject("data").getString("version"));
        assertEquals(1, version.getJSONObject("data").getLong("versionCode"));
        JSONObject payments = host.call("DeobrigaApi", "paymentReturn", new JSONObject());
        assertEquals(0, payments.getJSONObject("data").getJSONArray("registrationIds").length());
        JSONObject score = host.call("RadikalAssistant", "readLeagueScore", new JSONObject());
        assertEquals("Abre el marcador desde administración.", score.getJSONObject("error").getString("message"));
    }

    @Test public void resumeGoesBackToTheShellOnlyWithPendingPaymentsAwayFromIt() throws Exception {
        host.resume();
        assertNotNull(host.until(s -> s.contains("deobriga-native-resumed"), 3000));

        // Saved with commit, which writes synchronously, so the pending ID is in place before the
        // next resume.
        host.main.get().getSharedPreferences("deobriga-payment-return", Context.MODE_PRIVATE).edit()
                .putString("ids", "[\"0a1b2c3d-0000-4000-8000-000000000001\"]").putLong("openedAt", System.currentTimeMillis()).commit();
        host.page("https://localhost/index.html");
        host.resume();
        assertNotNull(host.until(s -> s.contains("deobriga-native-resumed"), 3000));

        host.page("https://localhost/admin.html");
        host.resume();
        // A predicate that never holds just waits the full 700 ms, giving the move to the
        // registrations page time to happen before the URL is read.
        host.until(s -> false, 700);
        assertEquals("https://localhost/index.html?inscripciones=1", host.web().getUrl());
    }

    @Test public void backFollowsThePageAnswer() throws Exception {
        host.page("https://localhost/admin.html");
        host.back("handled");
        assertEquals("https://localhost/admin.html", host.web().getUrl());
        assertFalse(shadowOf(host.main.get()).isTaskMovedToBack());

        // With history, navigate goes back one step. Without history, the next case loads the
        // inicio anchor of index.html instead.
        shadowOf(host.web()).setCanGoBack(true);
        host.back("navigate");
        assertEquals(1, shadowOf(host.web()).getGoBackInvocations());

        shadowOf(host.web()).setCanGoBack(false);
        host.back("navigate");
        assertEquals("https://localhost/index.html#inicio", host.web().getUrl());

        host.back("root");
        assertTrue(shadowOf(host.main.get()).isTaskMovedToBack());
    }
}
