/*
 * Bridges an asynchronous service bind to a thread that blocks on a CountDownLatch. The connected
 * binder is wrapped as IWoyouService and written into slot 0 of the caller's one-element array
 * before the latch is released.
 */
package app.print;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

import woyou.aidlservice.jiuiv5.IWoyouService;

// Stores the bound printer service and releases the waiting latch.
public final class PrinterServiceConnection implements ServiceConnection {
	public final IWoyouService[] serviceHolder;
	public final CountDownLatch latch;

	public PrinterServiceConnection(IWoyouService[] serviceHolder, CountDownLatch latch) {
		this.serviceHolder = serviceHolder;
		this.latch = latch;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		IWoyouService service = IWoyouService.Stub.asInterface(binder);
		serviceHolder[0] = service;
		latch.countDown();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the slot is cleared and the latch is left as it is, so a reader of the slot after
		// release can see null.
		serviceHolder[0] = null;
	}
}
