/*
 * Wraps a MainActivity call and its boolean argument as a Runnable so the call can be posted and
 * run later. run dispatches on kind, and any kind other than 0 does nothing.
 */
package app.core;

import net.ixreren.laundry.MainActivity;

/** Runnable form of a MainActivity step taking a boolean. Kind 0 applies a session renewal result. */
public final class MainBooleanTask implements Runnable {
    public final MainActivity activity;
    public final boolean ok;
    public final int kind;

    public MainBooleanTask(MainActivity activity, boolean ok, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.ok = ok;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.onRenewResult(this.ok);
                break;
        }
    }
}
