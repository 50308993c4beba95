/*
 * On each broadcast it checks the notification and login flags, fetches items newer than the saved
 * timestamp from the host's poll endpoint, shows them and stores the server's new timestamp.
 * onReceive calls goAsync and starts a new thread. forwardReceive runs the poll, then schedules
 * the next one, then finishes the pending result, each in its own try so a failure in one step
 * doesn't skip the later ones.
 */
package net.ixreren.laundry;

import app.core.BackgroundTaskRunnable;
import app.core.DialogBuilder;
import app.core.SettingsStore;
import app.geometry.AppHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Polls the server for new notifications on each {@link #ACTION}
 * broadcast and then schedules the next poll.
 */
public class NotifyReceiver extends BroadcastReceiver
{
    public static final String ACTION = "net.ixreren.laundry.POLL";

    private void poll(Context ctx)
    {
        SettingsStore s = new SettingsStore(ctx);
        SharedPreferences prefs = s.prefs;
        // Returns without polling when notifications are off ("nt" defaults to on), no login flag
        // is set, or no host is saved.
        if (!prefs.getBoolean("nt", true)) return;
        if (!prefs.getBoolean("in", false)) return;

        final String host = s.getHost();
        if (host.isEmpty()) return;

        // nt_since holds the server's last "now" value; while it is empty the request omits the
        // since parameter.
        final String since = prefs.getString("nt_since", "");
        String pollUrl = s.getBaseUrl() + "/api/notify/poll" 
							+ (since.isEmpty() ? "" : "?since=" + Uri.encode(since));

        String ua = AppHelper.getUserAgent(ctx);
        DialogBuilder rs = AppHelper.httpRequest("GET", pollUrl, null, ua, null);

        // Transparently renew the session once
        if (rs.themeResId == 401 || rs.themeResId == 302 || rs.themeResId == 419)
		{
            // If the session can't be restored the poll ends; at most one retry is made.
            if (!AppHelper.restoreSession(ctx, s, s.getHost()))
				return;
            rs = AppHelper.httpRequest("GET", pollUrl, null, ua, null);
        }

        // themeResId is handled as a response status: 0, the three renewal codes again, or
        // anything outside 200–299 ends the poll.
        if (rs.themeResId == 0 || rs.themeResId == 401 || rs.themeResId == 302 || rs.themeResId == 419
               || rs.themeResId < 200 || rs.themeResId >= 300)
			return;

        try
		{
            // The body in params is cast to String; a parse error, a false or missing ok flag, or
            // a failure while showing items ends the poll without advancing nt_since.
            JSONObject json = new JSONObject((String) rs.params);
            if (!json.optBoolean("ok", false)) return;

            AppHelper.showNotifications(ctx, s, json.optJSONArray("items"));
            String now = json.optString("now", "");
            if (!now.isEmpty())	prefs.edit().putString("nt_since", now).apply();
        }
        catch (Exception ignored) {}
    }

    @Override public void onReceive(Context ctx, Intent intent)
    {
        // Work off the main thread; goAsync() keeps the broadcast alive
        // until finish() is called.
        final Context app = ctx.getApplicationContext();
        final PendingResult pr = goAsync();
        new Thread(new BackgroundTaskRunnable(this, app, pr, 3)).start();
    }

    public static void forwardReceive(NotifyReceiver r, Context app, PendingResult pr)
    {
            try
			{
				r.poll(app);
			}
            catch (Throwable t) {}
            // The next poll is scheduled before finish(), after which the process may be killed.
            try
			{
				AppHelper.scheduleNotificationPoll(app);
			}
            catch (Throwable t) {}
            try
			{
				// finish must be reached once to release the broadcast kept alive by goAsync;
				// errors it throws are ignored.
				pr.finish();
			}
            catch (Throwable t) {}
    }
}
