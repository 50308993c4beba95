package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.emoji2.text.p_2;

import java.util.ArrayList;

/**
 * Stand-in for a renamed AndroidX core piece (NotificationCompat.Builder): only the members this
 * app calls. build() makes a real platform Notification from the fields the caller set.
 */
public final class NotificationBuilder {
    public ArrayList actions;
    public ArrayList invisibleActions;
    public ArrayList personList;
    public ArrayList people;
    public boolean showWhen;
    public boolean allowSystemActions;
    public Notification notification;
    public Context context;
    public String channelId;
    public int priority;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    /** Big-text style; its b slot holds the text. */
    public p_2 style;

    public void setStyle(p_2 style) {
        this.style = style;
    }

    public Notification build() {
        // build ignores actions, invisibleActions, personList and people, which
        // NotificationCompat.Builder passes on to the platform builder.
        Notification.Builder b = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setDefaults(notification.defaults)
                .setWhen(notification.when)
                .setShowWhen(showWhen)
                .setAllowSystemGeneratedContextualActions(allowSystemActions);
        if (style != null) {
            b.setStyle(new Notification.BigTextStyle().bigText((CharSequence) style.b));
        }
        Notification n = b.build();
        n.flags |= notification.flags;
        return n;
    }
}
