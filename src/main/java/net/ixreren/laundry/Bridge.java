/*
 * Exposes a JavaScript interface through which the page calls native features; each entry point
 * first passes allowed(), which checks the WebView's current URL with the activity. call() parses
 * JSON arguments, dispatches by method name, and answers through reply(), which builds a
 * window.__lnCb script and evaluates it on the UI thread. Static helpers let runnable classes in
 * other packages reach the private methods.
 */
package net.ixreren.laundry;

import app.geometry.AppHelper;

import app.core.BackgroundTaskRunnable;
import app.core.BridgeRunnable;
import app.core.MultiTaskRunnable;
import app.core.RenderCallback;
import app.core.SettingsStore;

import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.emoji2.text.p_2;

import app.print.PrintDispatcher;
import app.print.PrinterLaunchTask;
import app.print.WebRenderTask;

import org.json.JSONObject;

/**
 * JavaScript interface exposed to the web app.
 */
public class Bridge {
    private final MainActivity act;
    private final WebView web;
    private final SettingsStore store;
    private final PrintDispatcher printer;

    public Bridge(MainActivity act, WebView web, SettingsStore store, PrintDispatcher printer) {
        this.act = act; this.web = web; this.store = store; this.printer = printer;
    }

    /** Origin guard: true only when the WebView's current URL is one of ours. */
    private boolean allowed() {
        // Any exception, including an interrupted wait, denies access.
        try {
            String[] out = new String[1]; Object lock = new Object();
            act.runOnUiThread(new BackgroundTaskRunnable(this, lock, out, 0));
            // Checking out[0] under the lock before waiting means an earlier notify is not missed;
            // after 600 ms with no URL, out[0] stays null and that null goes to isOurs.
            synchronized (lock) { if (out[0] == null) lock.wait(600); }
            return act.isOurs(out[0]);
        } catch (Exception e) { return false; }
    }

    /**
     * Returns an empty string instead of the id when the origin check fails.
     */
    @JavascriptInterface public String deviceId() { return allowed() ? store.getOrCreateDeviceId() : ""; }

    public static void captureUrl(Bridge b, Object lock, String[] out) { b.captureUrl(lock, out); }
    /**
     * Writes the URL and wakes any thread waiting on lock, both under the same lock so the waiter
     * sees out[0].
     */
    private void captureUrl(Object lock, String[] out) { synchronized(lock){out[0]=web.getUrl(); lock.notifyAll();} }

    /**
     * If building the JSON fails, a fixed minimal failure reply is still sent so the page's
     * callback is answered.
     */
    private void err(String cb, String m){ try{ reply(cb, new JSONObject().put("ok",false).put("msg", m).toString()); }catch(Exception e){ reply(cb,"{\"ok\":false}"); } }
    private void ok(String cb){ reply(cb, "{\"ok\":true}"); }

