/*
 * Builds a settings screen from the policy_settings resource with two entries: one opens a privacy
 * policy web page in an outside viewer, and one deactivates this app's device administrator, the
 * component backed by TurnOffReceiver. onCreate has to run before onViewCreated and onResume,
 * because it sets the policy service and admin component that isAdminActive reads. The deactivate
 * entry is shown only while the admin is active. onViewCreated removes it once, and each onResume
 * then adds or removes it again, so the screen follows changes made while the fragment was paused.
 */
package com.lorbedex.plus.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.receiver.TurnOffReceiver;

import unnamed.BasePreferenceFragment;

public class PolicyFragment extends BasePreferenceFragment {

    /**
     * Both are kept as fields so that onResume can toggle the entry. If the screen lacks either
     * key they stay null, and onResume then leaves the screen unchanged.
     */
    private PreferenceCategory policyCategory;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private Preference deviceAdminPref;

    /**
     * Asks the device policy service whether the TurnOffReceiver component is currently an active
     * administrator.
     */
    private boolean isAdminActive()
    {
        return devicePolicyManager.isAdminActive(adminComponent);
    }
    /**
     * Taken from onAttach, or from getContext in onCreate as a fallback. It is used to build the
     * admin component and to show the toast.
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
        if (context == null) {
            context = getContext();
        }
        // The same component object is passed to both isAdminActive and removeActiveAdmin, so the
        // check and the deactivation refer to one admin.
        adminComponent = new ComponentName(context, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE );
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // preferenceContainer comes from the base class. When it is null, no listeners are
        // attached and the admin entry is never hidden here.
        PreferenceScreen screen = preferenceContainer;
        if(screen != null) {

            policyCategory = (PreferenceCategory) screen.findPreference("policy_category");

            final Preference privacyPolicy = screen.findPreference("privacy_policy");
            privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://privacy.example/privacy-policy.html"));
                        // Adds NEW_TASK so the external viewer opens in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } catch (Throwable e) {
                        // Reached when starting the viewer throws, for example when no installed
                        // app handles the intent. The user then sees a short toast instead.
                        Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT)
                                .show();
                    }
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });

            deviceAdminPref = screen.findPreference("device_admin");
            if(policyCategory != null && deviceAdminPref != null) {
                deviceAdminPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        try {
                            // Deactivates the admin and then confirms with a snackbar. Any
                            // throwable in these steps is caught, and the click ends without a
                            // message.
                            devicePolicyManager.removeActiveAdmin(adminComponent);

                            Activity activity = getActivity();
                            // Anchors the snackbar to the window's content view, so it does not
                            // depend on this fragment's own layout.
                            Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), R.string.deactivate_device_admin_success,
                                    Snackbar.LENGTH_LONG);
                            View snackBarView = snackbar.getView();
                            snackBarView.setBackgroundResource(R.color.colorAccent);
                            snackbar.show();


                        } catch (Throwable e) {
                        }
                        return false;
                    }
                });

                // Hides the entry right away when no admin is active, so the first display is
                // correct before onResume runs.
                if (!isAdminActive()) {
                    policyCategory.removePreference(deviceAdminPref);
                }

            }
        }
    }

    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.policy_settings);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView comes from the base class. Nested scrolling is turned off so the preference
        // list does not scroll on its own inside an enclosing scrolling parent.
        if (rootView != null) {
            RecyclerView listView = rootView.findViewById(R.id.list);
            if(listView != null) {
                listView.setNestedScrollingEnabled(false);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Checks the admin state again on every resume, since it may have changed in system
        // settings while the fragment was paused.
        if(policyCategory != null && deviceAdminPref != null) {
            if (isAdminActive()) {
                policyCategory.addPreference(deviceAdminPref);
            } else {
                policyCategory.removePreference(deviceAdminPref);
            }
        }
    }
}
