/*
 * Gathers static calls to notification channel, receiver registration and configuration APIs that
 * exist only on newer SDK levels, so each should run only where those APIs are available.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;

import net.ixreren.laundry.PrinterActivity;

/** Thin wrappers around newer platform APIs. */
public abstract class SystemHelper {
    /**
     * The id must match the one createChannel uses, or this lookup will not find the created
     * channel.
     */
    public static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel("laundry_ops");
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel("laundry_ops", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void noOp() {
    }

    public static void enableVibration(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets other apps send to this receiver, whereas registerPrinterReceiver
        // below registers with RECEIVER_NOT_EXPORTED.
        context.registerReceiver(receiver, filter, android.content.Context.RECEIVER_EXPORTED);
    }

    public static void setColorMode(Configuration config, int mode) {
        config.colorMode = mode;
    }

    public static void registerPrinterReceiver(PrinterActivity activity, PrinterReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
    }
}
