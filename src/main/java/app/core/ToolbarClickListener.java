/*
 * Handles toolbar taps for a popup or the login screen: index 0 closes the popup, 1 runs
 * window.print() in its page, 2 opens its current URL externally (nothing if there is none), and
 * any other index treats owner as a LoginActivity.
 */
package app.core;

import android.view.View;

import net.ixreren.laundry.LoginActivity;

public final class ToolbarClickListener implements View.OnClickListener {
	public final int index;
	public final Object owner;
	public ToolbarClickListener(int index, Object owner) {
		this.index = index;
		this.owner = owner;
	}
	@Override
	public void onClick(View v) {
		switch (index) {
			case 0:
				((WebViewDialog) owner).close();
				break;
			case 1:
				((WebViewDialog) owner).webView.evaluateJavascript("window.print()", null);
				break;
			case 2:
				WebViewDialog dialog = (WebViewDialog) owner;
				String url = dialog.webView.getUrl();
				if (url != null) {
					dialog.activity.openExternal(url);
				}
				break;
			default:
				LoginActivity.forwardGoClick((LoginActivity) owner, v);
				break;
		}
	}
}
