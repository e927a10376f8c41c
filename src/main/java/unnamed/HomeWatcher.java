package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hears the home and recents keys, which the system reports as a request to close system dialogs.
 * The owner registers {@link #receiver} with {@link #context} and {@link #filter}.
 */
public class HomeWatcher {
    public final Context context;
    public final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    public BroadcastReceiver receiver;
    public OnHomePressedListener listener;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (listener == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                listener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                listener.onRecentPressed();
            }
        }
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onRecentPressed();
    }
}
