package contentinfo;

/** Stand-in for a renamed AndroidX core piece (ContentInfoCompat): only the members this app calls. */
public final class ContentPayload {
    public final ContentView compat;

    public ContentPayload(ContentView compat) {
        this.compat = compat;
    }
}
