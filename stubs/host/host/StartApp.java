/*
 * Starts the server before the launch so the first screen can reach it, and always stops it in
 * finally. After the tap it waits at most about ten seconds (100 rounds of 100 ms, idling the main
 * looper each time) for the next activity, and otherwise prints the first screen again.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the app under Robolectric as a device does (the manifest's launcher), with
 * the shop's server stand-in running on 127.0.0.1:443 and the keystore stand-in registered, and
 * prints what the first screen shows. With -Dhost, -Duser and -Dpass it types them into the form
 * and taps the button, then prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String USER = "owner@laundry.example", PASS = "wash-2026";

    @Test
    public void start() throws Exception {
        ShopServer server = ShopServer.start(USER, PASS);
        KeyStoreStandIn.register();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity first = Robolectric.buildActivity(cls, launch).setup().get();
            System.out.println("== " + cls.getSimpleName() + " ==");
            print(first.getWindow().getDecorView());
            System.out.println("Server stand-in: https://127.0.0.1 accepts " + USER + " / " + PASS);
            String host = System.getProperty("host");
            if (host == null) return;
            ((EditText) first.findViewById(net.ixreren.laundry.R.id.host)).setText(host);
            ((EditText) first.findViewById(net.ixreren.laundry.R.id.user)).setText(System.getProperty("user", ""));
            ((EditText) first.findViewById(net.ixreren.laundry.R.id.pass)).setText(System.getProperty("pass", ""));
            ((Button) first.findViewById(net.ixreren.laundry.R.id.go)).performClick();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                next = Shadows.shadowOf(first).getNextStartedActivity();
            }
            if (next == null) {
                System.out.println("== still " + cls.getSimpleName() + " ==");
                print(first.getWindow().getDecorView());
                return;
            }
            Activity second = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("== " + second.getClass().getSimpleName() + " " + next.getExtras() + " ==");
            print(second.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            String hint = t.getHint() == null ? "" : t.getHint().toString();
            if (!text.isEmpty() || !hint.isEmpty())
                System.out.println("  " + v.getClass().getSimpleName() + ": " + (text.isEmpty() ? "(" + hint + ")" : text));
        } else if (v instanceof android.webkit.WebView) {
            System.out.println("  WebView: " + ((android.webkit.WebView) v).getUrl());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
