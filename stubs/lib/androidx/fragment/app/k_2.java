package androidx.fragment.app;

/** Stand-in for an obfuscated androidx.fragment host: only its name is used. */
public class k_2 {
}
