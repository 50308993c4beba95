/*
 * Runs once the page's images and fonts have settled. It ignores the script's value and schedules
 * the height measurement 420 ms later on the handler in context.b.
 */
package app.print;

import android.os.Handler;
import android.webkit.ValueCallback;

import androidx.emoji2.text.p_2;

public final class PageReadyCallback implements ValueCallback<String> {
	public final p_2 context;
	public final HeightMeasureTask nextStep;

	public PageReadyCallback(p_2 context, HeightMeasureTask nextStep) {
		this.context = context;
		this.nextStep = nextStep;
	}

	@Override
	public final void onReceiveValue(String v) {
		// Images and fonts are ready; wait briefly before measuring.
		((Handler) context.b).postDelayed(nextStep, 420);
	}
}
