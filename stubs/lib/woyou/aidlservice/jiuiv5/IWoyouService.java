package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the built-in printer service's AIDL interface (woyou.aidlservice.jiuiv5): only the
 * calls this app makes. A stand-in service hands a Stub as its binder; asInterface returns the
 * local interface, as generated AIDL code does.
 */
public interface IWoyouService extends IInterface {
    String getPrinterModal() throws RemoteException;

    void printerInit(ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process gives null here, where generated AIDL code returns a
            // proxy that makes the calls over IPC.
            return (IWoyouService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
