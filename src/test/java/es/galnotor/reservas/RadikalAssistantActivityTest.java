/*
 * Opens RadikalAssistantActivity through the RadikalAssistant bridge calls and plays the shop page
 * by hand. Each script the activity evaluates is answered with a JSON stage result, and the test
 * then checks the next script, the status text, the started intents or the saved state. The four
 * tests cover a single claim up to PayPal and its repeat, an alert and a timed-out stage, a batch
 * of two, and the saved Radikal access.
 */
package es.galnotor.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * RadikalAssistantActivity opened through the bridge, with the shop page's script
 * answers given as the page would return them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RadikalAssistantActivityTest {
    /**
     * One digit short of a full registration ID. Each use appends a digit to pick the
     * registration.
     */
    private static final String ID = "0a1b2c3d-0000-4000-8000-00000000000";
    private static final String SHOP = "https://esp.radikalplayers.com/shop/index.php?type_id=5";
    private static final String PAYPAL = "https://www.paypal.com/cgi-bin/webscr?cmd=_ap-payment&paykey=AP-7Q2K9D";
    private AppHost host;

    @Before public void start() throws Exception {
        host = new AppHost();
        host.page("https://localhost/admin.html");
    }

    /**
     * open sends one registrationId and openBatch sends a registrationIds array, both with the
     * admin token. The first radikalCheckoutStep( script after the shop loads shows the activity
     * has begun asking the page.
     */
    private void open(String method, Object ids) throws Exception {
        host.call("RadikalAssistant", method, new JSONObject().put(method.equals("open") ? "registrationId" : "registrationIds", ids).put("adminToken", "admin-token"));
        host.page(SHOP);
        assertNotNull(host.until(s -> s.contains("radikalCheckoutStep("), 3000));
    }

    /** Answers the step the page is waiting on with stage, then waits for a script that holds expected. */
    private String answer(String stage, String expected) throws Exception {
        host.answer(new JSONObject().put("stage", stage).put("message", stage).toString());
        // A null expected returns at once. An empty one matches any script, so it only waits for
        // the next one, as after the added stage.
        return expected == null ? null : host.until(s -> s.contains(expected), 4000);
    }

    /** The registrations of the backend stand-in, as its preparations give them. */
    private static JSONArray registrations() throws Exception {
        // The path resolves against the working directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), "UTF-8")).getJSONArray("registrations");
    }

    /** The app starts the assistant with this preparation and token; its claim stops with status. */
    private void assertClaimStops(JSONObject preparation, String token, String status) throws Exception {
        // Started straight with an Intent, past the plugin's checks, so a stale token or a changed
        // registration must be caught by the activity itself.
        host.main.get().startActivity(new Intent(host.main.get(), RadikalAssistantActivity.class).putExtra("preparation", preparation.toString()).putExtra("adminToken", token));
        host.pump();
        host.page(SHOP);
        assertNotNull(host.until(s -> s.contains("radikalCheckoutStep("), 3000));
        answer("selected", null);
        awaitStatus(status);
    }

    private void awaitStatus(String text) throws Exception {
        // Polls up to 500 times with a 10 ms sleep, about five seconds, pumping the host between
        // checks.
        for (int i = 0; i < 500 && !host.status().equals(text); i++) {
            host.pump();
            Thread.sleep(10);
        }
        assertEquals(text, host.status());
    }

    @Test public void singleClaimsOnceAddsAndOpensPayPal() throws Exception {
        open("open", ID + "1");
        String add = answer("selected", "\"addAllowed\":true");
        assertTrue(add.contains("\"phase\":\"selected\""));
        answer("added", "");
        host.page("https://esp.radikalplayers.com/shop/transaction.php");
        assertNotNull(host.until(s -> s.contains("\"phase\":\"checkout-wait\""), 3000));
        // The paypal stage carries the payment URL, which the activity opens as the data of the
        // last intent started.
        host.answer(new JSONObject().put("stage", "paypal").put("message", "PayPal").put("url", PAYPAL).toString());
        host.pump();
        assertEquals(PAYPAL, host.started.get(host.started.size() - 1).getDataString());

        // Coming back from PayPal finishes the assistant. It also leaves exactly this registration
        // in the payment-return list that DeobrigaApi reports.
        host.resume();
        assertTrue(host.assistant.get().isFinishing());
        JSONArray pending = host.call("DeobrigaApi", "paymentReturn", new JSONObject()).getJSONObject("data").getJSONArray("registrationIds");
        assertEquals("[\"" + ID + "1\"]", pending.toString());

        host.page("https://localhost/admin.html");
        open("open", ID + "1");
        answer("selected", null);
        awaitStatus("Esta solicitud ya se intentó preparar. Revisa carrito y pedidos de Radikal; no añadiré un duplicado.");

        assertClaimStops(registrations().getJSONObject(0), "old", "La sesión de administración ha caducado. Vuelve a entrar.");
    }

    @Test public void anAlertPausesAHeldStageStopsAndARecreatedActivityWaits() throws Exception {
        open("open", ID + "2");
        WebView web = (WebView) AppHost.field(host.assistant.get(), "web");
        shadowOf(web).getWebChromeClient().onJsAlert(web, SHOP, "Plazas agotadas", new JsResult(result -> { }));
        assertEquals("Radikal ha mostrado un aviso. Revisa el mensaje antes de continuar.", host.status());
        // With the alert up, answering the member stage brings no further step within four
        // seconds, so answer returns null. Only the next button resumes the claim.
        assertNull(answer("member", "radikalCheckoutStep("));
        ((Button) AppHost.field(host.assistant.get(), "next")).performClick();
        assertNotNull(host.until(s -> s.contains("radikalCheckoutStep("), 3000));

        host.answer("{\"stage\":\"map-result\",\"message\":\"Diana localizada\"}");
        // Moving the clock 46 seconds ahead while the map-result stage is held stops the claim
        // with the message for a board found without its play button.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
        host.pump();
        assertTrue(host.status().startsWith("He localizado la diana, pero no he podido identificar su botón Jugar aquí."));

        // After recreation the shop loads, but no step is asked within 1.5 s: the activity waits
        // instead of resuming on its own.
        host.assistant.recreate();
        host.page(SHOP);
        assertNull(host.until(s -> s.contains("radikalCheckoutStep("), 1500));
    }

    @Test public void batchClaimsAllAndCountsItsLines() throws Exception {
        open("openBatch", new JSONArray().put(ID + "3").put(ID + "4"));
        // With two registrations, the select step allows the add with no lines counted yet.
        // Loading the cart page then counts one line and waits for confirmation.
        assertTrue(answer("selected", "\"addAllowed\":true").contains("\"batchAdded\":0"));
        host.page("https://esp.radikalplayers.com/shop/carrito.php");
        assertNotNull(host.until(s -> s.contains("\"batchAwaiting\":true") && s.contains("\"batchAdded\":1"), 3000));
        assertNotNull(answer("batch-confirmed", "\"batchAwaiting\":false"));
        assertNotNull(answer("batch-line-complete", "\"batchLineIndex\":1"));

        JSONArray registrations = registrations();
        // Registration 1 as it is, plus registration 4 with its board changed to Diana 4, makes a
        // batch the activity rejects as changed.
        JSONObject changed = new JSONObject().put("registrations", new JSONArray().put(registrations.get(1)).put(registrations.getJSONObject(4).put("board", "Diana 4")));
        assertClaimStops(changed, "admin-token", "Una inscripción ha cambiado. Vuelve a la bandeja.");
    }

    private void saveInDialog(String login, String password) throws Exception {
        host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Children 1 and 2 of the form hold the login and password.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText(login);
        ((EditText) form.getChildAt(2)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            host.pump();
            Thread.sleep(10);
        }
        assertEquals("Acceso guardado en este móvil. Se usará únicamente para iniciar sesión en Radikal.", host.status());
    }

    @Test public void savedAccessIsSavedChangedForgottenAndSentOnce() throws Exception {
        open("open", ID + "2");
        Button access = (Button) AppHost.field(host.assistant.get(), "access");
        access.performClick();
        saveInDialog("club.deobriga", "dianas-2026");
        // With an access saved, the button offers a list instead of the form. Item 0 changes the
        // access and item 1 forgets it.
        access.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        saveInDialog("club.nuevo", "clave-nueva");
        assertEquals("club.nuevo", RadikalLoginVault.load(host.assistant.get()).getString("login"));
        access.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        awaitStatus("Acceso automático olvidado. La sesión actual de Radikal no se ha cerrado.");
        assertFalse(RadikalLoginVault.has(host.assistant.get()));

        RadikalLoginVault.save(host.assistant.get(), "club.deobriga", "dianas-2026");
        host.page("https://esp.radikalplayers.com/login.php");
        ((Button) AppHost.field(host.assistant.get(), "next")).performClick();
        assertNotNull(host.until(s -> s.contains("radikalCheckoutStep("), 3000));
        // On the login page, the login stage makes the activity ask radikalLoginState(). Answering
        // ready makes it send the saved access, already marked pending.
        assertNotNull(answer("login", "radikalLoginState();"));
        host.answer("\"ready\"");
        String sent = host.until(s -> s.contains("radikalSavedLogin("), 3000);
        assertTrue(sent.contains("\"password\":\"dianas-2026\"") && RadikalLoginVault.pending(host.assistant.get()));
        host.answer("true");
        assertNotNull(host.until(s -> s.contains("radikalCheckoutStep("), 3000));
        // A second login stage in the same run does not send the password again.
        assertNull(answer("login", "radikalSavedLogin("));

        host.assistant.get().finish();
        open("open", ID + "2");
        answer("login", null);
        // The pending mark outlives the finished activity, so a new run refuses the automatic
        // login while the mark is set.
        awaitStatus("El último acceso automático no se confirmó. Entra manualmente o vuelve a guardar la contraseña para evitar intentos repetidos.");
    }
}
