package viewmodel;

/** Stand-in for a renamed AndroidX loader piece (LoaderManager): only its name is used. */
public abstract class BaseLoaderManager {
}
