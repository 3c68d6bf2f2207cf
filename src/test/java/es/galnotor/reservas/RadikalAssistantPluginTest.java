/*
 * Calls RadikalAssistant through the bridge from the admin page and reduces each reply to its
 * rejection message or resolved. readLeagueScore is tried before and after a sign-in that puts a
 * Radikal session cookie into the WebView cookie store. open and openBatch are tried with good and
 * bad registrations, tokens and batches, and each success is checked through the Intent that was
 * started.
 */
package es.galnotor.reservas;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RadikalAssistant through the bridge, against the Radikal and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RadikalAssistantPluginTest {
    private static final String ID = "0a1b2c3d-0000-4000-8000-00000000000";
    private AppHost host;

    @Before public void start() throws Exception {
        host = new AppHost();
        host.page("https://localhost/admin.html");
    }

    /**
     * Turns a reply into its error message, or into resolved when there is no error, so one
     * assertEquals covers both outcomes.
     */
    private String error(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call("RadikalAssistant", method, options);
        return reply.has("error") ? reply.getJSONObject("error").getString("message") : "resolved";
    }

    private static JSONObject score(String competition, String round, String match) throws Exception {
        return new JSONObject().put("competitionId", competition).put("round", round).put("externalId", match);
    }

    /** Signs in to the Radikal stand-in as the WebView does, leaving its session cookie in the cookie store. */
    private static void signIn() throws Exception {
        // Redirects are not followed, so the Set-Cookie header comes from the login response
        // itself. It is then copied into CookieManager for the Radikal origin.
        HttpURLConnection c = (HttpURLConnection) new URL("https://esp.radikalplayers.com/login.php").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("login=club.deobriga&password=dianas-2026".getBytes(StandardCharsets.UTF_8));
        }
        CookieManager.getInstance().setCookie("https://esp.radikalplayers.com", c.getHeaderField("Set-Cookie"));
    }

    @Test public void readLeagueScoreFindsTheMatchWithTheSessionCookies() throws Exception {
        String message = "Radikal no permite consultar el marcador con la sesión actual.";
        assertEquals(message, error("readLeagueScore", score("3120", "1", "70011")));
        signIn();
        JSONObject match = host.call("RadikalAssistant", "readLeagueScore", score("3120", "1", "70011")).getJSONObject("data");
        assertEquals("{\"EncID\":\"70011\",\"Loc\":\"Deobriga A\",\"Vis\":\"Lucus Dardos\",\"PtsLoc\":\"7\",\"PtsVis\":\"5\",\"Status\":\"Finalizado\"}", match.toString());
        assertEquals("No se encuentra este partido en Radikal.", error("readLeagueScore", score("3120", "1", "99999")));
        // Match 70021 in round 2 is reported as ambiguous rather than picked.
        assertEquals("Partido ambiguo en Radikal.", error("readLeagueScore", score("3120", "2", "70021")));
        // A non-numeric match ID gets the same message as a call made from outside the admin page,
        // which is checked next from index.html.
        assertEquals("Abre el marcador desde administración.", error("readLeagueScore", score("3120", "1", "7001a")));
        host.page("https://localhost/index.html");
        assertEquals("Abre el marcador desde administración.", error("readLeagueScore", score("3120", "1", "70011")));
    }

    @Test public void openChecksThePreparationAndStartsTheAssistant() throws Exception {
        JSONObject open = new JSONObject().put("registrationId", ID + "2").put("adminToken", "admin-token");
        assertEquals("resolved", error("open", open));
        Intent started = host.started.get(0);
        assertEquals(RadikalAssistantActivity.class.getName(), started.getComponent().getClassName());
        // The preparation handed to the activity carries the team name, and the token passes
        // unchanged.
        assertEquals("Os Dardos", new JSONObject(started.getStringExtra("preparation")).getString("teamName"));
        assertEquals("admin-token", started.getStringExtra("adminToken"));

        // open is changed in place, so each line keeps the earlier edits. The expired-token case
        // still names ID 9, yet the token message is the one reported.
        assertEquals("Guarda una ID distinta para cada socio antes de abrir el asistente.", error("open", open.put("registrationId", ID + "5")));
        assertEquals("Guarda primero el nombre del equipo en la solicitud.", error("open", open.put("registrationId", ID + "6")));
        assertEquals("No existe esa solicitud.", error("open", open.put("registrationId", ID + "9")));
        assertEquals("La sesión de administración ha caducado. Vuelve a entrar.", error("open", open.put("adminToken", "old")));
        // post sends the call without waiting and returns its callback id. While that call is in
        // flight, a second open is refused, and the test then waits for the first reply.
        String first = host.post("RadikalAssistant", "open", open);
        assertEquals("Ya se está abriendo una solicitud.", error("open", open));
        host.until(r -> r.contains("\"callbackId\":\"" + first + "\""), 5000);
    }

    @Test public void openBatchStartsTheAssistantForTwoToSixRegistrations() throws Exception {
        JSONObject batch = new JSONObject().put("registrationIds", new JSONArray().put(ID + "3").put(ID + "4")).put("adminToken", "admin-token");
        assertEquals("resolved", error("openBatch", batch));
        assertEquals(2, new JSONObject(host.started.get(0).getStringExtra("preparation")).getJSONArray("registrations").length());

        // Two copies of one ID make a mismatched batch, and a malformed ID makes an invalid
        // request.
        assertEquals("El lote no coincide.", error("openBatch", batch.put("registrationIds", new JSONArray().put(ID + "3").put(ID + "3"))));
        assertEquals("Solicitud no válida.", error("openBatch", batch.put("registrationIds", new JSONArray().put(ID + "3").put("x"))));
        // One or seven copies of the same ID fail on the count, which must be two to six, rather
        // than on the repeat.
        for (int count : new int[] {1, 7}) {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < count; i++) ids.put(ID + "3");
            assertEquals("Abre el lote desde la bandeja de administración.", error("openBatch", batch.put("registrationIds", ids)));
        }
    }
}
