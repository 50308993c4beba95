package androidx.emoji2.text;

/** Stand-in for an obfuscated emoji2 piece (the loaded emoji metadata): only its name is used. */
public class w_2 {
}
