package emojiview;

import android.text.Editable;

/** Stand-in for a renamed emoji2 views piece (EmojiEditableFactory): only the members this app calls. */
public final class WatcherEditableFactory extends Editable.Factory {
    public static final Object lock = new Object();
    public static volatile WatcherEditableFactory instance;
    public static Class watcherClass;
}
