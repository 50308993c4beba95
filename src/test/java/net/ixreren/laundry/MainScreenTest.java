/*
 * Drives MainActivity under Robolectric with no network traffic, starting each test from a saved
 * host and a two-entry saved-sites list, then checking what the activity does on its own. The
 * tests reach in through the activity's views, its main WebView's shadow (chrome client, view
 * client, download listener and the "LNBridge" interface), the `windows` list of popup dialogs,
 * and the shared preferences file "laundry". Each test must call start() first, because every
 * other helper reads the `act` and `web` fields it sets. Work the activity posts to the main
 * looper only becomes visible after idle(), so most checks follow a call to it.
 */
package net.ixreren.laundry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.core.WebViewDialog;
import app.geometry.AppHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own jobs, driven from its start with a saved host and no network traffic. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * HOST matches the first entry of the saved sites list and the stored "host", so the sites
     * dialog checks row 0 and relative hrefs resolve against BASE.
     */
    private static final String HOST = "one.example";
    private static final String BASE = "https://" + HOST;
    /**
     * The controller is kept so a test can run pause().resume() and have the activity recheck the
     * network.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private WebView web;

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("laundry", 0);
    }

    /**
     * Preferences are written before setup() so that onCreate already finds a signed-in user, a
     * host and two saved sites, and so loads that host rather than a sign-in screen; apply() is
     * enough because Robolectric's preferences read back the pending value at once.
     */
    private void start() {
        prefs().edit().putString("host", HOST).putString("user", "ali").putBoolean("in", true)
                .putString("sites", "[{\"h\":\"one.example\",\"u\":\"ali\"},{\"h\":\"two.example\",\"u\":\"sara\"}]")
                .apply();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        web = act.webView();
        idle();
    }

    private String str(int id, Object... args) {
        return act.getString(id, args);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent started() {
        return shadowOf(act).getNextStartedActivity();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Replaces the active network's capabilities with exactly the listed ones, since a fresh
     * ShadowNetworkCapabilities has none. Call it before start() or before a resume so the
     * activity's next check sees it.
     */
    private static void network(int... caps) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        for (int c : caps) shadowOf(nc).addCapability(c);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * Returns the object the activity registered on the main WebView as "LNBridge", so tests can
     * make the calls the page's script would make.
     */
    private Bridge bridge() {
        return (Bridge) shadowOf(web).getJavascriptInterface("LNBridge");
    }

    /**
     * Calls the popup's click listener directly with the item, so it works on a PopupMenu that is
     * no longer showing; an id missing from the menu passes null.
     */
    private static void pick(PopupMenu pm, int id) {
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
    }

    /** Views of a type in a shown dialog, in layout order. */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        // Depth-first and parents before children, so the list follows the order in which the
        // views were added.
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * Returns the first TextView whose text contains part, or null, which callers then assert
     * against.
     */
    private static TextView textOf(Dialog d, String part) {
        for (TextView t : views(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (t.getText().toString().contains(part)) return t;
        }
        return null;
    }

    private static ListView listOf(Dialog d) {
        // Takes the first ListView in the dialog and throws if there is none.
        return views(d.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
    }

    /** window.open from the main page, as the WebView asks its chrome client. */
    private WebViewDialog openPopup() {
        // Builds the transport message the way WebView does for window.open: onCreateWindow must
        // accept it, append a WebViewDialog to act.windows and put that dialog's WebView into the
        // transport, or the page would get no window.
        WebView.WebViewTransport tr = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, tr);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebViewDialog w = act.windows.get(act.windows.size() - 1);
        assertSame(w.webView, tr.getWebView());
        return w;
    }

    /**
     * Finds the toolbar button by its content description, which the dialog sets from the same
     * string resource, and clicks the first match; it throws if no view carries that description.
     */
    private static void tap(WebViewDialog w, int descRes) {
        ArrayList<View> out = new ArrayList<>();
        w.dialog.getWindow().getDecorView().findViewsWithText(out,
                w.activity.getString(descRes), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        out.get(0).performClick();
    }

    /**
     * Only the URL and the main-frame flag change between calls; the request headers are null, so
     * the code under test must not need them.
     */
    private static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * createIntent returns null, so the activity builds its chooser intent from getMode,
     * getAcceptTypes and isCaptureEnabled alone.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode, boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * The sw600dp qualifier gives a tablet configuration, where orientation starts at 0 and the
     * overflow menu holds eight items in a fixed order, including flip (6) and saved sites (8).
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void moreMenuOnTabletReloadsOpensPrinterSyncsShowsAboutAndFlips() {
        start();
        assertEquals(0, act.getRequestedOrientation());
        act.findViewById(R.id.more).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(pm).isShowing());
        int[] ids = new int[pm.getMenu().size()];
        for (int i = 0; i < ids.length; i++) ids[i] = pm.getMenu().getItem(i).getItemId();
        assertArrayEquals(new int[]{1, 2, 3, 8, 7, 6, 4, 5}, ids);

        // Ids used below: 1 reloads, 2 opens PrinterActivity, 3 asks the page to sync, 4 shows the
        // about dialog and 6 toggles the flip.
        pick(pm, 1);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        pick(pm, 2);
        assertEquals(PrinterActivity.class.getName(), started().getComponent().getClassName());
        pick(pm, 3);
        idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("LaundryOfflineState.sync(true)"));
        assertEquals(str(R.string.syncing), toast());

        pick(pm, 4);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about text is formatted from version "1.0", code 1, the saved host, the stored "dev"
        // preference (or "?" when absent) and AppHelper's device name, so changing any of these
        // changes the expected string.
        assertEquals(str(R.string.about_body, "1.0", 1, HOST, prefs().getString("dev", "?"),
                AppHelper.getDeviceName()), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        about.findViewById(android.R.id.button1).performClick();
        assertFalse(about.isShowing());

        // The first flip sets orientation 8 and stores flip=true, and the second returns to 0;
        // each toast only shows after idle().
        pick(pm, 6);
        idle();
        assertEquals(8, act.getRequestedOrientation());
        assertTrue(prefs().getBoolean("flip", false));
        assertEquals(str(R.string.flip_on), toast());
        pick(pm, 6);
        idle();
        assertEquals(0, act.getRequestedOrientation());
        assertEquals(str(R.string.flip_off), toast());

        // The page's "menu" call opens the same menu.
        bridge().call("menu", "{}", "5");
        idle();
        assertNotSame(pm, ShadowPopupMenu.getLatestPopupMenu());
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        // The bridge reports its result by evaluating __lnCb with the callback id the page passed
        // ("5"), and a new PopupMenu is built each time rather than the earlier one being reused.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__lnCb(5,"));
    }

    /**
     * Without sw600dp the phone layout applies: the bar has its own print and back buttons, and
     * the menu has no flip item.
     */
    @Test
    public void phoneBarAndSavedSitesDialogSwitchSiteAndAccountAndOfferAdd() {
        start();
        WebViewDialog popup = openPopup();
        // An empty nav is still a valid nav, so the later site switch is what hides the menu
        // button.
        bridge().publishNav("{\"items\":[]}");
        idle();
        act.findViewById(R.id.more).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        assertNull(pm.getMenu().findItem(6));   // no flip on a phone
        act.findViewById(R.id.print).performClick();
        assertEquals(PrinterActivity.class.getName(), started().getComponent().getClassName());
        // Back goes through the WebView's own history, so canGoBack must be true for goBack to be
        // called.
        shadowOf(web).setCanGoBack(true);
        act.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        pick(pm, 8);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = listOf(d);
        // Two saved sites plus a final "add" entry make three rows; each site row shows host and
        // user on two lines, and the row whose host equals the stored host starts checked.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("one.example\nali", list.getAdapter().getItem(0).toString());
        assertEquals(str(R.string.site_add), list.getAdapter().getItem(2).toString());
        assertEquals(0, list.getCheckedItemPosition());

        // Picking another site rewrites host and user, keeps the signed-in flag, closes every
        // popup window, hides the nav button and loads that host's /dashboard/ page.
        list.performItemClick(null, 1, 1);
        idle();
        assertFalse(d.isShowing());
        assertEquals("two.example", prefs().getString("host", ""));
        assertEquals("sara", prefs().getString("user", ""));
        assertTrue(prefs().getBoolean("in", false));
        assertTrue(act.windows.isEmpty());
        assertFalse(popup.dialog.isShowing());
        assertEquals(View.GONE, act.findViewById(R.id.menu).getVisibility());
        assertEquals("https://two.example/dashboard/", shadowOf(web).getLastLoadedUrl());
        assertEquals(str(R.string.site_switched, "two.example"), toast());

        // The same PopupMenu object is reused because its listener stays attached; the sites
        // dialog now checks row 1, the switched host.
        pick(pm, 8);
        list = listOf(ShadowDialog.getLatestDialog());
        assertEquals(1, list.getCheckedItemPosition());
        // The last row does not switch sites but starts LoginActivity with the "add" extra set to
        // true.
        list.performItemClick(null, 2, 2);
        Intent add = started();
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add", false));
    }

    @Test
    public void publishedNavOpensItsDialogAndLoadsTheTappedHref() {
        start();
        View menu = act.findViewById(R.id.menu);
        // Malformed JSON keeps the menu button hidden instead of throwing.
        bridge().publishNav("{items:[");
        idle();
        assertEquals(View.GONE, menu.getVisibility());

        // "active" names the item to highlight by id, a "badge" is appended to its label, and
        // "foot" fills the header line with business, name and role.
        bridge().publishNav("{\"active\":\"orders\",\"items\":["
                + "{\"id\":\"home\",\"icon\":\"H\",\"label\":\"Home\",\"href\":\"/dashboard/\"},"
                + "{\"id\":\"orders\",\"icon\":\"O\",\"label\":\"Orders\",\"href\":\"/orders/?s=1\",\"badge\":\"3\"}],"
                + "\"foot\":{\"name\":\"Ali\",\"role\":\"owner\",\"biz\":\"Clean Co\"}}");
        idle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(textOf(d, "Clean Co"));
        assertNotNull(textOf(d, "Ali \u00b7 owner"));
        TextView home = textOf(d, "Home"), orders = textOf(d, "Orders");
        // Row text is icon, three spaces, label, then two spaces, a bullet and the badge when
        // there is one.
        assertEquals("O   Orders  \u2022 3", orders.getText().toString());
        // Only the active item is bold and uses the accent colour; the others keep the default
        // typeface and the plain text colour.
        assertEquals(Typeface.BOLD, orders.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals(0xff0e7fd9, orders.getCurrentTextColor());
        assertTrue(home.getTypeface() == null || (home.getTypeface().getStyle() & Typeface.BOLD) == 0);
        assertEquals(0xff12324a, home.getCurrentTextColor());
        // The href is relative, so it is resolved against BASE before loading, and the dialog
        // closes on the tap.
        orders.performClick();
        assertEquals(BASE + "/orders/?s=1", shadowOf(web).getLastLoadedUrl());
        assertFalse(d.isShowing());

        // Invalid JSON later drops the menu: the button shows nothing.
        bridge().publishNav("not json");
        // Invalid JSON clears the stored nav, so the click below opens no new dialog and the
        // latest dialog is still the old one.
        idle();
        menu.performClick();
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPillFollowsNetworkPageAndLoadErrors() {
        network(12, 16);
        start();
        TextView dot = act.findViewById(R.id.dot);
        assertEquals(View.GONE, dot.getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("LaundryOfflineState.hello()"));

        // A status call with online=false and pending=3 shows the offline-with-pending text on the
        // pill_bad background and stores 3 under "pend" for later resumes.
        bridge().call("status", "{\"online\":false,\"pending\":3}", "1");
        idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(str(R.string.st_off_pending, 3), dot.getText().toString());
        assertEquals(R.drawable.pill_bad, shadowOf(dot.getBackground()).getCreatedFromResId());
        assertEquals(3, prefs().getInt("pend", 0));

        // Online with pending work switches to the warning pill and the pending-count text.
        bridge().call("status", "{\"online\":true,\"pending\":2}", "2");
        idle();
        assertEquals(str(R.string.st_pending, 2), dot.getText().toString());
        assertEquals(R.drawable.pill_warn, shadowOf(dot.getBackground()).getCreatedFromResId());

        // Back online with nothing pending hides it; a subresource error is ignored; a main-frame
        // error marks offline.
        bridge().call("status", "{\"online\":true,\"pending\":0}", "3");
        // The subresource error is dropped because isForMainFrame is false; only a main-frame
        // error marks the page offline with the plain offline text.
        WebViewClient vc = shadowOf(web).getWebViewClient();
        vc.onReceivedError(web, req(BASE + "/x.png", false), null);
        idle();
        assertEquals(View.GONE, dot.getVisibility());
        vc.onReceivedError(web, req(BASE + "/orders/", true), null);
        idle();
        assertEquals(str(R.string.st_off), dot.getText().toString());
        assertEquals(R.drawable.pill_bad, shadowOf(dot.getBackground()).getCreatedFromResId());

        // On resume: a network without capability 16 is offline, with the stored pending count.
        prefs().edit().putInt("pend", 4).apply();
        // On resume the activity reads the stored "pend" of 4 rather than asking the page, and
        // decides online or offline from capability 16 alone.
        network(12);
        ctl.pause().resume();
        idle();
        assertEquals(str(R.string.st_off_pending, 4), dot.getText().toString());
        network(12, 16);
        ctl.pause().resume();
        idle();
        assertEquals(str(R.string.st_pending, 4), dot.getText().toString());
    }

    @Test
    public void popupShowsOnFirstPageAndClosesByToolbarBackOrForeignUrl() {
        start();
        WebViewDialog w = openPopup();
        assertEquals(1, act.windows.size());
        assertFalse(w.dialog.isShowing());
        WebViewClient pc = shadowOf(w.webView).getWebViewClient();
        w.webView.loadUrl(BASE + "/receipt/5");
        pc.onPageStarted(w.webView, BASE + "/receipt/5", null);
        assertTrue(w.dialog.isShowing());
        // Each popup gets its own bridge instance, so page calls from a popup do not reach the
        // main page's bridge.
        assertNotSame(bridge(), shadowOf(w.webView).getJavascriptInterface("LNBridge"));   // its own bridge

        // The print button runs window.print() inside the popup, and the external button starts a
        // view intent for the popup's current URL.
        tap(w, R.string.printer);
        assertEquals("window.print()", shadowOf(w.webView).getLastEvaluatedJavascript());
        tap(w, R.string.win_external);
        assertEquals(BASE + "/receipt/5", started().getDataString());

        // Back goes back while there is history, then closes.
        shadowOf(w.webView).setCanGoBack(true);
        // Back is handled on key up: while the popup has history it goes back and stays open; with
        // none it dismisses the dialog, destroys the WebView and removes it from act.windows.
        w.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        w.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(w.webView).getGoBackInvocations());
        assertTrue(w.dialog.isShowing());
        shadowOf(w.webView).setCanGoBack(false);
        w.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(w.dialog.isShowing());
        assertTrue(shadowOf(w.webView).wasDestroyCalled());
        assertTrue(act.windows.isEmpty());

        WebViewDialog w2 = openPopup();
        // The close button only dismisses once the dialog is showing, which happens after the
        // first onPageStarted.
        shadowOf(w2.webView).getWebViewClient().onPageStarted(w2.webView, BASE + "/a", null);
        tap(w2, R.string.win_close);
        assertFalse(w2.dialog.isShowing());

        WebViewDialog w3 = openPopup();
        // window.close() from the page reaches onCloseWindow, which removes the popup even though
        // it was never shown.
        shadowOf(w3.webView).getWebChromeClient().onCloseWindow(w3.webView);   // window.close()
        assertTrue(act.windows.isEmpty());

        WebViewDialog w4 = openPopup();
        // A first page on a host that is not one of the app's own is handed to another app, and
        // the unshown popup is closed and dropped.
        shadowOf(w4.webView).getWebViewClient().onPageStarted(w4.webView, "https://pay.other.test/go", null);
        assertFalse(w4.dialog.isShowing());
        assertTrue(act.windows.isEmpty());
        assertEquals("https://pay.other.test/go", started().getDataString());
    }

    @Test
    public void downloadsSaveDataUrlsHandBlobsToThePageAndQueueLinksWithSession() throws Exception {
        start();
        ContentResolver cr = act.getContentResolver();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first row of the media provider; its stream is ours (closing a real one needs
        // java.io opened to Robolectric).
        Uri row = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        // The shadow resolver hands out rows numbered from 1, so the first insert is that row, and
        // its output stream is redirected here to capture the written bytes.
        shadowOf(cr).registerOutputStream(row, saved);
        shadowOf(web).getDownloadListener().onDownloadStart("data:application/pdf;base64,JVBERi0xLjQ=",
                "UA", "attachment; filename=\"r:5.pdf\"", "application/pdf", 8);
        idle();
        ShadowContentResolver.InsertStatement st = shadowOf(cr).getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, st.getUri());
        assertEquals("r_5.pdf", st.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("%PDF-1.4", saved.toString("UTF-8"));
        ShadowContentResolver.UpdateStatement up = shadowOf(cr).getUpdateStatements().get(0);
        // The row is inserted as pending and then updated with IS_PENDING 0 only after the bytes
        // are written.
        assertEquals(row, up.getUri());   // IS_PENDING cleared after the write
        assertEquals(0, (int) up.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(str(R.string.dl_saved, "r_5.pdf"), toast());

        // A payload that is not valid base64 ends in the failure toast, not an exception.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,@@@", "UA", null, "text/plain", 3);
        idle();
        assertEquals(str(R.string.dl_failed), toast());

        // The blob URL contains both quote kinds; it is passed to the script through
        // JSONObject.quote, so it cannot end the script's string early.
        String blob = "blob:https://one.example/9f'\"x";
        shadowOf(web).getDownloadListener().onDownloadStart(blob, "UA", "attachment; filename=list.csv", "text/csv", 5);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.contains("x.open('GET'," + JSONObject.quote(blob) + ",true)"));
        assertTrue(js.contains("LNBridge.call('saveFile'"));

        // The cookie set for BASE must appear in the request's Cookie header and the WebView's
        // user agent in User-Agent, so the server sees the same session for the download.
        CookieManager.getInstance().setCookie(BASE, "sid=abc");
        shadowOf(web).getDownloadListener().onDownloadStart(BASE + "/export/orders.pdf", "UA",
                null, "application/pdf", 100);
        idle();
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest rq = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(BASE + "/export/orders.pdf", rq.getUri().toString());
        assertEquals("application/pdf", rq.getMimeType());
        String cookie = null, ua = null;
        for (Pair<String, String> h : rq.getRequestHeaders()) {
            if (h.first.equals("Cookie")) cookie = h.second;
            if (h.first.equals("User-Agent")) ua = h.second;
        }
        assertTrue(cookie, cookie.contains("sid=abc"));
        assertEquals(web.getSettings().getUserAgentString(), ua);
        // With no Content-Disposition, the toast names the last segment of the URL path.
        assertEquals(str(R.string.dl_started, "orders.pdf"), toast());

        // A popup opened only for a download closes once it is handed off.
        WebViewDialog w = openPopup();
        // A popup whose only job was a download is removed from act.windows once the download is
        // handed off.
        shadowOf(w.webView).getDownloadListener().onDownloadStart("data:text/plain;base64,aGk=", "UA",
                "attachment; filename=a.txt", "text/plain", 2);
        assertTrue(act.windows.isEmpty());
    }

    @Test
    public void fileChooserOffersTypesAndCameraAndHandsEachResultBackOnce() {
        start();
        WebChromeClient cc = shadowOf(web).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        ShadowActivity sa = shadowOf(act);

        // Accept types are split on commas, trimmed and lower-cased, so ".CSV" adds the CSV mime
        // types and text/plain; multiple mode sets EXTRA_ALLOW_MULTIPLE, and an image type adds a
        // camera intent whose output uri is under the app's file provider in /shots/.
        assertTrue(cc.onShowFileChooser(web, cb, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                false, "image/*", ".CSV, .pdf")));
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        Intent file = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, file.getAction());
        List<String> mime = Arrays.asList(file.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(mime.toString(), mime.containsAll(Arrays.asList("image/*", "text/csv",
                "text/comma-separated-values", "application/vnd.ms-excel", "text/plain")));
        assertTrue(file.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent cam = (Intent) r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri shot = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.ixreren.laundry.files", shot.getAuthority());
        assertTrue(shot.getPath(), shot.getPath().startsWith("/shots/shot-"));

        // A multi-pick comes back as ClipData, and every item is passed on in order.
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri("a", Uri.parse("content://x/1")));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("content://x/2")));
        sa.receiveResult(r.intent, Activity.RESULT_OK, two);
        assertEquals(Arrays.asList(Uri.parse("content://x/1"), Uri.parse("content://x/2")), Arrays.asList(got.get(0)));
        // A second result for the same request is ignored because the callback is cleared after
        // its first use, so got still holds one entry.
        sa.callOnActivityResult(r.requestCode, Activity.RESULT_OK, two);   // a late duplicate
        assertEquals(1, got.size());

        // Camera shot: no data comes back, the prepared uri is handed over.
        cc.onShowFileChooser(web, cb, chooser(0, false, "image/png"));
        // RESULT_OK with null data means the camera took the shot, so the uri prepared for
        // EXTRA_OUTPUT is returned.
        r = sa.getNextStartedActivityForResult();
        shot = ((Intent) r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        sa.receiveResult(r.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{shot}, got.get(1));

        // Capture requested: straight to the camera. A second chooser cancels the first.
        cc.onShowFileChooser(web, cb, chooser(0, true, "image/*"));
        // With capture requested the camera intent is launched directly, with no chooser around
        // it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sa.getNextStartedActivityForResult().intent.getAction());
        // Opening a new chooser answers the pending one with null, which is got.get(2); an empty
        // accept type leaves out the camera entry.
        cc.onShowFileChooser(web, cb, chooser(0, false, ""));
        assertNull(got.get(2));
        r = sa.getNextStartedActivityForResult();
        assertNull(r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        sa.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/9")));
        assertArrayEquals(new Uri[]{Uri.parse("content://x/9")}, got.get(3));

        // A cancel answers null, so after five chooser sessions got holds five entries.
        cc.onShowFileChooser(web, cb, chooser(0, false, "text/plain"));
        r = sa.getNextStartedActivityForResult();
        sa.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals(5, got.size());
        assertNull(got.get(4));
    }

    /** Answers the latest runtime-permission request the way the system does. */
    private void answer(int... results) {
        // Robolectric records runtime-permission requests as started activities; the names are
        // echoed back so the result array lines up with them, with -1 denied and 0 granted as in
        // PackageManager.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", r.intent.getAction());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void locationIsAskedForOurOriginsOnlyAndNotificationsAtStart() {
        start();
        ShadowActivity.PermissionsRequest first = shadowOf(act).getLastRequestedPermission();
        assertEquals(91, first.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, first.requestedPermissions);
        answer(-1);

        WebChromeClient cc = shadowOf(web).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback cb = (o, allow, retain) -> answers.add(o + "=" + allow + "," + retain);
        // An origin outside the app's hosts is refused at once, with retain false and no
        // permission request.
        cc.onGeolocationPermissionsShowPrompt("https://evil.test", cb);
        assertEquals(Arrays.asList("https://evil.test=false,false"), answers);
        assertSame(first, shadowOf(act).getLastRequestedPermission());

        // For the app's own origin it asks for fine and coarse location under code 72 and holds
        // the callback until the answer; coarse alone is enough to allow it.
        cc.onGeolocationPermissionsShowPrompt(BASE, cb);
        ShadowActivity.PermissionsRequest ask = shadowOf(act).getLastRequestedPermission();
        assertEquals(72, ask.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(ask.requestedPermissions));
        assertEquals(1, answers.size());
        answer(-1, 0);
        assertEquals(BASE + "=true,false", answers.get(1));

        // With both refused the origin is denied; a late duplicate result for code 72 finds no
        // waiting callback, so nothing more is answered.
        cc.onGeolocationPermissionsShowPrompt("https://two.example", cb);
        answer(-1, -1);
        assertEquals("https://two.example=false,false", answers.get(2));
        act.onRequestPermissionsResult(72, ask.requestedPermissions, new int[]{0, 0});
        assertEquals(3, answers.size());

        // When coarse location is already granted, a subdomain of the app's fixed domain is
        // allowed at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        cc.onGeolocationPermissionsShowPrompt("https://shop.laundry.example", cb);
        assertEquals("https://shop.laundry.example=true,false", answers.get(3));
    }

    @Test
    public void linksStayInsideForOurHostsAndIntentLinksAreSanitized() {
        start();
        // start() may already have launched intents, such as the permission request, so they are
        // drained before the checks below expect none.
        while (started() != null) { /* the start's own requests */ }
        WebViewClient vc = shadowOf(web).getWebViewClient();
        // These stay inside: the saved hosts (compared ignoring case), a fixed domain and its
        // subdomains, about:, blob: and data:.
        for (String in : new String[]{BASE + "/orders/", "https://TWO.example/x", "https://a.laundry.example/",
                "https://laundry.example", "about:blank", "blob:" + BASE + "/1", "data:text/plain,hi"}) {
            assertFalse(in, vc.shouldOverrideUrlLoading(web, req(in, true)));
        }
        assertNull(started());

        // A host that only contains an allowed name, or uses it as a prefix, goes out like any
        // foreign link: ACTION_VIEW on the unchanged URL with FLAG_ACTIVITY_NEW_TASK.
        for (String out : new String[]{"https://evillaundry.example/", "http://one.example.evil.test/", "tel:123"}) {
            assertTrue(out, vc.shouldOverrideUrlLoading(web, req(out, true)));
            Intent it = started();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(out, it.getDataString());
            assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        assertTrue(vc.shouldOverrideUrlLoading(web, req("intent://scan/#Intent;scheme=zxing;"
                + "component=com.evil/.Steal;SEL;action=android.intent.action.MAIN;end", true)));
        Intent it = started();
        assertEquals("zxing://scan/", it.getDataString());
        assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(it.getComponent());
        assertNull(it.getSelector());
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An intent: URL with no target can't be launched; the link is still consumed and the
        // error toast shows after idle().
        assertTrue(vc.shouldOverrideUrlLoading(web, req("intent:#Intent;i.n=abc;end", true)));
        idle();
        assertEquals(str(R.string.err_open_link), toast());
    }
}
