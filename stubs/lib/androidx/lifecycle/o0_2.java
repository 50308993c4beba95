package androidx.lifecycle;

import extras.CopiedExtras;

/** Stand-in for obfuscated androidx.lifecycle ViewModelProvider.Factory: only the members this app calls. */
public interface o0_2 {
    l0_2 b(Class modelClass);

    l0_2 t(Class modelClass, CopiedExtras extras);
}
