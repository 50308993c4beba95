/*
 * Runs one deferred job chosen by kind, with up to three untyped arguments that each case casts as
 * it needs, so a producer must pass them in the order its case expects or run throws
 * ClassCastException. Kinds 0 to 4 forward to Bridge, LoginActivity, MainActivity, NotifyReceiver
 * and PrinterActivity, kind 5 sets up an emoji config on the given executor, and any other kind
 * (RenderCallback posts 6) prints a rendered page.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.ValueCallback;
import android.widget.Button;

import androidx.emoji2.text.m_2;
import androidx.emoji2.text.t_2;
import androidx.emoji2.text.u_2;

import java.util.concurrent.ThreadPoolExecutor;

import net.ixreren.laundry.Bridge;
import net.ixreren.laundry.LoginActivity;
import net.ixreren.laundry.MainActivity;
import net.ixreren.laundry.NotifyReceiver;
import net.ixreren.laundry.PrinterActivity;
import net.ixreren.laundry.R;

import app.geometry.AppHelper;
import app.print.PrintDispatcher;

public final class BackgroundTaskRunnable implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;
	public BackgroundTaskRunnable(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}
	@Override
	public void run() {
		switch (kind) {
			case 0:
				Bridge.captureUrl((Bridge) first, second, (String[]) third);
				break;
			case 1:
				LoginActivity.forwardNavigate((LoginActivity) first, (LoginResult) second, (String) third);
				break;
			case 2:
				((MainActivity) first).evaluateNow((String) second, (ValueCallback) third);
				break;
			case 3:
				NotifyReceiver.forwardReceive((NotifyReceiver) first, (Context) second, (BroadcastReceiver.PendingResult) third);
				break;
			case 4:
				((PrinterActivity) first).onTestDone((Button) second, (String) third);
				break;
			case 5:
				MultiWrapper loadCallback = (MultiWrapper) first;
				AppHelper helper = (AppHelper) second;
				ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
				try {
					// loadCallback.target must be a Context; a null config is thrown so it takes
					// the same error path as any other failure.
					u_2 emojiConfig = AppHelper.buildEmojiConfig((Context) loadCallback.target);
					if (emojiConfig == null) {
						throw new RuntimeException("EmojiCompat font provider not available on this device.");
					}
					t_2 sLock = (t_2) emojiConfig.a;
					synchronized (sLock.d) {
						sLock.f = executor;
					}
					emojiConfig.a.u(new m_2(helper, executor));
				} catch (Throwable t) {
					// On any failure the helper is told and the executor is shut down, so it
					// accepts no further work.
					helper.onError(t);
					executor.shutdown();
				}
				break;
			// Rasterise the rendered page, send it to the printer, then report back on the UI thread.
			default:
				PrintDispatcher pe = (PrintDispatcher) first;
				Bitmap bmp = (Bitmap) second;
				RenderCallback bridgeCall = (RenderCallback) third;
				String message;
				try {
					message = null;
					// Built once with the saved threshold, and feed defaults to 4.
					byte[] data = AppHelper.toPrinterRaster(bmp, pe.settings.getPrinterThreshold(), pe.settings.prefs.getInt("p_feed", 4));
					// At least one copy is sent: a stored count of 0 or less still prints once,
					// and p_copies 3 sends the same raster bytes three times.
					for (int i = 0; i < Math.max(1, pe.settings.prefs.getInt("p_copies", 1)); i++) {
						pe.print(data);
					}
				} catch (Exception e) {
					message = (e.getMessage() == null) ? pe.activity.getString(R.string.err_print) : e.getMessage();
				} finally {
					// Runs on success and failure alike, so the bitmap must not be used after this
					// job, and running is cleared as RenderCallback does when rendering fails.
					bmp.recycle();
					pe.running = false;
				}
				// MultiTaskRunnable kind 5 reports success to the bridge exactly when message is
				// still null.
				pe.activity.runOnUiThread(new MultiTaskRunnable(bridgeCall, 5, message));
				break;
		}
	}
}
