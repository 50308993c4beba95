/*
 * Turns the fields of a DialogParams into a ready ThemedAlertDialog. The first constructor
 * resolves a theme and creates the params around a themed context. create() then copies the title
 * or custom title, icon, message, buttons, item list and scroll view into the dialog's controller.
 * A builder made with the second constructor must be given a DialogParams, because create() casts
 * params to that type.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import compat.DialogController;
import compat.DialogParams;
import compat.ItemClickForwarder;
import compat.ItemListAdapter;
import compat.ThemedAlertDialog;

import java.io.Serializable;

import menu.MenuKeyHandler;

public final class DialogBuilder {
    public final Object params;
    public final int themeResId;

    /**
     * The theme is resolved twice. The first result is stored as themeResId, and it is fed back
     * into resolveTheme to choose the theme for the ContextThemeWrapper that the params hold.
     */
    public DialogBuilder(Context context) {
        int theme = ThemedAlertDialog.resolveTheme(context, 0);
        this.params = new DialogParams(new ContextThemeWrapper(context, ThemedAlertDialog.resolveTheme(context, theme)));
        this.themeResId = theme;
    }

    /**
     * params is kept as given, but create() casts it to DialogParams, so any other Serializable
     * fails there with ClassCastException.
     */
    public DialogBuilder(int themeResId, Serializable params) {
        this.themeResId = themeResId;
        this.params = params;
    }

    /**
     * The title and icon views, and the message view, are updated only if the controller already
     * has them. Otherwise only the controller fields are set.
     */
    public ThemedAlertDialog create() {
        DialogParams params = (DialogParams) this.params;
        ThemedAlertDialog dialog = new ThemedAlertDialog(params.context, this.themeResId);
        View view = params.customTitleView;
        DialogController controller = dialog.controller;
        // A custom title view replaces the plain title and the icon completely: when one is set,
        // params.title and params.icon are ignored.
        if (view != null) {
            controller.customTitleView = view;
        } else {
            CharSequence charSequence = params.title;
            if (charSequence != null) {
                controller.title = charSequence;
                TextView textView = controller.titleView;
                if (textView != null) {
                    textView.setText(charSequence);
                }
            }
            Drawable drawable = params.icon;
            if (drawable != null) {
                controller.icon = drawable;
                ImageView imageView = controller.iconView;
                if (imageView != null) {
                    // The icon view is shown only when an icon is given.
                    imageView.setVisibility(View.VISIBLE);
                    controller.iconView.setImageDrawable(drawable);
                }
            }
        }
        String str = params.message;
        if (str != null) {
            controller.message = str;
            TextView textView2 = controller.messageView;
            if (textView2 != null) {
                textView2.setText(str);
            }
        }
        CharSequence charSequence2 = params.positiveText;
        if (charSequence2 != null) {
            // -1 and -2 are the DialogInterface codes for the positive and negative buttons. Only
            // the positive button gets the caller's listener, and the negative button gets none.
            controller.setButton(-1, charSequence2, params.positiveListener);
        }
        CharSequence charSequence3 = params.negativeText;
        if (charSequence3 != null) {
            controller.setButton(-2, charSequence3, null);
        }
        // A list is built when either items or an adapter is present. A given adapter wins over
        // items.
        if (params.items != null || params.adapter != null) {
            AlertController.RecycleListView recycleListView = (AlertController.RecycleListView) params.inflater.inflate(controller.listLayout, (ViewGroup) null);
            int layout = params.singleChoice ? controller.singleChoiceItemLayout : controller.listItemLayout;
            Object adapter = params.adapter;
            // The item layout depends on singleChoice. For example, with singleChoice true and no
            // adapter, each item is laid out with singleChoiceItemLayout inside an ItemListAdapter
            // bound to android.R.id.text1.
            controller.adapter = adapter == null ? new ItemListAdapter(params.context, layout, android.R.id.text1, params.items) : (ListAdapter) adapter;
            controller.checkedItem = params.checkedItem;
            if (params.itemClickListener != null) {
                recycleListView.setOnItemClickListener(new ItemClickForwarder(params, controller));
            }
            if (params.singleChoice) {
                // Mode 1 is ListView.CHOICE_MODE_SINGLE, so checkedItem is shown as the single
                // checked row.
                recycleListView.setChoiceMode(1);
            }
            controller.listView = recycleListView;
        }
        ScrollView scrollView = params.scrollView;
        if (scrollView != null) {
            // The scroll view becomes the dialog's custom view, with no spacing specified.
            controller.view = scrollView;
            controller.viewSpacingSpecified = false;
        }
        // Cancel behaviour is fixed rather than taken from params. Every dialog can be cancelled
        // by back or by an outside touch, and it has no cancel or dismiss listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        MenuKeyHandler keyHandler = params.keyListener;
        if (keyHandler != null) {
            dialog.setOnKeyListener(keyHandler);
        }
        return dialog;
    }

}
