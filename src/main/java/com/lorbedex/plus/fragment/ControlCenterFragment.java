/*
 * Shows the control_center preference screen and handles its one clickable entry, which opens the
 * companion control center app when it is installed at version 23 or later and otherwise offers a
 * dialog leading to its store page. Unless the not_show_ads preference is true, it also keeps an
 * interstitial ad: created and loaded in onCreate, shown in onResume once loaded, and reloaded
 * each time it closes. The lifecycle order matters: onAttach reads preferences and adsDisabled
 * before onCreate uses them, onCreate sets the package manager the version checks need, and
 * onActivityCreated sets the activity the dialog is built on.
 */
package com.lorbedex.plus.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorbedex.plus.assistivetouch.R;

import unnamed.PreferenceFragmentBase;

public class ControlCenterFragment extends PreferenceFragmentBase {
    /**
     * Read from the not_show_ads preference in onAttach; when true no ad is created, loaded or
     * shown.
     */
    private boolean adsDisabled;
    Context context;
    private PackageManager packageManager;
    private Activity activity;
    private SharedPreferences preferences;
    /**
     * Built on the first click that needs a dialog and reused afterwards, with its title and
     * message reset to the case at hand.
     */
    private AlertDialog dialog;
    /**
     * Null when ads are disabled or setup failed; every ad call checks for that.
     */
    private InterstitialAd adView;

    public ControlCenterFragment() {
        this.adsDisabled = false;
    }

    /**
     * Returns false only when the package is found with a version code below 23, for example 22.
     * Any failure, including the package not being installed, counts as up to date, so callers
     * check installation first, as the click handler does.
     */
    private boolean isControlCenterUpToDate() {
        boolean isUpToDate = true;

        try {
            String packageName = "com.lorbedex.plus.controlcenter";
            int versionCode = 23;
            PackageInfo packageInfo = this.packageManager.getPackageInfo(packageName, 0);
            if (packageInfo.versionCode < versionCode) {
                isUpToDate = false;
            }
        } catch (Throwable t) {
            isUpToDate = true;
        }

        return isUpToDate;
    }

