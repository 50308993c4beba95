/*
 * Packages the static MainActivity.detachHost step and its host as a Runnable so it can be posted
 * and run later. run dispatches on kind, and kinds other than 0 do nothing.
 */
package app.core;

import android.widget.FrameLayout;

import net.ixreren.laundry.MainActivity;

/** Runnable form of a view step. Kind 0 detaches an off-screen print host from its parent. */
public final class RemoveHostTask implements Runnable {
    public final int kind;
    public final FrameLayout host;

    public RemoveHostTask(int kind, FrameLayout host) {
        this.kind = kind;
        this.host = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.detachHost(this.host);
                break;
        }
    }
}
