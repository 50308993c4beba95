package app.core;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

/** Back key in a popup window: go back in its history, or close it when there is none. */
public final class BackKeyListener implements DialogInterface.OnKeyListener {
	public final WebViewDialog dialog;
	public BackKeyListener(WebViewDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		WebViewDialog popup = this.dialog;
		// Other keys are not consumed.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Acts on key up only. Key down is still consumed, so the dialog's default back handling
		// never runs.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			WebView w = popup.webView;
			if (w.canGoBack()) {
				w.goBack();
			} else {
				popup.close();
			}
		}
		return true;
	}
}
