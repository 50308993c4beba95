/*
 * Builds every view in code with fixed paddings and text sizes, unlike AppCompat's
 * AlertController, which inflates a themed alert layout.
 */
package compat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.ixreren.laundry.R;

/**
 * Stand-in for AppCompat's AlertController (renamed): holds the parts of a ThemedAlertDialog and
 * lays them out when the dialog is created: title (or custom title), message, list (single-choice
 * rows with the checked row checked) or custom view, then the buttons. A button click calls its
 * listener with the dialog and closes the dialog.
 */
public class DialogController {
    public final Dialog dialog;
    public final int listLayout = R.layout.select_dialog_list;
    public final int singleChoiceItemLayout = android.R.layout.simple_list_item_single_choice;
    public final int listItemLayout = android.R.layout.simple_list_item_1;
    public View customTitleView;
    public CharSequence title;
    public TextView titleView;
    public Drawable icon;
    public ImageView iconView;
    public CharSequence message;
    public TextView messageView;
    public ListAdapter adapter;
    public int checkedItem = -1;
    public ListView listView;
    public View view;
    public boolean viewSpacingSpecified;
    // Index 0 is the positive button (-1), index 1 the negative one (-2).
    private final CharSequence[] buttonText = new CharSequence[2];
    private final DialogInterface.OnClickListener[] buttonListener = new DialogInterface.OnClickListener[2];

    public DialogController(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        // Only which -1 and -2 have slots; AppCompat also keeps a neutral button (-3), which has
        // none here.
        buttonText[-1 - which] = text;
        buttonListener[-1 - which] = listener;
    }

    /** Builds the dialog's content from the parts set so far. */
    public void installContent() {
        LinearLayout root = new LinearLayout(dialog.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (customTitleView != null) {
            root.addView(customTitleView);
        } else if (title != null || icon != null) {
            LinearLayout head = new LinearLayout(dialog.getContext());
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(dp(24), dp(20), dp(24), dp(8));
            iconView = new ImageView(dialog.getContext());
            iconView.setImageDrawable(icon);
            iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
            head.addView(iconView);
            titleView = new TextView(dialog.getContext());
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            head.addView(titleView);
            root.addView(head);
        }
        if (message != null) {
            messageView = new TextView(dialog.getContext());
            messageView.setId(android.R.id.message);
            messageView.setText(message);
            messageView.setTextSize(16);
            messageView.setPadding(dp(24), dp(8), dp(24), dp(16));
            root.addView(messageView);
        }
        // The list or custom view may shrink so the buttons stay on screen.
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (listView != null) {
            listView.setAdapter(adapter);
            if (checkedItem > -1) {
                listView.setItemChecked(checkedItem, true);
                listView.setSelection(checkedItem);
            }
            root.addView(listView, fill);
        }
        if (view != null) {
            if (viewSpacingSpecified) view.setPadding(dp(24), 0, dp(24), 0);
            root.addView(view, fill);
        }
        LinearLayout bar = new LinearLayout(dialog.getContext());
        bar.setGravity(Gravity.END);
        bar.setPadding(dp(8), dp(4), dp(8), dp(4));
        // Negative before positive, as the platform orders them.
        for (int i = 1; i >= 0; i--) {
            if (buttonText[i] == null) continue;
            final int which = -1 - i;
            final DialogInterface.OnClickListener listener = buttonListener[i];
            Button b = new Button(dialog.getContext(), null, android.R.attr.buttonBarButtonStyle);
            b.setId(which == -1 ? android.R.id.button1 : android.R.id.button2);
            b.setText(buttonText[i]);
            b.setOnClickListener(v -> {
                if (listener != null) listener.onClick(dialog, which);
                dialog.dismiss();
            });
            bar.addView(b);
        }
        if (bar.getChildCount() > 0) root.addView(bar);
        dialog.setContentView(root);
    }

    private int dp(int v) {
        return Math.round(v * dialog.getContext().getResources().getDisplayMetrics().density);
    }
}
