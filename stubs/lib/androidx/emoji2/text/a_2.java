package androidx.emoji2.text;

import java.util.concurrent.ThreadFactory;

/** Stand-in for an obfuscated emoji2 piece (a named thread factory): only the members this app calls. */
public final class a_2 implements ThreadFactory {
    public final String name;

    public a_2(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name);
    }
}
