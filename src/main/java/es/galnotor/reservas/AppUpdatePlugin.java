/*
 * Lets the bundled web page read the installed app version, and fetch, check and hand a newer APK
 * to the Android package installer. install checks the calling page on the UI thread, claims the
 * busy flag and runs download on the worker thread. download writes a .part file in the cache,
 * verifies it, renames it to the final APK and returns to the UI thread. From there it either asks
 * for the unknown-sources permission, whose answer arrives in permissionResult, or goes straight
 * to openInstaller. The busy flag is shared by all these steps and is cleared on success in
 * openInstaller and on every failure through fail.
 */
package es.galnotor.reservas;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
  /**
   * With one thread, download jobs run one after another. handleOnDestroy interrupts the running
   * job with shutdownNow, and the read loop checks for that interrupt.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set by install, and cleared by openInstaller on success, by fail, or by permissionResult when
   * the call is gone.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Final location of the verified APK; openInstaller verifies and shares this same file again.
   */
  private File apk() { return new File(getContext().getCacheDir(), "deobriga-update.apk"); }
  @PluginMethod public void installedVersion(PluginCall call) {
    try {
      PackageInfo p = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      // getLongVersionCode exists from API 28; older releases only have the int versionCode field.
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
      call.resolve(new JSObject().put("version", p.versionName).put("versionCode", code));
    } catch (Exception e) { call.reject("No se pudo leer la versión instalada."); }
  }
  @PluginMethod public void install(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // The WebView URL is read inside runOnUiThread, and only the bundled localhost page may
      // start an update.
      if (!DeobrigaApiPlugin.isLocalPage(Uri.parse(getBridge().getWebView().getUrl()))) { call.reject("Origen no autorizado."); return; }
      // compareAndSet checks and claims the flag in one step, so two quick taps cannot both start
      // a download.
      if (!busy.compareAndSet(false, true)) { call.reject("Ya hay una actualización en curso."); return; }
      worker.execute(() -> download(call));
    });
  }
  // Downloads into a temporary file, verifies it and only then moves it to the final APK location.
  private void download(PluginCall call) {
    File tmp = new File(getContext().getCacheDir(), "deobriga-update.part");
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL("https://bookings.example/Reservas-Android.apk").openConnection();
      // Redirects are not followed, so any 3xx response fails the 200 check below instead of
      // fetching from another place.
      c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(15000); c.setReadTimeout(30000);
      if (c.getResponseCode() != 200) throw new Exception("No se pudo descargar la actualización. Reintenta con conexión.");
      // An unknown content length of -1 passes this check; the size cap is then enforced by
      // counting bytes in the loop.
      long expected = c.getContentLengthLong(); if (expected > 100*1024*1024L) throw new Exception("El archivo de actualización es demasiado grande.");
      long total = 0; long lastProgress = 0; byte[] buf = new byte[32768];
      try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
        for (int n; (n = in.read(buf)) != -1;) {
          // Set by shutdownNow in handleOnDestroy; throwing sends control to the catch, which
          // deletes the partial file.
          if (Thread.currentThread().isInterrupted()) throw new Exception("Descarga interrumpida.");
          total += n; if (total > 100*1024*1024L) throw new Exception("Archivo de actualización no válido.");
          out.write(buf,0,n);
          // Progress is -1 when the server does not report a content length.
          if (System.currentTimeMillis() - lastProgress > 500) { lastProgress = System.currentTimeMillis(); notifyListeners("progress", new JSObject().put("percent", expected>0 ? (int)(total*100/expected) : -1)); }
        }
      }
      // Example: a server that announced 50,000,000 bytes but closed after 49,000,000 is rejected
      // here before verify runs.
      if (expected > 0 && total != expected) throw new Exception("La descarga está incompleta. Reintenta.");
      // An APK left from an earlier run is deleted before the rename so the new file can take its
      // name.
      verify(tmp); if (apk().exists() && !apk().delete()) throw new Exception("No se pudo preparar la actualización.");
      if (!tmp.renameTo(apk())) throw new Exception("No se pudo guardar la actualización.");
      getActivity().runOnUiThread(() -> {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            // From Android 8 the app needs per-app permission to install packages; the settings
            // screen answers through permissionResult with the same call.
            startActivityForResult(call, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())), "permissionResult");
          } else openInstaller(call);
        } catch (Exception e) { fail(call, "No se pudo abrir el instalador de Android."); }
      });
    } catch (Exception e) {
      // Removes a partial or rejected download; an APK that was already renamed is not touched
      // here.
      tmp.delete();
      fail(call, e.getMessage() == null ? "Descarga fallida. Comprueba conexión y espacio libre." : e.getMessage());
    } finally { if (c != null) c.disconnect(); }
  }
  // Accepts only an APK of this package, signed with the same key and newer than the installed version.
  private void verify(File f) throws Exception {
    PackageManager pm = getContext().getPackageManager();
    // The archive is parsed without installing it; a null result means the file is not a readable
    // package.
    PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    PackageInfo current = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
    // Arrays.equals compares the signature arrays element by element, so their count and order
    // must match as well.
    if (archive == null || !current.packageName.equals(archive.packageName) || archive.signatures == null || current.signatures == null || !Arrays.equals(archive.signatures, current.signatures)) throw new Exception("Actualización rechazada: la firma no coincide con Deobriga.");
    long av = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
    long cv = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode;
    // Example: installed code 40 with downloaded code 40 is rejected, while 41 is accepted.
    if (av <= cv) throw new Exception("Ya tienes esta versión o una más reciente.");
  }
  @ActivityCallback private void permissionResult(PluginCall call, ActivityResult result) {
    // A null call means the saved call was lost, so only the busy flag is reset and nothing is
    // answered.
    if (call == null) { busy.set(false); return; }
    // The permission is checked again because the user may have left the settings screen without
    // granting it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) fail(call, "Permite instalar actualizaciones de Deobriga y vuelve a pulsar Actualizar.");
    else openInstaller(call);
  }
  private void openInstaller(PluginCall call) {
    // The APK is verified again just before launch, since the permission step may come long after
    // the download.
    try { verify(apk());
      Uri u = FileProvider.getUriForFile(getContext(), getContext().getPackageName()+".fileprovider", apk());
      Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(u,"application/vnd.android.package-archive");
      // The read grant together with ClipData lets the installer open the content URI.
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.setClipData(android.content.ClipData.newRawUri("Actualización Deobriga", u));
      getActivity().startActivity(i);
      // The call resolves once the installer screen starts; whether the user completes the install
      // is not reported.
      busy.set(false); call.resolve(new JSObject().put("installerOpened", true));
    } catch (Exception e) { fail(call, e.getMessage()==null ? "No se pudo abrir el instalador." : e.getMessage()); }
  }
  /**
   * Every failure path goes through here so the busy flag is released before the page receives the
   * error.
   */
  private void fail(PluginCall call, String message) { busy.set(false); call.reject(message); }
  @Override protected void handleOnDestroy() { worker.shutdownNow(); }
}
