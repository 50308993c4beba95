package widget;

/** Stand-in for a renamed AppCompat widget piece (a page/adapter change listener): only the members this app calls. */
public interface MenuViewListener {
    void onPageChanged(int position);

    void onAdapterChanged(int position);

    void onPageScrolled(int position, float offset);
}
