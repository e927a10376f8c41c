/*
 * Adapts PreferenceFragmentCompat's two-argument onCreatePreferences into a no-argument hook, and
 * stores the preference manager first. onCreateView keeps the root view and gives the inner list a
 * new id. BasePreferenceFragment builds on this and turns the hook into loadPreferences.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbedex.plus.assistivetouch.R;

/**
 * A preference screen whose list has the id R.id.list; the subclass adds its preferences in
 * onCreatePreferences().
 */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat {
    protected PreferenceManager preferenceManager;
    protected View rootView;

    public abstract void onCreatePreferences();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before the hook runs, so subclasses can use preferenceManager inside it.
        preferenceManager = getPreferenceManager();
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The list exists only after super.onCreateView. Its new id replaces the library's own
        // list id, so lookups by the old id no longer find it.
        getListView().setId(R.id.list);
        return rootView;
    }
}
