package extras;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for a renamed AndroidX lifecycle piece (CreationExtras): only the members this app calls. */
public abstract class BaseExtras {
    public final Map map = new LinkedHashMap();
}
