package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stand-in for androidx.profileinstaller.ProfileInstallReceiver: only the members this app calls (setResultCode is BroadcastReceiver's). */
public class ProfileInstallReceiver extends BroadcastReceiver {
    /**
     * Does nothing, unlike the real receiver, which installs profiles on request.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
