/*
 * Drives an embedded WebView through an online shop so that one tournament registration, or a
 * batch of them, reaches checkout, and then hands the payment page to an external app. Injected
 * page scripts decide each move: step() sends them the request data plus the current phase and
 * flags, and the JSON they return sets the next phase, the status text and the delay before the
 * following step. Before anything is added to the cart, claimAddition() asks the booking backend
 * to confirm that the request is unchanged and still allowed. Saved credentials from
 * RadikalLoginVault can sign in once.
 */
package es.galnotor.reservas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs as a state machine keyed on the phase string. The gates foreground, paused, loading, busy
 * and the phases "stop" and "review" decide whether another step may run.
 */
public class RadikalAssistantActivity extends Activity {
    private static final String SHOP="https://esp.radikalplayers.com/shop/index.php?type_id=5";
    /**
     * The preparation and adminToken values come from the launching intent. The script value holds
     * the concatenated assistant assets, and loginScript is injected separately only for signing
     * in.
     */
    private WebView web; private TextView status; private Button next; private JSONObject preparation; private String adminToken; private String script;private Button access;private String loginScript;
    /**
     * A fresh random id is made for each activity instance and sent with every step. It is not
     * saved, so a recreated activity gets a new one.
     */
    private String checkoutSessionId=java.util.UUID.randomUUID().toString();
    /**
     * claimChecked becomes true once the backend claim finishes, whether it passed or failed, so
     * each instance claims at most once. The batch counters are passed to the batch script, and
     * loginStarted drives the 18-second login timeout.
     */
    private boolean addAllowed; private boolean checkoutAuthorized=true; private boolean batchMode=false; private boolean batchAwaiting=false; private int batchAdded=0; private int batchLineIndex=0; private long loginStarted; private boolean loginAttempted=false; private boolean loginInFlight=false; private String phase="start"; private boolean busy=false; private boolean externalPaymentOpened=false; private Uri pendingPayPalUri; private boolean createdCart=false; private boolean claimChecked=false; private boolean claiming=false;
    /**
     * Every page start increments pageSerial, and callbacks compare the serial they captured to
     * drop results from a page that has gone. scriptPage records which page already holds the
     * injected scripts, and -1 forces them to be injected again.
     */
    private final Handler handler=new Handler(Looper.getMainLooper()); private boolean paused=false; private boolean foreground=false; private boolean loading=true; private long stageStarted=0; private int pageSerial=0; private int scriptPage=-1; private final RadikalStepPacer pacer=new RadikalStepPacer();
    /**
     * This is the only runnable the loop posts. schedule() and every pause path remove it by this
     * reference.
     */
    private final Runnable advance=()->step();

