/*
 * Collects the outcome of a print job from an AIDL printer service for a thread that waits on a
 * shared CountDownLatch. Each callback counts the latch down once. The failure paths also write an
 * error message into results[0], the first slot of an array the caller owns.
 */
package app.print;

import java.util.concurrent.CountDownLatch;

import woyou.aidlservice.jiuiv5.ICallback;

public final class PrinterCallback extends ICallback.Stub {
    public final CountDownLatch doneLatch;
    public final String[] results;

    @Override // woyou.aidlservice.jiuiv5.ICallback
    public final void onReturnString(String result) {
        this.doneLatch.countDown();
    }

    @Override // woyou.aidlservice.jiuiv5.ICallback
    public final void onRunResult(boolean success) {
        if (!success) {
            this.results[0] = "الطابعة المدمجة رفضت الطباعة";
        }
        this.doneLatch.countDown();
    }

    @Override // woyou.aidlservice.jiuiv5.ICallback
    public final void onRaiseException(int code, String message) {
        this.results[0] = (message == null || message.isEmpty()) ? "عطل في الطابعة (" + code + ")" : message;
        this.doneLatch.countDown();
    }

    @Override // woyou.aidlservice.jiuiv5.ICallback
    public final void onPrintResult(int code, String message) {
        // A nonzero code means failure; when the service sends no message text, the code is put
        // into a fallback message.
        if (code != 0) {
            this.results[0] = (message == null || message.isEmpty()) ? "عطل في الطباعة (" + code + ")" : message;
        }
        this.doneLatch.countDown();
    }

    public PrinterCallback(String[] results, CountDownLatch doneLatch) {
        this.results = results;
        this.doneLatch = doneLatch;
    }
}
