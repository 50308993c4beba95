package emojiview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Stand-in for a renamed emoji2 views piece (EmojiTextWatcher): only the members this app calls. */
public final class EditTextWatcher implements TextWatcher {
    public final EditText editText;

    public EditTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Adds no emoji spans; emoji2's watcher processes the changed range here.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
