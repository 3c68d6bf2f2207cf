/*
 * Exposes three bridge methods to the web page, each of which checks the calling page and its
 * arguments first. One reads a single match score from a remote league calendar page, reusing the
 * WebView's cookies. The other two fetch preparation data for one or several registrations from
 * the bookings API and, once validated, launch RadikalAssistantActivity with that JSON and the
 * admin token. Checks run on the UI thread, network work on a named background thread, and results
 * go back through the PluginCall. Every response body is read through readLimited, which caps its
 * size.
 */
package es.galnotor.reservas;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@CapacitorPlugin(name = "RadikalAssistant")
public class RadikalAssistantPlugin extends Plugin {
    /**
     * Base for both API requests; the bearer token is sent only to this origin.
     */
    private static final String ORIGIN = "https://bookings.example";
    /**
     * Lets at most one open or openBatch request run at a time. It is set on the UI thread before
     * the worker starts and cleared on the UI thread on both success and failure, so every read
     * and write stays on one thread.
     */
    private boolean opening = false;

    @PluginMethod
    public void readLeagueScore(PluginCall call) {
        // WebView methods such as getUrl must run on the UI thread, so the checks happen there
        // before any worker starts.
        getActivity().runOnUiThread(() -> {
            Uri page = Uri.parse(getBridge().getWebView().getUrl());
            String compId = call.getString("competitionId", "");
            String round = call.getString("round", "");
            String matchId = call.getString("externalId", "");
            // Only the admin page may ask, and all three ids must be short digit strings, which
            // also keeps them safe to paste into the query string. For example, round 7 passes,
            // while 7a or an empty value is rejected.
            if (!DeobrigaApiPlugin.isLocalPage(page) || !"/admin.html".equals(page.getPath())
                    || !compId.matches("[0-9]{1,10}") || !round.matches("[0-9]{1,4}")
                    || !matchId.matches("[0-9]{1,10}")) {
                call.reject("Abre el marcador desde administración.");
                return;
            }
            // Cookies are read on the UI thread and captured by the worker, so the request carries
            // whatever session the WebView holds for that page.
            String cookies = CookieManager.getInstance().getCookie("https://esp.radikalplayers.com/competiciones.calendario.php");
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(
                            "https://esp.radikalplayers.com/competiciones.calendario.php?compid=" + compId
                                    + "&tipo=LIGA&catno=0&catname=General&ident=0").openConnection();
                    // Redirects are not followed, so a redirect (for example to a login page)
                    // yields a non-200 code and the session error below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    if (cookies != null && !cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    if (connection.getResponseCode() != 200) throw new Exception("Radikal no permite consultar el marcador con la sesión actual.");
                    String source;
                    try (InputStream input = connection.getInputStream()) { source = readLimited(input, 2_000_000); }
                    // The schedule is embedded as a JavaScript literal. The regex takes everything
                    // from the first [ or { after var jornadas = up to the last ] or } followed by
                    // a semicolon on the same line. JSONTokener then parses that text.
                    Matcher literal = Pattern.compile("var\\s+jornadas\\s*=\\s*([\\[{][^\\r\\n]*[\\]}]);").matcher(source);
                    if (!literal.find()) throw new Exception("Radikal no muestra el calendario con la sesión actual.");
                    Object parsed = new JSONTokener(literal.group(1)).nextValue();
                    // The literal may be an object keyed by round, where round "7" looks up key
                    // "7". It may also be an array indexed by round number, where 7 takes element
                    // 7. Anything else, or a missing round, gives no rows.
                    JSONArray rows = parsed instanceof JSONObject
                            ? ((JSONObject) parsed).optJSONArray(round)
                            : parsed instanceof JSONArray ? ((JSONArray) parsed).optJSONArray(Integer.parseInt(round)) : null;
                    JSONObject score = null;
                    if (rows != null) {
                        // Every row is scanned, so two rows with the same EncID are rejected
                        // instead of the first one being taken silently.
                        for (int index = 0; index < rows.length(); index++) {
                            JSONObject row = rows.optJSONObject(index);
                            if (row != null && matchId.equals(row.optString("EncID"))) {
                                if (score != null) throw new Exception("Partido ambiguo en Radikal.");
                                score = row;
                            }
                        }
                    }
                    if (score == null) throw new Exception("No se encuentra este partido en Radikal.");
                    JSObject result = new JSObject();
                    // Only these six fields are returned, each as a string; a missing field
                    // becomes an empty string.
                    for (String key : new String[]{"EncID", "Loc", "Vis", "PtsLoc", "PtsVis", "Status"}) result.put(key, score.optString(key));
                    call.resolve(result);
                } catch (Exception error) {
                    // The rejection carries the exception's message, so each text thrown above
                    // reaches the page as is.
                    call.reject(error.getMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }, "radikal-league-score").start();
        });
    }

    @PluginMethod
    public void open(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Uri page = Uri.parse(getBridge().getWebView().getUrl());
            String registrationId = call.getString("registrationId", "");
            String token = call.getString("adminToken", "");
            // open is allowed only from the admin or home pages. registrationId must be 36 hex
            // digits or dashes, the length of a UUID. The token must be non-empty and free of line
            // breaks, because it is written into a request header.
            if (!DeobrigaApiPlugin.isLocalPage(page)
                    || !("/admin".equals(page.getPath()) || "/admin.html".equals(page.getPath())
                    || "/".equals(page.getPath()) || "/index.html".equals(page.getPath()))
                    || !registrationId.matches("[a-fA-F0-9-]{36}")
                    || token.isEmpty() || token.contains("\n") || token.contains("\r")) {
                call.reject("Abre el asistente desde tu bandeja de inscripciones o administración en la aplicación.");
                return;
            }
            // A second request while one is in flight is refused, not queued.
            if (opening) {
                call.reject("Ya se está abriendo una solicitud.");
                return;
            }
            opening = true;
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(
                            ORIGIN + "/api/admin/tournament-registrations/" + registrationId + "/radikal-preparation"
                    ).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    int status = connection.getResponseCode();
                    String response;
                    // Error bodies are read as well, because the server's JSON error text becomes
                    // the rejection message. A missing stream is a failure of its own.
                    try (InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                        if (input == null) throw new Exception("No se pudo comprobar la solicitud.");
                        response = readLimited(input, 16_384);
                    }
                    // readLimited allows 16,384 bytes, but the decoded text must also stay at or
                    // below 16,000 characters.
                    if (response.length() > 16_000) throw new Exception("Respuesta inesperada del servidor.");
                    JSONObject preparation = new JSONObject(response);
                    if (status != 200) throw new Exception(preparation.optString("error", "La sesión ha caducado."));
                    JSONArray players = preparation.optJSONArray("players");
                    // The format sets the expected player count: individual 1, pairs 2, triples 3,
                    // and teams uses teamSize. An unknown format gives 0, which fails the 1 to 8
                    // check below, as does teams with teamSize 9. The players array must have
                    // exactly that many entries.
                    int groupSize = "individual".equals(preparation.optString("format")) ? 1
                            : "pairs".equals(preparation.optString("format")) ? 2
                            : "triples".equals(preparation.optString("format")) ? 3
                            : "teams".equals(preparation.optString("format")) ? preparation.optInt("teamSize") : 0;
                    if (players == null || groupSize < 1 || groupSize > 8 || players.length() != groupSize) {
                        throw new Exception("Modalidad o integrantes no válidos.");
                    }
                    // Any group of two or more needs a non-blank teamName before the assistant
                    // opens.
                    if (groupSize > 1 && preparation.optString("teamName", "").trim().isEmpty()) {
                        throw new Exception("Guarda primero el nombre del equipo en la solicitud.");
                    }
                    HashSet<String> uniquePlayers = new HashSet<>();
                    // Each playerId must be 5 to 20 uppercase letters or digits. HashSet.add
                    // returns false on a repeat, so duplicate IDs are rejected too.
                    for (int index = 0; index < players.length(); index++) {
                        String playerId = players.getJSONObject(index).optString("playerId");
                        if (!playerId.matches("[A-Z0-9]{5,20}") || !uniquePlayers.add(playerId)) {
                            throw new Exception("Guarda una ID distinta para cada socio antes de abrir el asistente.");
                        }
                    }
                    // The activity is started and the call resolved back on the UI thread, where
                    // opening is cleared first.
                    getActivity().runOnUiThread(() -> {
                        opening = false;
                        Intent intent = new Intent(getActivity(), RadikalAssistantActivity.class);
                        intent.putExtra("preparation", preparation.toString());
                        intent.putExtra("adminToken", token);
                        getActivity().startActivity(intent);
                        call.resolve(new JSObject().put("opened", true));
                    });
                } catch (Exception error) {
                    getActivity().runOnUiThread(() -> {
                        opening = false;
                        call.reject(error.getMessage());
                    });
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }, "radikal-preparation").start();
        });
    }

    @PluginMethod
    public void openBatch(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Uri page = Uri.parse(getBridge().getWebView().getUrl());
            JSArray registrationIds = call.getArray("registrationIds");
            String token = call.getString("adminToken", "");
            // A batch needs 2 to 6 ids and a single-line, non-empty token. The page only has to be
            // local; its path is not checked.
            if (!DeobrigaApiPlugin.isLocalPage(page) || registrationIds == null || registrationIds.length() < 2
                    || registrationIds.length() > 6 || token.isEmpty() || token.contains("\r") || token.contains("\n")) {
                call.reject("Abre el lote desde la bandeja de administración.");
                return;
            }
            // Every id is checked against the same UUID-shaped pattern before any network work.
            // optString turns a non-string entry into text, which then has to match.
            for (int index = 0; index < registrationIds.length(); index++) {
                if (!registrationIds.optString(index).matches("[a-fA-F0-9-]{36}")) {
                    call.reject("Solicitud no válida.");
                    return;
                }
            }
            if (opening) {
                call.reject("Ya se está abriendo una solicitud.");
                return;
            }
            opening = true;
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(ORIGIN + "/api/admin/radikal-batch/preparation").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        // The ids go out as {"registrationIds": [...]} encoded in UTF-8.
                        output.write(new JSONObject().put("registrationIds", registrationIds).toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    String response;
                    try (InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                        if (input == null) throw new Exception("No se pudo comprobar el lote.");
                        // Batch responses may be up to 64 KiB, four times the single-registration
                        // cap.
                        response = readLimited(input, 65_536);
                    }
                    JSONObject preparation = new JSONObject(response);
                    if (status != 200) throw new Exception(preparation.optString("error", "No se pudo comprobar el lote."));
                    // The server must return one registration per requested id. Only the count is
                    // compared, not the ids themselves.
                    if (preparation.getJSONArray("registrations").length() != registrationIds.length()) {
                        throw new Exception("El lote no coincide.");
                    }
                    getActivity().runOnUiThread(() -> {
                        opening = false;
                        Intent intent = new Intent(getActivity(), RadikalAssistantActivity.class);
                        intent.putExtra("preparation", preparation.toString());
                        intent.putExtra("adminToken", token);
                        getActivity().startActivity(intent);
                        call.resolve(new JSObject().put("opened", true));
                    });
                } catch (Exception error) {
                    getActivity().runOnUiThread(() -> {
                        opening = false;
                        call.reject(error.getMessage());
                    });
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }, "radikal-batch-preparation").start();
        });
    }

    /**
     * Reads the stream in 4 KiB chunks and throws as soon as the running total would pass
     * maxBytes, so the buffer never grows past the cap. For example, with maxBytes 16,384, four
     * full chunks fit exactly, and a fifth would make 20,480 and throws. The bytes are decoded as
     * UTF-8 only once the stream ends.
     */
    static String readLimited(InputStream input, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > maxBytes) throw new Exception("Respuesta demasiado grande.");
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
