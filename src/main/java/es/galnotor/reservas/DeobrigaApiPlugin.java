/*
 * Bridges the bundled web page to native work: it proxies JSON API calls to one fixed server,
 * opens outside https links, reports pending payment-return registration ids and shares a
 * generated story image. Each method first runs on the UI thread, reads the WebView URL there, and
 * rejects the call unless isLocalPage accepts that URL; shareImage also requires the admin page.
 * Network and file work then moves to a shared four-thread pool, and results come back through the
 * same PluginCall. AppUpdatePlugin also uses isLocalPage to guard install.
 */
package es.galnotor.reservas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

@CapacitorPlugin(name = "DeobrigaApi")
public class DeobrigaApiPlugin extends Plugin {
  /**
   * Every request path is appended to this fixed origin, so the page chooses only the path, never
   * the host.
   */
  private static final String API_ORIGIN = "https://bookings.example";
  /**
   * Shared by request and shareImage; up to four of their jobs run at once, and handleOnDestroy
   * interrupts them.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(4);

  // True only for the bundled app page served from https://localhost.
  static boolean isLocalPage(Uri uri) {
    // Example: https with host localhost and no port passes, while the same page over http, on
    // port 8080, or with a user-info part fails.
    return uri != null && "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  @PluginMethod
  public void request(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!isLocalPage(Uri.parse(getBridge().getWebView().getUrl()))) { call.reject("Origen no autorizado."); return; }
      String path = call.getString("path", "");
      // Checks run on the decoded form so percent-encoded dots, backslashes or line breaks are
      // caught, while the raw path is the one sent.
      String decoded = Uri.decode(path);
      String method = call.getString("method", "GET");
      String body = call.getString("body", "");
      // Example: a path starting with /api/ that contains %2e%2e decodes to .. and is rejected;
      // the body limit counts UTF-8 bytes, not characters.
      if (!path.startsWith("/api/") || decoded.contains("..") || decoded.contains("\\") || decoded.contains("#") || decoded.contains("\n") || decoded.contains("\r") || path.length() > 2048 || !method.matches("GET|POST|PUT|PATCH|DELETE") || body.getBytes(StandardCharsets.UTF_8).length > 10_000) { call.reject("Petición no válida."); return; }
      JSObject headers = call.getObject("headers", new JSObject());
      // Only these two headers are taken from the page, and line breaks are refused so a value
      // cannot add extra header lines.
      for (String h : new String[] {"Authorization", "X-Deobriga-Device"}) {
        String value = headers.optString(h, "");
        if (value.length() > 4096 || value.contains("\r") || value.contains("\n")) { call.reject("Cabecera no válida."); return; }
      }
      executor.execute(() -> {
        HttpURLConnection c = null;
        try {
          c = (HttpURLConnection) new URL(API_ORIGIN + path).openConnection();
          // Redirects are not followed, so the request stays on the fixed origin; a 3xx status is
          // turned into an error below.
          c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setUseCaches(false);
          c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json");
          for (String h : new String[] {"Authorization", "X-Deobriga-Device"}) {
            String value = headers.optString(h, ""); if (!value.isEmpty()) c.setRequestProperty(h, value);
          }
          // An empty body means no Content-Type and no output stream, so requests without a body
          // send no payload.
          if (!body.isEmpty()) {
            c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
          }
          int status = c.getResponseCode();
          if (status >= 300 && status < 400) throw new Exception("El servidor ha redirigido la petición. Actualiza la aplicación.");
          String contentType = c.getContentType();
          // 204 is exempt because it carries no body; any other status, errors included, must be
          // JSON.
          if (status != 204 && (contentType == null || !contentType.toLowerCase().contains("application/json"))) throw new Exception("Respuesta inesperada del servidor.");
          String text = "";
          // For 4xx and 5xx the body is on the error stream, which may be null, and then the text
          // stays empty.
          try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (in != null) text = RadikalAssistantPlugin.readLimited(in, 4 * 1024 * 1024);
          }
          // Error statuses still resolve with their status and body, so the page handles server
          // errors; only transport or format problems reject.
          call.resolve(new JSObject().put("status", status).put("body", text));
        } catch (Exception e) { call.reject("No se pudo consultar el servidor. Comprueba la conexión y revisa Mi actividad antes de repetir una inscripción."); }
        finally { if (c != null) c.disconnect(); }
      });
    });
  }

  @PluginMethod
  public void openExternal(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      Uri uri = Uri.parse(call.getString("url", ""));
      // The target must be an external https host on the default port with no user info; localhost
      // is refused.
      if (!isLocalPage(Uri.parse(getBridge().getWebView().getUrl())) || !"https".equals(uri.getScheme()) || uri.getHost() == null || "localhost".equals(uri.getHost()) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) { call.reject("Enlace no permitido."); return; }
      try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)); call.resolve(); }
      catch (Exception e) { call.reject("No se encontró una aplicación para abrir el enlace."); }
    });
  }

  /**
   * shutdownNow drops queued jobs and interrupts running ones when the plugin is destroyed.
   */
  @Override protected void handleOnDestroy() { executor.shutdownNow(); }

