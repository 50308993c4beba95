package androidx.emoji2.text;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Stand-in for an obfuscated merged piece: the emoji font provider helper (signatures of a
 * package) and the view-model factory a RetainedStore lookup is given. Only the members this app calls.
 */
public class c_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    public Signature[] c(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }
}
