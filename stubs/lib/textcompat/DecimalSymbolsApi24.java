package textcompat;

import android.icu.text.DecimalFormatSymbols;

import java.util.Locale;

/** Stand-in for a renamed AndroidX core piece (API 24 pass-through): only the members this app calls. */
public final class DecimalSymbolsApi24 {
    public static DecimalFormatSymbols getInstance(Locale locale) {
        return DecimalFormatSymbols.getInstance(locale);
    }
}
