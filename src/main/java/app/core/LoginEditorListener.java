/*
 * Editor-action listener for LoginActivity fields that sends each action to one of the activity's
 * static forwarders, chosen by mode. Mode 0 goes to forwardEnterKey, mode 1 to forwardFocusUser,
 * and any other value to forwardFocusPass. The forwarder's return value is passed back to the
 * TextView, and true there means the action was consumed.
 */
package app.core;

import android.view.KeyEvent;
import android.widget.TextView;

import net.ixreren.laundry.LoginActivity;

public final class LoginEditorListener implements TextView.OnEditorActionListener {
    public final LoginActivity activity;
    public final int mode;

    public LoginEditorListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                return LoginActivity.forwardEnterKey(this.activity, textView, actionId, keyEvent);
            case 1:
                return LoginActivity.forwardFocusUser(this.activity, textView, actionId, keyEvent);
            default:
                return LoginActivity.forwardFocusPass(this.activity, textView, actionId, keyEvent);
        }
    }
}
