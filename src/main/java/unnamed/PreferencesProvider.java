/*
 * Each call makes a new AppPreferences over the same default preferences.
 */
package unnamed;

import android.content.Context;

public final class PreferencesProvider {
    public static AppPreferences getPreferences(Context context) {
        return new AppPreferences(context);
    }
}
