package androidx.lifecycle;

/** Stand-in for an obfuscated androidx.lifecycle view model: only its name is used. */
public class i0_2 extends l0_2 {
}
