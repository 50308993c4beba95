/*
 * Drives MainActivity's LNBridge JavaScript interface under Robolectric and checks receipt
 * printing end to end. A bridge call starts an off-screen render WebView, and the test plays that
 * WebView's load and measurement callbacks. The raster bytes are then compared with what a
 * loopback TCP sink or the registered print service received. Bridge calls run on a worker thread
 * while the main looper is idled, as the real bridge thread would. The shared preferences file
 * laundry is the state both sides read, and each test writes it before start builds the activity.
 */
package net.ixreren.laundry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.geometry.AppHelper;
import app.print.PrinterTransport;
import host.PrinterServiceStandIn;

/** The LNBridge interface and receipt printing from the page. */
@RunWith(RobolectricTestRunner.class)
public class BridgePrintTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so values committed here are what the activity sees
     * on start.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("laundry", 0);
    private MainActivity act;
    private WebView web;
    private Bridge bridge;
    private Sink sink;

    /** The network receipt printer: a raw TCP sink on loopback, one recorded job per connection. */
    static final class Sink {
        /**
         * Port 0 picks a free port; the socket is bound to loopback only with a backlog of 5, and
         * tests read the port from getLocalPort.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        /**
         * Copy-on-write because the sink thread appends while the test thread reads the size and
         * the elements.
         */
        final List<byte[]> jobs = new CopyOnWriteArrayList<>();

        Sink() throws IOException {
            Thread t = new Thread(() -> {
                try {
                    // Each connection is read until the client closes it, giving one job per
                    // connection. accept throws once stopSink closes the socket, which ends the
                    // loop.
                    while (true) try (Socket s = server.accept()) { jobs.add(s.getInputStream().readAllBytes()); }
                } catch (IOException closed) { /* stopped */ }
            }, "printer-sink");
            // A daemon thread, so a sink that is never closed does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
    }

    @After
    public void stopSink() throws IOException {
        // Only tests that created a sink have one to close.
        if (sink != null) sink.server.close();
    }

    /** Starts MainActivity logged in to 127.0.0.1 with the printer mode given (null: none set). */
    private void start(String mode) {
        SharedPreferences.Editor e = prefs.edit().putString("host", "127.0.0.1").putBoolean("in", true);
        if (mode != null) e.putString("p_mode", mode);
        // commit writes synchronously, so nothing is still pending when the activity is built.
        e.commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = act.webView();
        // The object registered under LNBridge, taken from the shadow so that tests call it
        // directly rather than through page script.
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("LNBridge");
    }

    /** Runs c on a background thread as the WebView's bridge thread does, idling the UI meanwhile. */
    private static <T> T onBridgeThread(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        new Thread(f).start();
        // Up to 400 rounds of 5 ms, about 2 s. The main looper is idled each round so that any UI
        // work the bridge posts can run while the worker waits.
        for (int i = 0; i < 400 && !f.isDone(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(5); }
        ShadowLooper.idleMainLooper();
        // Allows one more second; an exception thrown by c comes back here wrapped in
        // ExecutionException.
        return f.get(1, TimeUnit.SECONDS);
    }

    private String call(String method, String args, String cb) throws Exception {
        onBridgeThread(() -> { bridge.call(method, args, cb); return null; });
        // The last script the main WebView was asked to evaluate. A synchronous reply lands here;
        // replies that arrive later need awaitReply.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The JSON handed to window.__lnCb(cb, ...) in js. */
    private static JSONObject reply(String js, String cbLiteral) throws Exception {
        String head = "window.__lnCb(" + cbLiteral + ", ";
        // Expects window.__lnCb && window.__lnCb(cb, payload); the guard skips the call on pages
        // that lack the callback.
        assertTrue(js, js != null && js.startsWith("window.__lnCb && ") && js.contains(head));
        // The payload is a JSON string literal holding the object's text, so JSONTokener first
        // yields that string and a second parse yields the object. For example, window.__lnCb(7,
        // "{\"ok\":true}") gives {ok:true}.
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf(head) + head.length())).nextValue());
    }

    /** Idles the UI until the main WebView has been handed the reply for cb. */
    private JSONObject awaitReply(String cb) throws Exception {
        // Up to 600 rounds of 10 ms, about 6 s. Only a script naming this cb counts, so an earlier
        // reply for another id is passed over.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains("__lnCb(" + cb + ",")) return reply(js, cb);
            Thread.sleep(10);
        }
        fail("no reply for " + cb + "; last: " + shadowOf(web).getLastEvaluatedJavascript());
        return null;
    }

    /** The off-screen render WebView the print job added to the activity's root. */
    private WebView renderView() {
        FrameLayout root = act.findViewById(R.id.root);
        // The print host is the last child appended to root, and it holds the render WebView as
        // its first child.
        View host = root.getChildAt(root.getChildCount() - 1);
        assertTrue("no print host", host instanceof FrameLayout && ((FrameLayout) host).getChildAt(0) instanceof WebView);
        return (WebView) ((FrameLayout) host).getChildAt(0);
    }

    /** Plays the WebView's part: page finished, ready promise resolved, page measured. */
    private static void render(WebView wv, String measured) {
        ShadowWebView s = shadowOf(wv);
        // The order matters: the page finishes, the ready check is answered with 1, and 420 ms of
        // virtual time lets the delayed measurement run. The measurement is then answered, and 260
        // ms more lets the job go on. measured is itself JSON-encoded, as evaluateJavascript
        // results are.
        s.getWebViewClient().onPageFinished(wv, s.getLastLoadedUrl());
        s.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(420));
        s.getLastEvaluatedJavascriptCallback().onReceiveValue(measured);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(260));
    }

    private static void assertTornDown(WebView wv) {
        // Idles first so any posted teardown has run before destroy and detachment are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(wv).wasDestroyCalled());
        assertNull(wv.getParent());
    }

    /** ESC/POS of a blank (white) page: init, bands of at most 128 rows, feed, cut. */
    private static byte[] blankReceipt(int bytesWide, int rows, int feed) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // ESC @ resets the printer before the image.
        o.write(0x1B); o.write(0x40);
        for (int y = 0; y < rows; y += 128) {
            int h = Math.min(128, rows - y);
            // GS v 0 in normal mode: the width in bytes, then the height in rows, each as a low
            // byte and a high byte. The high bytes stay 0, so bytesWide and h must stay below 256;
            // h is at most 128 here.
            o.writeBytes(new byte[]{0x1D, 0x76, '0', 0, (byte) bytesWide, 0, (byte) h, 0});
            // All zero bits: a white page prints no dots.
            o.writeBytes(new byte[bytesWide * h]);
        }
        // ESC d feeds the given number of lines, then GS V B 0 feeds to the cutter and cuts.
        o.writeBytes(new byte[]{0x1B, 'd', (byte) feed, 0x1D, 'V', 'B', 0});
        return o.toByteArray();
    }

    @Test
    public void printFromPageReachesNetworkPrinter() throws Exception {
        sink = new Sink();
        // The sink's port, 384 dots wide (48 bytes a row), feed 3 and 2 copies, all saved before
        // start so the activity reads them.
        prefs.edit().putString("p_ip", "127.0.0.1").putInt("p_port", sink.server.getLocalPort())
                .putInt("p_width", 384).putInt("p_feed", 3).putInt("p_copies", 2).commit();
        start("net");
        // The child count before printing, used to show the print host being added and then
        // removed.
        int hosts = ((FrameLayout) act.findViewById(R.id.root)).getChildCount();

        call("print", "{\"url\":\"https://127.0.0.1/receipt.php?id=5&print=1&raster=58\"}", "7");
        WebView wv = renderView();
        assertEquals(hosts + 1, ((FrameLayout) act.findViewById(R.id.root)).getChildCount());
        // print=1 is dropped and the page's raster=58 is replaced by the saved width 384.
        assertEquals("https://127.0.0.1/receipt.php?id=5&raster=384", shadowOf(wv).getLastLoadedUrl());

        // A second print while this one renders is refused.
        JSONObject busy = reply(call("print", "{}", "8"), "8");
        assertFalse(busy.getBoolean("ok"));
        assertEquals(act.getString(R.string.err_busy), busy.getString("msg"));

        // The page measures 150 px at a client width of 192: scaled to 384 wide, 300 + 8 rows.
        render(wv, "\"{\\\"h\\\":150,\\\"cw\\\":192}\"");
        assertTornDown(wv);
        assertEquals(hosts, ((FrameLayout) act.findViewById(R.id.root)).getChildCount());

        assertTrue(awaitReply("7").getBoolean("ok"));
        // Jobs reach the sink thread after the reply, so this waits up to about 3 s for both
        // copies.
        for (int i = 0; i < 300 && sink.jobs.size() < 2; i++) Thread.sleep(10);
        assertEquals("one job per copy", 2, sink.jobs.size());
        // Worked: 150 px × 384/192 = 300 rows, plus 8 gives 308. These are sent as bands of 128,
        // 128 and 52 rows, 48 bytes wide, with feed 3.
        byte[] expected = blankReceipt(48, 308, 3);
        assertArrayEquals(expected, sink.jobs.get(0));
        assertArrayEquals(expected, sink.jobs.get(1));
    }

    @Test
    public void printWithoutPrinterOpensSettingsAndRenderTimesOut() throws Exception {
        // No p_mode is saved, so no printer is configured.
        start(null);
        int hosts = ((FrameLayout) act.findViewById(R.id.root)).getChildCount();
        JSONObject r = reply(call("print", "{}", "1"), "1");
        assertFalse(r.getBoolean("ok"));
        assertEquals(act.getString(R.string.err_no_printer), r.getString("msg"));
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PrinterActivity.class.getName(), next.getComponent().getClassName());
        // The refused print added no print host.
        assertEquals(hosts, ((FrameLayout) act.findViewById(R.id.root)).getChildCount());

        // With a printer set and no url, the current page renders; it never finishes loading.
        prefs.edit().putString("p_mode", "net").commit();
        // null arguments act like an empty object.
        call("print", null, "2");
        WebView wv = renderView();
        // No p_width is saved, so the render width is 576, added as raster to the page currently
        // shown.
        assertEquals("https://127.0.0.1/dashboard/?raster=576", shadowOf(wv).getLastLoadedUrl());
        // 30 s of virtual time pass while onPageFinished is never called, which runs the render
        // past its timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        r = awaitReply("2");
        assertFalse(r.getBoolean("ok"));
        assertEquals(act.getString(R.string.err_render), r.getString("msg"));
        assertTornDown(wv);
        assertEquals(hosts, ((FrameLayout) act.findViewById(R.id.root)).getChildCount());

        // The timed-out job no longer holds the printer: the next print renders again.
        call("print", "{}", "3");
        // assertNotSame shows that the third call created a fresh render WebView.
        assertNotSame(wv, renderView());
    }

    @Test
    public void printWithoutPrinterAdoptsBuiltInPrinter() throws Exception {
        // A mode set before the start keeps the start's own adoption out of this test.
        start("usb");
        // Clearing the mode after start means only the print call can adopt the built-in printer.
        prefs.edit().remove("p_mode").commit();
        // The service the app will bind, reporting the model V2.
        PrinterServiceStandIn svc = PrinterServiceStandIn.register(app, "V2");

        call("print", "{}", "4");
        assertEquals("sunmi", prefs.getString("p_mode", ""));
        assertEquals(act.getString(R.string.p_builtin), prefs.getString("p_name", ""));
        // The saved width (576 until the model is read in the background) is the render width.
        WebView wv = renderView();
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1/dashboard/\\?raster=(576|384)"));
        int width = Integer.parseInt(url.substring(url.indexOf("raster=") + 7));
        render(wv, "\"{\\\"h\\\":40,\\\"cw\\\":" + width + "}\"");
        assertTrue(awaitReply("4").getBoolean("ok"));
        // The service was initialised exactly once for the single job.
        assertEquals(1, svc.inits);
        assertEquals(1, svc.jobs.size());
        // h 40 at cw equal to the width scales by 1, so 40 + 8 = 48 rows at width/8 bytes a row,
        // with the feed of 4 set on adoption.
        assertArrayEquals(blankReceipt(width / 8, 48, 4), svc.jobs.get(0));
        // The background adoption reads the model: a V2 has 58 mm paper (384 dots).
        for (int i = 0; i < 300 && prefs.getInt("p_width", 0) != 384; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        assertEquals(384, prefs.getInt("p_width", 0));
        // Both bindings made during this test have been released.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        // An error the service reports through its callback reaches the page.
        svc.error = "نفد الورق";
        // With an error text set on the service, the next job's failure message must reach the
        // page unchanged.
        call("print", "{}", "5");
        render(renderView(), "\"{\\\"h\\\":40,\\\"cw\\\":384}\"");
        JSONObject r = awaitReply("5");
        assertFalse(r.getBoolean("ok"));
        assertEquals("نفد الورق", r.getString("msg"));
    }

    @Test
    public void startAdoptsBuiltInPrinterWithPaperWidthOfModel() throws Exception {
        // The model comes padded and lower-case; it still maps to 576 dots, overriding the saved
        // 384.
        PrinterServiceStandIn svc = PrinterServiceStandIn.register(app, " t2mini ");
        prefs.edit().putInt("p_width", 384).commit();
        start(null);
        // Adoption runs in the background on start, so this polls for up to about 3 s.
        for (int i = 0; i < 300 && !"sunmi".equals(prefs.getString("p_mode", "")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("sunmi", prefs.getString("p_mode", ""));
        assertEquals(576, prefs.getInt("p_width", 0));
        assertEquals(act.getString(R.string.p_builtin), prefs.getString("p_name", ""));
        assertEquals(4, prefs.getInt("p_feed", 0));
        assertEquals(1, prefs.getInt("p_copies", 0));
        // Adoption only saves settings; nothing is printed.
        assertTrue(svc.jobs.isEmpty());
    }

    @Test
    public void networkPrinterErrors() throws Exception {
        // Binding and then closing yields a port nothing listens on, so connecting is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        try {
            PrinterTransport.printViaNetwork("127.0.0.1", port, new byte[]{0x1B, 0x40});
            fail("refused connection not reported");
        } catch (Exception e) {
            assertEquals("الطابعة رفضت الاتصال — راجع العنوان والمنفذ", e.getMessage());
        }
        try {
            // A blank address gives the missing-address message rather than a connection error.
            PrinterTransport.printViaNetwork("  ", 9100, new byte[]{0x1B, 0x40});
            fail("empty address not reported");
        } catch (Exception e) {
            assertEquals("لم يُضبط عنوان الطابعة", e.getMessage());
        }
    }

    @Test
    public void rasterRules() {
        // Red (luminance 76), green (149), black under half alpha (white), black at 128 alpha, black at x=9.
        Bitmap b = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.RED);
        b.setPixel(1, 0, Color.GREEN);
        b.setPixel(2, 0, Color.argb(127, 0, 0, 0));
        b.setPixel(3, 0, Color.argb(128, 0, 0, 0));
        b.setPixel(9, 0, Color.BLACK);
        // Init, then GS v 0 with 2 bytes a row (10 dots round up to 16 bits) and 1 row.
        byte[] head = {0x1B, 0x40, 0x1D, 0x76, '0', 0, 2, 0, 1, 0};
        // At threshold 150, red 76 and green 149 fall below it, so dots 0 and 1 print. Dot 2 at
        // alpha 127 counts as white and dot 3 at alpha 128 prints: 0x80|0x40|0x10 = 0xD0. Dot 9 is
        // the second bit of byte 2, 0x40. Unset pixels are transparent and print nothing.
        assertArrayEquals(concat(head, new byte[]{(byte) 0xD0, 0x40, 0x1B, 'd', 4, 0x1D, 'V', 'B', 0}),
                AppHelper.toPrinterRaster(b, 150, 4));
        // Threshold 77 keeps red (76 < 77) but drops green, giving 0x90; the negative feed becomes
        // 0.
        assertArrayEquals(concat(head, new byte[]{(byte) 0x90, 0x40, 0x1B, 'd', 0, 0x1D, 'V', 'B', 0}),
                AppHelper.toPrinterRaster(b, 77, -3));
        // Threshold 76 drops red as well, leaving only dot 3 (0x10); feed 20 is capped at 12.
        assertArrayEquals(concat(head, new byte[]{0x10, 0x40, 0x1B, 'd', 12, 0x1D, 'V', 'B', 0}),
                AppHelper.toPrinterRaster(b, 76, 20));

        // 385 dots take 49 bytes a row; 300 rows go as bands of 128, 128 and 44.
        Bitmap tall = Bitmap.createBitmap(385, 300, Bitmap.Config.ARGB_8888);
        // The all-transparent bitmap prints blank; 385/8 rounds up to 49 bytes a row.
        assertArrayEquals(blankReceipt(49, 300, 5), AppHelper.toPrinterRaster(tall, 170, 5));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void bridgeAnswersOnlyOurPages() throws Exception {
        start("net");
        // deviceId returns the id saved under dev, 25 characters long.
        String id = onBridgeThread(bridge::deviceId);
        assertEquals(prefs.getString("dev", ""), id);
        assertEquals(25, id.length());

        int hosts = ((FrameLayout) act.findViewById(R.id.root)).getChildCount();
        // A foreign host, a host that ends in the same letters without a dot before them, and a
        // local file are all refused.
        for (String page : new String[]{"https://evil.example/pay", "https://evillaundry.example/", "file:///sdcard/x.html"}) {
            web.loadUrl(page);
            // Off the app's own pages, deviceId answers an empty string.
            assertEquals(page, "", onBridgeThread(bridge::deviceId));
            JSONObject r = reply(call("print", "{}", "9"), "9");
            assertFalse(r.getBoolean("ok"));
            assertEquals(act.getString(R.string.err_bridge_origin), r.getString("msg"));
        }
        assertEquals(hosts, ((FrameLayout) act.findViewById(R.id.root)).getChildCount());
        // Subdomains of the default host are ours.
        web.loadUrl("https://shop.laundry.example/");
        assertEquals(id, onBridgeThread(bridge::deviceId));
    }

    @Test
    public void bridgeMethods() throws Exception {
        start("net");
        // device reports the id, model, version and phone flag, each matching AppHelper.
        JSONObject d = reply(call("device", "", "1"), "1");
        assertTrue(d.getBoolean("ok"));
        assertEquals(prefs.getString("dev", ""), d.getString("id"));
        assertEquals(AppHelper.getDeviceName(), d.getString("model"));
        assertEquals(AppHelper.getAppVersion(act), d.getString("version"));
        assertEquals(AppHelper.isPhone(act), d.getBoolean("phone"));

        JSONObject caps = reply(call("caps", "{}", "2"), "2");
        assertTrue(caps.getJSONArray("caps").toString().contains("\"print\""));
        assertEquals(AppHelper.getAppVersion(act), caps.getString("version"));

        TextView dot = act.findViewById(R.id.dot);
        assertTrue(reply(call("status", "{\"online\":true,\"pending\":3}", "3"), "3").getBoolean("ok"));
        // pending is saved under pend and shown on the status dot.
        assertEquals(3, prefs.getInt("pend", -1));
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(act.getString(R.string.st_pending, 3), dot.getText().toString());
        // A negative pending count is stored as 0.
        call("status", "{\"online\":true,\"pending\":-2}", "3");
        assertEquals(0, prefs.getInt("pend", -1));

        assertTrue(reply(call("toast", "{\"msg\":\"مرحبا\"}", "4"), "4").getBoolean("ok"));
        assertEquals("مرحبا", ShadowToast.getTextOfLatestToast());

        // Robolectric has no MediaStore: the first insert's row takes the bytes written.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Downloads row 1 is where the first insert lands, so its output stream collects the saved
        // bytes.
        shadowOf(act.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        String b64 = Base64.encodeToString("receipt".getBytes(), Base64.NO_WRAP);
        // The data: URL prefix is stripped before decoding, and the toast names the saved file.
        assertTrue(reply(call("saveFile", "{\"name\":\"r.txt\",\"mime\":\"text/plain\",\"b64\":\"data:text/plain;base64," + b64 + "\"}", "5"), "5").getBoolean("ok"));
        assertEquals(act.getString(R.string.dl_saved, "r.txt"), ShadowToast.getTextOfLatestToast());
        assertEquals("receipt", saved.toString());
        // Invalid base64 fails with dl_failed.
        JSONObject bad = reply(call("saveFile", "{\"name\":\"r.txt\",\"b64\":\"@@@\"}", "6"), "6");
        assertFalse(bad.getBoolean("ok"));
        assertEquals(act.getString(R.string.dl_failed), bad.getString("msg"));

        assertTrue(reply(call("printerSettings", "{}", "7"), "7").getBoolean("ok"));
        assertEquals(PrinterActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        JSONObject unknown = reply(call("nope", "{}", "8"), "8");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals(act.getString(R.string.err_bridge_method, "nope"), unknown.getString("msg"));

        // Numeric callback ids go out as numbers; others, and numbers beyond long, as strings.
        reply(call("caps", "{}", " 42 "), "42");
        // Above, " 42 " is trimmed and goes out as the number 42. A non-numeric id and one beyond
        // Long.MAX_VALUE go out quoted.
        reply(call("caps", "{}", "cb-x"), "\"cb-x\"");
        reply(call("caps", "{}", "99999999999999999999"), "\"99999999999999999999\"");
        // Without a callback id nothing is evaluated.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        // An empty id leaves the last evaluated script unchanged.
        assertEquals(before, call("caps", "{}", ""));
    }
}
