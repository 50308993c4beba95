/*
 * Forwards the Boolean from clearing all cookies to the static MainActivity.onCookiesRemoved. It
 * holds no state, so any instance can serve any call.
 */
package app.core;

import android.webkit.ValueCallback;

import net.ixreren.laundry.MainActivity;

/** Result of CookieManager.removeAllCookies, handed to MainActivity.onCookiesRemoved. */
public final class CookieCallback implements ValueCallback<Boolean> {
    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Boolean removed) {
        MainActivity.onCookiesRemoved(removed);
    }
}