    /**
     * getPackageInfo throws when the package is absent, and any throw gives false; the name
     * comparison is a second check on the returned info.
     */
    private boolean isControlCenterInstalled() {
        boolean isInstalled = false;

        try {
            String packageName = "com.lorbedex.plus.controlcenter";
            PackageInfo pi = this.packageManager.getPackageInfo(packageName, 0);
            if (pi.packageName.equals("com.lorbedex.plus.controlcenter")) {
                isInstalled = true;
            }
        } catch (Throwable t) {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * A no-op when adView is null; any exception from building or loading the request is dropped
     * so ad failures never reach the caller.
     */
    private void loadInterstitialAd() {
        try {
            AdRequest adRequest = (new AdRequest.Builder()).build();
            if (this.adView != null) {
                this.adView.loadAd(adRequest);
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Falls back to false when the key is missing and also when reading fails, for example when
     * the stored value is not a boolean, since SharedPreferences throws ClassCastException then.
     */
    private boolean getBooleanPref(String key) {
        boolean value = false;

        try {
            value = this.preferences.getBoolean(key, false);
        } catch (Throwable t) {
            value = false;
        }

        return value;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Read here rather than in onCreate because onCreate needs adsDisabled to decide whether
        // to create the ad.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.adsDisabled = this.getBooleanPref("not_show_ads");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers reaching onCreate without onAttach having stored a context.
        if (this.context == null) {
            this.context = this.getContext();
        }

        this.packageManager = this.context.getPackageManager();
        // Any failure while setting up the ad is dropped and the screen works without it.
        if (!this.adsDisabled) {
            try {
                this.adView = new InterstitialAd(this.context);
                this.adView.setAdUnitId(this.getResources().getString(R.string.ad_unit_id));
                this.adView.setAdListener(new AdListener() {
                    @Override
                    public final void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public final void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public final void onAdClosed() {
                        super.onAdClosed();
                        // Loads a fresh ad as soon as one closes, so the next onResume can show it
                        // without waiting.
                        ControlCenterFragment.this.loadInterstitialAd();
                    }
                });
                this.loadInterstitialAd();
            } catch (Throwable t) {
            }
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onCreatePreferences() {
        this.addPreferencesFromResource(R.xml.control_center);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.preferenceManager != null) {
            // Three outcomes: installed and up to date opens the app, installed but older shows
            // the update dialog, and absent shows the download dialog. Any throwable, including
            // the one from inflating while activity is still null, is caught at the end and the
            // click then does nothing.
            this.preferenceManager.findPreference("control_center_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    try {
                        if (ControlCenterFragment.this.isControlCenterInstalled()) {
                            if (ControlCenterFragment.this.isControlCenterUpToDate()) {
                                // Targets the companion app's main activity by explicit component
                                // name; the two boolean extras are passed for that app to read.
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.lorbedex.plus.controlcenter", "com.lorbedex.plus.controlcenter.MainActivity"));
                                intent.putExtra("hideLayoutIntro", true);
                                intent.putExtra("not_show_exit_dialog", true);
                                ControlCenterFragment.this.startActivity(intent);
                                // Slides the new screen in from the right when an activity is
                                // known.
                                if (ControlCenterFragment.this.activity != null) {
                                    ControlCenterFragment.this.activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                                }
                            } else if (ControlCenterFragment.this.dialog == null) {
                                View dialogView = ControlCenterFragment.this.activity.getLayoutInflater().inflate(R.layout.control_center_dialog, null);
                                dialogView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View v) {
                                        try {
                                            // Tries the store scheme first. On
                                            // ActivityNotFoundException it falls back to the
                                            // store's web page, and if that fails too a short
                                            // toast is shown. FLAG_ACTIVITY_NEW_TASK
                                            // is needed because the start goes through a Context
                                            // rather than an Activity.
                                            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorbedex.plus.controlcenter"));
                                            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ControlCenterFragment.this.context.startActivity(storeIntent);
                                        } catch (ActivityNotFoundException notFound) {
                                            try {
                                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lorbedex.plus.controlcenter"));
                                                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                ControlCenterFragment.this.context.startActivity(webIntent);
                                            } catch (Throwable t) {
                                                Toast.makeText(ControlCenterFragment.this.context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    }
                                });
                                // Both the OK button and a tap on the custom view open the store
                                // page, so either works.
                                ControlCenterFragment.this.dialog = (new AlertDialog.Builder(ControlCenterFragment.this.activity)).setTitle(R.string.update).setMessage(R.string.update_control_center).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorbedex.plus.controlcenter"));
                                            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ControlCenterFragment.this.context.startActivity(storeIntent);
                                        } catch (ActivityNotFoundException notFound) {
                                            try {
                                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lorbedex.plus.controlcenter"));
                                                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                ControlCenterFragment.this.context.startActivity(webIntent);
                                            } catch (Throwable t) {
                                                Toast.makeText(ControlCenterFragment.this.context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Cancel only dismisses the dialog; it stays cached in the
                                        // field for the next click.
                                        if (dialog != null) {
                                            dialog.cancel();
                                        }

                                    }
                                }).create();
                                ControlCenterFragment.this.dialog.show();
                            } else {
                                // The cached dialog may have been built for the download case, so
                                // title and message are set again before showing.
                                ControlCenterFragment.this.dialog.setTitle(R.string.update);
                                ControlCenterFragment.this.dialog.setMessage(ControlCenterFragment.this.getText(R.string.update_control_center));
                                ControlCenterFragment.this.dialog.show();
                            }
                        } else if (ControlCenterFragment.this.dialog == null) {
                            // Same dialog shape as the update case, with the download title and
                            // message.
                            View dialogView = ControlCenterFragment.this.activity.getLayoutInflater().inflate(R.layout.control_center_dialog, null);
                            dialogView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    try {
                                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorbedex.plus.controlcenter"));
                                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ControlCenterFragment.this.context.startActivity(storeIntent);
                                    } catch (ActivityNotFoundException notFound) {
                                        try {
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lorbedex.plus.controlcenter"));
                                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ControlCenterFragment.this.context.startActivity(webIntent);
                                        } catch (Throwable t) {
                                            Toast.makeText(ControlCenterFragment.this.context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            });
                            ControlCenterFragment.this.dialog = (new AlertDialog.Builder(ControlCenterFragment.this.activity)).setTitle(R.string.download).setMessage(R.string.download_control_center).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorbedex.plus.controlcenter"));
                                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ControlCenterFragment.this.context.startActivity(storeIntent);
                                    } catch (ActivityNotFoundException notFound) {
                                        try {
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lorbedex.plus.controlcenter"));
                                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ControlCenterFragment.this.context.startActivity(webIntent);
                                        } catch (Throwable t) {
                                            Toast.makeText(ControlCenterFragment.this.context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.cancel();
                                    }

                                }
                            }).create();
                            ControlCenterFragment.this.dialog.show();
                        } else {
                            // A dialog first built for an update is retitled for download before
                            // it is shown again.
                            ControlCenterFragment.this.dialog.setTitle(R.string.download);
                            ControlCenterFragment.this.dialog.setMessage(ControlCenterFragment.this.getText(R.string.download_control_center));
                            ControlCenterFragment.this.dialog.show();
                        }
                    } catch (Throwable t) {
                    }

                    // Returning false leaves the click unhandled for the preference framework, so
                    // its default handling still runs.
                    return false;
                }
            });
        }

    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed by the dialog builder and the transition; until this runs, clicks that need a
        // dialog end in the outer catch.
        this.activity = this.getActivity();
        if (this.rootView != null) {
            // Turns off nested scrolling on the preference list found by id list, when present.
            RecyclerView listView = this.rootView.findViewById(R.id.list);
            if (listView != null) {
                listView.setNestedScrollingEnabled(false);
            }
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The ad is shown on each resume once loaded; if it is not ready, another load starts so a
        // later resume can show it.
        if (!this.adsDisabled && this.adView != null) {
            if (this.adView.isLoaded()) {
                this.adView.show();
            } else {
                this.loadInterstitialAd();
            }
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
    }
}
