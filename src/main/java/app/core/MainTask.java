/*
 * Runnable that makes one MainActivity call with no arguments, chosen by kind, so the call can be
 * posted and run later. Kinds 0 to 5 map in order to resetRenewingFlag, clearCookiesAndReload,
 * callAdoptPrinter, showMoreFromAnchor, resetRenewing and renewSession. Any other value, negative
 * ones included, runs logoutToLogin.
 */
package app.core;

import net.ixreren.laundry.MainActivity;

public final class MainTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.resetRenewingFlag();
                break;
            case 1:
                this.activity.clearCookiesAndReload();
                break;
            case 2:
                this.activity.callAdoptPrinter();
                break;
            case 3:
                this.activity.showMoreFromAnchor();
                break;
            case 4:
                this.activity.resetRenewing();
                break;
            case 5:
                this.activity.renewSession();
                break;
            default:
                this.activity.logoutToLogin();
                break;
        }
    }
}