    @Override public void onCreate(Bundle state){
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        super.onCreate(state); getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        // Any failure while parsing the extra or reading the assets closes the activity. Batch
        // mode is chosen only by the presence of a "registrations" key.
        try{preparation=new JSONObject(getIntent().getStringExtra("preparation"));
            batchMode=preparation.has("registrations"); adminToken=getIntent().getStringExtra("adminToken");
            try(InputStream in=getAssets().open("radikal-assistant.js")){script=RadikalAssistantPlugin.readLimited(in,65536);}
            // The step expression calls radikalCheckoutStep and either radikalBatchStep or
            // radikalPreparationStep, so the combined assets must define those functions.
            if(batchMode){try(InputStream in=getAssets().open("radikal-batch.js")){script+="\n"+RadikalAssistantPlugin.readLimited(in,65536);}}
                try(InputStream in=getAssets().open("radikal-checkout.js")){script+="\n"+RadikalAssistantPlugin.readLimited(in,65536);}
                try(InputStream in=getAssets().open("radikal-login.js")){loginScript=RadikalAssistantPlugin.readLimited(in,16384);}
        }catch(Exception e){finish();return;}
        // The add permission starts closed. Only a passed claim or a "batch-confirmed" result
        // opens it.
        addAllowed=false;
        if(state!=null)phase=state.getString("phase","start");
        // A recreated activity never resumes automatic checkout on its own
        if(state!=null){checkoutAuthorized=false;phase="stop";}
        // Restoring this flag makes onResume finish at once after a payment handoff instead of
        // showing the shop again.
        if(state!=null)externalPaymentOpened=state.getBoolean("externalPaymentOpened",false);
        if(state!=null)createdCart=state.getBoolean("createdCart",false);
        if(state!=null)loginAttempted=state.getBoolean("loginAttempted",false);
        if(state!=null&&batchMode){phase="stop";}

        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff0d352b); root.setPadding(12,16,12,8);
        // Re-adds the fixed 12/8 margins on top of the system bar insets so the content stays
        // clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(12, insets.getSystemWindowInsetTop()+12, 12, insets.getSystemWindowInsetBottom()+8);return insets;});
        TextView summary=new TextView(this);summary.setTextColor(Color.WHITE);summary.setTextSize(17);
        StringBuilder players=new StringBuilder(); JSONArray p=preparation.optJSONArray("players");
        // Member names are joined with " + ", so two players show as "first + second".
        if(p!=null)for(int i=0;i<p.length();i++){if(i>0)players.append(" + ");players.append(p.optJSONObject(i).optString("memberName"));}
        summary.setText(players + " · " + preparation.optString("board") + "\n" + preparation.optString("date") + " · " + preparation.optString("time"));
        // A batch summary shows the number of registrations but takes the date and time only from
        // the first one.
        if(batchMode){JSONArray rs=preparation.optJSONArray("registrations");summary.setText(rs.length()+" individuales · carrito conjunto\n"+rs.optJSONObject(0).optString("date")+" · "+rs.optJSONObject(0).optString("time"));}
        root.addView(summary);
        TextView storage=new TextView(this);storage.setTextColor(0xffcccccc);storage.setTextSize(12);storage.setText("La sesión de Radikal se conserva en este móvil mientras sea válida.");root.addView(storage);
        status=new TextView(this); status.setTextColor(0xffdaebac); status.setTextSize(13); status.setPadding(0,8,0,8);
        status.setText("Preparación automática: torneo → socio → diana. Si hace falta, inicia sesión una vez en Radikal."); if(batchMode&&state!=null)status.setText("Lote interrumpido. Revisa el carrito y los pedidos de Radikal; no se repetirá automáticamente.");root.addView(status);
        LinearLayout actions=new LinearLayout(this); Button stop=new Button(this); stop.setText("Volver"); stop.setOnClickListener(v->finish()); actions.addView(stop);
        // While a payment link is pending, this button reopens it instead of toggling pause.
        // Resuming resets stageStarted, so the 45-second watchdog counts again from the moment of
        // resuming.
        next=new Button(this); next.setText("Pausar"); next.setOnClickListener(v->{if(pendingPayPalUri!=null){navigate(pendingPayPalUri);return;}paused=!paused;next.setText(paused?"Continuar":"Pausar");if(paused){handler.removeCallbacks(advance);status.setText("Preparación pausada. No se harán más selecciones hasta continuar.");}else{stageStarted=SystemClock.elapsedRealtime();schedule();}}); actions.addView(next,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));root.addView(actions);
        access=new Button(this);access.setText("Recordar acceso Radikal / gestionar");access.setOnClickListener(v->manageLogin());root.addView(access);
        // Allows JavaScript and DOM storage, but no file or content access, no mixed content, no
        // popup windows and no third-party cookies.
        web=new WebView(this); WebSettings settings=web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // A page alert pauses the loop and shows it as a native dialog. Confirming or cancelling
        // it only releases the page's script, and the loop stays paused until Continuar is tapped.
        web.setWebChromeClient(new WebChromeClient(){@Override public boolean onJsAlert(WebView v,String u,String m,JsResult r){paused=true;handler.removeCallbacks(advance);next.setText("Continuar"); new AlertDialog.Builder(RadikalAssistantActivity.this).setTitle("Aviso de Radikal").setMessage(m).setPositiveButton("Entendido",(d,w)->r.confirm()).setOnCancelListener(d->r.cancel()).show();status.setText("Radikal ha mostrado un aviso. Revisa el mensaje antes de continuar.");return true;}});
        web.setWebViewClient(new WebViewClient(){
            // Each page start voids the pending step: scripts will be injected again, the pacer
            // and stage timer reset, and the serial moves on. busy is left alone while a claim or
            // a login owns it. A payment URL reached without passing shouldOverrideUrlLoading is
            // stopped here and handed to navigate.
            @Override public void onPageStarted(WebView v,String u,Bitmap favicon){scriptPage=-1;pacer.reset();stageStarted=SystemClock.elapsedRealtime();loading=true;pageSerial++;if(!claiming&&!loginInFlight)busy=false;handler.removeCallbacks(advance);Uri early=Uri.parse(u);if("https".equals(early.getScheme())&&"www.paypal.com".equals(early.getHost())&&early.getUserInfo()==null&&(early.getPort()==-1||early.getPort()==443)){v.stopLoading();navigate(early);}}
            // Subframe loads go ahead unchecked. Only main-frame navigations are filtered through
            // navigate.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return !r.isForMainFrame()?false:navigate(r.getUrl());}
            // This older overload covers WebView versions that never call the request-based one.
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return navigate(Uri.parse(u));}
            // Finish events for a URL that is no longer current, such as a redirect step, are
            // ignored. Cookies are flushed so the session persists. Reaching the transaction page
            // while checkout is allowed and no payment handoff has happened forces the
            // "checkout-wait" phase and turns the button back on.
            @Override public void onPageFinished(WebView v,String u){if(!u.equals(v.getUrl()))return;loading=false;CookieManager.getInstance().flush();Uri authorizedPage=checkoutAuthorized&&!externalPaymentOpened&&pendingPayPalUri==null?Uri.parse(u):null;if(authorizedPage!=null&&"https".equals(authorizedPage.getScheme())&&"esp.radikalplayers.com".equals(authorizedPage.getHost())&&authorizedPage.getUserInfo()==null&&(authorizedPage.getPort()==-1||authorizedPage.getPort()==443)&&"/shop/transaction.php".equals(authorizedPage.getPath())){phase="checkout-wait";stageStarted=SystemClock.elapsedRealtime();next.setEnabled(true);next.setText(paused?"Continuar":"Pausar");}schedule();}
            // Only main-frame failures stop the loop, and nothing is retried. Errors after a
            // payment handoff are ignored, since the page no longer matters.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()&&!externalPaymentOpened&&pendingPayPalUri==null){phase="stop";handler.removeCallbacks(advance);next.setEnabled(false);status.setText("No se pudo cargar Radikal. No se repetirá ninguna adición al carrito.");}}
        });
        root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f)); setContentView(root); web.loadUrl(SHOP);
    }

    /**
     * Returns false to let the WebView load a URL, and true to consume it.
     */
    private boolean navigate(Uri url){
        // The shop is loaded in place only over https, on its exact host, with no user info and on
        // the default or 443 port. For example, a plain http link or port 8443 is blocked.
        if("https".equals(url.getScheme())&&"esp.radikalplayers.com".equals(url.getHost())&&url.getUserInfo()==null&&(url.getPort()==-1||url.getPort()==443))return false;
        if("https".equals(url.getScheme())&&"www.paypal.com".equals(url.getHost())&&url.getUserInfo()==null&&(url.getPort()==-1||url.getPort()==443)){
            // After one external launch, any further payment navigations are swallowed so the app
            // is never opened twice.
            if(externalPaymentOpened)return true;
            // Moving to "review" stops the loop for good. schedule() and step() both refuse that
            // phase.
            phase="review";handler.removeCallbacks(advance);next.setEnabled(false);next.setText("Preparado");
            try{JSONArray ids=new JSONArray();
                // Collects every registration id in batch mode, or the single id otherwise.
                if(batchMode){JSONArray rs=preparation.getJSONArray("registrations");for(int i=0;i<rs.length();i++)ids.put(rs.getJSONObject(i).getString("registrationId"));}else ids.put(preparation.getString("registrationId"));
                // If no app can open the URL, startActivity throws, and the URL is kept as pending
                // so the button can retry. It is cleared only after a successful launch.
                startActivity(new Intent(Intent.ACTION_VIEW,url));pendingPayPalUri=null;
                // The ids and the time of opening are written to private preferences, because this
                // activity finishes on its next resume.
                getSharedPreferences("deobriga-payment-return",MODE_PRIVATE).edit().putString("ids",ids.toString()).putLong("openedAt",System.currentTimeMillis()).apply();externalPaymentOpened=true;status.setText("PayPal abierto. Al volver podrás confirmar la inscripción.");
            }catch(Exception e){pendingPayPalUri=url;next.setEnabled(true);next.setText("Abrir PayPal");status.setText("El pago pendiente está preparado. Activa un navegador y pulsa Abrir PayPal; no se creará otra inscripción.");}
        }else status.setText("Enlace externo bloqueado. Continúa manualmente si Radikal necesita otro servicio.");
        // Every URL that is not the shop, including the payment page, ends up consumed.
        return true;
    }

    private void schedule(){schedule(0);}
    /**
     * Removing the runnable first keeps at most one step queued. A step is posted only when every
     * gate is open.
     */
    private void schedule(long delay){handler.removeCallbacks(advance);if(!foreground||paused||loading||busy||phase.equals("stop")||phase.equals("review"))return;handler.postDelayed(advance,delay);}
    private void step(){
        // The gates are checked again because state can change between posting and running.
        if(busy||paused||loading||!foreground||phase.equals("stop")||phase.equals("review"))return;
        // The first time the "selected" phase is reached, it goes to the backend claim instead of
        // the page. A passed claim schedules again, and this check then lets the step through.
        if(phase.equals("selected")&&!claimChecked){claimAddition();return;}
        long now=SystemClock.elapsedRealtime();if(stageStarted==0)stageStarted=now;
        // A 45000 ms watchdog per stage, not applied to login or checkout-terms, stops the loop
        // instead of repeating a click. The message depends on which stage timed out.
        if(!phase.equals("login")&&!phase.equals("checkout-terms")&&now-stageStarted>45000){String previous=phase;phase="stop";next.setEnabled(false);next.setText("Detenido");status.setText(previous.equals("map-result")? "He localizado la diana, pero no he podido identificar su botón Jugar aquí. No se ha pulsado ni pagado nada. Puedes seleccionar ese botón manualmente.":previous.equals("board")?"He pulsado Jugar aquí, pero no se ha confirmado la diana en el carrito. No repetiré el clic automáticamente; revisa la pantalla.":"No se ha podido completar este paso. Se ha detenido para no repetir acciones. Revisa la pantalla; no se ha realizado ningún pago.");return;}
        // busy blocks any second step until the script result arrives or a new page starts.
        busy=true;final int serial=pageSerial;
        // The preparation data is copied through a string round trip, so adding the state flags
        // never changes the stored preparation.
        try{JSONObject step=new JSONObject(preparation.toString());step.put("phase",phase);step.put("addAllowed",addAllowed);step.put("createdCart",createdCart);step.put("claimPending",!claimChecked&&!createdCart);step.put("ownerPermissionAuthorized",true);step.put("checkoutAuthorized",checkoutAuthorized);step.put("checkoutSessionId",checkoutSessionId);if(batchMode){step.put("batchAdded",batchAdded);step.put("batchAwaiting",batchAwaiting);step.put("batchLineIndex",batchLineIndex);}
            // The add permission is used up before the script runs. Even if this result is lost, a
            // later step never sees addAllowed true again. In batch mode the count rises and the
            // loop waits for "batch-confirmed".
            if(phase.equals("selected")){addAllowed=false;phase="added";createdCart=true;if(batchMode){batchAdded++;batchAwaiting=true;}}
            // The helper scripts are injected only once per loaded page
            String expression=(scriptPage==serial?"":script+"\n")+"radikalCheckoutStep("+step.toString()+","+(batchMode?"radikalBatchStep":"radikalPreparationStep")+"("+step.toString()+"));";
            web.evaluateJavascript(expression,result->{
                // Results from a page that has since navigated, or from a closing activity, are
                // dropped. onPageStarted has already cleared busy in that case.
                if(serial!=pageSerial||isFinishing()||isDestroyed())return;
                busy=false;
                // evaluateJavascript hands back JSON text. Anything but an object, or an object
                // missing "stage" or "message", falls into the catch and stops the loop. The pacer
                // chooses the delay before the next step. The stage timer restarts only when the
                // phase changes, and a paused loop keeps its pause notice.
                try{Object value=new JSONTokener(result).nextValue();if(!(value instanceof JSONObject))throw new Exception();JSONObject action=(JSONObject)value;scriptPage=serial;String newPhase=action.getString("stage");String message=action.getString("message");long wait=pacer.afterResult(newPhase,message);if(!newPhase.equals(phase))stageStarted=SystemClock.elapsedRealtime();phase=newPhase;if(!paused)status.setText(message);
                    // The payment URL must match the exact pattern, otherwise the loop stops.
                    // While paused or in the background, the link is kept for the button instead
                    // of being launched.
                    if(phase.equals("paypal")){String target=action.optString("url","");if(!checkoutAuthorized||!target.matches("https://www\\.paypal\\.com/cgi-bin/webscr\\?cmd=_ap-payment&paykey=AP-[A-Z0-9]+"))throw new Exception();if(paused||!foreground){pendingPayPalUri=Uri.parse(target);phase="review";next.setEnabled(true);next.setText("Abrir PayPal");status.setText("PayPal preparado. Pulsa Abrir PayPal cuando quieras continuar.");}else navigate(Uri.parse(target));return;}
                    // "batch-confirmed" reopens adding only if the claim passed, and
                    // "batch-line-complete" moves on to the next line. Any recognised page other
                    // than login or stop clears the vault's pending-login marker.
                    if(batchMode&&phase.equals("batch-confirmed")){batchAwaiting=false;addAllowed=claimChecked;}if(batchMode&&phase.equals("batch-line-complete"))batchLineIndex++;if(!phase.equals("login")&&!phase.equals("stop")&&RadikalLoginVault.pending(this))RadikalLoginVault.markPending(this,false);
                    // "shop" reloads the shop and returns without scheduling. onPageFinished
                    // restarts the loop for that page.
                    if(phase.equals("added")||phase.equals("cart")||phase.equals("review")||phase.equals("stop"))addAllowed=false;if(phase.equals("shop")){web.loadUrl(SHOP);return;}
                    // With saved credentials, the login stage tries them once. If the page is
                    // still on login 18000 ms later, the loop pauses rather than sending the
                    // password again. Without saved credentials it keeps polling while the user
                    // signs in by hand.
                    if(phase.equals("login")&&RadikalLoginVault.has(this)){if(!loginAttempted){trySavedLogin();return;}if(SystemClock.elapsedRealtime()-loginStarted>18000){paused=true;next.setText("Continuar");status.setText("El acceso recordado no ha sido confirmado. Revisa los datos en Recordar acceso o entra manualmente. No se repetirá la contraseña.");return;}}
                    // schedule() below posts nothing for these two phases, so the loop ends here.
                    if(phase.equals("review")||phase.equals("stop")){next.setEnabled(false);next.setText(phase.equals("review")?"Preparado":"Detenido");}
                    schedule(wait);
                }catch(Exception ignored){phase="stop";addAllowed=false;next.setEnabled(false);status.setText("No se reconoce esta pantalla. No se repetirá la acción; revísala manualmente.");}
            });
        }catch(Exception e){busy=false;phase="stop";next.setEnabled(false);status.setText("No se pudieron preparar los datos. No se repetirá la acción.");}
    }

    // Asks the backend whether this request may be added to the cart, so it is never added twice
    private void claimAddition(){
        // claiming stops onPageStarted from clearing busy while the request is out.
        busy=true;claiming=true;status.setText("Comprobando plaza, horario y que esta solicitud no se haya preparado antes…");
        // The network call runs off the main thread. Every result goes back through runOnUiThread
        // and is ignored once the activity is finishing.
        new Thread(()->{
            HttpURLConnection conn=null;
            // Batch mode posts {"registrationIds":[...]}, while a single request carries its id in
            // the path and sends no body. Redirects are not followed, so a 3xx answer counts as a
            // non-200 failure. Both timeouts are 15 seconds.
            try{conn=(HttpURLConnection)new URL(batchMode?"https://bookings.example/api/admin/radikal-batch/attempt":"https://bookings.example/api/admin/tournament-registrations/"+preparation.getString("registrationId")+"/radikal-attempt?assistantRoster=2").openConnection();conn.setRequestMethod("POST");conn.setInstanceFollowRedirects(false);conn.setConnectTimeout(15000);conn.setReadTimeout(15000);conn.setRequestProperty("Authorization","Bearer "+adminToken);if(batchMode){JSONArray ids=new JSONArray();JSONArray rs=preparation.getJSONArray("registrations");for(int i=0;i<rs.length();i++)ids.put(rs.getJSONObject(i).getString("registrationId"));conn.setDoOutput(true);conn.setRequestProperty("Content-Type","application/json");try(OutputStream out=conn.getOutputStream()){out.write(new JSONObject().put("registrationIds",ids).toString().getBytes(StandardCharsets.UTF_8));}}
                // A non-200 answer uses the body's "error" text as the message, and a missing
                // stream gives a generic one. Batch registrations must match one by one in the
                // same order on every listed field.
                int code=conn.getResponseCode();try(InputStream input=code==200?conn.getInputStream():conn.getErrorStream()){if(input==null)throw new Exception("No se pudo validar la solicitud.");JSONObject body=new JSONObject(RadikalAssistantPlugin.readLimited(input,65536));if(code!=200)throw new Exception(body.optString("error","La sesión de administración ha caducado."));if(batchMode){JSONArray expected=preparation.getJSONArray("registrations"),actual=body.getJSONArray("registrations");if(expected.length()!=actual.length())throw new Exception("El lote ha cambiado.");for(int i=0;i<expected.length();i++)for(String key:new String[]{"registrationId","memberId","playerId","date","time","board","competitionId","productId","closesAt"})if(!expected.getJSONObject(i).optString(key).equals(actual.getJSONObject(i).optString(key)))throw new Exception("Una inscripción ha cambiado. Vuelve a la bandeja.");}else{
                    // For a single request, each of these fields must read the same as text in the
                    // answer as in the stored preparation.
                    String[] identifiers={"registrationId","memberId","playerId","format","teamName","teamSize","date","time","board","competitionId","productId"};
                    for(String key:identifiers)if(!body.optString(key).equals(preparation.optString(key)))throw new Exception("Los datos de la solicitud han cambiado. Vuelve a administración.");
                    // Players are compared by position, so a reordered team counts as changed. A
                    // missing memberId or playerId throws and stops the loop.
                    JSONArray oldPlayers=preparation.getJSONArray("players"),newPlayers=body.getJSONArray("players");
                    if(oldPlayers.length()!=newPlayers.length())throw new Exception("Han cambiado los integrantes. Vuelve a abrir la solicitud.");
                    for(int i=0;i<oldPlayers.length();i++)for(String key:new String[]{"memberId","playerId"})if(!oldPlayers.getJSONObject(i).getString(key).equals(newPlayers.getJSONObject(i).getString(key)))throw new Exception("Ha cambiado un jugador o su ID. Vuelve a abrir la solicitud.");
                }
                // The backend must still grant addAllowed. On success, the phase is still
                // "selected" and claimChecked is now true, so the scheduled step runs the add
                // script. On failure, claimChecked is also set, so no second claim follows.
                if(!body.optBoolean("addAllowed"))throw new Exception("Esta solicitud ya se intentó preparar. Revisa carrito y pedidos de Radikal; no añadiré un duplicado.");runOnUiThread(()->{if(isFinishing()||isDestroyed())return;claimChecked=true;claiming=false;addAllowed=true;busy=false;stageStarted=SystemClock.elapsedRealtime();schedule();});
            }}catch(Exception e){runOnUiThread(()->{if(isFinishing()||isDestroyed())return;claimChecked=true;claiming=false;addAllowed=false;busy=false;phase="stop";next.setEnabled(false);status.setText(e.getMessage()==null?"No se pudo validar la solicitud. No se repetirá automáticamente.":e.getMessage());});}finally{if(conn!=null)conn.disconnect();}
        },"radikal-claim").start();
    }

    /**
     * The loop pauses first so no step can run while the login dialogs are open.
     */
    private void manageLogin(){paused=true;handler.removeCallbacks(advance);next.setText("Continuar");
        if(!RadikalLoginVault.has(this)){editLogin();return;}
        // Item 0 edits, item 1 forgets on a background thread with the button disabled until it
        // ends, and item 2 only closes the list.
        new AlertDialog.Builder(this).setTitle("Acceso recordado solo en este móvil").setItems(new String[]{"Cambiar ID y contraseña","Olvidar acceso automático","Volver"},(d,w)->{if(w==0)editLogin();if(w==1){access.setEnabled(false);new Thread(()->{try{RadikalLoginVault.forget(this);runOnUiThread(()->status.setText("Acceso automático olvidado. La sesión actual de Radikal no se ha cerrado."));}catch(Exception e){runOnUiThread(()->status.setText("No se pudo olvidar el acceso."));}finally{runOnUiThread(()->access.setEnabled(true));}},"radikal-forget").start();}}).show();
    }

    private void editLogin(){
        LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(36,12,36,12);
        TextView notice=new TextView(this);notice.setText("Opcional: guarda tu acceso de Radikal cifrado en este móvil con Android Keystore. La app podrá iniciar sesión por ti. No uses PayPal ni lo actives en un móvil compartido. Puedes olvidarlo desde este botón.");
        // Suggestions are off and state saving is disabled, so the typed ID and password are not
        // kept in the saved view state.
        EditText id=new EditText(this);id.setHint("Tu ID de acceso a Radikal (administración)");id.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);id.setSaveEnabled(false);EditText secret=new EditText(this);secret.setHint("Contraseña de Radikal");secret.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);secret.setSaveEnabled(false);
        // Autofill exclusion exists only from API 26 on.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){id.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);secret.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);}
        TextView error=new TextView(this);form.addView(notice);form.addView(id);form.addView(secret);form.addView(error);
        // The positive listener is null here and set in onShow, so a click does not close the
        // dialog before saving succeeds. Both fields are emptied on every dismissal.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Recordar acceso Radikal").setView(form).setPositiveButton("Guardar y activar",null).setNegativeButton("Cancelar",null).create();dialog.setOnDismissListener(d->{id.setText("");secret.setText("");});
        // Saving runs off the main thread. Success resets loginAttempted so the new credentials
        // get one try, and the loop resumes. Failure re-enables the button only if the dialog is
        // still open.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String login=id.getText().toString().trim(),password=secret.getText().toString();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);new Thread(()->{try{RadikalLoginVault.save(this,login,password);runOnUiThread(()->{if(isFinishing()||isDestroyed())return;dialog.dismiss();loginAttempted=false;paused=false;next.setText("Pausar");status.setText("Acceso guardado en este móvil. Se usará únicamente para iniciar sesión en Radikal.");schedule();});}catch(Exception e){runOnUiThread(()->{if(dialog.isShowing()){error.setText("No se pudo guardar. Necesitas Android 9+, bloqueo de pantalla y el móvil desbloqueado. Revisa también la ID y contraseña.");dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);}});}},"radikal-save-login").start();}));
        // The dialog has its own window, so it needs FLAG_SECURE separately from the activity.
        dialog.show();dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void trySavedLogin(){
        // When a gate is closed, control goes back to the loop without trying.
        if(loginAttempted||paused||!foreground||loading){schedule();return;}
        // A pending marker left by an attempt that never reached a recognised page blocks reuse,
        // so the password is not submitted again and again.
        if(RadikalLoginVault.pending(this)){paused=true;next.setText("Continuar");status.setText("El último acceso automático no se confirmó. Entra manualmente o vuelve a guardar la contraseña para evitar intentos repetidos.");return;}
        // loginInFlight stops onPageStarted from clearing busy during the two-stage injection.
        busy=true;loginInFlight=true;final int serial=pageSerial;
        // Only the JSON string "ready", quoted because evaluateJavascript returns JSON text, goes
        // ahead. Any other state, or a changed page, retries after 250 ms.
        web.evaluateJavascript(loginScript+"\nradikalLoginState();",result->{if(isFinishing()||isDestroyed())return;if(serial!=pageSerial||!"\"ready\"".equals(result)){busy=false;loginInFlight=false;schedule(250);return;}
            // loginAttempted is set before the credentials are read, so later login stages never
            // start a second attempt. The pending marker is written before the password is
            // injected, and the gates are checked again after the background read.
            loginAttempted=true;loginStarted=SystemClock.elapsedRealtime();new Thread(()->{try{JSONObject credentials=RadikalLoginVault.load(this);if(!RadikalLoginVault.markPending(this,true))throw new Exception("No se pudo registrar el intento.");runOnUiThread(()->{if(isFinishing()||isDestroyed())return;if(serial!=pageSerial||!foreground||paused){busy=false;loginInFlight=false;schedule();return;}status.setText("Iniciando sesión en Radikal con tu acceso guardado…");
                    // After submitting, cookies are flushed and the loop resumes. The 18-second
                    // check in step() handles a login that is never confirmed.
                    web.evaluateJavascript(loginScript+"\nradikalSavedLogin("+credentials.toString()+");",ignored->{busy=false;loginInFlight=false;CookieManager.getInstance().flush();schedule();});
                });}catch(Exception e){runOnUiThread(()->{if(isFinishing()||isDestroyed())return;busy=false;loginInFlight=false;paused=true;next.setText("Continuar");status.setText("No se pudo desbloquear el acceso guardado. Vuelve a guardarlo o inicia sesión manualmente.");});}},"radikal-saved-login").start();});
    }

    /**
     * Coming back after the payment handoff closes the activity. Pausing stops the loop and
     * flushes cookies so the session survives.
     */
    @Override protected void onResume(){super.onResume();foreground=true;if(externalPaymentOpened){finish();return;}schedule();}@Override protected void onPause(){foreground=false;handler.removeCallbacks(advance);CookieManager.getInstance().flush();super.onPause();}
    /**
     * Only these four values survive recreation. Every other flag starts over, including the claim
     * result and the add permission.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putBoolean("externalPaymentOpened",externalPaymentOpened);state.putString("phase",phase);state.putBoolean("createdCart",createdCart);state.putBoolean("loginAttempted",loginAttempted);super.onSaveInstanceState(state);}
    /**
     * Passing null removes every queued runnable on the handler before the WebView is destroyed.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);CookieManager.getInstance().flush();if(web!=null){web.stopLoading();web.destroy();}super.onDestroy();}
}
