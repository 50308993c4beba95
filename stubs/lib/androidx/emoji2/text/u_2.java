package androidx.emoji2.text;

/** Stand-in for an obfuscated emoji2 piece (the emoji config holding its loader a): only the members this app calls. */
public class u_2 {
    public final q_2 a;

    public u_2(q_2 a) {
        this.a = a;
    }
}
