/*
 * Exercises LoginActivity against a local ShopServer that accepts one account. A submission
 * disables the button and runs the login off the main thread. On success it saves the host, user,
 * an encrypted seed and the site list, then starts MainActivity on the dashboard URL. On failure
 * it shows a message and re-enables the button. Tests poll with waitFor because results are posted
 * back from the worker, and they read the server's request log to show which HTTP calls were made.
 */
package net.ixreren.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.SettingsStore;
import app.geometry.AppHelper;

import host.KeyStoreStandIn;
import host.ShopServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The login screen against the shop's server stand-in, the saved session and the resume. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final String USER = "owner@laundry.example", PASS = "wash-2026";

    private ShopServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void up() throws Exception {
        // A fresh server for each test, so the request log starts empty; down stops it.
        server = ShopServer.start(USER, PASS);
        KeyStoreStandIn.register();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("laundry", 0);
    }

    @After
    public void down() {
        server.stop();
    }

    @Test
    public void buttonLogsInSavesTheSessionAndOpensMain() throws Exception {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button go = type(act, "127.0.0.1", USER, PASS);
        go.performClick();
        // Disabled at once, before the background login returns.
        assertFalse(go.isEnabled());
        waitFor(() -> act.isFinishing());

        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://127.0.0.1/dashboard/", next.getStringExtra("url"));
        // Exactly one page GET, then one login POST, in that order.
        assertEquals(List.of("GET /login.php", "POST /api/auth/login"), requests(server));
        assertEquals("127.0.0.1", prefs.getString("host", ""));
        assertEquals(USER, prefs.getString("user", ""));
        assertTrue(prefs.getBoolean("in", false));
        // The per-host seed is stored under seed@host with the k: prefix.
        assertTrue(prefs.getString("seed@127.0.0.1", "").startsWith("k:"));
        JSONArray sites = new JSONArray(prefs.getString("sites", ""));
        assertEquals(1, sites.length());
        assertEquals("127.0.0.1", sites.getJSONObject(0).getString("h"));
        assertEquals(USER, sites.getJSONObject(0).getString("u"));
        assertFalse(prefs.getString("devname", "").isEmpty());

        // The seed alone logs in again: it decrypts to the account the server accepts.
        server.expireSessions();
        // The server's sessions are dropped first, so success here shows that the seed alone logs
        // in again.
        assertTrue(AppHelper.restoreSession(app, new SettingsStore(app), "127.0.0.1"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("https://127.0.0.1/dashboard/",
                shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void refusedLoginShowsTheServersMessage() throws Exception {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button go = type(act, "127.0.0.1", USER, "wrong");
        // Done on the password field submits too.
        ((EditText) act.findViewById(R.id.pass)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(go.isEnabled());
        // The button turning enabled again marks the end of the failed attempt.
        waitFor(go::isEnabled);

        TextView msg = act.findViewById(R.id.msg);
        assertEquals(View.VISIBLE, msg.getVisibility());
        // The message shown is the server's own text, not a local string.
        assertEquals("بيانات الدخول غير صحيحة", msg.getText().toString());
        assertEquals(app.getString(R.string.login), go.getText().toString());
        assertTrue(requests(server).contains("POST /api/auth/login"));
        assertFalse(act.isFinishing());
        assertNull(shadowOf(act).getNextStartedActivity());
        // A refused login saves neither the logged-in flag nor a seed.
        assertFalse(prefs.getBoolean("in", false));
        assertEquals("", prefs.getString("seed@127.0.0.1", ""));
    }

    @Test
    public void hardwareEnterInThePasswordLogsInOnce() throws Exception {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(act, "127.0.0.1", USER, PASS);
        EditText pass = act.findViewById(R.id.pass);
        // A full down-and-up pair, which must lead to only one login.
        pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> act.isFinishing());
        // A second submission would be queued behind the first on the login thread.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("GET /login.php", "POST /api/auth/login"), requests(server));
        assertEquals(MainActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would reveal a double submission.
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void savedSessionResumesUnlessAdding() {
        prefs.edit().putString("host", "127.0.0.1").putString("user", USER).putBoolean("in", true).commit();
        // create() alone is enough: with a saved session, onCreate finishes the activity and
        // starts MainActivity.
        LoginActivity resumed = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(resumed.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());

        // EXTRA_ADD asks for a blank form even when a session is saved.
        Intent add = new Intent(app, LoginActivity.class).putExtra(LoginActivity.EXTRA_ADD, true);
        LoginActivity adding = Robolectric.buildActivity(LoginActivity.class, add).setup().get();
        assertFalse(adding.isFinishing());
        assertNull(shadowOf(adding).getNextStartedActivity());
        assertEquals("", ((EditText) adding.findViewById(R.id.host)).getText().toString());
        assertEquals("", ((EditText) adding.findViewById(R.id.user)).getText().toString());

        // Logged out: the form comes back filled with the last host and user.
        prefs.edit().putBoolean("in", false).commit();
        LoginActivity out = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(out.isFinishing());
        assertEquals("127.0.0.1", ((EditText) out.findViewById(R.id.host)).getText().toString());
        assertEquals(USER, ((EditText) out.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void hostRulesAndFormErrors() throws Exception {
        // The scheme, port, path and query are stripped, and the host is lower-cased.
        assertEquals("shop.example.com", LoginActivity.normalizeHost("  HTTPS://Shop.Example.COM:8443/a/b?c ", "laundry.example"));
        // A user@ prefix and a trailing dot are dropped.
        assertEquals("shop.example.com", LoginActivity.normalizeHost("me@shop.example.com.", "laundry.example"));
        // The left-to-right mark and inner spaces are removed.
        assertEquals("shop.example.com", LoginActivity.normalizeHost("\u200eshop.example .com", "laundry.example"));
        // A single label becomes a subdomain of the default host, lower-cased.
        assertEquals("myshop.laundry.example", LoginActivity.normalizeHost("MyShop", "laundry.example"));
        // Blank or null input gives an empty string, while input that is not a valid host gives
        // null.
        assertEquals("", LoginActivity.normalizeHost("  ", "laundry.example"));
        assertEquals("", LoginActivity.normalizeHost(null, "laundry.example"));
        // Rejected: a one-letter name, a.b, and a name with an underscore.
        assertNull(LoginActivity.normalizeHost("x", "laundry.example"));
        assertNull(LoginActivity.normalizeHost("a.b", "laundry.example"));
        assertNull(LoginActivity.normalizeHost("shop_1.example", "laundry.example"));

        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView msg = act.findViewById(R.id.msg);
        // Each form error is reported before any request is sent, as the empty log below confirms.
        type(act, "", USER, PASS).performClick();
        assertEquals(app.getString(R.string.err_host_empty), msg.getText().toString());
        // "host/user" in the user field fills the empty host, so the missing password is what is told.
        type(act, "", "shop/owner", "").performClick();
        assertEquals(app.getString(R.string.err_creds), msg.getText().toString());
        type(act, "shop_1.example", USER, PASS).performClick();
        assertEquals(app.getString(R.string.err_host_bad), msg.getText().toString());
        type(act, "127.0.0.1", "", PASS).performClick();
        assertEquals(app.getString(R.string.err_creds), msg.getText().toString());
        assertEquals(List.of(), requests(server));

        // With plainSite set, the attempt stops after the page GET with err_no_site.
        server.plainSite = true;
        Button go = type(act, "127.0.0.1", USER, PASS);
        go.performClick();
        waitFor(go::isEnabled);
        assertEquals(app.getString(R.string.err_no_site), msg.getText().toString());
        assertEquals(List.of("GET /login.php"), requests(server));

        server.stop();
        type(act, "", "127.0.0.1/" + USER, PASS).performClick();
        waitFor(go::isEnabled);
        assertEquals(app.getString(R.string.err_net, "127.0.0.1"), msg.getText().toString());
        assertFalse(act.isFinishing());
        assertFalse(prefs.getBoolean("in", false));
    }

    private static Button type(LoginActivity act, String host, String user, String pass) {
        ((EditText) act.findViewById(R.id.host)).setText(host);
        ((EditText) act.findViewById(R.id.user)).setText(user);
        ((EditText) act.findViewById(R.id.pass)).setText(pass);
        return act.findViewById(R.id.go);
    }

    static List<String> requests(ShopServer server) {
        // Copied under the server's monitor so the list is not read while it is being changed.
        synchronized (server) {
            return new ArrayList<>(server.requests);
        }
    }

    /** Runs the main looper until the background login has posted its result. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s; idling after each sleep runs whatever the worker
        // posted.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more so a timeout fails with a message instead of carrying on.
        assertTrue("timed out", done.getAsBoolean());
    }
}
