/*
 * Static helpers for a web-backed Android client, plus an abstract callback base that subclasses
 * extend. The login path runs restoreSession, which decrypts a stored credential with the keystore
 * key from getSeedKey and calls login; login makes two httpRequest calls and reads the replies
 * with extractJsonValue. The print path runs renderReceiptBitmap, then toPrinterRaster, then
 * sendRawToPrinter, which binds the embedded printer service, waits on latches and unbinds in
 * finally. httpRequest and login share session cookies with the WebView through CookieManager. The
 * static reflection caches are filled lazily, on the first call to the compatibility shim that
 * needs them.
 */
package app.geometry;

import app.core.DialogBuilder;
import app.core.InsetsPaddingListener;
import app.core.LoginResult;
import app.core.PermissionHelper;
import app.core.SettingsStore;
import app.core.SystemHelper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.widget.EdgeEffect;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.emoji2.text.t_2;
import androidx.emoji2.text.u_2;
import androidx.emoji2.text.w_2;

import viewcompat.ActivityCallbacks;
import viewcompat.KeyDispatchHelper;
import viewcompat.KeyEventDispatcher;
import viewcompat.UnhandledKeyTag;
import viewcompat.ViewUtil;

import app.print.PrinterCallback;
import app.print.PrinterServiceConnection;
import app.print.RawPrintServiceConnection;

import textcompat.ActionModeCallbackWrapper;
import textcompat.DecimalSymbolsApi24;
import textcompat.EdgeEffectApi31;
import textcompat.EdgeEffectHelper;
import textcompat.PopupWindowApi23;
import textcompat.TextViewApi23;
import textcompat.TextViewApi28;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import widgets.AppTextView;
import widgets.PopupWindowBase;
import widgets.ResourceDrawableManager;
import widgets.TooltipPopup;
import widgets.ViewTooltipHelper;

import net.ixreren.laundry.MainActivity;
import net.ixreren.laundry.NotifyReceiver;
import net.ixreren.laundry.PrinterActivity;
import net.ixreren.laundry.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.BaseActivity;

import emojimeta.FontMetadata;

import events.ErrorInfo;
import events.EventData;
import events.EventSource;

import fonts.FontQuery;

import notifications.NotificationBuilder;
import notifications.NotificationPoster;

import rescompat.ColorCache;
import rescompat.ColorCacheEntry;
import rescompat.ColorCacheKey;
import rescompat.ColorStateListApi23;
import rescompat.ColorStateListInflater;

import textlayout.TextMetricsParams;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Every helper here is static and needs no instance. Only the abstract and no-op members at the
 * end of the class form the callback contract that subclasses fill in.
 */
public abstract class AppHelper implements ActivityCallbacks {
    /**
     * The reflection caches come in pairs: a "checked" flag and a Field or Method. The shim that
     * owns a pair sets the flag after its first lookup, whether or not the lookup worked, so a
     * missing member is never searched for again and its Field or Method stays null. The flags are
     * plain statics with no locking, so two threads racing on a first lookup may both perform it.
     */
    public static boolean menuKeyChecked;
    public static Method onMenuKeyEventMethod;
    public static boolean dialogKeyChecked;
    public static Field dialogKeyListenerField;
    public static Field resourcesField;
    public static boolean resourcesFieldChecked;
    public static Class themedResourceCacheClazz;
    public static boolean themedCacheChecked;
    public static Field unthemedEntriesField;
    public static boolean unthemedEntriesChecked;
    public static Field resourcesImplField;
    public static boolean resourcesImplFieldChecked;
    public static Field drawableCacheField;
    public static boolean drawableCacheFieldChecked;
    public static Method windowLayoutTypeMethod;
    public static boolean windowLayoutChecked;
    public static Field overlapAnchorField;
    public static boolean overlapAnchorChecked;

