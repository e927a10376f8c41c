/*
 * Checks the launcher screen and the settings screens in Robolectric against the shared
 * application and its default preferences. It covers the four preference fragments, what each
 * preference opens, the values the floating and popup screens save, the companion app check by
 * installed version, ad loading, the device admin entry and the accessibility screen. Started
 * activities and services come from the application's shadow queues, and each read pops the next
 * one in order.
 */
package com.lorbedex.plus;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorbedex.plus.activity.AccessibilityPermissionActivity;
import com.lorbedex.plus.activity.FloatingViewActivity;
import com.lorbedex.plus.activity.PopupMenuActivity;
import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.intro.SplashActivity;
import com.lorbedex.plus.receiver.TurnOffReceiver;
import com.lorbedex.plus.services.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences and started intents do
     * not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The TurnOffReceiver component that the policy test makes active.
     */
    private final ComponentName admin = new ComponentName(app, TurnOffReceiver.class);

    /**
     * Builds a fresh SplashActivity each time. Tests that change the build values, installed
     * packages, preferences or the active admin call it again so that the fragments read the new
     * state.
     */
    private static SplashActivity open() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The ad library's first load binds the store's billing service; only the app's own starts count.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return splash;
    }

    private static PreferenceFragmentCompat screen(SplashActivity splash, int id) {
        // Fragments are found by their container id in the splash layout; the cast fails if that
        // id holds anything else.
        return (PreferenceFragmentCompat) splash.getSupportFragmentManager().findFragmentById(id);
    }

    private static Preference find(SplashActivity splash, int id, String key) {
        return screen(splash, id).findPreference(key);
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Clicks the preference and returns the class of the next started activity; it throws if the
     * click started none.
     */
    private String clickAndOpenedClass(SplashActivity splash, int id, String key) {
        find(splash, id, key).performClick();
        return nextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashShowsTheSwitchAndTheFourScreensAndTheSwitchRunsTheService() {
        SplashActivity splash = open();
        // All four fragments must be visible together in the one layout.
        for (int id : new int[]{R.id.floating_view_fragment, R.id.popup_menu_fragment, R.id.control_center_fragment, R.id.policy_fragment}) {
            assertTrue(screen(splash, id).isVisible());
            // The page scrolls as one, so no list scrolls on its own.
            assertFalse(screen(splash, id).getListView().isNestedScrollingEnabled());
        }
        CompoundButton switchEnable = splash.findViewById(R.id.switch_enable);
        // The page opens at its top, with the switch in view.
        assertEquals(0, ((View) switchEnable.getParent().getParent()).getScrollY());
        switchEnable.setChecked(true);
        // apply updates the in-memory preferences at once, and the test's prefs object is the same
        // shared instance, so the value reads back right away.
        assertTrue(prefs.getBoolean("switchEnable", false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        // A null action marks a start; turning the switch off sends ACTION_STOP_SERVICE instead.
        assertNull(start.getAction());
        switchEnable.setChecked(false);
        assertFalse(prefs.getBoolean("switchEnable", true));
        assertEquals("ACTION_STOP_SERVICE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void floatingScreenOpensFloatingViewActivityWhichSavesAndSendsSizeAndColour() {
        SplashActivity splash = open();
        assertEquals(FloatingViewActivity.class.getName(), clickAndOpenedClass(splash, R.id.floating_view_fragment, "floating_size"));
        assertEquals(FloatingViewActivity.class.getName(), clickAndOpenedClass(splash, R.id.floating_view_fragment, "floating_color"));
        for (String key : new String[]{"single_tap", "double_tap", "long_press"}) {
            ListPreference actions = (ListPreference) find(splash, R.id.floating_view_fragment, key);
            // Each of the three gesture lists offers the same nine values, the strings 1 to 9.
            assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", Arrays.toString(actions.getEntryValues()));
        }
        assertNotNull(find(splash, R.id.floating_view_fragment, "show_on_everything"));
        assertNotNull(find(splash, R.id.floating_view_fragment, "show_notification"));
        assertNotNull(find(splash, R.id.popup_menu_fragment, "popup_fixed_position"));

        // Nothing is saved yet, so the size bar opens at progress 30, which is the default 60
        // minus 30.
        FloatingViewActivity floating = Robolectric.setupActivity(FloatingViewActivity.class);
        ((SeekBar) floating.findViewById(R.id.seek_bar_size)).setProgress(50);
        // Progress 50 plus the minimum of 30 gives 80.
        assertEquals(80, prefs.getInt("floating_size_choice", 0));
        // Each save starts OverlayService with the change flag; this first start comes from the
        // seek bar.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("extraChangeFloatingSizeColor", false));
        floating.findViewById(R.id.color_blue).performClick();
        // The saved value is what parseColor makes of the blue swatch's tag.
        assertEquals(0xE61565C0, prefs.getInt("floating_color_choice", 0));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("extraChangeFloatingSizeColor", false));
    }

    @Test
    public void popupScreenOpensTheRealPopupMenuWithItsColourAndKeepsBlurOnlyOnListedModels() {
        SplashActivity splash = open();
        assertEquals(PopupMenuActivity.class.getName(), clickAndOpenedClass(splash, R.id.popup_menu_fragment, "popup_menu_layout"));
        assertEquals(PopupMenuActivity.class.getName(), clickAndOpenedClass(splash, R.id.popup_menu_fragment, "popup_menu_color"));
        // With the default build values, the blur preference is removed from the popup screen.
        assertNull(find(splash, R.id.popup_menu_fragment, "blur_screen_behind"));
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A325F");
        // The screen is opened again because the fragment checks the manufacturer and model when
        // it is created.
        assertNotNull(find(open(), R.id.popup_menu_fragment, "blur_screen_behind"));

        PopupMenuActivity popupActivity = Robolectric.setupActivity(PopupMenuActivity.class);
        // The container's only child is the PopupMenuView, and its first child is the circle
        // layout that holds the four items.
        View popup = ((ViewGroup) popupActivity.findViewById(R.id.popup_menu_container)).getChildAt(0);
        assertEquals(4, ((ViewGroup) ((ViewGroup) popup).getChildAt(0)).getChildCount());
        popupActivity.findViewById(R.id.color_red).performClick();
        assertEquals(0xE6C62828, prefs.getInt("popup_menu_color_choice", 0));
        // The colour is also checked on the live background, so the click must have painted the
        // preview and not only saved the value.
        assertEquals(0xE6C62828, ((GradientDrawable) popup.getBackground()).getColor().getDefaultColor());
    }

    /**
     * Registers the companion package at a given version so that the click finds it installed.
     */
    private void installControlCenter(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.lorbedex.plus.controlcenter";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private AlertDialog clickControlCenter() {
        find(open(), R.id.control_center_fragment, "control_center_settings").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no alert dialog is showing, which is what the direct launch of the
        // companion looks like.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void controlCenterOpensTheUpToDateAppElseADialogWhoseOkOpensTheStore() {
        // With nothing installed, the dialog is titled Download, and its OK opens the store page
        // for the companion package.
        AlertDialog download = clickControlCenter();
        assertEquals("Download", title(download));
        download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click handling before the started activity is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=com.lorbedex.plus.controlcenter", nextStartedActivity().getDataString());

        // Version 22 counts as outdated, so the dialog is titled Update.
        installControlCenter(22);
        AlertDialog update = clickControlCenter();
        assertEquals("Update", title(update));
        // With activity checking on, starting an intent that nothing resolves fails, so the store
        // intent produces the toast instead.
        shadowOf(app).checkActivities(true);
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("No application found to open this.", ShadowToast.getTextOfLatestToast());

        // Turned off again so that the direct launch below is recorded even though no matching
        // activity is registered.
        shadowOf(app).checkActivities(false);
        // Version 23 is new enough: no dialog shows, and the companion's main activity starts with
        // both boolean extras set.
        installControlCenter(23);
        assertNull(clickControlCenter());
        Intent companion = nextStartedActivity();
        assertEquals("com.lorbedex.plus.controlcenter.MainActivity", companion.getComponent().getClassName());
        assertTrue(companion.getBooleanExtra("hideLayoutIntro", false));
        assertTrue(companion.getBooleanExtra("not_show_exit_dialog", false));
    }

    @Test
    public void controlCenterScreenLoadsItsAdUnlessNotShowAdsIsSet() {
        // adView is read from the fragment by reflection; it is set when the fragment loads its ad
        // and stays null once not_show_ads is true.
        assertNotNull(ReflectionHelpers.getField(screen(open(), R.id.control_center_fragment), "adView"));
        // commit writes synchronously, so the next open sees the flag.
        prefs.edit().putBoolean("not_show_ads", true).commit();
        assertNull(ReflectionHelpers.getField(screen(open(), R.id.control_center_fragment), "adView"));
    }

    @Test
    public void policyScreenOpensThePolicyAndListsDeviceAdminOnlyWhileActive() {
        SplashActivity splash = open();
        find(splash, R.id.policy_fragment, "privacy_policy").performClick();
        Intent policy = nextStartedActivity();
        // The privacy policy opens as a VIEW intent for a fixed address.
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://privacy.example/privacy-policy.html", policy.getDataString());
        // Without an active admin, the device_admin entry is absent.
        assertNull(find(splash, R.id.policy_fragment, "device_admin"));

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marking TurnOffReceiver active and reopening the screen makes the entry appear; clicking
        // it removes the admin and shows a snackbar.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        splash = open();
        find(splash, R.id.policy_fragment, "device_admin").performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(devicePolicyManager.isAdminActive(admin));
        assertEquals("Device admin deactivated.", ((TextView) splash.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void accessibilityPermissionOpensTheAccessibilitySettings() {
        AccessibilityPermissionActivity permission = Robolectric.setupActivity(AccessibilityPermissionActivity.class);
        // The settings button is taken as the second child of the layout's root view, so this test
        // depends on that layout order.
        ViewGroup content = permission.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStartedActivity().getAction());
        assertTrue(permission.isFinishing());
    }
}
