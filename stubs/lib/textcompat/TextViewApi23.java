package textcompat;

import android.widget.TextView;

/** Stand-in for a renamed AndroidX core piece (API 23 TextView pass-throughs): only the members this app calls. */
public final class TextViewApi23 {
    public static int getBreakStrategy(TextView view) {
        return view.getBreakStrategy();
    }

    public static int getHyphenationFrequency(TextView view) {
        return view.getHyphenationFrequency();
    }
}
