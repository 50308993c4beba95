package androidx.emoji2.text;

/** Stand-in for an obfuscated emoji2 piece (an emoji span match callback): only the members this app calls. */
public interface k_2 {
    boolean n(CharSequence charSequence, int start, int end, z_2 metadata);
}
