package androidx.emoji2.text;

import android.content.ClipDescription;
import android.net.Uri;

import androidx.lifecycle.p0_2;

/**
 * Stand-in for an obfuscated merged piece: the pre-API-25 input content holder (three arguments)
 * and the view-model provider (owner, factory) that g looks models up in. Only the members this app calls.
 */
public final class s_2 {
    public final Object a;
    public final Object b;
    public final Object c;

    public s_2(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.a = contentUri;
        this.b = description;
        this.c = linkUri;
    }

    public s_2(p0_2 owner, c_2 factory) {
        this.a = owner;
        this.b = factory;
        this.c = null;
    }

    /** This stand-in keeps no models. */
    public Object g(String key, Class modelClass) {
        // Unlike ViewModelProvider.get, which builds a missing model with its factory and never
        // returns null.
        return null;
    }
}
