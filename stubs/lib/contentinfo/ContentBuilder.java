package contentinfo;

import android.net.Uri;
import android.os.Bundle;

/** Stand-in for a renamed AndroidX core piece (ContentInfoCompat.BuilderCompat): only the members this app calls. */
public interface ContentBuilder {
    ContentPayload build();

    void setContentUri(Uri uri);

    void setExtras(Bundle extras);

    void setFlags(int flags);
}
