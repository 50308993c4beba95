package rescompat;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/** Stand-in for a renamed AndroidX core piece (ColorStateListInflaterCompat): only the members this app calls. */
public final class ColorStateListInflater {
    public static ColorStateList inflate(Resources resources, XmlResourceParser parser, Resources.Theme theme) throws Exception {
        // Hands parsing to the platform parser, whereas ColorStateListInflaterCompat parses the
        // XML itself, including the lStar attribute.
        return ColorStateList.createFromXml(resources, parser, theme);
    }
}
