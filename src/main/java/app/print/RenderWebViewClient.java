/*
 * Starts the render pipeline when the page finishes loading. A script waits for every incomplete
 * image to load or fail and for document fonts to be ready. PageReadyCallback then waits 420 ms
 * and runs HeightMeasureTask, whose reply drives PageHeightCallback and finally BitmapCaptureTask.
 */
package app.print;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.emoji2.text.p_2;

import app.core.RenderCallback;

public final class RenderWebViewClient extends WebViewClient {
	public final p_2 context;
	public final boolean[] done;
	public final WebView view;
	public final FrameLayout container;
	public final int width;
	public final RenderCallback listener;

	public RenderWebViewClient(int width, RenderCallback listener, WebView view, FrameLayout container, p_2 context, boolean[] done) {
		this.context = context;
		this.done = done;
		this.view = view;
		this.container = container;
		this.width = width;
		this.listener = listener;
	}

	@Override
	public final void onPageFinished(WebView wv, String url) {
		// Skipped once the timeout or the capture has already reported.
		if (done[0]) return;
		HeightMeasureTask proceed = new HeightMeasureTask(this, this.container, view, this.width, this.listener, this.done);
		// Wait for images + webfonts, then pick up the painted height
		view.evaluateJavascript("(function(){" + "var i=[].slice.call(document.images).filter(function(x){return !x.complete})" + ".map(function(x){return new Promise(function(r){x.onload=x.onerror=r})});" + "return Promise.all(i.concat([document.fonts?document.fonts.ready:Promise.resolve()]))" + ".then(function(){return 1})})()", new PageReadyCallback(this.context, proceed));
	}
}
