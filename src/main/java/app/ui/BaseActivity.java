package app.ui;

import android.app.Activity;

/**
 * The one base of the app's screens: a plain Activity. The layouts draw their own bars, so the
 * theme has no action bar.
 */
public class BaseActivity extends Activity {
}
