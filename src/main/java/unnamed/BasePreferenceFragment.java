package unnamed;

import android.support.v7.preference.PreferenceScreen;

/**
 * A preference screen that the subclass fills in loadPreferences(), kept in preferenceContainer.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentBase {
    protected PreferenceScreen preferenceContainer;

    public abstract void loadPreferences();

    @Override
    public final void onCreatePreferences() {
        loadPreferences();
        preferenceContainer = getPreferenceScreen();
    }
}
