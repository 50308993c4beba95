package compat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * Stand-in for AppCompat's AlertDialog (renamed): a real Dialog that shows what its controller
 * holds (title, message, list or custom view, buttons) when it is first shown.
 */
public class ThemedAlertDialog extends Dialog {
    public final DialogController controller;

    public ThemedAlertDialog(Context context, int themeResId) {
        super(context, resolveTheme(context, themeResId));
        this.controller = new DialogController(this);
    }

    /** Theme id 0 means the platform's alert-dialog theme; any other id is kept. */
    public static int resolveTheme(Context context, int resid) {
        // AppCompat resolves 0 from the context theme's alertDialogTheme attribute; here 0 always
        // gives this light platform theme.
        return resid != 0 ? resid : android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        controller.installContent();
    }
}
