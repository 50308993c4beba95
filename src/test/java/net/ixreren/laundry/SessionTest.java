/*
 * Robolectric tests that drive the app against a ShopServer started fresh for each test with a
 * fixed user and password. The login helper goes through LoginActivity's own button and returns
 * the intent it starts MainActivity with, so each test begins from a real saved session. Tests
 * then call the WebViewClient hooks directly, fire the alarm or broadcast to NotifyReceiver, and
 * compare a slice of the server's request log, taken from a recorded index, with the exact
 * expected order. waitFor, shared with LoginTest, is used wherever the result comes from
 * background work.
 */
package net.ixreren.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.ixreren.laundry.LoginTest.PASS;
import static net.ixreren.laundry.LoginTest.USER;
import static net.ixreren.laundry.LoginTest.requests;
import static net.ixreren.laundry.LoginTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import host.KeyStoreStandIn;
import host.ShopServer;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Session renewal, logout and polled notifications against the shop's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    static final String BASE = "https://127.0.0.1";

    /**
     * Replaced inside the refused-renewal test, so down() stops whichever server is current.
     */
    private ShopServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void up() throws Exception {
        server = ShopServer.start(USER, PASS);
        KeyStoreStandIn.register();
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, the same "laundry" file the app reads and writes.
        prefs = app.getSharedPreferences("laundry", 0);
    }

    @After
    public void down() {
        // Runs even when a test fails, so the next test can start its own server.
        server.stop();
    }

    @Test
    public void expiredSessionRenewsAndReloadsTheRememberedPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login()).setup().get();
        WebView web = main.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The orders page is remembered as the return target; the login page visited after it must
        // not overwrite it.
        client.doUpdateVisitedHistory(web, BASE + "/orders/?id=5", false);
        client.doUpdateVisitedHistory(web, BASE + "/login.php?r=/orders/", false); // never remembered
        // Captured before renewal so the test can show that renewal reuses the saved seed and
        // leaves it unchanged.
        String seed = prefs.getString("seed@127.0.0.1", "");

        server.expireSessions();
        // Marks the log length so only the requests caused by renewal are compared.
        int from = requests(server).size();
        client.onPageFinished(web, BASE + "/login.php?r=/orders/");
        // A second finished login page while renewal is running must not start another; the exact
        // two-request list checked below proves only one ran.
        client.onPageFinished(web, BASE + "/login.php?r=/orders/"); // one renewal at a time
        // The title shows the relogin text while renewing and returns to the app name once the
        // page is reloaded.
        assertEquals(app.getString(R.string.relogin), main.title.getText().toString());
        waitFor(() -> (BASE + "/orders/?id=5").equals(shadowOf(web).getLastLoadedUrl()));

        assertEquals(List.of("GET /login.php", "POST /api/auth/login"), requests(server).subList(from, requests(server).size()));
        assertEquals(app.getString(R.string.app_name), main.title.getText().toString());
        assertEquals(seed, prefs.getString("seed@127.0.0.1", ""));
        assertTrue(prefs.getBoolean("in", false));
        assertFalse(main.isFinishing());
    }

    @Test
    public void loginPageOfAnotherSavedSiteRenewsThatSiteAndLoadsItsTarget() throws Exception {
        String other = "https://branch.laundry.example";   // mapped to 127.0.0.1 by the test hosts file
        // Logging in to the other site first saves a seed for it; the later login makes the
        // loopback host current.
        login("branch.laundry.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login()).setup().get();
        WebView web = main.findViewById(R.id.web);
        server.expireSessions();
        int from = requests(server).size();
        // The login page's r parameter names the target; renewal uses that site's seed and then
        // loads the target path on that site.
        shadowOf(web).getWebViewClient().onPageFinished(web, other + "/login.php?r=/orders/7");
        waitFor(() -> (other + "/orders/7").equals(shadowOf(web).getLastLoadedUrl()));

        assertEquals(List.of("GET /login.php", "POST /api/auth/login"), requests(server).subList(from, requests(server).size()));
        // Renewing another saved site does not change which host is current.
        assertEquals("127.0.0.1", prefs.getString("host", ""));
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusedRenewalDropsTheSeedAndOpensLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login()).setup().get();
        WebView web = main.findViewById(R.id.web);
        // The account's password changed on the server since the seed was saved.
        server.stop();
        // The new server rejects the password the saved seed was made from.
        server = ShopServer.start(USER, "changed-2026");
        shadowOf(web).getWebViewClient().onPageFinished(web, BASE + "/login.php");
        // A refused renewal ends with MainActivity finishing and starting LoginActivity.
        waitFor(main::isFinishing);

        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(requests(server).contains("POST /api/auth/login"));
        // The seed is removed and "in" cleared, so a later start cannot retry it.
        assertEquals("", prefs.getString("seed@127.0.0.1", ""));
        assertFalse(prefs.getBoolean("in", false));

        // Without a seed a login page sends to the login screen at once, asking nothing of the server.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web2 = again.findViewById(R.id.web);
        int from = requests(server).size();
        // With no seed the redirect happens synchronously, which is why no waitFor is needed and
        // the request count stays at from.
        shadowOf(web2).getWebViewClient().onPageFinished(web2, BASE + "/login.php");
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(from, requests(server).size());
    }

    @Test
    public void logoutLinkConfirmsThenDropsSeedsAndCookies() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login()).setup().get();
        // A seed for another host and a bare "seed" key are added to check that logout drops every
        // key beginning with "seed", not only the current host's.
        prefs.edit().putString("seed@other.example", "k:AAAA").putString("seed", "k:BBBB").commit();
        // The login left a session cookie for BASE, which logout must clear.
        assertNotNull(CookieManager.getInstance().getCookie(BASE));
        WebView web = main.findViewById(R.id.web);

        // Returning true means the app takes over the logout link instead of letting the WebView
        // load it; it first evaluates JavaScript asking the page for its count of unsent
        // operations.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(BASE + "/logout.php")));
        ShadowLooper.idleMainLooper();
        // The page reports 3 unsent operations.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"3\"");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.logout_pending, 3),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing is dropped until the user confirms.
        assertTrue(prefs.getBoolean("in", false));

        // button1 is the dialog's positive button; seeds and "in" are cleared at once on the
        // click.
        dialog.findViewById(android.R.id.button1).performClick();
        for (String k : prefs.getAll().keySet()) assertFalse(k, k.startsWith("seed"));
        assertFalse(prefs.getBoolean("in", false));
        // Idling one second runs the delayed steps: cookies cleared, the logout page loaded, then
        // the activity finishes and opens login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertEquals(BASE + "/logout.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduledPollShowsNewItemsOnceAndAtMostFive() throws Exception {
        // Starting the main screen after login schedules exactly one alarm, aimed at
        // NotifyReceiver with its ACTION.
        Robolectric.buildActivity(MainActivity.class, login()).setup();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        Intent poll = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(NotifyReceiver.ACTION, poll.getAction());
        assertEquals(NotifyReceiver.class.getName(), poll.getComponent().getClassName());

        for (int i = 1; i <= 7; i++) server.addItem("k" + i, "🧺", "order " + i, "body " + i, "/orders/" + i, 0);
        shadowOf(am).fireAlarm(alarms.get(0));
        // nt_since is written when a poll completes, so its becoming non-empty marks the end of
        // the first poll.
        waitFor(() -> !prefs.getString("nt_since", "").isEmpty());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Seven new items give only five notifications; order 6 is never shown, yet nt_since still
        // moves to 7 so the rest are not fetched again.
        assertEquals(5, shown.size());
        Notification first = find(shown, "🧺 order 1");
        assertEquals("laundry_ops", first.getChannelId());
        assertEquals("body 1", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping a notification opens MainActivity with the item's path made absolute against
        // BASE.
        assertEquals(BASE + "/orders/1", open.getStringExtra("url"));
        assertNull(find(shown, "🧺 order 6"));
        assertEquals("7", prefs.getString("nt_since", ""));

        // The next poll asks from "now": a key seen before (shown or over the cap) never shows again.
        server.addItem("k1", "🧺", "order 1 again", "body", "/orders/1", 0);
        server.addItem("k6", "🧺", "order 6 again", "body", "/orders/6", 0);
        server.addItem("k8", "🧺", "order 8", "body 8", "/orders/8", 1);
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(NotifyReceiver.ACTION));
        // Three more items move the cursor from 7 to 10.
        waitFor(() -> "10".equals(prefs.getString("nt_since", "")));

        shown = shadowOf(nm).getAllNotifications();
        // Only order 8 is new, so the count goes from 5 to 6; k1 and k6 were already seen.
        assertEquals(6, shown.size());
        assertNotNull(find(shown, "🧺 order 8"));
        assertNull(find(shown, "🧺 order 1 again"));
        assertNull(find(shown, "🧺 order 6 again"));
        // The second poll sent the cursor saved by the first.
        assertTrue(requests(server).contains("GET /api/notify/poll?since=7"));
    }

    @Test
    public void pollOnExpiredSessionRenewsAndRetriesOnce() throws Exception {
        login();
        server.addItem("k1", "🧺", "order 1", "body 1", "/orders/1", 0);
        server.expireSessions();
        int from = requests(server).size();
        // The first poll fails on the expired session, the receiver renews through the login page
        // and auth POST, then retries once; the exact four-request list rules out a second retry.
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(NotifyReceiver.ACTION));
        // The receiver schedules the next poll when it is done.
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // A newly scheduled alarm marks the end of the receiver's work.
        waitFor(() -> !shadowOf(am).getScheduledAlarms().isEmpty());

        assertEquals(List.of("GET /api/notify/poll", "GET /login.php", "POST /api/auth/login", "GET /api/notify/poll"),
                requests(server).subList(from, requests(server).size()));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(find(shadowOf(nm).getAllNotifications(), "🧺 order 1"));
        assertEquals("1", prefs.getString("nt_since", ""));
    }

    @Test
    public void seenKeysOverTheCapKeepTheLatestPoll() throws Exception {
        login();
        Set<String> old = new HashSet<>();
        // Pre-fills the seen set with 200 keys unrelated to the server's items.
        for (int i = 0; i < 200; i++) old.add("old" + i);
        prefs.edit().putStringSet("nt_seen", old).commit();
        for (int i = 0; i < 200; i++) server.addItem("k" + i, "🧺", "order " + i, "body", "/orders/" + i, 0);
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(NotifyReceiver.ACTION));
        waitFor(() -> "200".equals(prefs.getString("nt_since", "")));

        // The same keys come again: all were seen in the last poll, so none shows.
        for (int i = 0; i < 200; i++) server.addItem("k" + i, "🧺", "order " + i + " again", "body", "/orders/" + i, 0);
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(NotifyReceiver.ACTION));
        // 200 more items move the cursor from 200 to 400.
        waitFor(() -> "400".equals(prefs.getString("nt_since", "")));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 200; i++) assertNull(find(shadowOf(nm).getAllNotifications(), "🧺 order " + i + " again"));
        // The set ends with 200 entries rather than 400 or more, holding the latest poll's keys,
        // which is why the repeated keys did not show.
        assertEquals(200, prefs.getStringSet("nt_seen", old).size());
    }

    /** Logs in through the login screen's own button; returns the intent it starts MainActivity with. */
    private Intent login() throws Exception {
        // Logs in to the loopback host that BASE points at.
        return login("127.0.0.1");
    }

    private Intent login(String host) throws Exception {
        // Built with EXTRA_ADD set on every call, including when a session already exists from an
        // earlier login in the same test.
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.EXTRA_ADD, true)).setup().get();
        ((EditText) act.findViewById(R.id.host)).setText(host);
        ((EditText) act.findViewById(R.id.user)).setText(USER);
        ((EditText) act.findViewById(R.id.pass)).setText(PASS);
        // The click starts the login, and the activity finishes once it succeeds; the intent it
        // started is returned for building MainActivity.
        act.findViewById(R.id.go).performClick();
        waitFor(act::isFinishing);
        return shadowOf(act).getNextStartedActivity();
    }

    /**
     * Matches on the title extra; String.valueOf turns a missing title into "null" instead of
     * throwing, and the first match or null is returned.
     */
    private static Notification find(List<Notification> list, String title) {
        for (Notification n : list) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /**
     * A minimal main-frame GET with a user gesture, enough to pass to shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }


    /** Runs the main looper until the background work has posted its result. */
}
