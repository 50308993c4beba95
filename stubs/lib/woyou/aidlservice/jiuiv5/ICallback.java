package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the built-in printer service's AIDL callback interface: only the callbacks this app implements. */
public interface ICallback extends IInterface {
    void onRunResult(boolean success) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String message) throws RemoteException;

    void onPrintResult(int code, String message) throws RemoteException;

    /**
     * Unlike generated AIDL stubs, this one has no onTransact, so calls from another process are
     * not routed to these methods.
     */
    abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
