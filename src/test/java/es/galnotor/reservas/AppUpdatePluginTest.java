package es.galnotor.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppUpdate.install through the bridge, downloading from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    private AppHost host;
    private File cached;

    @Before public void start() throws Exception {
        host = new AppHost();
        cached = new File(host.main.get().getCacheDir(), "deobriga-update.apk");
        shadowOf(host.main.get().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void restoreTheServedApk() throws Exception {
        if (!new File(AppHost.APK).exists()) Files.copy(Paths.get("target/resources.ap_"), Paths.get(AppHost.APK));
    }

    private String install() throws Exception {
        JSONObject reply = host.call("AppUpdate", "install", new JSONObject());
        return reply.getBoolean("success") ? "installerOpened" : reply.getJSONObject("error").getString("message");
    }

    @Test public void installDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        host.post("AppUpdate", "addListener", new JSONObject().put("eventName", "progress"));
        assertEquals("installerOpened", install());
        assertNotNull(host.replies.stream().filter(r -> r.contains("\"percent\":")).findFirst().orElse(null));
        Intent installer = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://es.galnotor.reservas.fileprovider/cache/deobriga-update.apk", installer.getData().toString());
        assertTrue(Files.mismatch(cached.toPath(), Paths.get(AppHost.APK)) == -1);
    }

    @Test public void aSecondInstallWhileOneRunsIsRefused() throws Exception {
        String first = host.post("AppUpdate", "install", new JSONObject());
        String second = host.post("AppUpdate", "install", new JSONObject());
        assertNotNull(host.until(r -> r.contains("\"callbackId\":\"" + second + "\"") && r.contains("Ya hay una actualización en curso."), 5000));
        assertNotNull(host.until(r -> r.contains("\"callbackId\":\"" + first + "\"") && r.contains("installerOpened"), 20000));
    }

    @Test public void aMissingApkRejectsAndLeavesNoPartialFile() throws Exception {
        Files.delete(Paths.get(AppHost.APK));
        assertEquals("No se pudo descargar la actualización. Reintenta con conexión.", install());
        assertFalse(new File(host.main.get().getCacheDir(), "deobriga-update.part").exists());
    }

    @Test public void anotherSignerOrAnOlderVersionIsRejectedAndTheOldApkKept() throws Exception {
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        AppHost.archive("es.galnotor.reservas", 2, new Signature("0badc0de"));
        assertEquals("Actualización rechazada: la firma no coincide con Deobriga.", install());
        AppHost.archive("es.galnotor.reservas", 1, AppHost.SIGNER);
        assertEquals("Ya tienes esta versión o una más reciente.", install());
        assertEquals(3, Files.readAllBytes(cached.toPath()).length);
    }

    @Test public void thePermissionPathOpensTheInstallerOnceAllowed() throws Exception {
        shadowOf(host.main.get().getPackageManager()).setCanRequestPackageInstalls(false);
        for (boolean allowed : new boolean[] {false, true}) {
            int before = host.started.size();
            String id = host.post("AppUpdate", "install", new JSONObject());
            for (int i = 0; i < 1000 && host.started.size() == before; i++) {
                host.pump();
                Thread.sleep(10);
            }
            Intent settings = host.started.get(host.started.size() - 1);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            shadowOf(host.main.get().getPackageManager()).setCanRequestPackageInstalls(allowed);
            shadowOf(host.main.get()).receiveResult(settings, Activity.RESULT_OK, null);
            String reply = host.until(r -> r.contains("\"callbackId\":\"" + id + "\""), 5000);
            assertTrue(reply, reply.contains(allowed ? "installerOpened" : "Permite instalar actualizaciones de Deobriga"));
        }
    }
}
