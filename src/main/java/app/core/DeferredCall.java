/*
 * Runnable that holds one call to an activity and makes it when run, so the call can be posted and
 * made later. Kind 0 passes owner, name, value and extra to LoginActivity.forwardPerformLogin, and
 * every other kind passes name, value and extra to MainActivity.renewOtherHost.
 */
package app.core;

import android.webkit.WebView;

import app.ui.BaseActivity;

import net.ixreren.laundry.LoginActivity;
import net.ixreren.laundry.MainActivity;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final BaseActivity owner;
    public final String name;
    public final Object extra;
    public final String value;

    public DeferredCall(BaseActivity owner, String name, String value, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.name = name;
        this.value = value;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // For kind 0, owner must be a LoginActivity and extra a String. For other kinds,
                // owner must be a MainActivity and extra a WebView. Otherwise the casts throw
                // ClassCastException when the task runs.
                LoginActivity.forwardPerformLogin((LoginActivity) this.owner, this.name, this.value, (String) this.extra);
                break;
            default:
                ((MainActivity) this.owner).renewOtherHost(this.name, this.value, (WebView) this.extra);
                break;
        }
    }
}
