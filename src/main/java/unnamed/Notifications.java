/*
 * Wraps Notification.Builder so that priority, visibility and contentIntent are plain fields read
 * only in build(), while the chained setters pass straight through. ServiceNotifications
 * subclasses it and reaches the wrapped builder through the protected field.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class Notifications {
    /**
     * Builds a platform notification; priority, visibility and contentIntent are applied by build().
     */
    public static class Builder {
        /**
         * Left at 0, these give the platform's default priority and private visibility.
         */
        public int priority;
        public int visibility;
        public PendingIntent contentIntent;
        protected final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setOngoing() {
            builder.setOngoing(true);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder addAction(CharSequence title, PendingIntent intent) {
            // An icon of 0 adds the action without an icon.
            builder.addAction(0, title, intent);
            return this;
        }

        public Notification build() {
            // These are applied only here, so setting the fields at any point before build() still
            // counts.
            builder.setPriority(priority).setContentIntent(contentIntent);
            // setVisibility exists only from API 21, so on older versions the visibility field is
            // ignored.
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setVisibility(visibility);
            }
            return builder.build();
        }
    }
}
