/*
 * Runs a script in the loaded page that reports, as a JSON string, the painted height of the
 * .paper element (or the body) and the document's client width. The reply goes to
 * PageHeightCallback along with the shared done flag.
 */
package app.print;

import android.webkit.WebView;
import android.widget.FrameLayout;

import app.core.RenderCallback;

public final class HeightMeasureTask implements Runnable {
	public final RenderWebViewClient client;
	public final FrameLayout container;
	public final WebView view;
	public final int width;
	public final RenderCallback listener;
	public final boolean[] done;

	public HeightMeasureTask(RenderWebViewClient client, FrameLayout container, WebView view, int width, RenderCallback listener, boolean[] done) {
		this.client = client;
		this.container = container;
		this.view = view;
		this.width = width;
		this.listener = listener;
		this.done = done;
	}

	/**
	 * The script floors h at 40 and uses cw 1 when clientWidth is 0, so the callback's width / cw
	 * division never gets a zero divisor from this reply.
	 */
	@Override
	public final void run() {
		// Measure the .paper element (or the body) and the document's client width
		view.evaluateJavascript("(function(){" + "var el=document.querySelector('.paper')||document.body;" + "var r=el.getBoundingClientRect();" + "var h=Math.max(r.bottom, el.scrollHeight, 40);" + "return JSON.stringify({h:h, cw:document.documentElement.clientWidth||1});}" + ")()", new PageHeightCallback(width, listener, view, container, client.context, done));
	}
}
