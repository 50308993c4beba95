package emojiview;

import android.widget.TextView;

/** Stand-in for a renamed emoji2 views piece (EmojiTextViewHelper): only the members this app calls. */
public final class TextViewHelper {
    public final TextView textView;

    public TextViewHelper(TextView textView) {
        this.textView = textView;
    }
}
