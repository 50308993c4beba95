package androidx.lifecycle;

/** Stand-in for obfuscated androidx.lifecycle ViewModelStoreOwner: only its name is used. */
public interface p0_2 {
}
