/*
 * Runnable that carries one string into MainActivity and delivers it when run, so the call can be
 * posted and run later. Kind 0 passes the text to applyNav, and every other kind passes it to
 * callToast.
 */
package app.core;

import net.ixreren.laundry.MainActivity;

public final class MainStringTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String text;

    public MainStringTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.applyNav(this.text);
                break;
            default:
                this.activity.callToast(this.text);
                break;
        }
    }
}
