package androidx.emoji2.text;

import android.text.InputFilter;

import app.geometry.AppHelper;

import events.ErrorInfo;
import events.EventData;
import events.EventSource;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stand-in for an obfuscated emoji2 piece (the load callback that passes the result on and stops
 * the loader's executor): only the members this app calls.
 */
public final class m_2 extends AppHelper {
    public final AppHelper callback;
    public final ThreadPoolExecutor executor;

    public m_2(AppHelper callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onError(Throwable th) {
        try {
            callback.onError(th);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onEmojiConfig(w_2 loaded) {
        try {
            callback.onEmojiConfig(loaded);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public boolean handleEvent(EventSource eventSource, EventData eventData) {
        return false;
    }

    @Override
    public boolean handleValues(EventSource eventSource, Object obj, Object obj2) {
        return false;
    }

    @Override
    public void onUncaughtError(ErrorInfo errorInfo, Thread thread) {
    }

    @Override
    public void onMismatch(ErrorInfo errorInfo, ErrorInfo errorInfo2) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public InputFilter[] applyInputFilters(InputFilter[] inputFilterArr) {
        return inputFilterArr;
    }

    @Override
    public boolean handleBoundsChange(EventSource eventSource, ErrorInfo errorInfo, ErrorInfo errorInfo2) {
        return false;
    }

    @Override
    public void setConnected(boolean z) {
    }

    @Override
    public void setVisible(boolean z) {
    }
}
