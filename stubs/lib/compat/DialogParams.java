package compat;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import menu.MenuKeyHandler;

/**
 * Stand-in for AppCompat's AlertController.AlertParams (renamed): what app.core.DialogBuilder
 * reads to build a dialog. Only the members the app sets or reads.
 */
public final class DialogParams {
    public final Context context;
    public final LayoutInflater inflater;
    public View customTitleView;
    public CharSequence title;
    public Drawable icon;
    /**
     * A String here, where AppCompat's AlertParams holds a CharSequence, so styled message text
     * cannot be stored.
     */
    public String message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public CharSequence[] items;
    public Object adapter;
    public boolean singleChoice;
    public int checkedItem = -1;
    public DialogInterface.OnClickListener itemClickListener;
    public ScrollView scrollView;
    public MenuKeyHandler keyListener;

    public DialogParams(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
}
