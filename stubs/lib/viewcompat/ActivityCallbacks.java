package viewcompat;

/** Stand-in for a renamed AndroidX core piece (attach/detach callbacks): only the members this app calls. */
public interface ActivityCallbacks {
    void onAttach();

    void onDetach();
}
