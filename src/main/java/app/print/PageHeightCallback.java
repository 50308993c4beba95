/*
 * Takes the page size measured by HeightMeasureTask and converts it to a bitmap height at the
 * render width. It resizes the WebView to that height and schedules BitmapCaptureTask 260 ms later
 * on the handler held in context.b.
 */
package app.print;

import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.emoji2.text.p_2;

import app.core.RenderCallback;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class PageHeightCallback implements ValueCallback<String> {
	public final p_2 context;
	public final boolean[] done;
	public final int width;
	public final WebView view;
	public final FrameLayout container;
	public final RenderCallback listener;

	public PageHeightCallback(int width, RenderCallback listener, WebView view, FrameLayout container, p_2 context, boolean[] done) {
		this.context = context;
		this.done = done;
		this.width = width;
		this.view = view;
		this.container = container;
		this.listener = listener;
	}

	@Override
	public final void onReceiveValue(String raw) {
		if (done[0]) return;
		double h = 40;
		double cw;
		try {
			String s = raw == null ? "" : raw.trim();
			// evaluateJavascript returns the script's string as a JSON string literal, so a quoted
			// reply is unwrapped before it is parsed as an object.
			if (s.startsWith("\"")) {
				s = String.valueOf(new JSONTokener(s).nextValue());
			}
			JSONObject o = new JSONObject(s);
			h = o.optDouble("h", 40);
			cw = Math.max(1, o.optDouble("cw", width));
		} catch (Exception ignored) {
			// On a null or unparsable reply, h stays 40 and the scale is 1, giving a height of 48
			// pixels.
			cw = width;
		}
		// Scale the page height from the page's client width to the render width
		double scale = width / cw;
		// Example: h 600, cw 360 and width 384 give scale 1.0667, so ceil(640) + 8 = 648. Heights
		// are capped at 20000.
		int bh = (int) Math.min(20000, Math.ceil(h * scale) + 8);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = width;
		lp.height = bh;
		view.setLayoutParams(lp);
		view.requestLayout();
		// Let the resize restyle/repaint before capture
		((Handler) context.b).postDelayed(new BitmapCaptureTask(context, done, view, width, bh, container, listener), 260);
	}
}
