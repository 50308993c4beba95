package app.print;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.emoji2.text.p_2;

import app.core.RenderCallback;

import net.ixreren.laundry.MainActivity;

/**
 * Renders a URL off screen in a new WebView. The result reaches the listener either through
 * RenderWebViewClient or through the 30 second timeout.
 */
public final class WebRenderTask implements Runnable {
	public final p_2 context;
	public final int width;
	public final RenderCallback resultListener;
	public final String url;

	public WebRenderTask(p_2 context, int width, RenderCallback resultListener, String url) {
		this.context = context;
		this.width = width;
		this.resultListener = resultListener;
		this.url = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public final void run() {
		String url = this.url;
		final MainActivity a = (MainActivity) context.a;
		// An empty url stands for the page the main WebView shows.
		if (url.isEmpty()) url = a.webView().getUrl();
		// Attach the WebView to the print host so it can lay out
		final FrameLayout host = a.printHost();
		final WebView wv = new WebView(a);
		// The height of 1200 is provisional; PageHeightCallback resizes the view to the measured
		// page.
		host.addView(wv, new FrameLayout.LayoutParams(width, 1200));

		WebSettings s = wv.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setDatabaseEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setBlockNetworkImage(false);
		s.setUserAgentString(a.webView().getSettings().getUserAgentString()); // reuse the main WebView's user agent
		wv.setBackgroundColor(Color.WHITE);

		// done is shared by the timeout and the render chain, and only the first to set it
		// reports.
		final boolean[] done = {false};
		((Handler) context.b).postDelayed(new RenderOrBondTask(context, done, host, wv, resultListener), 30000); // give up on a render still running after 30 seconds

		// The client is set before loadUrl, so onPageFinished cannot be missed.
		wv.setWebViewClient(new RenderWebViewClient(width, resultListener, wv, host, context, done));
		try {
			// Drop raster/print parameters, keep the rest and append raster=width
			Uri u = Uri.parse(url);
			// Rebuilding keeps repeated parameters. With width 384, "?a=1&print=1&raster=58"
			// becomes "?a=1&raster=384".
			Uri.Builder b = u.buildUpon().clearQuery();
			for (String pn : u.getQueryParameterNames()) {
				if ("raster".equals(pn) || "print".equals(pn)) continue;
				for (String v : u.getQueryParameters(pn)) b.appendQueryParameter(pn, v);
			}
			b.appendQueryParameter("raster", String.valueOf(width));
			url = b.build().toString();
		} catch (Exception ignored) {
			// This fallback only appends, so any existing raster or print parameter stays.
			url += (url.contains("?") ? "&" : "?") + "raster=" + width;
		}
		wv.loadUrl(url);
	}
}
