/*
 * Holds two untyped slots whose meaning depends on the caller. f ends a print render: it detaches
 * the render WebView from its host, destroys it, and then asks the MainActivity held in a to
 * remove the host.
 */
package androidx.emoji2.text;

import android.webkit.WebView;
import android.widget.FrameLayout;

import net.ixreren.laundry.MainActivity;

/**
 * A merged holder with two Object slots, used three ways: the print render context (a = the
 * MainActivity, b = a main-thread Handler), the emoji watcher state (a = the EditText, b = its
 * watcher) and the big-text style of a notification (b = the text).
 */
public final class p_2 {
    public Object a;
    public Object b;

    /** Ends a print render: tears the render WebView down and removes the print host. */
    public final void f(FrameLayout host, WebView wv) {
        host.removeView(wv);
        wv.destroy();
        ((MainActivity) a).removePrintHost(host);
    }
}
