/*
 * Collects a host, username and password, checks and normalizes them on the main thread, then
 * queues the login on a single worker thread. View updates go back through a main-looper handler.
 * On success it saves several SettingsStore prefs and opens MainActivity with a url extra: the
 * host, the user, a logged-in flag, an encoded credential seed, the sites list and a device label.
 * On failure it re-enables the form and shows the message. If a login flag and host are already
 * saved and no account is being added, onCreate skips the form. The public static forward methods
 * expose the private steps to classes outside this one.
 */
package net.ixreren.laundry;

import app.core.BackgroundTaskRunnable;
import app.core.DeferredCall;
import app.core.LoginEditorListener;
import app.core.LoginResult;
import app.core.MultiTaskRunnable;
import app.core.SettingsStore;
import app.core.ToolbarClickListener;
import app.core.WidthClampListener;
import app.geometry.AppHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
    /** Intent extra: when set, another account is being added, so the
     *  saved session is not resumed. */
    public static final String EXTRA_ADD = "add";

    private SettingsStore store;
    private EditText fHost, fUser, fPass;
    private Button btn;
    private ProgressBar bar;
    private TextView msg, ver;
    /**
     * True when started with EXTRA_ADD; it suppresses both the session resume and the host and
     * user prefill.
     */
    private boolean adding;
    /**
     * A single worker runs queued logins one at a time in submit order; onDestroy shuts it down.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler behind post, so work handed over from the worker touches views on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private void post(Runnable r) { ui.post(r); }

    /**
     * Hiding the error when work starts keeps an old message from showing beside the progress bar.
     */
    private void busy(boolean b)
    {
        bar.setVisibility(b ? View.VISIBLE : View.GONE);
        btn.setEnabled(!b);
        btn.setText(b ? R.string.logging_in : R.string.login);
        if (b) msg.setVisibility(View.GONE);
    }

    private void fail(String s) { msg.setText(s); msg.setVisibility(View.VISIBLE); }

	@Override public void onCreate(Bundle si)
	{
		super.onCreate(si);
		store = new SettingsStore(this);
		AppHelper.applyOrientation(this, store);
		adding = getIntent().getBooleanExtra(EXTRA_ADD, false);

		// Go straight to the main screen if a session exists (only when not adding).
		if (!adding && store.prefs.getBoolean("in", false)
                && !store.getHost().isEmpty())
		{
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}

		// Runs only after the resume check, so a finishing activity never inflates the layout;
		// every findViewById below depends on it.
		setContentView(R.layout.activity_login);

		AppHelper.attachViewListener(findViewById(R.id.root));

		// Keep the card at most 420dp wide.
		final View card = findViewById(R.id.card);
		// Converts 420dp to pixels, e.g. at density 2.0 the limit is 840px.
		final int maxW = Math.round(420 * card.getResources().getDisplayMetrics().density);
		((View) card.getParent()).addOnLayoutChangeListener(new WidthClampListener(card, maxW));

		fHost = findViewById(R.id.host);
		fUser = findViewById(R.id.user);
		fPass = findViewById(R.id.pass);
		btn = findViewById(R.id.go);
		bar = findViewById(R.id.bar);
		msg = findViewById(R.id.msg);
		ver = findViewById(R.id.ver);

		// Prefill the last used host unless adding another account.
		fHost.setText(adding || store.getHost().isEmpty() ? "" : store.getHost());
		// Prefill the last username unless adding another account.
		fUser.setText(adding ? "" : store.prefs.getString("user", ""));

		ver.setText(getString(R.string.version_line, AppHelper.getAppVersion(this)));

        // Submit on "Done"/Enter in the password, or Go tap.
		btn.setOnClickListener(new ToolbarClickListener(3, this));
		fPass.setOnEditorActionListener(new LoginEditorListener(this, 0));
		fHost.setOnEditorActionListener(new LoginEditorListener(this, 1));
		fUser.setOnEditorActionListener(new LoginEditorListener(this, 2));
	}

	public static void forwardGoClick(LoginActivity act, View v) { act.submit(); }

	public static boolean forwardEnterKey(LoginActivity act, TextView v, int a, KeyEvent e)
	{
                        // Enter counts only on its key-down event, so the key-up of the same press
                        // does not submit again; a non-Enter event with IME_ACTION_UNSPECIFIED is
                        // left unhandled, while any other IME action submits.
                        final boolean enter = (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
						   && e.getAction() == KeyEvent.ACTION_DOWN);
					   if (!enter && a == EditorInfo.IME_ACTION_UNSPECIFIED) return false;
					   act.hideKeyboard();
					   act.submit();
                       return true;
	}

	public static boolean forwardFocusUser(LoginActivity act, TextView v, int a, KeyEvent e) { act.fUser.requestFocus(); return true; }

	public static boolean forwardFocusPass(LoginActivity act, TextView v, int a, KeyEvent e)
	{
					act.fPass.requestFocus(); // Go to the password field next
					return true;
	}

	@Override public void onDestroy()
	{
		// Stops the worker so a queued login does not start after the activity is gone.
		pool.shutdownNow();
		super.onDestroy();
	}

	private void hideKeyboard()
	{
        try
		{
            final InputMethodManager imm =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Errors from the input service are swallowed because hiding the keyboard is best
            // effort and must not stop submission.
            if (imm != null) imm.hideSoftInputFromWindow(fPass.getWindowToken(), 0);
        }
		catch (Throwable ig) {}
    }

	/**
	 * Normalize a typed host:
	 * - Trim, lowercase, strip any scheme, path, user info and port.
	 * - Returns "" for empty input and null for an invalid host.
	 * - A bare single word gets the default domain appended.
	 */
	public static String normalizeHost(String raw, String tld)
	{
        String h = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        h = h.replaceAll("^[a-z]+://", "");
        final int slash = h.indexOf('/');
        if (slash >= 0) h = h.substring(0, slash);
        int at = h.indexOf('@');
        if (at >= 0) h = h.substring(at + 1);
        final int colon = h.indexOf(':');
        if (colon >= 0) h = h.substring(0, colon);

        // Removes any whitespace and the U+200E and U+200F direction marks still inside the host.
        h = h.replaceAll("[\\s\\u200e\\u200f]", "");

        if (h.isEmpty()) 
            return "";
        // Only one trailing dot is dropped, so "box.lan." becomes "box.lan".
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);

        if (!h.contains("."))
            return h.matches("[a-z0-9-]{2,40}") ? h + "." + tld : null;
        if (!h.matches("[a-z0-9.-]{4,80}"))
            return null;
        return h;
    }

	private void submit()
	{
		String host = fHost.getText().toString();
		String user = fUser.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces in it are kept.
		final String pass = fPass.getText().toString();

        /* Accept `host/username` in the user field: the part before
		* the slash fills an empty host field, the rest is the username. */
		final int sep = user.indexOf('/');
		// sep > 0 requires a slash after the first character: "box/me" with an empty host field
		// gives host "box" and user "me", while a filled host field keeps its value and only the
		// username is cut.
		if (sep > 0)
		{
            if (host.trim().isEmpty())
				host = user.substring(0, sep);
            user = user.substring(sep + 1).trim();
        }

        // A blank host field gets its own message here before normalization runs.
        if (TextUtils.isEmpty(host.trim()))
		{
            fail(getString(R.string.err_host_empty));
            return;
        }

        // A null result means bad characters or length; from here on the normalized value, not the
        // typed text, is used.
        final String normalized = normalizeHost(host, getString(R.string.app_host_default));
        if (normalized == null)
		{
            fail(getString(R.string.err_host_bad));
            return;
        }

        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass))
		{
            fail(getString(R.string.err_creds));
            return;
        }

		// The button is disabled before the login is queued on the worker.
		busy(true);
		pool.execute(new DeferredCall(this, normalized, user, pass, 0));
	}

	public static void forwardPerformLogin(LoginActivity act, String host, String user, String pass) { act.performLogin(host, user, pass); }

	private void performLogin(final String host, final String user, final String pass)
	{
			// Prefs are written directly, but views are touched only through post.
			final LoginResult r = AppHelper.login(LoginActivity.this, host, user, pass);

			if (r.success)
			{
				// Remember host + user
				store.prefs.edit().putString("host", host).apply();
				store.prefs.edit().putString("user", user).apply();
				store.setLoggedIn(true);

				// Store the credentials, encrypted with the keystore key where available.
				final String plain = (user == null ? "" : user) + "\n" + (pass == null ? "" : pass);
				String seed = "";
				try
				{
					// Below API 23 the seed is plain Base64 tagged "p:"; from API 23 it is AES/GCM
					// under AppHelper.getSeedKey, tagged "k:", with the cipher-chosen IV placed
					// before the ciphertext so a reader can split them.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					{
						seed = "p:" + Base64.encodeToString(plain.getBytes("UTF-8"), Base64.NO_WRAP);
					}
					else
					{
						Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
						cipher.init(Cipher.ENCRYPT_MODE, AppHelper.getSeedKey());
						byte[] iv = cipher.getIV();
						byte[] enc = cipher.doFinal(plain.getBytes("UTF-8"));
						byte[] packed = new byte[iv.length + enc.length];
						System.arraycopy(iv, 0, packed, 0, iv.length);
						System.arraycopy(enc, 0, packed, iv.length, enc.length);
						seed = "k:" + Base64.encodeToString(packed, Base64.NO_WRAP);
					}
				}
				catch (Throwable ig) {}
				// If encoding or encryption throws, seed stays empty and that empty value is still
				// stored.
				store.prefs.edit().putString("seed@" + store.getHost(), seed == null ? "" : seed).apply();

				// Add or update this host's entry in the saved sites list
				ArrayList<String[]> list = store.getSites();
				JSONArray arr = new JSONArray();
				try
				{
					boolean found = false;
					for (String[] e : list)
					{
						if (e[0].equals(host)) { e[1] = user; found = true; }
						arr.put(new JSONObject().put("h", e[0]).put("u", e[1]));
					}
					if (!found)	arr.put(new JSONObject().put("h", host).put("u", user));
				}
				catch (Exception ig) {}

				store.prefs.edit().putString("sites", arr.toString()).apply();

				// Default the device label once.
				if (store.prefs.getString("devname", "").isEmpty())
				{
					store.prefs.edit().putString("devname", AppHelper.getDeviceName()).apply();
				}

				post(new BackgroundTaskRunnable(this, r, host, 1));
			}
            else
			{
				post(new MultiTaskRunnable(this, 1, r));
			}
	}

	public static void forwardNavigate(LoginActivity act, LoginResult r, String host) { act.navigate(r, host); }

	private void navigate(final LoginResult r, final String host)
	{
					final Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					String path = r.path.isEmpty() ? "/dashboard/" : r.path;
                    if (path.startsWith("/")) path = "https://" + host + path;
					// Relative paths are resolved against the host.
					intent.putExtra("url", path);
					startActivity(intent);
					// Finishing removes the login screen from the back stack once MainActivity
					// starts.
					finish();
	}

	public static void forwardShowFailure(LoginActivity act, LoginResult r)
	{
						// Re-enables the form before showing the result's message.
						act.busy(false);
						act.fail(r.message);
	}
}
