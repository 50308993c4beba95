/*
 * Each constructor fixes kind and stores in target the object its role works on. Each interface
 * method casts target to the type that its own role expects, so calling a method from another role
 * fails with ClassCastException. The roles cover menu presenter and menu view callbacks, hover
 * handling for cascading popups, ContentInfo building and wrapping, emoji text-watcher setup, a
 * factory over initializers, profile-installer result logging, and starting a background
 * initializer. Inside this class, kind is read only by toString.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.z_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.geometry.AppHelper;

import compat.ToolbarCallbackWrapper;

import contentinfo.ContentBuilder;
import contentinfo.ContentInfoCalls;
import contentinfo.ContentPayload;
import contentinfo.ContentView;

import emojiview.EditTextWatcher;
import emojiview.TextViewHelper;
import emojiview.WatcherEditableFactory;

import extras.CopiedExtras;
import extras.Initializer;

import fonts.LoadCallback;

import inputcontent.InputContentWrapper;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import menu.CascadingPopup;
import menu.HoverSubmenuRunnable;
import menu.MenuCallback;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.PresenterCallback;
import menu.ShownMenuInfo;
import menu.SubMenuModel;

import util.NullChecks;

import widget.ItemHoverListener;
import widget.MenuBarPresenter;
import widget.MenuItemClickListener;
import widget.MenuViewListener;
import widget.ToolbarItemCallback;
import widget.ToolbarMenuItemListener;

/**
 * Shared implementation of several callbacks; {@code kind} selects the role and
 * {@code target} holds the object that role works on.
 */
public class MultiWrapper implements PresenterCallback, MenuCallback, ContentBuilder, ContentView, ItemHoverListener, androidx.emoji2.text.k_2, androidx.emoji2.text.q_2, MenuViewListener, androidx.lifecycle.o0_2, LoadCallback {
    public final int kind;
    /**
     * Not final, so a creator using the two-argument constructor or the no-argument one can set or
     * replace the target later.
     */
    public Object target;

    /**
     * Leaves target null, so any method that dereferences target throws NullPointerException until
     * a target is assigned.
     */
    public MultiWrapper() {
        this.kind = 19;
    }

    /**
     * Keeps the application context rather than the given one, so the wrapper does not hold a
     * reference to an activity or another short-lived context.
     */
    public MultiWrapper(Context context) {
        this.kind = 1;
        this.target = context.getApplicationContext();
    }