    /** Promise-style JS bridge: call(method, argsJson, callbackId) → window.__lnCb(callbackId, resultJson). */
    @JavascriptInterface
    public void call(final String method, String argsJson, String cb) {
        if (!allowed()) { err(cb, act.getString(R.string.err_bridge_origin)); return; }
        // Missing, empty or malformed argument JSON all become an empty object, so each case falls
        // back to the defaults given to its opt* calls.
        JSONObject a; try { a = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson); } catch (Exception e) { a = new JSONObject(); }
        final JSONObject args = a;
        // A null method becomes the empty string, which no case matches, so it reaches the default
        // error.
        switch (method == null ? "" : method) {
            case "print": { // {url?}; sets up the built-in printer when none is configured
                PrintDispatcher printController = printer;
                String url = args.optString("url", "");
                RenderCallback bridgeCall = new RenderCallback(this, cb);
                // Only one print at a time: while a job is running the call fails with a busy
                // error and no render starts.
                if (printController.running) { finishCall(cb, false,
                                printController.activity.getString(R.string.err_busy)); break; }
                // With printer mode none, the built-in printer is configured and a launch task
                // started when its service is available; otherwise a launch task runs on the UI
                // thread and the call fails with a no-printer error.
                if ("none".equals(printController.settings.getPrinterMode())) {
                    if (AppHelper.isPrinterServiceAvailable(printController.activity)) {
                        // Reuses the stored width (default 576) and feed (default 4) when saving
                        // the built-in printer settings.
                        printController.settings.savePrinterSettings("sunmi", "", 0, "", printController.activity.getString(R.string.p_builtin),
                                printController.settings.prefs.getInt("p_width", 576), printController.settings.prefs.getInt("p_feed", 4),
                                printController.settings.getPrinterThreshold(), true, 1);
                        new Thread(new PrinterLaunchTask(printController, 0)).start();
                    } else { printController.activity.runOnUiThread(new PrinterLaunchTask(printController,1));
                        finishCall(cb, false, printController.activity.getString(R.string.err_no_printer)); break; }
                }
                // Set before the render is posted so a second call arriving meanwhile hits the
                // busy check above.
                printController.running = true;
                // With no url, the page currently shown in the activity's WebView is printed;
                // WebRenderTask reads its url on the UI thread.
                String target = url == null ? "" : url;
                int width = printController.settings.prefs.getInt("p_width", 576);
                p_2 renderContext = printController.renderContext;
                RenderCallback renderListener = new RenderCallback(printController, bridgeCall);
                // Interface methods run off the UI thread, so rendering is posted to the render
                // context's handler instead of running here.
                Handler handler = (Handler) renderContext.b;
                handler.post(new WebRenderTask(renderContext, width, renderListener, target)); break; }
            case "device":  // device identity → { ok, id, model, version, phone }
                // Any failure while building the reply sends an error whose message is just
                // device.
                try { reply(cb, new JSONObject().put("ok", true).put("id", store.getOrCreateDeviceId())
                    .put("model", AppHelper.getDeviceName()).put("version", AppHelper.getAppVersion(act))
                    .put("phone", AppHelper.isPhone(act)).toString()); } catch (Exception e) { err(cb, "device"); } break;
            case "notify":  // local notifications → { ok, shown }
                // A missing or non-array items value is passed on as null by optJSONArray.
                reply(cb, "{\"ok\":true,\"shown\":" + AppHelper.showNotifications(act, store, args.optJSONArray("items")) + "}"); break;
            case "caps":    // supported capabilities and app version
                reply(cb, "{\"ok\":true,\"caps\":[\"print\",\"printSystem\",\"saveFile\",\"windows\",\"upload\",\"geo\",\"discover\"],\"version\":"
                    + JSONObject.quote(AppHelper.getAppVersion(act)) + "}"); break;
            case "status":  // connectivity and pending-item count
                // Negative counts are stored as 0, while setStatus receives the raw value: pending
                // -3 stores 0 but passes -3.
                int pending = args.optInt("pending", 0);
                store.prefs.edit().putInt("pend", Math.max(0, pending)).apply();
                act.setStatus(args.optBoolean("online", true), args.optInt("pending", 0));
                ok(cb); break;
            case "printSystem":
                // ok is sent right after the runnable is queued, before it runs, so it does not
                // report the action's outcome.
                act.runOnUiThread(new BridgeRunnable(this, 1));
                ok(cb); break;
            case "printerSettings":
                act.runOnUiThread(new BridgeRunnable(this, 0));
                ok(cb); break;
            case "menu":
                act.openMore();
                ok(cb); break;
            case "toast":
                act.toast(args.optString("msg", ""));
                ok(cb); break;
            case "saveFile":
                // A null uri means saving failed; the toast shows the outcome either way and the
                // reply then mirrors it.
                String uri = AppHelper.saveBase64File(act, args.optString("name","file"), args.optString("mime","application/octet-stream"), args.optString("b64",""));
                act.toast(uri == null ? act.getString(R.string.dl_failed) : act.getString(R.string.dl_saved, uri));
                if (uri == null) err(cb, act.getString(R.string.dl_failed)); else ok(cb); break;
            // Unknown methods reply with an error naming the method, which reads null for a null
            // name.
            default: err(cb, act.getString(R.string.err_bridge_method, String.valueOf(method)));
        }
    }

    public static void runPrintSystem(Bridge b) { b.runPrintSystem(); }
    public static void openPrinterActivity(Bridge b) { b.openPrinterActivity(); }
    private void runPrintSystem() { act.printSystem(web); }
    private void openPrinterActivity() {
        act.startActivity(new Intent(act, PrinterActivity.class));
    }

    private void reply(final String cb, final String json) {
        // Calls without a callback id get no reply at all.
        if (cb == null || cb.isEmpty()) return;
        // The guard skips the call when the page has not defined __lnCb; the result is passed as a
        // quoted JSON string, so the page receives text rather than an object.
        final String js = "window.__lnCb && window.__lnCb(" + callbackLiteral(cb) + ", " + JSONObject.quote(json) + ")";
        act.runOnUiThread(new MultiTaskRunnable(this, 0, js));
    }
    /**
     * Numeric ids are emitted as bare numbers and anything else as a quoted string: " 42 " gives
     * 42, while a1 gives "a1".
     */
    private static String callbackLiteral(String cb) {
        try { return Long.toString(Long.parseLong(cb.trim())); }
        catch (NumberFormatException e) { return JSONObject.quote(cb); }
    }
    public static void finishCall(Bridge b, String cbId, boolean ok, String msg) { b.finishCall(cbId, ok, msg); }
    private void finishCall(final String cbId, final boolean ok, final String msg) {
        if (ok) ok(cbId); else err(cbId, msg);
    }
    public static void evaluate(Bridge b, String js) { b.evaluate(js); }
    private void evaluate(final String js) {
        // Evaluation failures are swallowed, so a lost reply gives no sign on this side.
        try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    /** Passes the page's navigation state to the activity, only from the activity's current WebView. */
    @JavascriptInterface public void publishNav(String tab) {
        // Also ignores calls from any WebView other than the activity's current one, such as an
        // earlier WebView this bridge was attached to.
        if (!allowed() || web != act.webView()) return;
        act.publishNav(tab);
    }

}
