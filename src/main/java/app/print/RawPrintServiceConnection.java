/*
 * Stores the bound printer service's interface in slot 0 of an array the binding caller also
 * holds, then counts down the latch so a thread waiting on it can read that slot. A disconnect
 * only clears the slot and does not reset the latch, so a reader after a disconnect sees null.
 */
package app.print;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Hands the bound printer service to the caller through a one-slot array. The latch opens on the
 * first connection only.
 */
public final class RawPrintServiceConnection implements ServiceConnection {
    public final IWoyouService[] services;
    public final CountDownLatch connectedLatch;

    public RawPrintServiceConnection(IWoyouService[] services, CountDownLatch connectedLatch) {
        this.connectedLatch = connectedLatch;
        this.services = services;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Stub.asInterface wraps the binder in the AIDL proxy, or returns the local object when
        // the service runs in this process.
        this.services[0] = IWoyouService.Stub.asInterface(service);
        // Counted down only after the slot is written, so a thread released from await finds the
        // interface in place.
        this.connectedLatch.countDown();
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        this.services[0] = null;
    }
}
