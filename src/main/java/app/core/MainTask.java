package app.core;

import net.ixreren.laundry.MainActivity;

/**
 * Runnable form of a MainActivity step. Kinds 0 to 5 each pick a step; any other value logs out to
 * the login screen.
 */
public final class MainTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.runQueuedTask(this.activity);
                break;
            case 1:
                MainActivity.clearCookiesAndReload(this.activity);
                break;
            case 2:
                MainActivity.callAdoptPrinter(this.activity);
                break;
            case 3:
                MainActivity.runDeferredTask(this.activity);
                break;
            case 4:
                MainActivity.resetRenewing(this.activity);
                break;
            case 5:
                MainActivity.checkSessionCookie(this.activity);
                break;
            default:
                MainActivity.callLogoutToLogin(this.activity);
                break;
        }
    }
}
