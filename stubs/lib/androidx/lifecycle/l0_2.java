package androidx.lifecycle;

/** Stand-in for obfuscated androidx.lifecycle ViewModel: only the members this app calls (b is the clear hook). */
public abstract class l0_2 {
    public void b() {
    }
}
