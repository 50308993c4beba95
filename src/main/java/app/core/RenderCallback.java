/*
 * Serves two roles by cast: as a render callback, owner is a PrintDispatcher and request the
 * bridge's RenderCallback, whose own owner and request are the Bridge and call string used to
 * report the outcome.
 */
package app.core;

import android.graphics.Bitmap;

import net.ixreren.laundry.Bridge;
import net.ixreren.laundry.R;

import app.print.PrintDispatcher;

public final class RenderCallback {
	public final Object owner;
	public final Object request;
	public RenderCallback(Object owner, Object request) {
		this.owner = owner;
		this.request = request;
	}
	public void onRendered(Bitmap bmp, String error) {
		PrintDispatcher pe = (PrintDispatcher) owner;
		RenderCallback bridgeCall = (RenderCallback) request;
		if (bmp == null) {
			pe.running = false;
			String m;
			if (error != null) {
				m = error;
			} else {
				m = pe.activity.getString(R.string.err_render);
			}
			Bridge.finishCall((Bridge) bridgeCall.owner, (String) bridgeCall.request, false, m);
			return;
		}
		// A rendered bitmap goes to the worker thread; kind 6 takes BackgroundTaskRunnable's print
		// branch.
		pe.worker.execute(new BackgroundTaskRunnable(pe, bmp, bridgeCall, 6));
	}
}
