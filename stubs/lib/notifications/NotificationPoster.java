package notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for a renamed AndroidX core piece (NotificationManagerCompat): only the members this app calls. */
public final class NotificationPoster {
    public final Context context;

    public NotificationPoster(Context context) {
        this.context = context;
    }

    public void notify(int id, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
