package fonts;

/** Stand-in for a renamed profile-installer piece (an entry FontFileLoader holds): only its name is used. */
public final class FontEntry {
}
