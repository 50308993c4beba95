package androidx.emoji2.text;

/** Stand-in for an obfuscated emoji2 piece (the API 28 form of c_2): only the members this app calls. */
public class d_2 extends c_2 {
    public d_2(int kind) {
        super(kind);
    }
}
