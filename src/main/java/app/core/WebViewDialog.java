/*
 * Builds a popup browser window in code: a Dialog whose backdrop frame holds a vertical card of
 * toolbar, progress bar and WebView, full screen on phones and a centred card elsewhere. The
 * constructor only builds and wires it; BrowserViewClient shows it when the first page starts.
 * close tears everything down and tells MainActivity, and the toolbar and back key reach this
 * object through ToolbarClickListener and BackKeyListener.
 */
package app.core;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ixreren.laundry.MainActivity;
import net.ixreren.laundry.R;

import app.geometry.AppHelper;

/**
 * An in-app popup window: a dialog holding a toolbar (close, title, print, open externally),
 * a progress bar and a WebView. Full screen on phones, a centred card otherwise.
 */
final public class WebViewDialog {
	public final Dialog dialog;
	public final WebView webView;
	public final ProgressBar progress;
	public final TextView title;
	public final MainActivity activity;
	public WebViewDialog(MainActivity activity) {
		this.activity = activity;
		// Phones are full screen, with no scrim and square corners. Others show a rounded
		// centred card over a tinted backdrop.
		boolean phone = AppHelper.isPhone(activity);
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout screen = new FrameLayout(activity);
		screen.setBackgroundColor(phone ? Color.TRANSPARENT : Color.parseColor("#80061529"));
		// Taps on the backdrop are consumed and do nothing.
		screen.setOnClickListener(new NoOpClickListener());
		LinearLayout win = new LinearLayout(activity);
		win.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable cardBg = new GradientDrawable();
		cardBg.setColor(Color.WHITE);
		cardBg.setCornerRadius(phone ? 0 : activity.dp(18));
		win.setBackground(cardBg);
		// Clipping to the outline makes the toolbar and WebView follow the card's rounded corners.
		win.setClipToOutline(true);
		win.setElevation(activity.dp(16));

		// --- toolbar: ✕ (close) | title | 🖨 print | ↗ external -----------------------------
		LinearLayout tb = new LinearLayout(activity);
		tb.setOrientation(LinearLayout.HORIZONTAL);
		tb.setGravity(Gravity.CENTER_VERTICAL);
		// In RTL direction the first view added sits on the right, so close lands at the right
		// edge and the external button at the left.
		tb.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		tb.setBackgroundColor(activity.getResources().getColor(R.color.navy));
		tb.setPadding(activity.dp(6), 0, activity.dp(6), 0);

		TextView close = createToolbarButton("✕", activity.getString(R.string.win_close));
		close.setOnClickListener(new ToolbarClickListener(0, this));
		tb.addView(close);

		title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		title.setTextSize(15f);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		title.setPadding(activity.dp(6), 0, activity.dp(6), 0);
		// Zero width with weight 1 gives the title the space left between the buttons, ellipsized
		// when too long.
		tb.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		TextView printPage = createToolbarButton("🖨", activity.getString(R.string.printer));
		printPage.setOnClickListener(new ToolbarClickListener(1, this));
		tb.addView(printPage);

		TextView ext = createToolbarButton("↗", activity.getString(R.string.win_external));
		ext.setOnClickListener(new ToolbarClickListener(2, this));
		tb.addView(ext);

		int tbH = activity.dp(phone ? 48 : 52);
		win.addView(tb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tbH));

		// --- progress + WebView ---------------------------------------------------------------
		progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		progress.setProgressTintList(
				ColorStateList.valueOf(activity.getResources().getColor(R.color.blue)));
		// A 3dp strip whose progress and visibility BrowserChromeClient updates.
		win.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(3)));

		webView = new WebView(activity);
		// Weight 1 gives the WebView all the height left under the toolbar and the progress bar.
		win.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		FrameLayout.LayoutParams wlp;
		if (phone) {
			wlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			// The card is 88% of screen width capped at dp(1100) and 90% of height; e.g. a 1280 by
			// 800 px screen gives 1126 by 720 px unless dp(1100) is smaller.
			int w = Math.min(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.88f), activity.dp(1100));
			int h = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.90f);
			wlp = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
		}
		screen.addView(win, wlp);
		dialog.setContentView(screen);
		AppHelper.attachViewListener(screen);

		Window w = dialog.getWindow();
		if (w != null) {
			// The window is full size and transparent, so only the backdrop frame's colour shows,
			// and ADJUST_RESIZE shrinks it when the keyboard opens.
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		dialog.setOnKeyListener(new BackKeyListener(this));

		// configure runs last, once every view and the back-key listener exist.
		activity.configure(this.webView, this);
	}

	/** Builds a white glyph button for the toolbar. */
	public final TextView createToolbarButton(String glyph, String desc) {
		// The 46dp minimum size keeps the glyph easy to tap, and the theme's borderless selectable
		// background supplies the touch feedback.
		TextView tv = new TextView(activity);
		tv.setText(glyph);
		tv.setContentDescription(desc);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(19f);
		tv.setGravity(Gravity.CENTER);
		tv.setMinWidth(activity.dp(46));
		tv.setMinHeight(activity.dp(46));
		TypedValue ripple = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
		tv.setBackgroundResource(ripple.resourceId);
		return tv;
	}

	/** Dismisses the dialog, destroys the WebView and tells the activity. */
	public final void close() {
		WebView wv = webView;
		// Each teardown step is wrapped, so a failure while dismissing does not stop the WebView
		// from being destroyed.
		try {
			dialog.dismiss();
		} catch (Exception ignored) {
		}
		try {
			wv.stopLoading();
			((ViewGroup) wv.getParent()).removeView(wv);
			wv.destroy();
		} catch (Exception ignored) {
		}
		// Runs even when the steps above threw.
		activity.windowClosed(this);
	}
}
