package androidx.emoji2.text;

import android.content.Context;

import app.geometry.AppHelper;

import fonts.FontQuery;

import java.util.concurrent.Executor;

/** Stand-in for an obfuscated emoji2 piece (the font-request metadata loader): only the members this app calls. */
public class t_2 implements q_2 {
    public final Context context;
    public final FontQuery request;
    /** Lock guarding f. */
    public final Object d = new Object();
    public Executor f;

    public t_2(Context context, FontQuery request) {
        this.context = context;
        this.request = request;
    }

    /** This stand-in loads no emoji font. */
    @Override
    public void u(AppHelper callback) {
    }
}
