/*
 * Applies navigation rules to the main WebView or a popup: own-host, about:, blob: and data: URLs
 * stay inside, other URLs open externally, and logout links go to confirmLogout. A finished login
 * page either ends the session or starts a renewal for another host, and the main view remembers
 * its last good URL.
 */
package app.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ixreren.laundry.MainActivity;

/** Keeps our own pages in-app and sends other URLs out; handles login/logout pages. */
public final class BrowserViewClient extends WebViewClient {
	public final MainActivity activity;
	public final WebViewDialog popup; // null = main
	public BrowserViewClient(MainActivity activity, WebViewDialog popup) {
		this.activity = activity;
		this.popup = popup;
	}
	@Override
	public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
		// Only the main view updates lastGoodUrl, and never with a login page.
		if (popup == null && url != null) {
			if (activity.isOurs(url) && !url.contains("/login.php")) {
				activity.lastGoodUrl = url;
			}
		}
	}
	@Override
	public void onPageStarted(WebView v, String url, Bitmap favicon) {
		// A popup that navigates to a foreign URL hands it to the system and closes.
		if (popup != null && url != null && !activity.isOurs(url) && !url.startsWith("about:") && !url.startsWith("blob:") && !url.startsWith("data:")) {
			v.stopLoading();
			activity.openExternal(url);
			popup.close();
			return;
		}
		if (popup != null && url != null) {
			// A popup's dialog is first shown here, unless the activity is finishing.
			if (!popup.dialog.isShowing() && !popup.activity.isFinishing()) {
				popup.dialog.show();
			}
		}
	}
	@Override
	public void onPageFinished(WebView v, String url) {
		if (url == null) {
			return;
		}
		if (url.contains("/login.php")) {
			String host = MainActivity.hostOf(url);
			String renewHost = activity.store.getHost();
			// A login page on the stored host ends the session, closing a popup first; on any
			// other host renewal runs only when a seed is stored for it.
			if (host.equals(renewHost)) {
				if (popup != null) {
					popup.close();
				}
				activity.onSessionExpired();
			} else {
				if (!activity.store.getSeed(host).isEmpty()) {
					activity.renewOther(v, host, url);
				}
			}
			return;
		}
	}
	@Override
	public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
		// Only main-frame failures of the main view mark offline; subresource and popup errors are
		// ignored.
		if (popup == null && req.isForMainFrame()) {
			activity.markOffline();
		}
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
		Uri uri = req.getUrl();
		String url = uri.toString();
		if (url.contains("/logout.php")) {
			if (popup != null) {
				popup.close();
			}
			activity.confirmLogout();
			return true;
		}
		if (activity.isOurs(url) || url.startsWith("about:") || url.startsWith("blob:") || url.startsWith("data:")) {
			return false; // keep in WebView
		}
		activity.openExternal(url);
		// Returning true cancels the load; a popup with no history would be left blank, so it
		// closes.
		if (popup != null && !v.canGoBack()) { // an empty window → close
			popup.close();
		}
		return true;
	}
}
