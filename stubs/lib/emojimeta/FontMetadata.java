package emojimeta;

/** Stand-in for a renamed emoji2 piece (the emoji font's metadata list): only the members this app calls. */
public final class FontMetadata {
    public Object byteBuffer;
    public int tablePosition;
    public int vtableStart;
    public int vtableSize;
}
