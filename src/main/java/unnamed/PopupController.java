/*
 * Carries out the popup's actions by platform calls. lockScreen goes through the device policy
 * manager, expand reflects into the status bar service, and goHome and showRecents start
 * activities. NotificationPanel and Navigation are inner instances that share this controller's
 * context and its start helper.
 */
package unnamed;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorbedex.plus.receiver.TurnOffReceiver;

/**
 * Runs the popup's actions without the accessibility service. Each returns true only when the
 * system took the request.
 */
public class PopupController {
    public final NotificationPanel notificationPanel = new NotificationPanel();
    public final Navigation navigation = new Navigation();
    private final Context context;

    public PopupController(Context context) {
        this.context = context;
    }

    private boolean start(Intent intent) {
        try {
            // NEW_TASK lets a service or application context start an activity. The flag is added
            // to the caller's own intent object.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Locks the screen through the TurnOffReceiver device admin, or asks the user to activate it.
     */
    public void lockScreen() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, TurnOffReceiver.class);
        // Until the user has activated TurnOffReceiver as device admin, each call opens the system
        // prompt to add it instead of locking.
        if (devicePolicyManager.isAdminActive(admin)) {
            devicePolicyManager.lockNow();
        } else {
            start(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
        }
    }

    public class NotificationPanel {
        public boolean expand() {
            try {
                // Looks up statusbar and its expandNotificationsPanel method by name at run time,
                // so a null service, a missing method or a denied permission all end in false.
                Object statusBar = context.getSystemService("statusbar");
                statusBar.getClass().getMethod("expandNotificationsPanel").invoke(statusBar);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    public class Navigation {
        public boolean goHome() {
            return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        }

        public boolean showRecents() {
            // Starts the system UI's recents activity by explicit component; where it is absent or
            // not exported, start returns false.
            return start(new Intent().setComponent(new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity")));
        }
    }
}
