/*
 * Final render step: lays the loaded WebView out at an exact width and height, paints it onto a
 * white ARGB_8888 bitmap and passes the bitmap or an error text to the RenderCallback. The done
 * array is shared with the 30-second timeout task, so only one of them reports.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.emoji2.text.p_2;

import app.core.RenderCallback;

import net.ixreren.laundry.MainActivity;
import net.ixreren.laundry.R;

public final class BitmapCaptureTask implements Runnable {
	public final p_2 context;
	public final boolean[] done;
	public final WebView view;
	public final int width;
	public final int height;
	public final FrameLayout container;
	public final RenderCallback listener;

	public BitmapCaptureTask(p_2 context, boolean[] done, WebView view, int width, int height, FrameLayout container, RenderCallback listener) {
		this.context = context;
		this.done = done;
		this.view = view;
		this.width = width;
		this.height = height;
		this.container = container;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Whichever task sets the shared flag first owns the result, so a capture that runs after
		// the timeout does nothing.
		if (done[0]) return;
		done[0] = true;
		Bitmap bmp = null;
		String err = null;
		try {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
			// Four bytes per pixel: 384 × 648 takes 995,328 bytes, which is why OutOfMemoryError
			// gets its own message.
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bmp);
			cv.drawColor(Color.WHITE);
			view.draw(cv);
		} catch (OutOfMemoryError oom) {
			err = ((MainActivity) context.a).getString(R.string.err_render_mem);
		} catch (Throwable t) {
			err = t.getMessage();
		}
		context.f(container, view);
		listener.onRendered(bmp, err);
	}
}
