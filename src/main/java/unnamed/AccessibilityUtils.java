/*
 * Reads the secure setting that lists the enabled accessibility services as colon-separated
 * flattened component names, and checks whether one of them is this app's OverlayService.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.lorbedex.plus.services.OverlayService;

public final class AccessibilityUtils {
    /**
     * Whether OverlayService is among the accessibility services the user has enabled.
     */
    public static boolean isServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled != null) {
            ComponentName service = new ComponentName(context, OverlayService.class);
            for (String name : enabled.split(":")) {
                // Comparing ComponentName objects accepts both the short and the full flattened
                // forms. An entry that cannot be parsed yields null, which never equals the
                // service.
                if (service.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }
}
