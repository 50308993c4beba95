/*
 * Holds the inputs for loading one font file and picks a per-platform signature from the running
 * SDK level at construction. Opening an asset reports a compressed-asset failure through the
 * callback's onUnsupported. dispatch hands results to the executor, where a DispatchTask delivers
 * them to the same callback's onResult.
 */
package fonts;

import static android.os.Build.VERSION.SDK_INT;

import android.content.res.AssetManager;
import android.os.Build.VERSION_CODES;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class FontFileLoader {
    public final byte[] signature;
    public final String name;
    public final Executor executor;
    public final LoadCallback callback;
    public final File file;

    public boolean loaded = false;

    public byte[] data;
    public FontEntry[] entries;

    public FontFileLoader(AssetManager manager, Executor executor, LoadCallback callback, String name, File file) {
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = file;

        // Stays null for any SDK level the switch does not list, including levels below N and
        // above UPSIDE_DOWN_CAKE.
        byte[] sig = null;
        // override signature for 24..34 sdk
        switch (SDK_INT) {
            case VERSION_CODES.UPSIDE_DOWN_CAKE:
            case VERSION_CODES.TIRAMISU:
            case VERSION_CODES.S:
            case VERSION_CODES.S_V2:
                sig = Signatures.V31;
                break;
            case VERSION_CODES.R:
            case VERSION_CODES.Q:
            case VERSION_CODES.P:
                sig = Signatures.V28;
                break;
            case VERSION_CODES.O_MR1:
                sig = Signatures.V27;
                break;
            case VERSION_CODES.O:
                sig = Signatures.V26;
                break;
            case VERSION_CODES.N:
            case VERSION_CODES.N_MR1:
                sig = Signatures.V24;
                break;
        }
        this.signature = sig;
    }

    /**
     * Returns null instead of throwing when the asset cannot be found; onUnsupported also fires
     * only when that not-found message mentions compression. Other IOExceptions propagate to the
     * caller.
     */
    public final FileInputStream openAsset(AssetManager manager, String name) throws IOException {
        FileInputStream input = null;
        try {
            input = manager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String m = e.getMessage();
            if (m != null && m.contains("compressed")) { // Compressed file - can't load
                callback.onUnsupported();
            }
        }
        return input;
    }

    /**
     * The callback runs on the executor's thread, not the caller's, so onResult may arrive after
     * this method returns.
     */
    public final void dispatch(int id, Serializable payload) {
        executor.execute(new DispatchTask(this, id, payload));
    }
}
