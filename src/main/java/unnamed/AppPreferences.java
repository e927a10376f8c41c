/*
 * Wraps the app's default SharedPreferences for reads and edits, and forwards each changed key to
 * at most one OnPreferenceChangedListener. PreferencesProvider makes a new instance on each call,
 * and all instances share the same process-wide default preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The default shared preferences that the settings screens write, with a listener that hears
 * every changed key.
 */
public class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences preferences;
    private OnPreferenceChangedListener listener;

    /**
     * Package-private, so instances are made only inside this package, such as by
     * PreferencesProvider.
     */
    AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    public void setOnPreferenceChangedListener(OnPreferenceChangedListener listener) {
        // A new listener replaces the old one. SharedPreferences holds its change listeners
        // weakly, so the owner must keep this AppPreferences referenced or the callbacks stop.
        this.listener = listener;
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Passing null clears the listener while this object stays registered, so changes after
        // that are dropped here.
        if (listener != null) {
            listener.onPreferenceChanged(key);
        }
    }

    public interface OnPreferenceChangedListener {
        void onPreferenceChanged(String key);
    }
}
