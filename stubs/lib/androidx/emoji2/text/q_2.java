package androidx.emoji2.text;

import app.geometry.AppHelper;

/** Stand-in for an obfuscated emoji2 piece (the metadata loader): only the members this app calls. */
public interface q_2 {
    void u(AppHelper callback);
}
