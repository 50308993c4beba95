/*
 * Nothing is printed: each job only lands in jobs, and whether its callback reports success
 * depends on error alone, never on the bytes sent.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Shadows;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Stand-in for the built-in receipt printer service of Sunmi-type devices
 * (woyou.aidlservice.jiuiv5, IWoyouService): it answers getPrinterModal with the model it is given,
 * records printerInit calls and the bytes of each sendRAWData, and reports each job through the
 * ICallback (onRunResult(true), or onRaiseException with the error it is given). register() makes
 * it resolvable and bindable the way AppHelper asks for it; only the tests and the start call it.
 */
public final class PrinterServiceStandIn extends IWoyouService.Stub {
    public static final String PACKAGE = "woyou.aidlservice.jiuiv5";
    public static final String ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    public final String model;
    /** When set, every job is reported as failed with this text. */
    public volatile String error;
    public volatile int inits;
    /** The data of each sendRAWData call, in order. */
    public final List<byte[]> jobs = new CopyOnWriteArrayList<>();

    public PrinterServiceStandIn(String model) {
        this.model = model;
    }

    /** Registers a new stand-in with the given model on the application and returns it. */
    public static PrinterServiceStandIn register(Application app, String model) {
        PrinterServiceStandIn svc = new PrinterServiceStandIn(model);
        Intent i = new Intent().setPackage(PACKAGE).setAction(ACTION);
        ComponentName cn = new ComponentName(PACKAGE, PACKAGE + ".PrinterService");
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(ACTION));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, cn, svc);
        return svc;
    }

    @Override
    public String getPrinterModal() {
        return model;
    }

    @Override
    public void printerInit(ICallback callback) {
        inits++;
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws android.os.RemoteException {
        jobs.add(data.clone());
        if (callback == null) return;
        if (error != null) callback.onRaiseException(1, error);
        else callback.onRunResult(true);
    }
}
