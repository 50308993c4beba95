package checks;

/** Stand-in for a renamed Kotlin runtime piece (Intrinsics): only the members this app calls. */
public final class NullChecks {
    public static void requireNonNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
    }
}
