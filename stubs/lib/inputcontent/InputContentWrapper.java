package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/** Stand-in for a renamed AndroidX core piece (InputContentInfoCompat's API 25 form): only the members this app calls. */
public final class InputContentWrapper {
    public final InputContentInfo info;

    public InputContentWrapper(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(contentUri, description, linkUri);
    }
}
