/*
 * Extends Notifications.Builder only to mark the notification with the service category, which the
 * platform offers from API 21; older versions get the plain builder.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class ServiceNotifications {
    /**
     * A notification builder for a running service.
     */
    public static class Builder extends Notifications.Builder {
        public Builder(Context context) {
            super(context);
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }
        }
    }
}
