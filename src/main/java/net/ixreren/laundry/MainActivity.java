/*
 * Hosts the web app in one main WebView plus popup WebViewDialog windows, and `configure` gives
 * each window the same settings, its own `LNBridge` script interface, chrome and view clients, and
 * download handling. System round-trips keep their pending state in fields until the answer
 * arrives: `fileCb` and `shotUri` until `onActivityResult`, and `geoOrigin` and `geoCb` until
 * `onRequestPermissionsResult`. Session renewal runs on background threads and is guarded by the
 * volatile `renewing` flag, and its results are posted back through the main-looper handler `ui`.
 * Site, zoom, flip, seed and pending-count values live in `SettingsStore` preferences. Without a
 * stored host, `onCreate` hands over to login and returns before any view field is set.
 */
package net.ixreren.laundry;

import app.geometry.AppHelper;

import app.core.BackgroundTaskRunnable;
import app.core.BrowserChromeClient;
import app.core.BrowserViewClient;
import app.core.ChoiceListener;
import app.core.CookieCallback;
import app.core.DeferredCall;
import app.core.DialogBuilder;
import app.core.MainActivityClickListener;
import app.core.MainBooleanTask;
import app.core.MainStringTask;
import app.core.MainTask;
import app.core.PermissionHelper;
import app.core.RemoveHostTask;
import app.core.SettingsStore;
import app.core.WebViewDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.print.PrintDispatcher;

import compat.ThemedAlertDialog;
import app.ui.BaseActivity;
import compat.DialogParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Browser container hosting the laundry web app: saved sites, offline status,
 * printing, the navigation menu supplied by the page, popup windows, file
 * choosing, downloads and permission prompts.
 */
public class MainActivity extends BaseActivity {

    /**
     * Intent extra with a URL to open. `onCreate` loads it as the start page, while `onNewIntent`
     * loads it only when `isOurs` accepts it.
     */
    public static final String EXTRA_URL = "url";
    /**
     * Request code compared in `onActivityResult`; only chooser results carrying it are delivered
     * to the pending `fileCb`.
     */
    private static final int RQ_FILE = 71;
    /**
     * `onRequestPermissionsResult` matches this code for the location prompt and `RQ_STORAGE` for
     * the storage prompt, and ignores other codes.
     */
    private static final int RQ_LOC = 72;
    private static final int RQ_STORAGE = 73;
    private static final int RQ_NOTIFY = 91;

    /**
     * Stays null when `onCreate` returns early for a missing host. `onNewIntent` checks for that
     * before touching it.
     */
    private android.webkit.WebView web;
    public ProgressBar bar;
    public TextView title, dot;
    private View menuBtn;
    private View menuAnchor;
    private PrintDispatcher printer;
    public SettingsStore store;
    /**
     * Handler on the main looper. Work coming from bridge calls, WebView callbacks or renewal
     * threads is posted here so views are touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Open popup windows. Loops that close them iterate over a copy, so the list can change while
     * a window closes without a ConcurrentModificationException.
     */
    public final List<WebViewDialog> windows = new ArrayList<>();
    private boolean phone;
    /**
     * True while a login renewal is running, so `onSessionExpired` and `renewOther` start at most
     * one at a time. It is volatile because background threads and the UI thread both read and
     * write it.
     */
    private volatile boolean renewing = false;
    /**
     * Last page known to load. `onRenewResult` reopens it after a successful renewal, and
     * `switchSite` clears it so a page of the old site is not reopened.
     */
    public String lastGoodUrl = "";

    // dynamic navigation supplied by the hosted app
    private JSONObject nav;
    /**
     * Kept so `showNavLink` can dismiss the menu after it starts loading the chosen link.
     */
    private ThemedAlertDialog navDialog;
    // pending system-chooser / permission state
    private ValueCallback<Uri[]> fileCb;
    /**
     * FileProvider URI of the camera output file prepared by `openChooser`. It is returned when
     * the camera result carries no data of its own.
     */
    private Uri shotUri;
    /**
     * The origin and callback saved while the location permission prompt is open.
     * `onRequestPermissionsResult` answers the callback once and clears it.
     */
    private String geoOrigin;
    /**
     * Script interface of the main window. Each popup gets a fresh Bridge bound to its own WebView
     * instead.
     */
    private Bridge bridge;
    private GeolocationPermissions.Callback geoCb;