  @PluginMethod
  public void paymentReturn(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!isLocalPage(Uri.parse(getBridge().getWebView().getUrl()))) { call.reject("Origen no autorizado."); return; }
      SharedPreferences p = getContext().getSharedPreferences("deobriga-payment-return", Context.MODE_PRIVATE);
      try {
        // The ids list is stored as a JSON array string, and missing data reads as an empty array.
        JSONArray values = new JSONArray(p.getString("ids", "[]"));
        String acknowledge = call.getString("acknowledge", "");
        if (!acknowledge.isEmpty()) {
          JSONArray next = new JSONArray();
          // Every copy of the acknowledged id is dropped, and the other ids keep their order.
          for (int i = 0; i < values.length(); i += 1) if (!acknowledge.equals(values.getString(i))) next.put(values.getString(i));
          // apply writes to disk in the background, but later reads in this process see the new
          // value at once.
          values = next; p.edit().putString("ids", values.toString()).apply();
        }
        // Pending registration ids are dropped a week after the payment page was opened.
        if (System.currentTimeMillis() - p.getLong("openedAt", 0) > 7L * 24L * 60L * 60L * 1000L) { values = new JSONArray(); p.edit().remove("ids").apply(); }
        // When openedAt was never stored it reads as 0, which is always more than a week ago, so
        // the page then gets an empty list.
        call.resolve(new JSObject().put("registrationIds", values));
      } catch (Exception error) { call.reject("No se pudo recuperar la inscripción."); }
    });
  }

  @PluginMethod
  public void shareImage(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      Uri pageUri = Uri.parse(getBridge().getWebView().getUrl());
      // Story sharing is limited to the admin page path, on top of the localhost check.
      if (!isLocalPage(pageUri) || !"/admin.html".equals(pageUri.getPath())) { call.reject("Abre las historias desde administración."); return; }
      String encoded = call.getString("base64", "");
      // The limit counts base64 characters; 8,000,000 characters decode to about 6,000,000 bytes.
      if (encoded.length() > 8_000_000) { call.reject("Imagen demasiado grande."); return; }
      executor.execute(() -> {
        try {
          // Base64.decode throws on malformed input, and the catch below turns that into a
          // rejection.
          byte[] png = Base64.decode(encoded, Base64.DEFAULT);
          // inJustDecodeBounds reads only the image header, so type and size are checked without
          // building the full bitmap.
          BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(png, 0, png.length, options);
          // Only a 1080 by 1920 PNG is accepted; a JPEG or a resized image is rejected before
          // anything is written.
          if (!"image/png".equals(options.outMimeType) || options.outWidth != 1080 || options.outHeight != 1920) throw new Exception("Formato de historia no válido.");
          File dir = new File(getContext().getCacheDir(), "deobriga-stories"); dir.mkdirs();
          // The millisecond timestamp gives the file a name that the cleanup pattern below
          // matches.
          File file = new File(dir, "Deobriga-historia-" + System.currentTimeMillis() + ".png");
          try (FileOutputStream out = new FileOutputStream(file)) { out.write(png); }
          // Remove cached story images older than a week.
          File[] old = dir.listFiles();
          // Only files named by this method and older than seven days are deleted, so the file
          // just written is kept.
          if (old != null) for (File item : old) if (item.getName().matches("Deobriga-historia-[0-9]+\\.png") && item.lastModified() < System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L) item.delete();
          // The cache file is shared through a content URI under the same provider authority that
          // AppUpdatePlugin uses.
          Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
          Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("image/png"); intent.putExtra(Intent.EXTRA_STREAM, uri); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(android.content.ClipData.newRawUri("Historia Deobriga", uri));
          // startActivity is posted back to the UI thread, and the call resolves once the chooser
          // opens, not when sharing finishes.
          getActivity().runOnUiThread(() -> { try { getActivity().startActivity(Intent.createChooser(intent, "Guardar o compartir historia")); call.resolve(); } catch (Exception error) { call.reject("No se encontró una aplicación para compartir."); } });
        } catch (Exception error) { call.reject("No se pudo preparar la imagen para compartir."); }
      });
    });
  }
}
