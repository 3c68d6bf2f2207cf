package es.galnotor.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** DeobrigaApi through the bridge, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeobrigaApiPluginTest {
    private static final String REGISTRATION = "0a1b2c3d-0000-4000-8000-000000000001";
    private AppHost host;

    @Before public void start() throws Exception {
        host = new AppHost();
    }

    private JSONObject request(String method, String path, String authorization, String body) throws Exception {
        JSONObject headers = new JSONObject().put("Authorization", authorization).put("X-Deobriga-Device", "test-device");
        return host.call("DeobrigaApi", "request", new JSONObject().put("method", method).put("path", path).put("headers", headers).put("body", body));
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    @Test public void requestProxiesToTheBackendAndRefusesWhatItMustNot() throws Exception {
        JSONObject get = request("GET", "/api/admin/tournament-registrations/" + REGISTRATION + "/radikal-preparation", "Bearer admin-token", "").getJSONObject("data");
        assertEquals(200, get.getInt("status"));
        assertEquals("Diana 3", new JSONObject(get.getString("body")).getString("board"));
        JSONObject post = request("POST", "/api/admin/radikal-batch/preparation", "Bearer admin-token",
                "{\"registrationIds\":[\"" + REGISTRATION + "\",\"0a1b2c3d-0000-4000-8000-000000000003\"]}").getJSONObject("data");
        assertEquals(2, new JSONObject(post.getString("body")).getJSONArray("registrations").length());
        JSONObject denied = request("GET", "/api/admin/tournament-registrations/" + REGISTRATION + "/radikal-preparation", "Bearer other", "").getJSONObject("data");
        assertEquals(401, denied.getInt("status"));
        assertTrue(new JSONObject(denied.getString("body")).has("error"));

        assertEquals("Petición no válida.", error(request("GET", "/admin/x", "", "")));
        assertEquals("Petición no válida.", error(request("GET", "/api/%2e%2e/admin", "", "")));
        assertEquals("Petición no válida.", error(request("TRACE", "/api/x", "", "")));
        assertEquals("Cabecera no válida.", error(request("GET", "/api/x", "Bearer a\r\nX-Other: b", "")));
        host.page("http://localhost/");
        assertEquals("Origen no autorizado.", error(request("GET", "/api/x", "", "")));
    }

    @Test public void openExternalOpensOnlyExternalHttpsLinks() throws Exception {
        host.call("DeobrigaApi", "openExternal", new JSONObject().put("url", "https://www.radikalplayers.com/torneos"));
        Intent view = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.radikalplayers.com/torneos"), view.getData());
        for (String url : new String[] {"https://localhost/admin.html", "http://example.org/", "https://user@example.org/"}) {
            assertEquals("Enlace no permitido.", error(host.call("DeobrigaApi", "openExternal", new JSONObject().put("url", url))));
        }
        assertEquals(1, host.started.size());
    }

    @Test public void paymentReturnListsAcknowledgesAndExpires() throws Exception {
        host.main.get().getSharedPreferences("deobriga-payment-return", Context.MODE_PRIVATE).edit()
                .putString("ids", "[\"a\",\"b\",\"a\"]").putLong("openedAt", System.currentTimeMillis()).commit();
        assertEquals("[\"a\",\"b\",\"a\"]", host.call("DeobrigaApi", "paymentReturn", new JSONObject()).getJSONObject("data").getJSONArray("registrationIds").toString());
        assertEquals("[\"b\"]", host.call("DeobrigaApi", "paymentReturn", new JSONObject().put("acknowledge", "a")).getJSONObject("data").getJSONArray("registrationIds").toString());
        host.main.get().getSharedPreferences("deobriga-payment-return", Context.MODE_PRIVATE).edit()
                .putLong("openedAt", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        assertEquals(0, host.call("DeobrigaApi", "paymentReturn", new JSONObject()).getJSONObject("data").getJSONArray("registrationIds").length());
    }

    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void shareImageWritesTheStoryAndOpensTheChooser() throws Exception {
        File stories = new File(host.main.get().getCacheDir(), "deobriga-stories");
        stories.mkdirs();
        File old = new File(stories, "Deobriga-historia-1.png");
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        JSONObject story = new JSONObject().put("base64", png(1080, 1920));
        assertEquals("Abre las historias desde administración.", error(host.call("DeobrigaApi", "shareImage", story)));

        host.page("https://localhost/admin.html");
        assertEquals("No se pudo preparar la imagen para compartir.", error(host.call("DeobrigaApi", "shareImage", new JSONObject().put("base64", png(1080, 1080)))));
        assertEquals(1, stories.list().length);

        assertTrue(host.call("DeobrigaApi", "shareImage", story).getBoolean("success"));
        assertFalse(old.exists());
        assertEquals(1, stories.list().length);
        Intent chooser = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://es.galnotor.reservas.fileprovider/cache/deobriga-stories/" + stories.list()[0], send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
