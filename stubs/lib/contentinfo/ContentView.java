package contentinfo;

import android.content.ClipData;
import android.view.ContentInfo;

/** Stand-in for a renamed AndroidX core piece (ContentInfoCompat.Compat): only the members this app calls. */
public interface ContentView {
    ClipData getClip();

    ContentInfo getContentInfo();

    int getFlags();

    Object getSelf();

    int getSource();
}
