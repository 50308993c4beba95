/*
 * Routes WebView chrome events either to a popup's own widgets or to the main activity's,
 * depending on whether popup is null, and opens requested windows as in-app dialogs.
 */
package app.core;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.ixreren.laundry.MainActivity;

/** Chrome client for the main WebView ({@code popup} null) or for a popup window. */
public final class BrowserChromeClient extends WebChromeClient {
	public final MainActivity activity;
	public final WebViewDialog popup; // null = main
	public BrowserChromeClient(MainActivity activity, WebViewDialog popup) {
		this.activity = activity;
		this.popup = popup;
	}
	@Override
	public void onProgressChanged(WebView v, int p) {
		if (popup != null) {
			popup.progress.setProgress(p);
			// A popup hides its bar with INVISIBLE, keeping its 3dp slot, while the main bar
			// leaves the layout with GONE.
			popup.progress.setVisibility(p >= 100 ? View.INVISIBLE : View.VISIBLE);
		} else {
			activity.bar.setProgress(p);
			activity.bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
		}
	}
	@Override
	public void onReceivedTitle(WebView v, String t) {
		// Titles that look like URLs are ignored, so the previous title stays.
		if (t == null || t.isEmpty() || t.startsWith("http")) {
			return;
		}
		int cut = t.indexOf(" — ");
		// Only text before the first " — " is kept, e.g. "Orders — Shop" becomes "Orders"; a
		// separator at index 0 leaves the title whole.
		if (cut > 0) {
			t = t.substring(0, cut);
		}
		if (popup != null) {
			popup.title.setText(t);
		} else {
			activity.title.setText(t);
		}
	}
	/** Opens the requested window in a new in-app dialog and hands its WebView to the requester. */
	@Override
	public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
		// The child is tracked in activity.windows before its WebView is handed over; its dialog
		// is shown later, when its first page starts.
		WebViewDialog child = new WebViewDialog(activity);
		activity.windows.add(child);
		WebView.WebViewTransport tr = (WebView.WebViewTransport) msg.obj;
		tr.setWebView(child.webView);
		msg.sendToTarget();
		return true;
	}
	@Override
	public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb) {
		activity.askLocation(o, cb);
	}
	@Override
	public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> c, WebChromeClient.FileChooserParams p) {
		return activity.openChooser(c, p);
	}
	@Override
	public void onCloseWindow(WebView w) {
		if (popup != null) {
			popup.close();
		}
	}

}
