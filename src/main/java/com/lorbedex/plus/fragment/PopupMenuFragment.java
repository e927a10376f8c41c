/*
 * Builds the popup menu settings screen from the popup_menu resource. The layout and color entries
 * both start PopupMenuActivity with a right-to-left slide. The blur-behind switch stays only on
 * the device models matched by isSamsungSpecialModel. The hosting activity is captured in
 * onActivityCreated, so the slide transition is applied only after that callback has run. The
 * context comes from onAttach, with getContext as the fallback in onCreate.
 */
package com.lorbedex.plus.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbedex.plus.activity.PopupMenuActivity;
import com.lorbedex.plus.assistivetouch.R;

import java.util.Arrays;
import java.util.List;

import unnamed.BasePreferenceFragment;

public class PopupMenuFragment extends BasePreferenceFragment {

    private Preference popupMenuLayoutPref, popupMenuColorPref;
    private SwitchPreference blurScreenPref;
    /**
     * Null until onActivityCreated. A click before then still opens the activity, but without the
     * custom transition.
     */
    private Activity activity;

    // True for the Samsung models on which the blur option stays in the list.
    private static boolean isSamsungSpecialModel()
    {
        try {
            // Both the manufacturer and model strings are lower-cased and matched by substring.
            // For example, a model of "SM-A525F" becomes "sm-a525f", which contains "a52", so the
            // method returns true.
            final List<String> samsungModels = Arrays.asList("a32", "a52", "a72", "a53", "a73", "g92", "g93", "g95", "g96", "n92", "n93", "n95", "n96");
            if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {

                for(String model: samsungModels) {
                    if (android.os.Build.MODEL.toLowerCase().contains(model)) {
                        return true;
                    }
                }
            }

        } catch (Throwable e) {
        }

        // Reached when the manufacturer does not match, when no listed code appears in the model,
        // or when any throwable occurred during the check.
        return false;
    }

    /**
     * Used as the source context for the intents that start PopupMenuActivity.
     */
    private Context context;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to getContext when onAttach did not supply a context.
        if (context == null) {
            context = getContext();
        }

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PreferenceScreen screen = preferenceContainer;
        if (screen != null) {

            // Kept as a local because it is needed only to remove the blur switch below.
            final PreferenceCategory popupMenuCategory = (PreferenceCategory) screen.findPreference("popup_menu_category");

            popupMenuLayoutPref = screen.findPreference("popup_menu_layout");
            popupMenuLayoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // Both entries start the same activity. The layout and color settings are
                    // reached through one screen.
                    startActivity(new Intent(context, PopupMenuActivity.class));
                    if (activity != null) {
                        // Called straight after startActivity so that the slide-in animation
                        // applies to this launch.
                        activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                    }
                    // Returning false leaves the click unconsumed, so the preference's default
                    // handling still runs.
                    return false;
                }
            });

            popupMenuColorPref = screen.findPreference("popup_menu_color");
            popupMenuColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(context, PopupMenuActivity.class));
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                    }
                    return false;
                }
            });

            // Both this switch and the category must exist in the resource for the removal below
            // to work.
            blurScreenPref = (SwitchPreference) screen.findPreference("blur_screen_behind");
            // removePreference runs only when the model is not in the list above.
            if (!isSamsungSpecialModel()) {
                popupMenuCategory.removePreference(blurScreenPref);
            }
        }
    }

    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.popup_menu);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity is stored here so that the click listeners can call
        // overridePendingTransition.
        activity = getActivity();

        if (rootView != null) {
            RecyclerView listView = rootView.findViewById(R.id.list);
            if (listView != null) {
                // Turns off nested scrolling so the list does not scroll separately inside an
                // enclosing scrolling parent.
                listView.setNestedScrollingEnabled(false);
            }
        }

    }

    @Override
    public final void onResume() {
        super.onResume();

    }

}