    /**
     * A smallest screen width below 600 dp counts as a phone. For example, 411 dp gives true and
     * 800 dp gives false. applyOrientation and the user-agent tag both depend on this split.
     */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * This is a text scan, not a JSON parser. It uses the first occurrence of the quoted key
     * anywhere in the text, even inside a nested object, and returns the value after the next
     * colon. It returns "" for null input, a missing key, a missing colon or nothing after the
     * colon. For example, with {"ok": true,"url":"/a"} and the key ok, whitespace is skipped, 't'
     * is not a quote, and the scan stops at the comma to give "true".
     */
    public static String extractJsonValue(String json, String key) {
        if (json == null) return "";
        String needle = "\"" + key + "\"";
        int i = json.indexOf(needle);
        if (i < 0) return "";
        int colon = json.indexOf(':', i + needle.length());
        if (colon < 0) return "";
        int p = colon + 1;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        if (p >= json.length()) return "";
        // A quoted value is copied character by character until the closing quote. If the closing
        // quote is missing, the text collected up to the end is returned.
        if (json.charAt(p) == '"') {
            StringBuilder sb = new StringBuilder();
            p++;
            while (p < json.length()) {
                char c = json.charAt(p);
                if (c == '\\' && p + 1 < json.length()) {
                    char n = json.charAt(p + 1);
                    switch (n) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            // The check p + 5 < length makes sure the four hex digits at p+2 to
                            // p+5 exist. The p += 4 here, together with the shared p += 2, moves
                            // past all six characters of the escape. If the digits are missing,
                            // only the u is dropped and scanning goes on.
                            if (p + 5 < json.length()) {
                                sb.append((char) Integer.parseInt(json.substring(p + 2, p + 6), 16));
                                p += 4;
                            }
                            break;
                        default: sb.append(n);
                    }
                    p += 2;
                } else if (c == '"') {
                    break;
                } else {
                    sb.append(c);
                    p++;
                }
            }
            return sb.toString();
        }
        int end = p;
        while (end < json.length() && ",}]".indexOf(json.charAt(end)) < 0) end++;
        return json.substring(p, end).trim();
    }

    /** Alias of the Android Keystore key (AES/GCM, created on demand) that encrypts stored credentials. */
    private static final String SEED_KEY_ALIAS = "laundry_seed_v1";

    /**
     * The key store must be loaded with load(null) before entries can be read. An existing
     * secret-key entry under the alias is reused, so data encrypted earlier stays readable. If
     * there is no entry, or the entry is not a secret key, a new AES key is generated under the
     * alias with GCM block mode and no padding, matching the cipher restoreSession uses.
     */
    public static javax.crypto.SecretKey getSeedKey() throws
            IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        java.security.KeyStore.Entry existing = ks.getEntry(SEED_KEY_ALIAS, null);
        if (existing instanceof java.security.KeyStore.SecretKeyEntry) {
            return ((java.security.KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(PermissionHelper.disableUserAuthentication(PermissionHelper.newSeedKeySpecBuilder()
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")).build());
        return kg.generateKey();
    }

    /**
     * Login takes two requests. A GET of the login page gets the CSRF token and sets cookies, and
     * a form POST then sends the credentials. The reply holder's themeResId holds the HTTP status,
     * where 0 means httpRequest caught an exception, and params holds the body text. The
     * network-error flag of the result is set only for status 0, and restoreSession uses it to
     * decide whether to keep the stored credentials.
     */
    public static LoginResult login(Context context, String host, String username, String password) {
        String origin = "https://" + host;
        String browserUa = getUserAgent(context);

        DialogBuilder loginPage = httpRequest("GET", origin + "/login.php", null, browserUa, null);
        if (loginPage.themeResId == 0) {
            return new LoginResult(false, true, context.getString(R.string.err_net, host), "");
        }
        // A status of 400 or above on the login page is reported as "no site", not as a network
        // error. Redirects are not followed, so a 3xx page reaches the token search and, with no
        // token, gives the same result.
        if (loginPage.themeResId >= 400) {
            return new LoginResult(false, false, context.getString(R.string.err_no_site), "");
        }

        String csrf = "";
        String html = (String) loginPage.params;
        // The token is read from the first content=" after name="csrf-token"; 9 is the length of
        // content=". For example, <meta name="csrf-token" content="abc"> gives abc. If content
        // comes before name in the tag, the search finds a later attribute or nothing.
        if (html != null) {
            int idx = html.indexOf("name=\"csrf-token\"");
            if (idx >= 0) {
                int c = html.indexOf("content=\"", idx);
                if (c >= 0) {
                    c += 9;
                    int e = html.indexOf('"', c);
                    if (e >= 0) {
                        csrf = html.substring(c, e);
                    }
                }
            }
        }
        // A page without a token is taken as the wrong site, and no credentials are sent to it.
        if (csrf.isEmpty()) {
            return new LoginResult(false, false, context.getString(R.string.err_no_site), "");
        }

        // The fields are sent as application/x-www-form-urlencoded. HashMap order decides their
        // order in the body, which the server reads by name. A null value is sent as an empty
        // string.
        Map<String, String> params = new HashMap<>();
        params.put("_token", csrf);
        params.put("email", username);
        params.put("password", password);
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            try {
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        String body = form.toString();
        // The same token goes in the form field and in the X-CSRF-TOKEN header that httpRequest
        // adds. The cookies from the GET are sent back from CookieManager.
        DialogBuilder res = httpRequest("POST", origin + "/api/auth/login", body, browserUa, csrf);

        if (res.themeResId == 0) {
            return new LoginResult(false, true, context.getString(R.string.err_net, host), "");
        }
        // Success needs a 2xx status and an "ok" value that reads exactly "true". Flushing
        // CookieManager writes the new session cookies to storage so the WebView can use them. The
        // "url" value from the reply is passed on to the caller.
        if (res.themeResId >= 200 && res.themeResId < 300 &&
                "true".equals(extractJsonValue((String) res.params, "ok"))) {
            CookieManager.getInstance().flush();
            return new LoginResult(true, false, "", extractJsonValue((String) res.params, "url"));
        }
        // The server's "msg" is shown if there is one; otherwise a generic login error string is
        // used.
        String msg = extractJsonValue((String) res.params, "msg");
        return new LoginResult(false, false, msg.isEmpty() ? context.getString(R.string.err_login) : msg, "");
    }

    /**
     * This binds the embedded printer service by explicit package and action. The connection gets
     * a one-slot array and a latch, and the thread waits up to 5 seconds for the service to appear
     * there, so the calling thread blocks for that long. A failed bind, a timeout, a null model or
     * any exception all give "". The finally block unbinds in every case after a successful bind.
     */
    public static String fetchPrinterModel(Context context) {
        Context app = context.getApplicationContext();
        IWoyouService[] svc = new IWoyouService[1];
        CountDownLatch latch = new CountDownLatch(1);
        PrinterServiceConnection conn = new PrinterServiceConnection(svc, latch);
        Intent i = new Intent();
        i.setPackage("woyou.aidlservice.jiuiv5");
        i.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        try {
            if (!app.bindService(i, conn, Context.BIND_AUTO_CREATE)) return "";
        } catch (Throwable e) {
            return "";
        }
        try {
            if (latch.await(5, java.util.concurrent.TimeUnit.SECONDS) && svc[0] != null) {
                String m = svc[0].getPrinterModal();
                return m != null ? m.trim() : "";
            }
            return "";
        } catch (Throwable e) {
            return "";
        } finally {
            try { app.unbindService(conn); } catch (Exception ignored) { }
        }
    }

    public static void walkViewParents(EditorInfo outAttrs, InputConnection ic, TextView view) {
        if (ic == null || outAttrs.hintText != null) return;
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
        }
    }

    /**
     * From API 31 the platform call returns how much of the pull it used. On older versions onPull
     * has no return value, so the whole delta is reported as used.
     */
    public static float pullEdgeEffect(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement);
        }
        EdgeEffectHelper.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * If the state cannot be read, because there is no ConnectivityManager or something throws,
     * the network counts as available. From API 23 the check needs a network that has internet and
     * is validated. Before that, a connected active network is enough.
     */
    public static boolean isNetworkAvailable(MainActivity activity) {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            // From API 23 the active network must have internet and be validated. A connection
            // that merely exists is not enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.net.Network network = cm.getActiveNetwork();
                if (network == null) return false;
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected();
        } catch (Throwable t) {
            return true;
        }
    }

    // ESC/POS: ESC @ init, GS v 0 raster bands of up to 128 rows, ESC d feed, GS V B cut
    public static byte[] toPrinterRaster(Bitmap bmp, int threshold, int feedLines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B); out.write(0x40);
        // Each row takes one bit per pixel, rounded up to whole bytes. For example, a width of 384
        // gives 48 bytes and 385 gives 49. The last byte of the row is padded with white bits.
        int width = bmp.getWidth(), height = bmp.getHeight();
        int bytesWide = (width + 7) / 8;
        ByteArrayOutputStream raster = new ByteArrayOutputStream(bytesWide * height + 64);
        int[] row = new int[width];
        // Rows are sent in bands of up to 128, each with its own raster header. For example, a
        // height of 270 gives bands of 128, 128 and 14 rows.
        for (int y = 0; y < height; y += 128) {
            int chunkHeight = Math.min(128, height - y);
            byte[] band = new byte[bytesWide * chunkHeight];
            for (int yy = 0; yy < chunkHeight; yy++) {
                bmp.getPixels(row, 0, width, 0, y + yy, width, 1);
                for (int x = 0; x < width; x++) {
                    int c = row[x];
                    // A pixel with alpha below 128 counts as white (gray 255). Any other pixel is
                    // turned to luma with 0.299, 0.587 and 0.114 weights, and it prints black only
                    // if that value is below threshold. With threshold 128, mid-gray (128) stays
                    // white.
                    int gray = ((c >>> 24) & 0xFF) < 128 ? 255 :
                            (int) (0.299 * ((c >> 16) & 0xFF) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF));
                    if (gray < threshold) {
                        // Bits are packed most significant bit first. For example, x = 10 goes to
                        // byte 1 of the row with mask 0x80 >> 2 = 0x20.
                        band[yy * bytesWide + (x >> 3)] |= (0x80 >> (x & 7));
                    }
                }
            }
            // The band header is GS v 0 with mode 0, then the width in bytes and the height in
            // rows. Each is two bytes, low byte first.
            raster.write(0x1D); raster.write(0x76); raster.write('0'); raster.write(0);
            raster.write(bytesWide & 0xFF); raster.write((bytesWide >> 8) & 0xFF);
            raster.write(chunkHeight & 0xFF); raster.write((chunkHeight >> 8) & 0xFF);
            raster.write(band, 0, band.length);
        }
        byte[] rb = raster.toByteArray();
        out.write(rb, 0, rb.length);
        // The feed count is clamped to 0–12 lines before the cut command. For example, 20 becomes
        // 12 and -3 becomes 0.
        out.write(0x1B); out.write('d'); out.write(Math.max(0, Math.min(12, feedLines)));
        out.write(0x1D); out.write('V'); out.write('B'); out.write(0);
        return out.toByteArray();
    }

    /**
     * This walks the font's table directory on a duplicate buffer, so the caller's position and
     * byte order are not changed. It finds the meta table, then an emoji data record inside it.
     * From that record it sets up the root table and vtable positions for FontMetadata. A
     * directory with more than 100 tables, or a missing table or record, throws IOException.
     */
    public static FontMetadata readMetadata(MappedByteBuffer buffer) throws IOException {
        ByteBuffer bb = buffer.duplicate().order(ByteOrder.BIG_ENDIAN);
        // The directory header is read field by field: 4 bytes of version are skipped, the table
        // count is read as unsigned, and then the next 6 bytes are skipped. Each table record is
        // 16 bytes, of which only the tag and the offset are kept.
        bb.position(bb.position() + 4);
        int numTables = bb.getShort() & 0xffff;
        if (numTables > 100) {
            throw new IOException("Cannot read metadata.");
        }
        bb.position(bb.position() + 6);
        long metaOffset = -1;
        int i = 0;
        while (true) {
            if (i >= numTables) {
                break;
            }
            int tag = bb.getInt();
            bb.position(bb.position() + 4);
            long meta = bb.getInt() & 0xffffffffL;
            bb.position(bb.position() + 4);
            // 'meta' table
            if (1835365473 == tag) {
                metaOffset = meta;
                break;
            }
            i++;
        }
        if (metaOffset != -1) {
            // This moves the position to metaOffset, written as a relative step from the current
            // position. The 12 bytes skipped after it come before the count of data maps.
            bb.position(bb.position() + ((int) (metaOffset - bb.position())));
            bb.position(bb.position() + 12);
            long records = bb.getInt() & 0xffffffffL;
            // Each data map has a tag, an offset and a length, where the offset is relative to the
            // start of the meta table. Only the offset is kept, and the length is skipped.
            for (int i2 = 0; i2 < records; i2++) {
                int tag2 = bb.getInt();
                long dataOffset = bb.getInt() & 0xffffffffL;
                bb.getInt();
                // 'Emji' or 'emji' record
                if (1164798569 == tag2 || 1701669481 == tag2) {
                    // From here on the data is little-endian. The int at the record start is the
                    // offset to the root table. The root table's first int, subtracted from the
                    // table position, gives the vtable start, and the vtable's first short is its
                    // size.
                    bb.position((int) (dataOffset + metaOffset));
                    FontMetadata f = new FontMetadata();
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    int seq = bb.getInt(bb.position());
                    int seq2 = bb.position() + seq;
                    f.byteBuffer = bb;
                    f.tablePosition = seq2;
                    f.vtableStart = seq2 - bb.getInt(seq2);
                    f.vtableSize = ((ByteBuffer) f.byteBuffer).getShort(f.vtableStart);
                    return f;
                }
            }
            throw new IOException("Cannot read metadata.");
        }
        throw new IOException("Cannot read metadata.");
    }

    /**
     * The stream is read in 8 KB chunks until EOF. Reading stops once 4 MB have been collected,
     * but because the size is checked before each write, the result can be up to one chunk over
     * that limit. The stream is closed when reading stops normally, and the bytes are decoded as
     * UTF-8.
     */
    public static String readStreamAsString(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && baos.size() < 4 * 1024 * 1024) {
            baos.write(buf, 0, n);
        }
        in.close();
        return baos.toString("UTF-8");
    }

    /**
     * A stored value is a 2-character prefix followed by Base64. "p:" marks plain text; any other
     * prefix means a 12-byte GCM IV followed by ciphertext under the keystore key. The decoded
     * text must be username, a newline, then password. It is split at the first newline, so the
     * password may contain newlines but the username cannot. Any decode or decrypt failure just
     * returns false, and the stored value is kept.
     */
    public static boolean restoreSession(Context appContext, SettingsStore s, String host) {
        String stored = s.getSeed(host);
        String[] cred = null;
        if (stored != null && stored.length() >= 3) {
            try {
                byte[] all = Base64.decode(stored.substring(2), Base64.NO_WRAP);
                String payload;
                if (stored.startsWith("p:")) {
                    payload = new String(all, "UTF-8");
                } else {
                    // 12-byte GCM IV followed by the ciphertext
                    byte[] iv = new byte[12];
                    // Data shorter than 12 bytes makes this array size negative. The catch below
                    // turns that into "no credentials".
                    byte[] ct = new byte[all.length - 12];
                    System.arraycopy(all, 0, iv, 0, 12);
                    System.arraycopy(all, 12, ct, 0, ct.length);
                    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                    // The 128-bit GCM tag is checked in doFinal, so a tampered or damaged value
                    // fails to decrypt and is treated as missing.
                    c.init(javax.crypto.Cipher.DECRYPT_MODE, getSeedKey(),
                            new javax.crypto.spec.GCMParameterSpec(128, iv));
                    payload = new String(c.doFinal(ct), "UTF-8");
                }
                int split = payload.indexOf('\n');
                if (split >= 0) {
                    cred = new String[]{payload.substring(0, split), payload.substring(split + 1)};
                }
            } catch (Throwable ignored) {
            }
        }
        if (cred == null || host == null || host.isEmpty()) return false;
        LoginResult result = login(appContext, host, cred[0], cred[1]);
        // The stored credentials are dropped only when the server actually rejected them. A
        // network error keeps them so a later retry can work. The host entry "seed@" + host is
        // removed, and the plain "seed" entry too when host is the current host.
        if (!result.success && !result.networkError) {
            // Credentials rejected by the server: forget them.
            android.content.SharedPreferences sp = s.prefs;
            sp.edit().remove("seed@" + host).apply();
            if (host.equals(s.getHost())) sp.edit().remove("seed").apply();
        }
        // The logged-in flag is set only for the current host. A successful login to another host
        // returns true without changing the flag.
        if (result.success && host.equals(s.getHost())) {
            s.setLoggedIn(true);
        }
        return result.success;
    }

    /**
     * This writes Base64 content to Downloads and returns the file name used, or null on any
     * failure. A data URL prefix is removed first; for example, "data:application/pdf;base64,JVBE"
     * is decoded from "JVBE".
     */
    public static String saveBase64File(Context context, String rawName, String mime, String base64) {
        try {
            int comma = base64.indexOf(',');
            String data = base64.startsWith("data:") && comma > 0 ? base64.substring(comma + 1) : base64;
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // A missing or blank name becomes "file". The characters \ / : * ? " < > | are each
            // replaced by an underscore; for example, "a/b:c.pdf" becomes "a_b_c.pdf". If the name
            // has no dot, the extension the MIME type maps to is appended when one is known.
            String safe = (rawName == null || rawName.trim().isEmpty()) ? "file" :
                    rawName.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!safe.contains(".")) {
                String ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                if (ext != null) {
                    safe = safe + "." + ext;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // From API 29 the Downloads row is created with IS_PENDING set to 1 so it stays
                // hidden while being written. The flag is cleared to 0 only after all bytes are
                // written.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    OutputStream os = context.getContentResolver().openOutputStream(uri);
                    if (os != null) {
                        try (OutputStream out = os) {
                            out.write(bytes);
                        }
                        cv.clear();
                        cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        context.getContentResolver().update(uri, cv, null, null);
                        return safe;
                    }
                }
                return null;
            }
            // Before API 29 the file goes straight into the public Downloads directory.
            // FileOutputStream truncates, so an existing file with the same name is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File f = new File(dir, safe);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bytes);
            }
            return safe;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sets a 15-minute inexact repeating alarm on elapsed time, first firing 15 minutes from now.
     * The elapsed-time type does not wake the device, so a poll due during sleep runs when the
     * device next wakes. The fixed request code 7001 and FLAG_UPDATE_CURRENT give the same
     * PendingIntent each time, so calling this again replaces the alarm instead of adding a second
     * one.
     */
    public static void scheduleNotificationPoll(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            Intent i = new Intent(context, NotifyReceiver.class).setAction(NotifyReceiver.ACTION);
            PendingIntent pi = PendingIntent.getBroadcast(context, 7001, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 15 * 60_000L, 15 * 60_000L, pi);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same binding pattern as fetchPrinterModel, but every failure is thrown as an Exception with
     * a fixed message. It waits up to 6 seconds for the bind, then sends printerInit followed by
     * the raw bytes. It then waits up to 30 seconds for the callback, which receives errHolder and
     * the done latch. A message left in errHolder is thrown, and the service is unbound in
     * finally.
     */
    public static void sendRawToPrinter(Context context, byte[] data) throws Exception {
        Context app = context.getApplicationContext();
        IWoyouService[] holder = new IWoyouService[1];
        CountDownLatch bindLatch = new CountDownLatch(1);
        String[] errHolder = new String[1];
        RawPrintServiceConnection conn = new RawPrintServiceConnection(holder, bindLatch);
        Intent i = new Intent();
        i.setPackage("woyou.aidlservice.jiuiv5");
        i.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // If the bind fails it throws before the try, so there is nothing to unbind.
        if (!app.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
            throw new Exception("لا توجد طابعة مدمجة في هذا الجهاز");
        }
        try {
            if (!bindLatch.await(6, java.util.concurrent.TimeUnit.SECONDS) || holder[0] == null) {
                throw new Exception("خدمة الطابعة المدمجة لم تستجب");
            }
            CountDownLatch done = new CountDownLatch(1);
            PrinterCallback cb = new PrinterCallback(errHolder, done);
            try {
                holder[0].printerInit(null);
                holder[0].sendRAWData(data, cb);
            } catch (RemoteException re) {
                throw new Exception("انقطع الاتصال بخدمة الطابعة");
            }
            if (!done.await(30, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new Exception("خدمة الطابعة المدمجة لم تستجب");
            }
            if (errHolder[0] != null) {
                throw new Exception(errHolder[0]);
            }
        } finally {
            try {
                app.unbindService(conn);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The goal is the distance from the view's top edge to the first baseline. From API 28 the
     * platform sets this directly. Before that, the top padding becomes spacingTop plus the
     * (negative) font top or ascent. For example, an ascent of -30 and spacingTop 40 give a
     * padding of 10. If spacingTop is not larger than the ascent's size, the padding is left as it
     * is, which keeps it from going negative.
     */
    public static void applyFontPaddingTop(TextView textView, int spacingTop) {
        if (spacingTop < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TextViewApi28.setFirstBaselineToTopHeight(textView, spacingTop);
            return;
        }
        Paint.FontMetricsInt fm = textView.getPaint().getFontMetricsInt();
        int fontMetricsTop = textView.getIncludeFontPadding() ? fm.top : fm.ascent;
        if (spacingTop > Math.abs(fontMetricsTop)) {
            textView.setPadding(textView.getPaddingLeft(), spacingTop + fontMetricsTop, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    /**
     * The same idea for the last baseline and the bottom edge, on every API level. The bottom
     * padding becomes spacingBottom minus the (positive) descent or bottom. For example, a descent
     * of 8 and spacingBottom 20 give 12.
     */
    public static void applyFontPaddingBottom(TextView textView, int spacingBottom) {
        if (spacingBottom < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fm = textView.getPaint().getFontMetricsInt();
        int fontMetricsBottom = textView.getIncludeFontPadding() ? fm.bottom : fm.descent;
        if (spacingBottom > Math.abs(fontMetricsBottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), spacingBottom - fontMetricsBottom);
        }
    }

    /**
     * The difference from the font's default line height is added as extra spacing with a
     * multiplier of 1. For example, a default of 19 and a request of 24 add 5. A smaller request
     * gives negative extra spacing.
     */
    public static void applyLineSpacing(TextView view, int lineHeight) {
        if (lineHeight < 0) {
            throw new IllegalArgumentException();
        }
        int defaultLineHeight = view.getPaint().getFontMetricsInt(null);
        if (lineHeight != defaultLineHeight) {
            view.setLineSpacing(lineHeight - defaultLineHeight, 1.0f);
        }
    }

    /**
     * From API 23 the public setter is used. Before that, PopupWindow's private mOverlapAnchor
     * field is looked up once and written through reflection. If the field is missing or cannot be
     * set, a log line is written and the call does nothing else.
     */
    public static void setOverlapAnchor(PopupWindowBase popupWindowBase, boolean overlapAnchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PopupWindowApi23.setOverlapAnchor(popupWindowBase, overlapAnchor);
            return;
        }
        if (!overlapAnchorChecked) {
            try {
                java.lang.reflect.Field declaredField = PopupWindow.class.getDeclaredField("mOverlapAnchor");
                overlapAnchorField = declaredField;
                declaredField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.i("PopupWindowCompatApi21", "Could not fetch mOverlapAnchor field from PopupWindow", e);
            }
            overlapAnchorChecked = true;
        }
        java.lang.reflect.Field field = overlapAnchorField;
        if (field != null) {
            try {
                field.set(popupWindowBase, Boolean.valueOf(overlapAnchor));
            } catch (IllegalAccessException e2) {
                Log.i("PopupWindowCompatApi21", "Could not set overlap anchor field in PopupWindow", e2);
            }
        }
    }

    /**
     * From API 26 the platform tooltip is used. Before that, a pending popup anchored to this view
     * is cancelled first. Empty text hides an active popup on this view and removes its long-click
     * and hover handling. Non-empty text creates a TooltipPopup for the view; the object is not
     * kept here.
     */
    public static void setTooltipText(View view, CharSequence charSequence) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ViewTooltipHelper.setTooltipText(view, charSequence);
            return;
        }
        TooltipPopup tooltipPopup = TooltipPopup.pendingPopup;
        if (tooltipPopup != null && tooltipPopup.anchor == view) {
            TooltipPopup.setPendingPopup(null);
        }
        if (TextUtils.isEmpty(charSequence)) {
            TooltipPopup tooltipPopup2 = TooltipPopup.activePopup;
            if (tooltipPopup2 != null && tooltipPopup2.anchor == view) {
                tooltipPopup2.hide();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        new TooltipPopup(view, charSequence);
    }

    /**
     * Same once-only reflection pattern as setOverlapAnchor, but for the private
     * setWindowLayoutType method. Every failure is silently ignored.
     */
    public static void setPopupLayoutType(PopupWindow popupWindow, int layoutType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PopupWindowApi23.setWindowLayoutType(popupWindow, layoutType);
            return;
        }
        if (!windowLayoutChecked) {
            try {
                Method declaredMethod = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
                windowLayoutTypeMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            } catch (Exception ignore) {
            }
            windowLayoutChecked = true;
        }
        Method method = windowLayoutTypeMethod;
        if (method != null) {
            try {
                method.invoke(popupWindow, layoutType);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts one notification per new item and returns how many were posted. Nothing is posted when
     * the list is empty or the "nt" preference is off (it defaults to on). An item needs a
     * non-empty "k" key, and keys already in the saved set are skipped.
     */
    public static int showNotifications(Context context, SettingsStore s, JSONArray items) {
        if (items == null || items.length() == 0) return 0;
        if (!s.prefs.getBoolean("nt", true)) return 0;
        ensureNotificationChannel(context);
        // The preference set is copied into a new LinkedHashSet before anything is added. A set
        // returned by getStringSet must not be modified, and the copy keeps insertion order for
        // the trim below.
        java.util.Set<String> seen = new java.util.LinkedHashSet<>(
                s.prefs.getStringSet("nt_seen", new java.util.HashSet<>()));
        int shown = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("k", "");
            if (key.isEmpty() || seen.contains(key)) continue;
            if (shown >= 5) {           // لا تُغرق المستخدم: نُعلّم الباقي كمُعالج
                seen.add(key);
                continue;
            }
            // The key's hash is the notification id. Two keys with the same hash replace each
            // other's notification.
            int id = key.hashCode();
            String title = item.optString("icon", "") + " " + item.optString("title", "");
            String body = item.optString("body", "");
            String to = item.optString("to", "");
            int priority = item.optInt("urgent", 0) == 1 ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT;
            Intent launch = new Intent(context, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (to != null && !to.isEmpty()) {
                String host = context.getApplicationContext()
                        .getSharedPreferences("laundry", Context.MODE_PRIVATE).getString("host", "");
                launch.putExtra("url", "https://" + host + to);
            }
            // The notification id is also the request code. With FLAG_UPDATE_CURRENT, each
            // notification keeps its own URL extra, and a repeated id replaces the extra.
            PendingIntent pi = PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            NotificationBuilder b = new NotificationBuilder();
            b.actions = new ArrayList<>();
            b.invisibleActions = new ArrayList<>();
            b.personList = new ArrayList<>();
            b.showWhen = true;
            Notification notification = new Notification();
            b.notification = notification;
            b.context = context;
            b.channelId = "laundry_ops";
            notification.when = System.currentTimeMillis();
            notification.audioStreamType = Notification.STREAM_DEFAULT;
            b.priority = Notification.PRIORITY_DEFAULT;
            b.people = new ArrayList<>();
            b.allowSystemActions = true;
            notification.icon = R.drawable.ic_notify;
            // The title, the text and the expanded style text are each cut to 5120 characters.
            b.contentTitle = title.length() > 5120 ? title.subSequence(0, 5120) : title;
            b.contentText = body.length() > 5120 ? body.subSequence(0, 5120) : body;
            androidx.emoji2.text.p_2 style = new androidx.emoji2.text.p_2();
            style.b = body.length() > 5120 ? body.subSequence(0, 5120) : body;
            b.setStyle(style);
            int flags = notification.flags;
            b.contentIntent = pi;
            b.priority = priority;
            notification.defaults = Notification.DEFAULT_ALL;
            // FLAG_AUTO_CANCEL removes the notification when it is tapped. "urgent" equal to 1
            // raises the priority to high for devices below API 26.
            notification.flags = flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            try {
                new NotificationPoster(context).notify(id, b.build());
            } catch (SecurityException ignored) {
                // إذن الإشعارات مُلغى
            }
            // A key is marked seen even if posting threw SecurityException, so it is not tried
            // again on later polls.
            seen.add(key);
            shown++;
        }
        // The seen set is capped at 200 keys before saving. Keys added here come last, so the
        // ones dropped are from earlier calls (whose order the saved set does not keep).
        if (seen.size() > 200) {
            java.util.List<String> list = new java.util.ArrayList<>(seen);
            seen = new java.util.HashSet<>(list.subList(list.size() - 200, list.size()));
        }
        s.prefs.edit().putStringSet("nt_seen", seen).apply();
        return shown;
    }

    /**
     * Phones keep their current orientation. Tablets are fixed to landscape, or to reverse
     * landscape when the "flip" preference is set.
     */
    public static void applyOrientation(BaseActivity activity, SettingsStore s) {
        if (isPhone(activity)) {
            return;
        }
        boolean flip = s.prefs.getBoolean("flip", false);
        activity.setRequestedOrientation(flip ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * True when at least one installed service answers the printer service's package and action.
     * Binding is not attempted.
     */
    public static boolean isPrinterServiceAvailable(Context context) {
        Intent i = new Intent();
        i.setPackage("woyou.aidlservice.jiuiv5");
        i.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        List<ResolveInfo> ri = context.getPackageManager().queryIntentServices(i, 0);
        return !ri.isEmpty();
    }

    /**
     * Returns the status code in themeResId and the body text in params. Any exception gives
     * status 0 with the exception message, or "network" if it has none. Redirects are not
     * followed, so a 3xx status and its body reach the caller as they are. The connection is
     * always disconnected in finally.
     */
    public static DialogBuilder httpRequest(String method, String url, String body, String userAgent, String csrfToken) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(false);
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.8");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            if (csrfToken != null) conn.setRequestProperty("X-CSRF-TOKEN", csrfToken);
            // Cookies are read from and written back to the WebView's CookieManager, so these
            // requests share the web session. Set-Cookie headers are stored for the request URL
            // and flushed right away.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] bytes = body.getBytes("UTF-8");
                // Fixed-length streaming sends the exact byte length of the body. It uses the
                // UTF-8 length, not the string length; for example, "é" counts as 2 bytes.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.flush();
                os.close();
            }
            int code = conn.getResponseCode();
            java.util.List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                CookieManager cm = CookieManager.getInstance();
                for (String sc : setCookies) cm.setCookie(url, sc);
                cm.flush();
            }
            // For status 400 and above the body comes from the error stream, which can be null and
            // then gives "".
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String content = stream == null ? "" : readStreamAsString(stream);
            return new DialogBuilder(code, content);
        } catch (Exception e) {
            return new DialogBuilder(0, e.getMessage() == null ? "network" : e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds a mobile browser user agent from the OS release and model. It then appends an app tag
     * with the version and the phone-or-tablet class that isPhone decides.
     */
    public static String getUserAgent(Context context) {
        String chrome = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
        return appendAppTag(chrome, isPhone(context), getAppVersion(context));
    }

    public static String appendAppTag(String chrome, boolean phone, String version) {
        return chrome + " LaundryAndroid/" + version + " (" + (phone ? "phone" : "tablet") + ")";
    }

    /**
     * The wrapper is removed only on API 26 and up; on lower levels the callback is returned as
     * given.
     */
    public static android.view.ActionMode.Callback unwrapCallback(android.view.ActionMode.Callback callback) {
        if (callback instanceof ActionModeCallbackWrapper && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ((ActionModeCallbackWrapper) callback).wrapped;
        }
        return callback;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, "0.0.0" becomes the version shown in the user agent.
            return "0.0.0";
        }
    }

    /**
     * Wrapping happens only on API 26 and 27. A null callback and one that is already wrapped are
     * returned as they are, so wrapping twice never nests.
     */
    public static android.view.ActionMode.Callback wrapCallback(android.view.ActionMode.Callback callback, TextView textView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ||
                (callback instanceof ActionModeCallbackWrapper) || callback == null) {
            return callback;
        }
        return new ActionModeCallbackWrapper(callback, textView);
    }

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Finds the content providers for the emoji font load action and takes the first one whose
     * application flags include FLAG_SYSTEM (bit 1). It builds a font request with that provider's
     * authority, package and signature bytes as one certificate set. It returns null when there is
     * no system provider or its package cannot be found.
     */
    public static u_2 buildEmojiConfig(Context context) {
        androidx.emoji2.text.c_2 metadataRepoLoader = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? new androidx.emoji2.text.d_2(0) : new androidx.emoji2.text.c_2(0);
        ProviderInfo defaultEmojiProviderInfo = null;
        PackageManager packageManager = context.getPackageManager();
        requireNonNull(packageManager, "Package manager required to locate emoji font provider");
        List<ResolveInfo> resolveInfos = packageManager.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            ProviderInfo providerInfo = resolveInfo.providerInfo;
            if (providerInfo != null) {
                ApplicationInfo applicationInfo = providerInfo.applicationInfo;
                if (applicationInfo != null &&
                        (applicationInfo.flags & 1) == 1) {
                    defaultEmojiProviderInfo = providerInfo;
                    break;
                }
            }
        }
        FontQuery emojiFontRequest = null;
        if (defaultEmojiProviderInfo != null) {
            try {
                String providerAuthority = defaultEmojiProviderInfo.authority;
                String providerPackage = defaultEmojiProviderInfo.packageName;
                Signature[] signatures = metadataRepoLoader.c(packageManager, providerPackage);
                List<byte[]> signatureByteArray = new ArrayList<>();
                for (Signature sig : signatures) {
                    signatureByteArray.add(sig.toByteArray());
                }
                // with only one group of valid signatures
                List<List<byte[]>> requestCertificates = Collections.singletonList(signatureByteArray);
                emojiFontRequest = new FontQuery(providerAuthority, providerPackage, "emojicompat-emoji-font", requestCertificates);
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
            }
        }
        return emojiFontRequest != null ? new u_2(new t_2(context, emojiFontRequest)) : null;
    }

    /**
     * Avoids repeating the maker. If the model already starts with the manufacturer
     * (case-insensitive), or either part is empty, only the non-empty part is returned. For
     * example, maker "Foo" and model "Foo 5" give "Foo 5", while model "X1" gives "Foo X1".
     */
    public static String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        if (model.isEmpty() || manufacturer.isEmpty() ||
                model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model.isEmpty() ? manufacturer : model;
        }
        return manufacturer + " " + model;
    }

    /**
     * From API 28 this returns false at once. Otherwise a per-view tag object remembers the last
     * event by weak reference, and an event seen twice returns false the second time. The
     * captured-key map is keyed by key code.
     */
    public static boolean dispatchUnhandledKey(View view, KeyEvent keyEvent) {
        WeakHashMap weakHashMap = KeyDispatchHelper.trackedViews;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }
        ArrayList handlerViewsWithKeyHandlingListeners = UnhandledKeyTag.viewsWithListeners;
        UnhandledKeyTag unhandledKeyManager =
                (UnhandledKeyTag) view.getTag(R.id.tag_unhandled_key_event_manager);
        if (unhandledKeyManager == null) {
            unhandledKeyManager = new UnhandledKeyTag();
            unhandledKeyManager.viewsContainingListeners = null;
            unhandledKeyManager.capturedKeys = null;
            unhandledKeyManager.lastDispatchedEvent = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, unhandledKeyManager);
        }
        Reference currentKeyEventRef = unhandledKeyManager.lastDispatchedEvent;
        if (currentKeyEventRef != null && currentKeyEventRef.get() == keyEvent) {
            return false;
        }
        unhandledKeyManager.lastDispatchedEvent = new WeakReference<>(keyEvent);
        if (unhandledKeyManager.capturedKeys == null) {
            unhandledKeyManager.capturedKeys = new SparseArray<>();
        }
        SparseArray sparseArray = unhandledKeyManager.capturedKeys;
        WeakReference weakReference = null;
        // On key up the captured entry is removed, so the next key press starts fresh.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            int indexOfKey = sparseArray.indexOfKey(keyEvent.getKeyCode());
            if (indexOfKey >= 0) {
                weakReference = (WeakReference) sparseArray.valueAt(indexOfKey);
                sparseArray.removeAt(indexOfKey);
            }
        }
        if (weakReference == null) {
            weakReference = (WeakReference) sparseArray.get(keyEvent.getKeyCode());
        }
        // True is returned whenever a captured entry was found for the key code, even if the view
        // it points to is gone or detached.
        if (weakReference != null) {
            View weakReferenceView = (View) weakReference.get();
            if (weakReferenceView != null && weakReferenceView.isAttachedToWindow()) {
                ArrayList arrayList =
                        (ArrayList) weakReferenceView.getTag(R.id.tag_unhandled_key_listeners);
                if (arrayList != null) {
                    for (int i = arrayList.size() - 1; i >= 0; i--) {
                        arrayList.get(i).getClass();
                        throw new ClassCastException();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * From API 28 the dispatcher's own super dispatch is used. Below that, the order follows the
     * platform's own key handling. For an Activity, it tells the activity of user interaction,
     * sends the menu key to the action bar, then the window, then the unhandled-key listeners on
     * the decor view, then KeyEvent.dispatch. For a Dialog, its private key listener goes first. A
     * null dispatcher returns false.
     */
    public static boolean dispatchKeyEventCompat(KeyEventDispatcher keyEventDispatcher, View view, Window.Callback callback, KeyEvent keyEvent) {
        DialogInterface.OnKeyListener onKeyListener = null;
        if (keyEventDispatcher != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return keyEventDispatcher.superDispatchKeyEvent(keyEvent);
            }
            if (callback instanceof Activity) {
                Activity activity = (Activity) callback;
                activity.onUserInteraction();
                Window window = activity.getWindow();
                if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                    ActionBar actionBar = activity.getActionBar();
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                        // onMenuKeyEvent is looked up once on the action bar's class and cached. A
                        // null result or a reflection failure counts as not handled.
                        if (!menuKeyChecked) {
                            try {
                                onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                            } catch (NoSuchMethodException e) {
                            }
                            menuKeyChecked = true;
                        }
                        Method method = onMenuKeyEventMethod;
                        boolean handled = false;
                        if (method != null) {
                            try {
                                Object invoke = method.invoke(actionBar, keyEvent);
                                if (invoke != null) {
                                    handled = ((Boolean) invoke).booleanValue();
                                }
                            } catch (IllegalAccessException e2) {
                            } catch (InvocationTargetException e3) {
                            }
                        }
                        if (handled) {
                            return true;
                        }
                    }
                }
                if (window.superDispatchKeyEvent(keyEvent)) {
                    return true;
                }
                View decorView = window.getDecorView();
                if (KeyDispatchHelper.dispatchUnhandledKeyEvent(decorView, keyEvent)) {
                    return true;
                }
                return keyEvent.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null, activity);
            }
            if (callback instanceof Dialog) {
                Dialog dialog = (Dialog) callback;
                // The dialog's private mOnKeyListener field is read through reflection, looked up
                // once. That listener gets the first chance to handle the key.
                if (!dialogKeyChecked) {
                    try {
                        Field declaredField = Dialog.class.getDeclaredField("mOnKeyListener");
                        dialogKeyListenerField = declaredField;
                        declaredField.setAccessible(true);
                    } catch (NoSuchFieldException e4) {
                    }
                    dialogKeyChecked = true;
                }
                Field field = dialogKeyListenerField;
                if (field != null) {
                    try {
                        onKeyListener = (DialogInterface.OnKeyListener) field.get(dialog);
                    } catch (IllegalAccessException e5) {
                    }
                }
                if (onKeyListener != null && onKeyListener.onKey(dialog, keyEvent.getKeyCode(), keyEvent)) {
                    return true;
                }
                Window window2 = dialog.getWindow();
                if (window2.superDispatchKeyEvent(keyEvent)) {
                    return true;
                }
                View decorView2 = window2.getDecorView();
                if (KeyDispatchHelper.dispatchUnhandledKeyEvent(decorView2, keyEvent)) {
                    return true;
                }
                return keyEvent.dispatch(dialog, decorView2 != null ? decorView2.getKeyDispatcherState() : null, dialog);
            }
            // Any other callback gets the view's unhandled-key listeners first, then the
            // dispatcher's super dispatch.
            if ((view != null && KeyDispatchHelper.dispatchUnhandledKeyEvent(view, keyEvent)) ||
                    keyEventDispatcher.superDispatchKeyEvent(keyEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 576 when the trimmed, upper-cased code starts with T, D, S or K, and 384 otherwise.
     * Null or blank also gives 384. For example, " t2 " becomes "T2" and gives 576.
     */
    public static int paperWidthFor(String paperType) {
        String codeName = paperType == null ? "" : paperType.trim().toUpperCase(Locale.ROOT);
        if (codeName.isEmpty()) {
            return 384;
        }
        return (codeName.startsWith("T") || codeName.startsWith("D") ||
                codeName.startsWith("S") || codeName.startsWith("K")) ? 576 : 384;
    }

    /**
     * Draws a fixed 270-pixel-high test page with centred text. A width of 500 or more uses the
     * larger text sizes and lower baselines. The time is formatted with Locale.US so the digits
     * are ASCII. If there is no printer name, its line is left empty and the lines below keep
     * their places.
     */
    public static Bitmap renderReceiptBitmap(PrinterActivity activity, int printWidth, String printerName) {
        Bitmap bitmap = Bitmap.createBitmap(printWidth, 270, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        float x = printWidth / 2f;
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(printWidth >= 500 ? 46 : 32);
        canvas.drawText(activity.getString(R.string.app_name), x, printWidth >= 500 ? 60 : 46, paint);
        paint.setTextSize(printWidth >= 500 ? 30 : 22);
        canvas.drawText(activity.getString(R.string.test_ok), x, printWidth >= 500 ? 112 : 88, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(printWidth >= 500 ? 22 : 17);
        canvas.drawText(new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.US)
                .format(new Date()), x, printWidth >= 500 ? 152 : 120, paint);
        if (printerName != null && !printerName.isEmpty()) {
            canvas.drawText(printerName, x, printWidth >= 500 ? 188 : 148, paint);
        }
        canvas.drawText(activity.getString(R.string.test_arabic), x, printWidth >= 500 ? 228 : 180, paint);
        return bitmap;
    }

    /**
     * Channels exist only from API 26. If the notification manager is missing or the channel
     * already exists, this returns early, so calling it before every post is cheap. Otherwise it
     * creates the operations channel with its name, its description and vibration enabled.
     */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) PermissionHelper.getNotificationManager(context);
        if (nm == null) return;
        if (SystemHelper.getChannel(nm) != null) return;
        SystemHelper.noOp();
        NotificationChannel ch = SystemHelper.createChannel(context.getString(R.string.ch_ops));
        ch.setDescription(context.getString(R.string.ch_ops_desc));
        SystemHelper.enableVibration(ch);
        nm.createNotificationChannel(ch);
    }

    /**
     * Installs a new InsetsPaddingListener as the view's window-insets listener. A null view is
     * ignored.
     */
    public static void attachViewListener(View view) {
        if (view == null) return;
        InsetsPaddingListener original = new InsetsPaddingListener();
        WeakHashMap weakHashMap = KeyDispatchHelper.trackedViews;
        ViewUtil.setWindowInsetsListener(view, original);
    }

    /**
     * Clears the unthemed-entries LongSparseArray inside the given ThemedResourceCache object
     * through reflection. The class and the field are each looked up only once. If either is
     * missing, or reading the field fails, the cache is left as it is and an error is logged.
     */
    public static void flushThemedResourceCache(Object cache) {
        if (!themedCacheChecked) {
            try {
                themedResourceCacheClazz = Class.forName("android.content.res.ThemedResourceCache");
            } catch (ClassNotFoundException e) {
                Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e);
            }
            themedCacheChecked = true;
        }
        if (themedResourceCacheClazz != null) {
            if (!unthemedEntriesChecked) {
                try {
                    java.lang.reflect.Field declaredField = themedResourceCacheClazz.getDeclaredField("mUnthemedEntries");
                    unthemedEntriesField = declaredField;
                    declaredField.setAccessible(true);
                } catch (NoSuchFieldException e2) {
                    Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e2);
                }
                unthemedEntriesChecked = true;
            }
            java.lang.reflect.Field field = unthemedEntriesField;
            if (field != null) {
                LongSparseArray longSparseArray = null;
                try {
                    longSparseArray = (LongSparseArray) field.get(cache);
                } catch (IllegalAccessException e3) {
                    Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e3);
                }
                if (longSparseArray != null) {
                    longSparseArray.clear();
                }
            }
        }
    }

    /**
     * Results are cached per Resources and Theme pair. A cached entry is used only if its
     * configuration still equals the current one and its theme hash matches. A null theme matches
     * only a stored hash of 0. Stale entries are removed while the lock is held.
     */
    public static ColorStateList loadColorStateList(Context context, int resId) {
        ColorStateList colorStateList;
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ColorCacheKey cacheKey = new ColorCacheKey(resources, theme);
        synchronized (ColorCache.lock) {
            SparseArray sparseArray = (SparseArray) ColorCache.entries.get(cacheKey);
            colorStateList = null;
            if (sparseArray != null && sparseArray.size() > 0) {
                ColorCacheEntry entry = (ColorCacheEntry) sparseArray.get(resId);
                if (entry != null) {
                    if (!entry.configuration.equals(resources.getConfiguration()) || ((theme != null || entry.themeHash != 0) && (theme == null || entry.themeHash != theme.hashCode()))) {
                        sparseArray.remove(resId);
                    } else {
                        colorStateList = entry.value;
                    }
                }
            }
        }
        if (colorStateList != null) {
            return colorStateList;
        }
        // One TypedValue per thread is reused for the lookup, so no new object is made on each
        // call.
        ThreadLocal threadLocal = ColorCache.typedValues;
        TypedValue typedValue = (TypedValue) threadLocal.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            threadLocal.set(typedValue);
        }
        resources.getValue(resId, typedValue, true);
        // Types 28 to 31 are the plain color integer types, which have no XML to inflate. They,
        // and any XML that fails to inflate, fall back to the framework loader. Only colour lists
        // inflated here are stored in the cache.
        if (typedValue.type >= 28 && typedValue.type <= 31) {
            colorStateList = null;
        } else {
            XmlResourceParser xml = resources.getXml(resId);
            try {
                colorStateList = ColorStateListInflater.inflate(resources, xml, theme);
            } catch (Exception e) {
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        if (colorStateList != null) {
            ColorCache.put(cacheKey, resId, colorStateList, theme);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorStateList = ColorStateListApi23.getColorStateList(resources, resId, theme);
        } else {
            colorStateList = resources.getColorStateList(resId);
        }
        return colorStateList;
    }

    /**
     * Below API 31 there is no stretch distance to read, so 0 is returned.
     */
    public static float getEdgeEffectDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return EdgeEffectApi31.getDistance(edgeEffect);
        }
        return 0.0f;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceDrawableManager.get().getDrawable(context, resId);
    }

    /**
     * Reads the platform's emoji consistency set through reflection. It returns an empty set if
     * the class or method is missing, the result is null, any element is not an int[], or anything
     * throws.
     */
    public static Set getEmojiConsistencySet() {
        try {
            Object invoke = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", new Class[0]).invoke(null, new Object[0]);
            if (invoke == null) {
                return Collections.emptySet();
            }
            Set set = (Set) invoke;
            for (Object obj : set) {
                if (!(obj instanceof int[])) {
                    return Collections.emptySet();
                }
            }
            return set;
        } catch (Throwable unused) {
            return Collections.emptySet();
        }
    }

    /**
     * From API 28 the platform's own parameters are wrapped. Otherwise the view's paint is copied.
     * On API 23 and up, the break strategy and hyphenation frequency are read from the view; below
     * that both stay 0.
     */
    public static TextMetricsParams createTextParams(AppTextView view) {
        int breakStrategy;
        int hyphenationFrequency;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new TextMetricsParams(TextViewApi28.getTextMetricsParams(view));
        }
        TextPaint param = new TextPaint(view.getPaint());
        TextDirectionHeuristic textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            breakStrategy = 1;
            hyphenationFrequency = 1;
        } else {
            breakStrategy = 0;
            hyphenationFrequency = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            breakStrategy = TextViewApi23.getBreakStrategy(view);
            hyphenationFrequency = TextViewApi23.getHyphenationFrequency(view);
        }
        // Password fields always lay out left to right.
        if (view.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDir = TextDirectionHeuristics.LTR;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (view.getInputType() & 15) == 3) {
                String[] digitStrings =
                        TextViewApi28.getDigitStrings(DecimalSymbolsApi24.getInstance(view.getTextLocale()));
                byte digitDirection = Character.getDirectionality(digitStrings[0].codePointAt(0));
                if (digitDirection == 1 || digitDirection == 2) {
                    textDir = TextDirectionHeuristics.RTL;
                } else {
                    textDir = TextDirectionHeuristics.LTR;
                }
            } else {
                // Text direction values 0 and 1 (inherit and first-strong) choose the first-strong
                // rule. It defaults to right to left only when the layout direction is RTL. Value
                // 6 keeps the default FIRSTSTRONG_LTR, and values 2 to 5 and 7 map to any-RTL,
                // LTR, RTL, locale and FIRSTSTRONG_RTL.
                boolean isRtlLocale = view.getLayoutDirection() == 1;
                switch (view.getTextDirection()) {
                    default:
                        if (isRtlLocale) {
                            textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        }
                        break;
                    case 2:
                        textDir = TextDirectionHeuristics.ANYRTL_LTR;
                        break;
                    case 3:
                        textDir = TextDirectionHeuristics.LTR;
                        break;
                    case 4:
                        textDir = TextDirectionHeuristics.RTL;
                        break;
                    case 5:
                        textDir = TextDirectionHeuristics.LOCALE;
                        break;
                    case 6:
                        break;
                    case 7:
                        textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        break;
                }
            }
        }

        return new TextMetricsParams(param, textDir, breakStrategy, hyphenationFrequency);
    }

    /**
     * Subclasses implement the abstract event, error and lifecycle callbacks below. reset,
     * onAttach and onDetach do nothing by default, and isEnabled returns false unless overridden.
     */
    public void reset() {
    }

    public abstract boolean handleEvent(EventSource eventSource, EventData eventData);
    public abstract boolean handleValues(EventSource eventSource, Object obj, Object obj2);

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    public boolean isEnabled() {
        return false;
    }

    public abstract void onError(Throwable th);

    public abstract void onUncaughtError(ErrorInfo errorInfo, Thread thread);

    public abstract void onMismatch(ErrorInfo errorInfo, ErrorInfo errorInfo2);

    public abstract void onEmojiConfig(w_2 loaded);

    public abstract void onPause();

    public abstract void onResume();

    public abstract InputFilter[] applyInputFilters(InputFilter[] inputFilterArr);

    public abstract boolean handleBoundsChange(EventSource eventSource, ErrorInfo errorInfo, ErrorInfo errorInfo2);

    public abstract void setConnected(boolean connected);

    public abstract void setVisible(boolean visible);

}
