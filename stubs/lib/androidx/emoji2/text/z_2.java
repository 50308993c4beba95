package androidx.emoji2.text;

/** Stand-in for an obfuscated emoji2 piece (an emoji's metadata with its flag bits c): only the members this app calls. */
public class z_2 {
    public int c;
}