    static {
        // Runs once at class load, before any WebView of this process is created, and turns off
        // remote debugging of web contents process-wide.
        WebView.setWebContentsDebuggingEnabled(false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle b) {
        super.onCreate(b);
        store = new SettingsStore(this);
        phone = AppHelper.isPhone(this);
        AppHelper.applyOrientation(this, store);

        // With no stored host there is no site to load. `logoutToLogin` finishes the activity, and
        // the early return leaves `web`, `bar` and the other view fields null.
        if (store.getHost().isEmpty()) {
            logoutToLogin();
            return;
        }

        // Both layouts must provide `root`, `web`, `progress`, `title`, `dot`, `print` and `more`.
        // `menu`, `menu_anchor` and `back` are null-checked where they are used.
        setContentView(phone ? R.layout.activity_main_phone : R.layout.activity_main);
        AppHelper.attachViewListener(findViewById(R.id.root));
        web = findViewById(R.id.web);
        bar = findViewById(R.id.progress);
        title = findViewById(R.id.title);
        dot = findViewById(R.id.dot);
        menuBtn = findViewById(R.id.menu);
        menuAnchor = findViewById(R.id.menu_anchor);

        title.setText(getString(R.string.app_name));
        dot.setVisibility(View.GONE);

        // `printer` and `bridge` must exist before `setupWeb`, because `configure` registers
        // `bridge` on the main window and passes `printer` to each popup's Bridge.
        printer = new PrintDispatcher(this, store);
        bridge = new Bridge(this, web, store, printer);
        setupWeb();
        wireBar();

        String start = getIntent().getStringExtra(EXTRA_URL);
        // A missing or empty extra falls back to the base URL followed by `/dashboard/`; any other
        // value is loaded as given.
        web.loadUrl(start == null || start.isEmpty()
                ? store.getBaseUrl() + "/dashboard/" : start);

        AppHelper.ensureNotificationChannel(this);
        AppHelper.scheduleNotificationPoll(this);
        askNotifyPermission();
        adoptBuiltInPrinter();
    }

    /** When no printer mode is set yet, tries to adopt a built-in printer in
     *  the background. */
    private void adoptBuiltInPrinter() {
        // Acts only when the printer mode is exactly "none". Any configured mode is left
        // untouched, and the check runs on the UI thread before the worker thread starts.
        if (!"none".equals(store.getPrinterMode())) return;
        new Thread(new MainTask(this, 2)).start();
    }

    /* ========================= WebView setup ========================= */

    private void setupWeb() {
        configure(web, null);
    }

    /** Applies the shared WebView configuration (main + popup windows). */
    @SuppressLint("SetJavaScriptEnabled")
    public void configure(android.webkit.WebView w, WebViewDialog wd) {
        // Called for the main window with `wd == null` and for each popup with its dialog. `wd`
        // decides the background colour, which Bridge instance is used, and whether downloads may
        // close the window.
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // The cache mode is chosen once, when the window is configured. With a network, normal
        // HTTP caching applies; without one, cached copies are used even when stale, and the
        // network only when nothing is cached.
        s.setCacheMode(AppHelper.isNetworkAvailable(this)
                ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);

        String ua = s.getUserAgentString();
        // Keeps the platform user agent and appends the tag built from the phone/tablet flag and
        // the app version. Downloads reuse this string further down.
        s.setUserAgentString(AppHelper.appendAppTag(ua, phone, AppHelper.getAppVersion(this)));
        // Text zoom in percent from the "zoom" preference, default 100. `zoomChosen` writes it and
        // also updates open windows directly.
        s.setTextZoom(store.prefs.getInt("zoom", 100));

        // With multiple-window support, `window.open` and `target=_blank` links reach the
        // WebChromeClient's create-window callback instead of replacing the current page.
        // Automatic opening lets scripts do this without a user gesture.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(false);   // no script access to the device's private files
        s.setAllowContentAccess(true); // our own file-provider uris

        // CookieManager is one process-wide instance, so accepting cookies affects every WebView.
        // Third-party cookie acceptance, by contrast, is set per view.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(w, true);

        if (wd == null) {
            // Main window only: set the app cookie and the dark background.
            setAppCookie();
            w.setBackgroundColor(Color.parseColor("#0a2540"));
        } else {
            w.setBackgroundColor(Color.WHITE);
        }

        // The interface name `LNBridge` is what injected scripts call, for example the blob
        // download script below calling `LNBridge.call('saveFile', …)`.
        w.addJavascriptInterface(
                wd == null ? bridge : new Bridge(this, w, store, printer), "LNBridge");

        w.setWebChromeClient(new BrowserChromeClient(this, wd));
        w.setWebViewClient(new BrowserViewClient(this, wd));

        // Downloads are handled by URL scheme. `blob:` URLs exist only inside the page, so script
        // fetches them and sends them back base64-encoded through the bridge. `data:` URLs are
        // decoded locally, and anything else goes to the system DownloadManager.
        w.setDownloadListener((url, ua2, cd, mime, len) -> {
            String name = URLUtil.guessFileName(url, cd, mime);
            if (url.startsWith("blob:")) {
                // The script reads the blob as a data URL and passes the name, the MIME type and
                // that data URL (as b64) to `saveFile`. `JSONObject.quote` escapes each value, so
                // quotes in a URL or file name cannot end the script string early.
                w.evaluateJavascript("(function(){var x=new XMLHttpRequest();"
                        + "x.open('GET'," + JSONObject.quote(url) + ",true);"
                        + "x.responseType='blob';x.onload=function(){var r=new FileReader();"
                        + "r.onloadend=function(){try{LNBridge.call('saveFile',"
                        + "JSON.stringify({name:" + JSONObject.quote(name)
                        + ",mime:" + JSONObject.quote(mime == null ? "" : mime)
                        + ",b64:String(r.result)}),'');}catch(e){}};"
                        + "r.readAsDataURL(x.response);};x.send();})()", null);
            } else if (url.startsWith("data:")) {
                // Returns the saved path, or null on failure, which selects the failure toast
                // instead of the saved toast.
                String p = AppHelper.saveBase64File(this, name, mime, url);
                toast(p == null ? getString(R.string.dl_failed)
                        : getString(R.string.dl_saved, p));
            } else if (needsLegacyStorage()) {
                // On Android 9 and older without the storage permission, `needsLegacyStorage` has
                // already requested it. This download is dropped, and after the grant the user is
                // told to retry.
                toast(getString(R.string.dl_perm));
            } else {
                // Stays null unless `enqueue` ran, so any exception or a missing DownloadManager
                // ends in the `dl_failed` toast.
                String started = null;
                try {
                    String ua3 = w.getSettings().getUserAgentString();
                    String nm2 = URLUtil.guessFileName(url, cd, mime);
                    android.app.DownloadManager.Request req2 =
                            new android.app.DownloadManager.Request(Uri.parse(url));
                    // Forwarding the page's cookies and user agent lets the system downloader
                    // fetch files that need the logged-in session.
                    String ck = CookieManager.getInstance().getCookie(url);
                    if (ck != null) req2.addRequestHeader("Cookie", ck);
                    if (ua3 != null) req2.addRequestHeader("User-Agent", ua3);
                    if (mime != null && !mime.isEmpty()) req2.setMimeType(mime);
                    req2.setTitle(nm2);
                    req2.setDescription(getString(R.string.app_name));
                    req2.setNotificationVisibility(
                            android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved under the public Downloads folder with the name guessed from the URL,
                    // Content-Disposition and MIME type.
                    req2.setDestinationInExternalPublicDir(
                            android.os.Environment.DIRECTORY_DOWNLOADS, nm2);
                    android.app.DownloadManager dm = (android.app.DownloadManager)
                            getSystemService(DOWNLOAD_SERVICE);
                    if (dm != null) {
                        dm.enqueue(req2);
                        started = nm2;
                    }
                } catch (Throwable ig) { /* reported below */ }
                toast(started == null ? getString(R.string.dl_failed)
                        : getString(R.string.dl_started, started));
            }
            // A popup opened only to start a download has no history and shows no page (or only
            // `about:blank`), so it is closed once the download is handled.
            if (wd != null && !w.canGoBack()
                    && (w.getUrl() == null || w.getUrl().equals("about:blank"))) {
                wd.close();   // close the empty popup
            }
        });
    }

    public void toast(String msg) {
        // Posted to the UI handler, so bridge threads and background tasks may call it.
        ui.post(new MainStringTask(this, msg, 1));
    }

    public void js(String code) {
        js(code, null);
    }

    public void js(String code, android.webkit.ValueCallback<String> cb) {
        // Posting makes `js` callable from any thread. `evaluateNow` calls the WebView directly,
        // so it must already run on the UI thread.
        ui.post(new BackgroundTaskRunnable(this, code, cb, 2));
    }

    /** Runs the script in the main window; failures are ignored. */
    public void evaluateNow(String code, ValueCallback<String> cb) {
        try {
            // If this throws, `cb` is never called, so callers must not rely on getting an answer.
            web.evaluateJavascript(code, cb);
        } catch (Exception ignored) { /* nothing to do */ }
    }

    /** Opens a link outside the app; intent: links are limited to browsable
     *  activities without an explicit component or selector. */
    public void openExternal(String url) {
        try {
            Intent it;
            if (url.startsWith("intent:")) {
                // An `intent:` URI can name any target component. Adding BROWSABLE and clearing
                // the component and selector leaves only implicit resolution to activities that
                // accept browsable intents.
                it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
            } else {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // NEW_TASK opens the external app in its own task, separate from this one.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) {
            // Parse errors and a missing handler activity both end here with the same toast.
            toast(getString(R.string.err_open_link));
        }
    }

    /* ========================= File chooser ========================= */

    /** Before Android 10 DownloadManager needs WRITE_EXTERNAL_STORAGE. When it
     *  is missing it is requested and true is returned, so the caller stops
     *  this download. */
    private boolean needsLegacyStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false;   // no permission needed
        if (PermissionHelper.checkStoragePermission(this)
                == PackageManager.PERMISSION_GRANTED) return false;   // already granted
        PermissionHelper.requestStoragePermissions(this,                  // request it, stop this save
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        return true;
    }

    public boolean openChooser(android.webkit.ValueCallback<Uri[]> cb,
                                WebChromeClient.FileChooserParams p) {
        // Only one chooser can be pending. An older callback is answered with null, since the
        // WebView expects each chooser callback to be answered once.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;

        // For image requests, also offer the camera.
        boolean image = false;
        for (String t : p.getAcceptTypes()) {
            if (t != null && t.startsWith("image")) image = true;
        }
        Intent cam = null;
        shotUri = null;
        if (image) {
            try {
                File dir = new File(getCacheDir(), "shots");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // Each shot gets its own timestamped file under `cache/shots`. The authority is
                // the package name plus ".files", which must match the declared FileProvider, or
                // `getUriForFile` throws.
                File f = new File(dir, "shot-" + System.currentTimeMillis() + ".jpg");
                shotUri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
                cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, shotUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
                // If the camera file cannot be prepared, the camera is not offered, but the
                // document picker still opens.
                shotUri = null;
            }
        }

        // Document picker; accept-type extensions are mapped to MIME types
        // (".csv" also gets the common CSV variants).
        try {
            Intent file = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            ArrayList<String> mime = new ArrayList<>();
            for (String raw : p.getAcceptTypes()) {
                if (raw == null) continue;
                for (String part : raw.split(",")) {
                    String t = part.trim().toLowerCase(java.util.Locale.ROOT);
                    if (t.isEmpty()) continue;
                    if (t.startsWith(".")) {
                        String fromExt = android.webkit.MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(t.substring(1));
                        if (".csv".equals(t)) {
                            mime.add("text/csv");
                            mime.add("text/comma-separated-values");
                            mime.add("application/vnd.ms-excel");
                            mime.add("text/plain");
                        }
                        if (fromExt != null) mime.add(fromExt);
                    } else {
                        mime.add(t);
                    }
                }
            }
            if (!mime.isEmpty()) {
                file.putExtra(Intent.EXTRA_MIME_TYPES, mime.toArray(new String[0]));
            }
            if (p.getMode() == android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                file.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            Intent chooser;
            // When capture is requested and a camera intent exists, the picker is skipped.
            // Otherwise the camera appears as an extra entry in the system chooser.
            if (cam != null && p.isCaptureEnabled()) {
                chooser = cam;                           // capture requested → go straight to the camera
            } else {
                chooser = Intent.createChooser(file, getString(R.string.pick_file));
                if (cam != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
                }
            }
            startActivityForResult(chooser, RQ_FILE);
            return true;
        } catch (Exception e) {
            // The callback is dropped, and returning false tells the WebView the request was not
            // handled.
            fileCb = null;
            toast(getString(R.string.err_open_link));
            return false;
        }
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores results for other request codes and results arriving when no chooser is pending.
        if (req == RQ_FILE && fileCb != null) {
            Uri[] out = null;
            if (res == RESULT_OK) {
                // A multiple selection comes back as ClipData and a single file in `getData`. The
                // camera leaves both empty, so `shotUri` is used. A cancel or other result code
                // leaves `out` null.
                if (data != null && data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    out = new Uri[n];
                    for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    out = new Uri[]{data.getData()};
                } else if (shotUri != null) {
                    out = new Uri[]{shotUri};   // camera capture
                }
            }
            // Answers the page exactly once (null means cancelled) and clears the slot for the
            // next chooser.
            fileCb.onReceiveValue(out);
            fileCb = null;
        }
    }

    /* ========================= Location ========================= */

    /** Grants geolocation only to our own sites, asking for the runtime
     *  permission first when neither location permission is held. */
    public void askLocation(String origin, GeolocationPermissions.Callback cb) {
        // Origins outside our sites are refused without remembering the answer, so the prompt path
        // runs again next time.
        if (!isOurs(origin)) {
            cb.invoke(origin, false, false);
            return;
        }
        if (PermissionHelper.checkFineLocationPermission(this) != PackageManager.PERMISSION_GRANTED
                && PermissionHelper.checkCoarseLocationPermission(this) != PackageManager.PERMISSION_GRANTED) {
            // Kept until `onRequestPermissionsResult`, which answers this origin with the user's
            // choice.
            geoOrigin = origin;
            geoCb = cb;
            PermissionHelper.requestLocationPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION});
            return;
        }
        // The permission is already held. `retain` is false, so the WebView asks through this
        // method again next time.
        cb.invoke(origin, true, false);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req == RQ_LOC && geoCb != null) {
            boolean granted = false;
            // Either fine or coarse location is enough to grant the page access.
            for (int r : results) {
                if (r == PackageManager.PERMISSION_GRANTED) granted = true;
            }
            geoCb.invoke(geoOrigin, granted, false);
            geoCb = null;
            return;
        }
        // Only the first result is checked. The dropped download is not restarted; the user is
        // asked to start it again.
        if (req == RQ_STORAGE && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            toast(getString(R.string.dl_retry));
        }
    }

    /* ========================= Lifecycle ========================= */

    @Override
    public void onResume() {
        super.onResume();
        // The `&&` guard keeps pages without `LaundryOfflineState` from throwing. On pages that
        // have it, `hello()` runs each time the activity resumes.
        js("window.LaundryOfflineState && LaundryOfflineState.hello()");
        // The status pill is refreshed from the current network check and the stored "pend" count.
        setStatus(AppHelper.isNetworkAvailable(this),
                store.prefs.getInt("pend", 0));
    }

    @Override
    public void onPause() {
        try {
            // Writes cookies to storage before the app goes to the background, so the session
            // survives if the process is killed.
            CookieManager.getInstance().flush();
        } catch (Exception ignored) { /* nothing to do */ }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Popups are closed first, while the activity still exists.
        for (WebViewDialog w : new ArrayList<>(windows)) w.close();
        // `printer` is null when `onCreate` returned early for a missing host. Otherwise its
        // worker threads are interrupted.
        if (printer != null) printer.worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Refresh the app cookie; an incoming URL of ours replaces the page
        // after any popups are closed.
        String url = intent.getStringExtra(EXTRA_URL);
        // `web` is null if this activity never got past the host check in `onCreate`.
        if (web != null) setAppCookie();
        // Only URLs of our own sites replace the page. Other or empty extras just refresh the
        // cookie.
        if (web != null && url != null && !url.isEmpty() && isOurs(url)) {
            for (WebViewDialog w : new ArrayList<>(windows)) w.close();
            web.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Without in-app history the task moves to the background instead of finishing, so the
        // page and its state stay loaded.
        if (web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    /* ========================= Status / toast ========================= */

    public void setStatus(boolean online, int pending) {
        ui.post(() -> {
            // The dot is hidden only when online with nothing pending. For example, online with 3
            // pending shows `st_pending` with 3 on the warning pill, while offline uses the bad
            // pill with or without a count.
            if (online && pending == 0) {
                dot.setVisibility(View.GONE);
                return;
            }
            dot.setVisibility(View.VISIBLE);
            if (!online) {
                dot.setText(pending > 0 ? getString(R.string.st_off_pending, pending)
                        : getString(R.string.st_off));
                dot.setBackgroundResource(R.drawable.pill_bad);
            } else {
                dot.setText(getString(R.string.st_pending, pending));
                dot.setBackgroundResource(R.drawable.pill_warn);
            }
        });
    }

    /* ========================= Bottom bar + menu ========================= */

    private void wireBar() {
        // Click listener codes 0 to 3 select the action.
        findViewById(R.id.print).setOnClickListener(new MainActivityClickListener(this, 0));
        findViewById(R.id.more).setOnClickListener(new MainActivityClickListener(this, 1));
        if (menuBtn != null) {
            menuBtn.setOnClickListener(new MainActivityClickListener(this, 2));
            // The menu button stays hidden until `applyNav` receives navigation from the page.
            menuBtn.setVisibility(View.GONE);
        }
        View back = findViewById(R.id.back);
        if (back != null) back.setOnClickListener(new MainActivityClickListener(this, 3));
    }

    /* ========================= Dynamic navigation ========================= */

    /** Background task: adopts a built-in printer, ignoring any failure. */
    public void callAdoptPrinter() {
        try { printer.printBuiltin(); } catch (Throwable ignored) { /* nothing to do */ }
    }

    private void showNav() {
        // Does nothing until `applyNav` has stored valid JSON whose "items" array is non-empty.
        // Entries that are not objects are skipped.
        if (nav == null) return;
        org.json.JSONArray items = nav.optJSONArray("items");
        if (items == null || items.length() == 0) return;

        android.widget.LinearLayout lst = new android.widget.LinearLayout(this);
        lst.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pd = dp(10);
        lst.setPadding(pd, pd, pd, pd);
        String active = nav.optString("active", "");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            TextView row = new TextView(this);
            String badge = it.optString("badge", "");
            // The row reads icon, three spaces, label, then a bullet and the badge only when the
            // badge is non-empty. For example, label "Orders" with badge "2" ends in "Orders  •
            // 2".
            row.setText(it.optString("icon") + "   " + it.optString("label")
                    + (badge.isEmpty() ? "" : "  \u2022 " + badge));
            row.setTextSize(16);
            row.setPadding(dp(14), dp(14), dp(14), dp(14));
            // The item whose "id" equals the top-level "active" value is drawn bold in the
            // highlight colour.
            boolean sel = active.equals(it.optString("id"));
            row.setTextColor(Color.parseColor(sel ? "#0e7fd9" : "#12324a"));
            if (sel) row.setTypeface(row.getTypeface(), android.graphics.Typeface.BOLD);
            String href = it.optString("href");
            // The href is appended unchanged to the base URL, so "/orders/" opens the base URL
            // plus "/orders/".
            row.setOnClickListener(v -> showNavLink(href, v));
            lst.addView(row);
        }
        JSONObject foot = nav.optJSONObject("foot");
        if (foot != null) {
            TextView f = new TextView(this);
            f.setText(foot.optString("name") + " \u00b7 " + foot.optString("role"));
            f.setTextSize(13);
            f.setPadding(dp(14), dp(16), dp(14), dp(6));
            f.setTextColor(Color.parseColor("#6d8598"));
            lst.addView(f);
        }
        android.widget.ScrollView v = new android.widget.ScrollView(this);
        v.addView(lst);

        DialogBuilder db = new DialogBuilder(this);
        // The dialog title is `foot.biz` when a foot object exists, otherwise the app name.
        CharSequence navTitle = nav.optJSONObject("foot") != null
                ? nav.optJSONObject("foot").optString("biz")
                : getString(R.string.app_name);
        // The builder's params object is filled in directly and read by `create()`.
        DialogParams params = (DialogParams) db.params;
        params.title = navTitle;
        params.scrollView = v;
        params.negativeText = params.context.getText(android.R.string.cancel);
        ThemedAlertDialog dialog = db.create();
        dialog.show();
        // Remembered so a tapped row can dismiss it.
        navDialog = dialog;
    }

    private void showNavLink(String href, View v) {
        web.loadUrl(store.getBaseUrl() + href);
        if (navDialog != null) navDialog.dismiss();
    }

    /** Takes the navigation JSON published by the page and shows the menu button. */
    public void applyNav(String json) {
        try {
            // Only parsed JSON is kept. On a parse error `nav` becomes null, so `showNav` does
            // nothing.
            nav = new JSONObject(json);
            if (menuBtn != null) menuBtn.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            nav = null;
        }
    }

    /* ========================= Print ========================= */

    public void openPrinter(View v) { startActivity(new Intent(this, PrinterActivity.class));
    }

    public void openMore() {
        // Posted, so `openMore` can be called from a bridge thread.
        ui.post(new MainTask(this, 3));
    }

    public void showMoreFromAnchor() {
        // Layouts without a `menu_anchor` view anchor the menu on the "more" button.
        showMore(menuAnchor == null ? findViewById(R.id.more) : menuAnchor);
    }

    public void showMore(View anchor) {
        PopupMenu pm;
        // When anchored on `menu_anchor`, the popup is aligned with `Gravity.LEFT`; other anchors
        // use the default placement.
        if (anchor.getId() == R.id.menu_anchor) {
            pm = new PopupMenu(this, anchor, Gravity.LEFT);
        } else {
            pm = new PopupMenu(this, anchor);
        }
        // The item ids are matched in the switch below, so ids and display order differ. Id 6
        // (flip) is added only on tablets.
        pm.getMenu().add(0, 1, 0, R.string.m_reload);
        pm.getMenu().add(0, 2, 0, R.string.m_printer);
        pm.getMenu().add(0, 3, 0, R.string.m_sync);
        pm.getMenu().add(0, 8, 0, R.string.m_sites);
        pm.getMenu().add(0, 7, 0, R.string.m_zoom);
        if (!phone) pm.getMenu().add(0, 6, 0, R.string.m_flip);
        pm.getMenu().add(0, 4, 0, R.string.m_about);
        pm.getMenu().add(0, 5, 0, R.string.m_logout);
        pm.setOnMenuItemClickListener(it -> {
            switch (it.getItemId()) {
                case 1:
                    web.reload();
                    return true;
                case 2:
                    startActivity(new Intent(this, PrinterActivity.class));
                    return true;
                case 3:
                    // Asks the page's offline script, if present, for a forced sync. The toast is
                    // shown either way.
                    js("window.LaundryOfflineState && LaundryOfflineState.sync(true)");
                    toast(getString(R.string.syncing));
                    return true;
                case 4:
                    about();
                    return true;
                case 5:
                    confirmLogout();
                    return true;
                case 6:
                    flipScreen();
                    return true;
                case 7:
                    chooseZoom();
                    return true;
                case 8:
                    chooseSite();
                    return true;
                default:
                    return false;
            }
        });
        pm.show();
    }

    private void chooseSite() {
        // One label per saved site, "host" or "host" plus a new line and the user, then a trailing
        // add entry. Two sites give three labels with `site_add` at index 2. `cur` stays -1, with
        // nothing checked, when the current host is not saved.
        ArrayList<String[]> sites = store.getSites();
        String[] labels = new String[sites.size() + 1];
        int cur = -1;
        for (int i = 0; i < sites.size(); i++) {
            String host = sites.get(i)[0], user = sites.get(i)[1];
            labels[i] = host + (user.isEmpty() ? "" : "\n" + user);
            if (host.equals(store.getHost())) cur = i;
        }
        labels[sites.size()] = getString(R.string.site_add);
        DialogBuilder db = new DialogBuilder(this);
        DialogParams params = (DialogParams) db.params;
        params.title = params.context.getText(R.string.m_sites);
        params.items = labels;
        params.itemClickListener = new ChoiceListener(this, sites, 1);
        params.checkedItem = cur;
        params.singleChoice = true;
        params.negativeText = params.context.getText(android.R.string.cancel);
        db.create().show();
    }

    public void siteChosen(List<String[]> sites, DialogInterface di, int which) {
        di.dismiss();
        // The index one past the last site is the trailing "add site" label.
        if (which == sites.size()) {   // the trailing "add site" entry
            startActivity(new Intent(this, LoginActivity.class).putExtra("add", true));
            return;
        }
        switchSite(sites.get(which)[0]);
    }

    private void switchSite(String host) {
        // Choosing the current site does nothing: no popups close and no reload happens.
        if (host.equals(store.getHost())) return;
        for (WebViewDialog w : new ArrayList<>(windows)) w.close();   // drop popups of the old site
        // The host must be written before `setAppCookie`, which reads it to decide where the
        // cookie goes.
        store.prefs.edit().putString("host", host).apply();
        for (String[] s : store.getSites()) {       // restore that site's remembered account
            // Each matching entry writes its user, so with duplicate hosts the last one wins.
            if (s[0].equals(host)) store.prefs.edit().putString("user", s[1]).apply();
        }
        store.setLoggedIn(true);
        setAppCookie();
        lastGoodUrl = "";
        // The old site's menu is dropped and the button hidden until the new site publishes its
        // own.
        nav = null;
        if (menuBtn != null) menuBtn.setVisibility(View.GONE);
        toast(getString(R.string.site_switched, host));
        web.loadUrl(store.getBaseUrl() + "/dashboard/");
    }

    private void chooseZoom() {
        int[] levels = {85, 100, 115, 130, 150};
        String[] labels = new String[levels.length];
        // Index 1 is 100%. It stays checked when the saved zoom is not one of the listed levels.
        int cur = 1;
        int saved = store.prefs.getInt("zoom", 100);
        for (int i = 0; i < levels.length; i++) {
            labels[i] = levels[i] + "%" + (levels[i] == 100 ? "  (" + getString(R.string.zoom_default) + ")" : "");
            if (levels[i] == saved) cur = i;
        }
        DialogBuilder db = new DialogBuilder(this);
        DialogParams params = (DialogParams) db.params;
        params.title = params.context.getText(R.string.m_zoom);
        params.items = labels;
        params.itemClickListener = new ChoiceListener(this, levels, 0);
        params.checkedItem = cur;
        params.singleChoice = true;
        params.negativeText = params.context.getText(android.R.string.cancel);
        db.create().show();
    }

    public void zoomChosen(int[] levels, DialogInterface di, int w) {
        // The stored value is clamped to 80–150 percent. The level is applied to the main window
        // and every open popup.
        store.prefs.edit().putInt("zoom", Math.max(80, Math.min(150, levels[w]))).apply();
        web.getSettings().setTextZoom(levels[w]);
        for (WebViewDialog win : windows) win.webView.getSettings().setTextZoom(levels[w]);
        di.dismiss();
    }

    /** Toggles the flipped screen orientation and applies it. */
    private void flipScreen() {
        // Flips the stored "flip" flag. `applyOrientation` then reads it from the store.
        boolean now = !store.prefs.getBoolean("flip", false);
        store.prefs.edit().putBoolean("flip", now).apply();
        AppHelper.applyOrientation(this, store);
        toast(getString(store.prefs.getBoolean("flip", false) ? R.string.flip_on : R.string.flip_off));
    }

    private void about() {
        DialogBuilder db = new DialogBuilder(this);
        DialogParams params = (DialogParams) db.params;
        params.title = params.context.getText(R.string.app_name);
        String ver = AppHelper.getAppVersion(this);
        int vc = 0;
        try {
            // The long version code is cast to int for the message. If the package lookup fails,
            // `vc` stays 0.
            vc = (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {}
        params.message = getString(R.string.about_body, ver, vc, store.getHost(),
                store.getOrCreateDeviceId(), AppHelper.getDeviceName());
        params.positiveText = params.context.getText(android.R.string.ok);
        params.positiveListener = null;
        db.create().show();
    }

    /**
     * Asks the page for its pending offline count before confirming. The script returns a string
     * and falls back to '0' on any error.
     */
    public void confirmLogout() {
        // Ask the page for its pending offline count to warn about it.
        js("(function(){try{return String((window.LaundryOfflineState&&"
                        + "LaundryOfflineState.get().pending)||0)}catch(e){return '0'}})()",
                v -> {
                    // Starts from the stored count. The page's answer arrives JSON-quoted (for
                    // example, "\"3\"" becomes 3) and overrides it only when positive, so a parse
                    // failure keeps the stored count.
                    int pending = store.prefs.getInt("pend", 0);
                    try {
                        int reported = Integer.parseInt(v.replace("\"", "").trim());
                        if (reported > 0) pending = reported;
                    } catch (Exception ignored) { /* nothing to do */ }
                    String msg = pending > 0
                            ? getString(R.string.logout_pending, pending)
                            : getString(R.string.logout_body);
                    DialogBuilder db = new DialogBuilder(this);
                    DialogParams params = (DialogParams) db.params;
                    params.title = params.context.getText(R.string.m_logout);
                    params.message = msg;
                    params.negativeText = params.context.getText(android.R.string.cancel);
                    // Logout runs only from the positive button; cancel just closes the dialog.
                    DialogInterface.OnClickListener onLogout = (d, w) -> doLogout();
                    params.positiveText = params.context.getText(R.string.m_logout);
                    params.positiveListener = onLogout;
                    db.create().show();
                });
    }

    private void doLogout() {
        // Log out and drop the stored seed of every account.
        store.setLoggedIn(false);
        android.content.SharedPreferences p = store.prefs;
        // One editor removes the global "seed" key and every per-host "seed@…" key, then is
        // applied once.
        SharedPreferences.Editor ed = p.edit().remove("seed");
        for (String k : p.getAll().keySet()) {
            if (k.startsWith("seed@")) ed.remove(k);
        }
        ed.apply();
        // The pending count resets, so the status pill and the next logout prompt start from zero.
        store.prefs.edit().putInt("pend", 0).apply();
        // Close popups and ask the page to wipe its offline database, caches
        // and service workers.
        for (WebViewDialog d : new ArrayList<>(windows)) d.close();
        // The wipe runs asynchronously inside the page. The 350 ms delay posted below gives it
        // time to start before cookies are cleared.
        js("(function(){try{indexedDB.deleteDatabase('laundry_offline');}catch(e){}"
                + "try{if(window.caches)caches.keys().then(function(k){k.forEach(function(x){caches.delete(x)})});}catch(e){}"
                + "try{if(navigator.serviceWorker)navigator.serviceWorker.getRegistrations().then(function(r){r.forEach(function(x){x.unregister()})});}catch(e){}"
                + "})()");
        // Then clear the cookies and return to the login screen.
        ui.postDelayed(new MainTask(this, 1), 350);
    }

    public void logoutToLogin() {
        // Finishing keeps Back on the login screen from returning to this activity.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /* ========================= Session / login renewal ========================= */

    /** Renews the login in the background with the stored seed; without a
     *  seed the user goes back to the login screen. */
    public void onSessionExpired() {
        // A second expiry during a renewal or its grace period is ignored.
        if (renewing) return;
        // Without a seed for the current host there is nothing to renew with, so the user must log
        // in again.
        if (store.getSeed(store.getHost()).isEmpty()) {
            store.setLoggedIn(false);
            logoutToLogin();
            return;
        }
        renewing = true;
        // The title shows the renewal state until `onRenewResult` restores the app name.
        title.setText(R.string.relogin);
        new Thread(new MainTask(this, 5)).start();
    }

    public void renewSession() {
        // The result is handed to the UI thread through the handler, which then applies it.
        boolean ok = AppHelper.restoreSession(this, store, store.getHost());
        ui.post(new MainBooleanTask(this, ok, 0));
    }

    public void renewOther(android.webkit.WebView wv, String host, String failed) {
        // Shares the `renewing` flag with the main-window renewal, so either one blocks the other.
        if (renewing) return;
        renewing = true;
        new Thread(new DeferredCall(this, host, failed, wv, 1)).start();
    }

    public void renewOtherHost(String host, String failed, android.webkit.WebView wv) {
        boolean ok = AppHelper.restoreSession(this, store, host);
        // The flag reset is scheduled 8 seconds later whether or not renewal succeeded. Until
        // then, further expiries are ignored.
        ui.post(() -> {
            // Allow another renewal after a grace period.
            ui.postDelayed(new MainTask(this, 0), 8000);
            if (!ok) return;
            android.net.Uri f = android.net.Uri.parse(failed);
            String r = f.getQueryParameter("r");
            String next = (r != null && r.startsWith("/")) ? r : "/dashboard/";
            wv.loadUrl("https://" + host + next);
        });
    }

    public void resetRenewing() { renewing = false; }

    /** Applies the renewal result on the UI thread; a failed renewal returns
     *  to the login screen. */
    public void onRenewResult(boolean ok) {
        if (ok) {
            title.setText(getString(R.string.app_name));
            // Reopens the last good page, or the dashboard when none is known.
            web.loadUrl(lastGoodUrl.isEmpty()
                    ? store.getBaseUrl() + "/dashboard/" : lastGoodUrl);
            // Clear the renewing flag after a grace period.
            ui.postDelayed(new MainTask(this, 4), 8000);
        } else {
            // On failure the flag is cleared at once and the user is sent to login.
            renewing = false;
            store.setLoggedIn(false);
            logoutToLogin();
        }
    }

    public static void onCookiesRemoved(Boolean removed) {
    }

    public void callToast(String msg) {
        // `Toast.makeText` needs a looper thread. Callers reach it through the UI handler.
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    public WebView webView() {
        return web;
    }

    /* ========================= Notifications permission ========================= */

    /** On Android 13+, asks for the notification permission when it is missing. */
    private void askNotifyPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (PermissionHelper.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestNotificationPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        } catch (Throwable ignored) { /* nothing to do */ }
    }

    public void resetRenewingFlag() { renewing = false; }

    /* ========================= Cookie ========================= */

    /** Sets the long-lived app cookie (app version and device type). */
    private void setAppCookie() {
        CookieManager cm = CookieManager.getInstance();
        String ver = AppHelper.getAppVersion(this);
        // The value is the version, "|", then phone or tablet. Max-Age 31536000 seconds is 365
        // days, and Secure limits it to HTTPS.
        String disposition = "lnapp=" + ver + "|" + (phone ? "phone" : "tablet")
                + "; Path=/; Secure; Max-Age=31536000";
        // Scoped to this host…
        cm.setCookie(store.getBaseUrl(), disposition);
        // …and to the parent domain when on the default host.
        String def = getString(R.string.app_host_default);
        // On the default host or any subdomain of it, the cookie is also set with a Domain
        // attribute on the default host. For example, on a.example.com it is sent to every
        // example.com subdomain.
        if (store.getHost().endsWith("." + def) || store.getHost().equals(def)) {
            cm.setCookie("https://" + def, disposition + "; Domain=." + def);
        }
        cm.flush();
    }

    public void clearCookiesAndReload() {
        // Cookie removal is asynchronous; `CookieCallback` receives its result.
        CookieManager.getInstance().removeAllCookies(new CookieCallback());
        CookieManager.getInstance().flush();
        web.loadUrl(store.getBaseUrl() + "/logout.php");
        // The follow-up task runs 400 ms after the logout page starts loading.
        ui.postDelayed(new MainTask(this, 6), 400);
    }

    /* ========================= Helpers ========================= */

    public void publishNav(String json) {
        ui.post(new MainStringTask(this, json, 0));
    }

    /** Native "Back" — only acts when there is in-app history to return to. */
    public void callGoBack(View v) {
        if (web.canGoBack()) web.goBack();
    }

    /** Nav-bar button: opens the navigation dialog. */
    public void navClicked(View v) {
        showNav();
    }

    public int dp(int v) {
        // Converts dp to pixels, rounded: density 2.0 makes dp(10) 20 px, and density 1.5 makes it
        // 15.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Prints the given page on A4 through the system print service. */
    public void printSystem(android.webkit.WebView wv) {
        try {
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            if (pm == null) {
                toast(getString(R.string.err_print));
                return;
            }
            // The job name is the app name, a dash, then the page title, or an empty title when
            // the page has none.
            String name = getString(R.string.app_name) + " — "
                    + (wv.getTitle() == null ? "" : wv.getTitle());
            PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(name);
            // Only the paper size is preset to A4. The system print dialog handles the remaining
            // options.
            PrintAttributes.Builder b = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            pm.print(name, adapter, b.build());
        } catch (Exception e) {
            toast(getString(R.string.err_print));
        }
    }

    /* ========== off-screen host for direct printing ========== */

    public FrameLayout printHost() {
        // The root view must be a FrameLayout, or this assignment fails with a ClassCastException.
        FrameLayout root = findViewById(R.id.root);
        FrameLayout host = new FrameLayout(this);
        host.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        // Shifted 20000 px left, so content is laid out and drawn but not visible. Callers hand it
        // back to `removePrintHost`.
        host.setTranslationX(-20000f);     // off-screen, only layout/draw
        root.addView(host);
        return host;
    }

    public void removePrintHost(FrameLayout host) {
        // The removal is posted, so it runs on the UI thread after work already queued there.
        ui.post(new RemoveHostTask(0, host));
    }

    public static void detachHost(FrameLayout host) {
        // A host already detached has no parent. The resulting exception is caught, so removing it
        // twice does nothing.
        try {
            ((ViewGroup) host.getParent()).removeView(host);
        } catch (Exception ignored) { /* nothing to do */ }
    }

    /* ========================= Popup windows ========================= */

    public void windowClosed(WebViewDialog w) {
        // Drops a closed popup, so later zoom changes and close loops skip it.
        windows.remove(w);
    }

    /** Shows the offline status. */
    public void markOffline() {
        // Offline with zero pending shows the plain `st_off` text on the bad pill.
        setStatus(false, 0);
    }

    /* ========================= Domain helpers ========================= */

    /** Lowercased host of an http(s) URL ("" otherwise or when it can't be parsed). */
    public static String hostOf(String url) {
        // Schemes other than http(s), such as `intent:`, `mailto:`, `blob:` or `data:`, give "",
        // which `isOurs` treats as foreign.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return "";
        try {
            String h = Uri.parse(url).getHost();
            // Lowercased, so "A.Example.com" compares equal to "a.example.com" below.
            return h == null ? "" : h.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /** True for the current site, the default host and its subdomains, and
     *  any saved site. */
    public boolean isOurs(String url) {
        String host = hostOf(url);
        if (host.isEmpty()) return false;
        String def = getString(R.string.app_host_default);
        // The "." in the suffix test means a subdomain such as "shop.example.com" matches the
        // default "example.com", but "notexample.com" does not.
        if (host.equals(store.getHost()) || host.equals(def)
                || host.endsWith("." + def)) return true;
        // Saved sites are compared exactly against the lowercased host.
        for (String[] s : store.getSites()) {
            if (s[0].equals(host)) return true;
        }
        return false;
    }
}
