/*
 * Robolectric tests that build each activity through its full lifecycle and check what its real
 * layout shows: an empty login form with the version line, the main screen loading the saved
 * host's dashboard with the bridge attached, the printer screen with nothing saved, and the zoom
 * choice reached from the main screen's menu. Tests that need a signed-in host write it into the
 * "laundry" preferences first, because the activity reads them when it is created.
 */
package net.ixreren.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Each screen opens from its real start with its real layout; the zoom dialog of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Opens the same named preference file the app uses, so a test can seed values before an
     * activity starts and read back what the activity saved.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("laundry", Context.MODE_PRIVATE);
    }

    @Test
    public void loginWithNothingSavedShowsEmptyFormAndVersion() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(a.isFinishing());
        assertEquals("", ((EditText) a.findViewById(R.id.host)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.user)).getText().toString());
        assertEquals(a.getString(R.string.version_line, "1.0"), ((TextView) a.findViewById(R.id.ver)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.msg).getVisibility());
    }

    @Test
    public void mainWithSavedHostLoadsDashboardWithBridge() {
        // A saved host together with "in" set to true is what lets MainActivity stay open and load
        // the https dashboard path of that host.
        prefs().edit().putString("host", "shop.laundry.example").putBoolean("in", true).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.web);
        assertEquals("https://shop.laundry.example/dashboard/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("LNBridge") instanceof Bridge);
    }

    @Test
    public void printerWithNothingSavedShowsNoPrinterCard() {
        PrinterActivity a = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        assertEquals(a.getString(R.string.cur_none), ((TextView) a.findViewById(R.id.cur_name)).getText().toString());
    }

    @Test
    public void zoomDialogChecksSavedLevelAndSavesChoice() {
        // A saved zoom of 130 is expected to show as the checked row at index 3 of the five rows.
        prefs().edit().putString("host", "shop.laundry.example").putBoolean("in", true).putInt("zoom", 130).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 7 is the zoom entry, and the title check confirms the id still points at it.
        MenuItem zoom = menu.getMenu().findItem(7);
        assertEquals(a.getString(R.string.m_zoom), zoom.getTitle().toString());
        // The listener is called directly because the popup never really shows; idling the looper
        // lets the dialog it posts appear.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(zoom);
        ShadowLooper.idleMainLooper();

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The list sits inside the dialog's window decor, so it is found by walking the view tree.
        ListView list = find(d.getWindow().getDecorView(), ListView.class);
        assertNotNull(list);
        assertEquals(5, list.getCount());
        assertEquals(3, list.getCheckedItemPosition());
        // Picking row 0 must save 85 to the preferences, apply it to the WebView's text zoom and
        // close the dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(85, prefs().getInt("zoom", 0));
        assertEquals(85, ((WebView) a.findViewById(R.id.web)).getSettings().getTextZoom());
        assertFalse(d.isShowing());
    }

    /**
     * Depth-first search in preorder that checks the view itself before its children and returns
     * the first match of the type, or null if the tree has none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
