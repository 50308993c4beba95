package extras;

/** Stand-in for a renamed AndroidX lifecycle piece (ViewModelInitializer): only its name is used. */
public final class Initializer {
}
