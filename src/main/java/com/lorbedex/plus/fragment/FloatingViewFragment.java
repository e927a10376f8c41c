/*
 * Shows the floating_view preference screen and makes its floating_size and floating_color entries
 * both open FloatingViewActivity with a right-to-left slide. onAttach stores the context, with
 * getContext as the fallback in onCreate, and onActivityCreated stores the activity used for the
 * transition, so the listeners set in onViewCreated rely on both having run.
 */
package com.lorbedex.plus.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbedex.plus.activity.FloatingViewActivity;
import com.lorbedex.plus.assistivetouch.R;

import unnamed.PreferenceFragmentBase;

public class FloatingViewFragment extends PreferenceFragmentBase {
    private Context context;
    private Activity activity;
    private Preference floatingSizePref;
    private Preference floatingColorPref;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onCreatePreferences() {
        this.addPreferencesFromResource(R.xml.floating_view);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = this.getActivity();
        if (this.rootView != null) {
            // Turns off nested scrolling on the list with id list when it exists.
            RecyclerView listView = this.rootView.findViewById(R.id.list);
            if (listView != null) {
                listView.setNestedScrollingEnabled(false);
            }
        }

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to getContext when onAttach did not store a context.
        if (this.context == null) {
            this.context = this.getContext();
        }

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached only when the base class has a preference manager; both keys must
        // exist in floating_view, since the findPreference result is used without a check.
        if (this.preferenceManager != null) {
            this.floatingSizePref = this.preferenceManager.findPreference("floating_size");
            this.floatingSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // Both entries start the same activity with no extras, so it cannot tell which
                    // one was tapped.
                    Intent i = new Intent(FloatingViewFragment.this.context, FloatingViewActivity.class);
                    FloatingViewFragment.this.startActivity(i);
                    // The slide runs only once onActivityCreated has stored the activity.
                    if (FloatingViewFragment.this.activity != null) {
                        FloatingViewFragment.this.activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                    }

                    // Returning false leaves the click unhandled, so the preference's default
                    // handling still runs.
                    return false;
                }
            });
            this.floatingColorPref = this.preferenceManager.findPreference("floating_color");
            this.floatingColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(FloatingViewFragment.this.context, FloatingViewActivity.class);
                    FloatingViewFragment.this.startActivity(i);
                    if (FloatingViewFragment.this.activity != null) {
                        FloatingViewFragment.this.activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                    }

                    return false;
                }
            });
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
    }
}