    /**
     * Picks the implementation by SDK level, giving both the same three arguments:
     * InputContentWrapper from API 25 (N_MR1) up, and the other type below that.
     */
    public MultiWrapper(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.kind = 8;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            this.target = new InputContentWrapper(uri, clipDescription, uri2);
        } else {
            this.target = new androidx.emoji2.text.s_2(uri, clipDescription, uri2);
        }
    }

    public MultiWrapper(ContentInfo contentInfo) {
        this.kind = 5;
        // getClass() on a null reference throws NullPointerException, so a null ContentInfo is
        // rejected here rather than at first use.
        contentInfo.getClass();
        this.target = contentInfo;
    }

    /**
     * The setters and build() below cast target to ContentInfo.Builder, so this kind is the one to
     * use for building.
     */
    public MultiWrapper(ClipData clipData, int source) {
        this.kind = 4;
        this.target = ContentInfoCalls.createBuilder(clipData, source);
    }

    public MultiWrapper(EditText editText) {
        this.kind = 10;
        androidx.emoji2.text.p_2 watcherState = new androidx.emoji2.text.p_2();
        watcherState.a = editText;
        EditTextWatcher textWatcher = new EditTextWatcher(editText);
        watcherState.b = textWatcher;
        // The watcher is attached to the field before the factory is installed, and the state
        // object keeps both the field and the watcher.
        editText.addTextChangedListener(textWatcher);
        // Lazily create the shared editable factory once (double-checked under its lock)
        if (WatcherEditableFactory.instance == null) {
            synchronized (WatcherEditableFactory.lock) {
                if (WatcherEditableFactory.instance == null) {
                    WatcherEditableFactory factory = new WatcherEditableFactory();
                    try {
                        // Passing false looks the class up without initialising it. If the lookup
                        // fails, the error is swallowed and watcherClass stays unset, but the
                        // factory is still published.
                        WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, WatcherEditableFactory.class.getClassLoader());
                    } catch (Throwable unused) {
                    }
                    WatcherEditableFactory.instance = factory;
                }
            }
        }
        // Every EditText wrapped this way gets the same factory instance.
        editText.setEditableFactory(WatcherEditableFactory.instance);
        this.target = watcherState;
    }

    public MultiWrapper(TextView textView) {
        this.kind = 11;
        this.target = new TextViewHelper(textView);
    }

    public MultiWrapper(Initializer[] initializers) {
        this.kind = 17;
        // Only the array itself is checked; null elements are caught later, when t() calls
        // getClass() on each one.
        NullChecks.checkNotNull(initializers, "initializers");
        this.target = initializers;
    }

    /**
     * General form: the caller must pair kind with a target of the type that the methods it will
     * call cast to.
     */
    public MultiWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean closeAll) {
        // For a submenu, the whole menu tree from its root is closed first, with false passed to
        // close, and the close is then forwarded.
        if (menu instanceof SubMenuModel) {
            ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
        }
        // target must be a MenuBarPresenter. The event is forwarded only when that presenter has a
        // callback.
        PresenterCallback callback = ((MenuBarPresenter) this.target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, closeAll);
        }
    }

    @Override
    public boolean n(CharSequence charSequence, int start, int end, z_2 metadata) {
        // Mark the matched emoji as excluded from replacement
        if (TextUtils.equals(charSequence.subSequence(start, end), (String) this.target)) {
            // This keeps the two low bits of c and sets the 4 bit. For example, 2 becomes 6 and 9
            // becomes 5. The caller gets false only on a match, when the characters from start to
            // end equal the String held in target.
            metadata.c = (metadata.c & 3) | 4;
            return false;
        }
        return true;
    }

    @Override
    public ContentPayload build() {
        // The built ContentInfo is wrapped in a new kind 5 wrapper, so the payload's reads go
        // through getClip, getFlags and getSource below.
        return new ContentPayload(new MultiWrapper(((ContentInfo.Builder) this.target).build()));
    }

    /**
     * Removes only the messages posted with this menu as the token, which cancels a pending hover
     * runnable from onItemHoverEnter for the same menu.
     */
    @Override
    public void onItemHoverExit(MenuModel menu, MenuItem menuItem) {
        ((CascadingPopup) this.target).handler.removeCallbacksAndMessages(menu);
    }

    /**
     * Always throws: this factory can only create through t(), which receives the creation extras.
     */
    @Override
    public androidx.lifecycle.l0_2 b(Class cls) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        // Returns false when the ActionMenuView has no click listener. Otherwise the listener must
        // be a ToolbarMenuItemListener.
        MenuItemClickListener clickListener = ((ActionMenuView) this.target).A;
        if (clickListener != null) {
            ToolbarMenuItemListener toolbarListener = (ToolbarMenuItemListener) clickListener;
            Toolbar toolbar = toolbarListener.toolbar;
            toolbar.G.b();
            ToolbarItemCallback itemCallback = toolbar.I;
            // Feature id 0 is Window.FEATURE_OPTIONS_PANEL. Without a toolbar item callback, the
            // selection is reported as not handled.
            return itemCallback != null ? ((ToolbarCallbackWrapper) itemCallback).owner.windowCallback.onMenuItemSelected(0, menuItem) : false;
        }
        return false;
    }

    @Override
    public void onItemHoverEnter(MenuModel menu, MenuItemModel menuItem) {
        CascadingPopup popup = (CascadingPopup) this.target;
        Handler handler = popup.handler;
        // A null token clears every pending message on the popup's handler, so at most one hover
        // action is waiting after this call.
        handler.removeCallbacksAndMessages(null);
        ArrayList showingMenus = popup.showingMenus;
        // Linear search for the hovered menu among the showing menus, with -1 meaning not found. A
        // menu that is not showing gets no hover action.
        int size = showingMenus.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                i = -1;
                break;
            } else if (menu == ((ShownMenuInfo) showingMenus.get(i)).menu) {
                break;
            } else {
                i++;
            }
        }
        if (i == -1) {
            return;
        }
        int next = i + 1;
        // The runnable receives the menu shown after the hovered one, or null if the hovered menu
        // is last. For example, with A, B and C showing, hovering in B passes C and hovering in C
        // passes null. It runs 200 ms later, keyed by the hovered menu so onItemHoverExit can
        // cancel it.
        handler.postAtTime(new HoverSubmenuRunnable(this, next < showingMenus.size() ? (ShownMenuInfo) showingMenus.get(next) : null, menuItem, menu), menu, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.target).getClip();
    }

    /**
     * target must be an array of Initializer. A model is produced only when cls is the i0_2 class
     * and the array has at least one element, so an empty array always ends in
     * IllegalArgumentException.
     */
    @Override
    public androidx.lifecycle.l0_2 t(Class cls, CopiedExtras creationExtras) {
        androidx.lifecycle.l0_2 model = null;
        for (Initializer initializer : (Initializer[]) this.target) {
            // Throws NullPointerException for a null element before the class check is made.
            initializer.getClass();
            if (androidx.lifecycle.i0_2.class.equals(cls)) {
                model = new androidx.lifecycle.i0_2();
            }
        }
        if (model != null) {
            return model;
        }
        throw new IllegalArgumentException("No initializer set for given class ".concat(cls.getName()));
    }

    @Override
    public void onMenuModeChange(MenuModel menu) {
        // Forwards the mode change to the callback held by the ActionMenuView target, if there is
        // one.
        MenuCallback callback = ((ActionMenuView) this.target).v;
        if (callback != null) {
            callback.onMenuModeChange(menu);
        }
    }

    /**
     * ContentInfo accessors for kind 5; each reads from the platform object held in target.
     */
    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.target;
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.target).getFlags();
    }

    /**
     * Returns the wrapper, not the wrapped ContentInfo, which getContentInfo returns.
     */
    @Override
    public Object getSelf() {
        return this;
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public void u(AppHelper appHelper) {
        androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
        // Pool of at most one thread with no core threads, an unbounded queue and a 15 second idle
        // timeout. Tasks run one at a time, and the thread ends once the queue has been idle that
        // long.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The executor is handed to the task together with the helper, so the task can use the
        // same pool.
        threadPoolExecutor.execute(new BackgroundTaskRunnable(this, appHelper, threadPoolExecutor, 5));
    }

    @Override
    public boolean onOpenSubMenu(MenuModel menu) {
        MenuBarPresenter presenter = (MenuBarPresenter) this.target;
        // Opening the presenter's own root menu is refused with false. Only submenus are
        // forwarded.
        if (menu == presenter.menu) {
            return false;
        }
        ((SubMenuModel) menu).item.getClass();
        // Casting to SubMenuModel above throws for any other menu type. getClass() on item throws
        // NullPointerException if the submenu has no item.
        presenter.getClass();
        PresenterCallback callback = presenter.callback;
        if (callback != null) {
            return callback.onOpenSubMenu(menu);
        }
        return false;
    }

    @Override
    public void onResult(int code, Object data) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        // Codes 6, 7 and 8 are failures and are logged at error level with data as the Throwable,
        // so for these codes data must be a Throwable or null. Other codes, including unknown ones
        // such as 9, which get an empty message, are logged at debug level. For example, code 7
        // logs RESULT_IO_EXCEPTION as an error.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message);
        } else {
            // The code is then stored as the result code of the ProfileInstallReceiver held in
            // target.
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    @Override
    public void onUnsupported() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Builder setters for kind 4; each passes the ContentInfo.Builder in target to
     * ContentInfoCalls.
     */
    @Override
    public void setContentUri(Uri uri) {
        ContentInfoCalls.setContentUri((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoCalls.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoCalls.setFlags((ContentInfo.Builder) this.target, flags);
    }

    /**
     * Page callbacks that are accepted and do nothing.
     */
    @Override
    public void onPageChanged(int i) {
    }

    @Override
    public void onAdapterChanged(int i) {
    }

    @Override
    public void onPageScrolled(int i, float f) {
    }

    /**
     * Only kind 5 prints its wrapped ContentInfo. Every other kind uses Object's default
     * class-and-hash form.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 5:
                return "ContentInfoCompat{" + this.target + "}";
            default:
                return super.toString();
        }
    }
}
