/*
 * Runs an accessibility service that keeps a floating button overlay on screen and, on single tap,
 * double tap or long press, performs an action number chosen in preferences. The actions are
 * global back, home and recents, a popup menu window, the power dialog, notifications, lock
 * screen, starting a companion control center service, and switching to the previous app.
 * Window-state accessibility events record the current and previous foreground activity for that
 * last-app action. onCreate builds both windows' layout params, the views, a home watcher and a
 * screen-off receiver. onPreferenceChanged applies setting changes live, and several lifecycle
 * callbacks schedule an alarm that restarts the service and shows the button again. The popupShown
 * flag, floatingView.shown and actionRequestedByApp are shared between these paths and keep each
 * overlay from being added twice or hidden by the service's own home and recents requests.
 */
package com.lorbedex.plus.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.lorbedex.plus.activity.AccessibilityPermissionActivity;
import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.intro.SplashActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import unnamed.AccessibilityUtils;
import unnamed.AppPreferences;
import unnamed.FloatingButtonView;
import unnamed.HomeWatcher;
import unnamed.Notifications;
import unnamed.PopupController;
import unnamed.PopupMenuView;
import unnamed.PreferencesProvider;
import unnamed.ServiceNotifications;

/**
 * Implements the button, popup and preference listener interfaces so every gesture, menu press and
 * setting change is routed back into this one service, which owns both overlay windows and their
 * layout params.
 */
public class OverlayService extends AccessibilityService implements
        AppPreferences.OnPreferenceChangedListener,
        FloatingButtonView.OnFloatingSingleClickListener, FloatingButtonView.OnFloatingDoubleClickListener, FloatingButtonView.OnFloatingLongPressListener,
        PopupMenuView.OnOutSideTouchListener, PopupMenuView.OnGlobalActionPressListener, PopupMenuView.OnBackKeyPressListener {

    /**
     * Code for notification.
     */
    private static final int NOTIFICATION_CODE = 686868;

    /**
     * Button size in dp, used when the preference is absent or unreadable; dpToPx turns it into
     * pixels before it reaches any layout params.
     */
    private static final int DEFAULT_FLOATING_SIZE = 60;

    /**
     * Fallback packed color int passed to FloatingButtonView.applyColor when the color preference
     * cannot be read.
     */
    private static final int DEFAULT_COLOR = -436076288;

    /**
     * Used for the installed and version checks, the explicit service component started by action
     * 8, and both store page URIs.
     */
    private static final String CONTROL_CENTER_PACKAGE_NAME = "com.lorbedex.plus.controlcenter";

    /**
     * Floating action manager.
     */
    private FloatingButtonView floatingView;

    /**
     * action manager when the menu shows up.
     */
    private PopupMenuView popupMenu;

    /**
     * Floating button size and popup menu size in pixels.
     */
    private int floatingSize, popupSize;

    /**
     * Check if popup menu is shown or not.
     */
    private boolean popupShown = false;

    /**
     * Whether the popup menu always opens in the centre of the screen.
     */
    private boolean fixedPosition = false;

    private AppPreferences preferences; // Preferences of the application.
    private WindowManager windowManager; // Service window init.
    /**
     * Taken from the popup menu in createPopupMenu; its navigation, notificationPanel and
     * lockScreen members are the fallbacks used when AccessibilityUtils reports the service as not
     * enabled.
     */
    private PopupController controller; // Controller of our views.
    private WindowManager.LayoutParams floatingParams; // Holder of our service window view.
    private WindowManager.LayoutParams popupParams; // Holder of our menu window view.
    private PackageManager packageManager; // Manager to fetch apps information.
    private Context context; // Running context.
    /**
     * Raised to TYPE_SYSTEM_ERROR by onCreate and setupPopupParams and never set back to
     * TYPE_TOAST in this class; onPreferenceChanged changes the type on each params object
     * directly instead.
     */
    private int windowType = WindowManager.LayoutParams.TYPE_TOAST; // Default window type.
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private ScreenOffReceiver screenReceiver;
    /**
     * Its receiver is registered in onCreate and unregistered in onDestroy; its listener calls
     * back into actionRequestedByApp and hideAllViews.
     */
    private HomeWatcher homeWatcher;

    // Current component on top.
    private ComponentName currentComponent;
    // Previous component on top.
    private ComponentName lastComponent;

    // If the action is requested by app.
    private boolean actionRequestedByApp = true;

    /**
     * Returns true when the lower-cased manufacturer contains the literal shown and the
     * lower-cased model contains any listed fragment; any exception gives false.
     */
    private static boolean isSamsungSpecialModel() {
        try {
            // These are plain substring tests, so a model string with a fragment such as "a52"
            // anywhere inside it matches, not only at its start.
            List<String> samsungAModels = Arrays.asList("a32", "a52", "a72", "a53", "a73", "g92", "g93", "g95", "g96", "n92", "n93", "n95", "n96");
            if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                for (String modelPattern : samsungAModels) {
                    if (Build.MODEL.toLowerCase().contains(modelPattern)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only the LayoutParams object changes here; a popup window already on screen keeps its old
     * settings until performAction adds it again with these params. A zero value first tries to
     * clear the blur extension flag and, only if that succeeds, clears FLAG_DIM_BEHIND and the dim
     * amount. When clearing fails, control falls through to the add path. The add path sets dim
     * behind and the private flag only if adding the extension flag succeeded.
     */
    private void applyDimAmount(float dimValue) {
        try {
            // With no popup params yet, the call does nothing, so callers before setupPopupParams
            // have no effect.
            if (popupParams != null) {
                if (dimValue == 0f && removeSamsungExtensionFlag(popupParams)) {
                    popupParams.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    removeSamsungExtensionFlag(popupParams);
                    popupParams.dimAmount = 0f;
                } else {
                    if (addSamsungExtensionFlag(popupParams)) {
                        popupParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        popupParams.dimAmount = dimValue;
                        try {
                            // Both routes OR in the same bit value (131072 equals 0x00020000), so
                            // existing private flags are kept. isSemDevice picks the public
                            // semAddPrivateFlags method, and other platforms write the hidden
                            // privateFlags field by reflection. A failure here leaves the dim
                            // already applied above in place.
                            if (isSemDevice()) {
                                popupParams.getClass().getMethod("semAddPrivateFlags", int.class).invoke(popupParams, 131072);
                            } else {
                                final Field privateFlagsField = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
                                privateFlagsField.setInt(popupParams, privateFlagsField.getInt(popupParams) | 0x00020000);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true for version code 23 or higher, but any failure, including the package not being
     * found, also returns true. Callers therefore check isControlCenterInstalled first, as action
     * 8 does.
     */
    private boolean isControlCenterUpToDate() {
        try {
            final PackageInfo controlCenterPackageInfo = packageManager.getPackageInfo(CONTROL_CENTER_PACKAGE_NAME, 0);
            return controlCenterPackageInfo.versionCode >= 23;
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * True only when the package lookup succeeds; NameNotFoundException or any other error gives
     * false.
     */
    private boolean isControlCenterInstalled() {
        try {
            final PackageInfo controlCenterPackageInfo = packageManager.getPackageInfo(CONTROL_CENTER_PACKAGE_NAME, 0);
            return controlCenterPackageInfo.packageName.equals(CONTROL_CENTER_PACKAGE_NAME);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only ActivityNotFoundException from the market URI triggers the web URL attempt, and only a
     * failure of that second attempt shows the toast. Other exceptions from the first attempt
     * propagate to the caller.
     */
    private void openStorePage() {
        try {
            Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CONTROL_CENTER_PACKAGE_NAME));
            // The service starts activities from the application context, which is not an
            // activity, so a new task is required.
            openStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openStoreIntent);
        } catch (ActivityNotFoundException anfe) {
            try {
                Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + CONTROL_CENTER_PACKAGE_NAME));
                openStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openStoreIntent);
            } catch (Throwable th) {
                Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps an action code read from the gesture preferences to a behaviour; codes outside 1 to 9
     * fall to default and do nothing. getStringPreferenceAsInt returns 1 for a missing or
     * non-numeric value, so such gestures perform Back.
     */
    private void performAction(int action) {
        switch (action) {
            case 1: // Back
                // Back is only available as an accessibility global action; without it the
                // permission screen opens instead.
                if (AccessibilityUtils.isServiceEnabled(context)) {
                    triggerBack();
                } else {
                    openAccessibilityPermission();
                }
                break;

            case 2: // Home
                triggerHome();
                break;

            case 3: // Recents
                triggerRecents();
                break;

            case 4: // Popup menu
                try {
                    // The popup view is created lazily, and createPopupMenu also refreshes
                    // controller and fixedPosition.
                    if (popupMenu == null) {
                        createPopupMenu();
                    }
                    // popupShown prevents adding the same view twice, which WindowManager rejects
                    // with an exception. When the popup is already up, this action does nothing.
                    if (!popupShown) {
                        // The button is removed first so only one overlay is on screen while the
                        // menu is open.
                        removeFloatingButton();
                        if (popupParams == null) {
                            setupPopupParams();
                        }
                        if (!fixedPosition && floatingParams != null) {
                            // Open the menu next to the floating button.
                            final int controlPadding = floatingSize / 2;
                            // Centres the menu on the button's centre along one axis. For example,
                            // in portrait with floatingSize 150 px, popupSize 600 px and button y
                            // 400, popup y = 400 - 300 + 75 = 175, so both centres sit at 475
                            // while the menu is centred horizontally.
                            final int halfPopupSize = popupSize / 2;
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                popupParams.x = 0;
                                popupParams.y = floatingParams.y - halfPopupSize + controlPadding;
                                popupParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            } else {
                                // In landscape the same formula runs on x, and the menu is centred
                                // vertically instead.
                                popupParams.y = 0;
                                popupParams.x = floatingParams.x - halfPopupSize + controlPadding;
                                popupParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                            }
                        } else {
                            // This branch runs for the fixed-position preference or when
                            // floatingParams is null, and centres the menu on screen.
                            popupParams.y = 0;
                            popupParams.x = 0;
                            popupParams.gravity = Gravity.CENTER;
                        }
                        // Any exception from addView is swallowed, and popupShown then stays
                        // false, so the next request tries again.
                        windowManager.addView(popupMenu, popupParams);
                        popupShown = true;
                    }
                } catch (Throwable ignored) {
                }
                break;

            case 5: // Power dialog
                // The power dialog global action needs API 21; on older versions this code does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                }
                break;

            case 6: // Notifications
                if (AccessibilityUtils.isServiceEnabled(context)) {
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                } else {
                    // Without accessibility, the controller's notification panel is tried first;
                    // only when expand returns false does the permission screen open.
                    if (controller != null && controller.notificationPanel.expand()) {
                        return;
                    }
                    openAccessibilityPermission();
                }
                break;

            case 7: // Lock screen
                // Lock screen is delegated entirely to the controller and is skipped if no popup
                // menu has been created.
                if (controller != null) {
                    controller.lockScreen();
                }
                break;

            case 8: // Control center
                try {
                    // An absent package shows a download toast and a present but old one shows an
                    // update toast; both then open the store page. Otherwise the companion service
                    // is started by explicit component with the action string shown.
                    if (isControlCenterInstalled()) {
                        if (isControlCenterUpToDate()) {
                            Intent showControlIntent = new Intent();
                            showControlIntent.setComponent(new ComponentName(CONTROL_CENTER_PACKAGE_NAME, "com.lorbedex.plus.service.ControlCenterService"));
                            showControlIntent.setAction("ACTION_FORCE_SHOW_CONTROL");
                            context.startService(showControlIntent);
                        } else {
                            Toast.makeText(context, R.string.update_control_center, Toast.LENGTH_LONG).show();
                            openStorePage();
                        }
                    } else {
                        Toast.makeText(context, R.string.download_control_center, Toast.LENGTH_LONG).show();
                        openStorePage();
                    }
                } catch (Throwable th) {
                    // Any failure above, including startService throwing, is handled as an
                    // outdated companion: update toast plus store page, with errors there
                    // swallowed.
                    try {
                        Toast.makeText(context, R.string.update_control_center, Toast.LENGTH_LONG).show();
                        openStorePage();
                    } catch (Throwable ignored) {
                    }
                }
                break;

            case 9: // Last app
                try {
                    // From API 24 the handler receives two messages, one at once and one 250 ms
                    // later, and each calls showRecents. Before that, lastComponent is started
                    // directly, but only once both components have been recorded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Opening recents twice switches to the previous app.
                        handler.sendEmptyMessage(0);
                        handler.sendEmptyMessageDelayed(0, 250);
                    } else {
                        if (currentComponent != null && lastComponent != null) {
                            Intent intent = new Intent();
                            intent.setComponent(lastComponent);
                            context.startActivity(intent);
                        }
                    }
                } catch (Throwable th) {
                    try {
                        // Fallback launches the launcher intent of lastComponent's package; a null
                        // lastComponent or a missing launcher intent throws and is swallowed.
                        if (packageManager != null) {
                            Intent intent = packageManager.getLaunchIntentForPackage(lastComponent.getPackageName());
                            context.startActivity(intent);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every message, whatever its contents, calls controller.navigation.showRecents. Returning
     * false lets the Handler's own handleMessage run too. The Handler is bound to the looper of
     * the thread that constructs the service.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            controller.navigation.showRecents();
            return false;
        }
    });


    /**
     * Tracks the foreground activity for action 9 from window-state events, the only type
     * requested in onServiceConnected. Example: current A/Main, then B/Main arrives, so last
     * becomes A/Main and current becomes B/Main. If B/Settings comes next, only current changes,
     * because the package is the same. Events from com.android.systemui never change either field.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (event != null) {
                // A null package or class name throws here and the whole event is dropped by the
                // catch below.
                final String foregroundPackage = event.getPackageName().toString();
                final String foregroundComponentName = event.getClassName().toString();
                final ComponentName foregroundComponent = new ComponentName(foregroundPackage, foregroundComponentName);
                // Counts only events whose class is a declared activity of a package that has a
                // launcher intent.
                if (isActivityInstalled(foregroundComponent)) {
                    if (packageManager != null) {
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(foregroundPackage);
                        if (launchIntent != null) {
                            // The first qualifying event sets both fields to the same component,
                            // so action 9 before N would just relaunch it.
                            if (currentComponent == null) {
                                currentComponent = foregroundComponent;
                                lastComponent = foregroundComponent;
                            } else {
                                if (!foregroundPackage.equals("com.android.systemui")) {
                                    if (foregroundPackage.equals(currentComponent.getPackageName()) && !foregroundComponentName.equals(currentComponent.getClassName())) {
                                        currentComponent = foregroundComponent;
                                    } else if (!foregroundPackage.equals(currentComponent.getPackageName()) && !foregroundComponentName.equals(currentComponent.getClassName())) {
                                        lastComponent = currentComponent;
                                        currentComponent = foregroundComponent;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Check if activity is installed or not.
     */
    private boolean isActivityInstalled(ComponentName componentName) {
        // getActivityInfo throws NameNotFoundException when the class name is not a declared
        // activity, which filters out windows reported under other class names.
        try {
            return getPackageManager().getActivityInfo(componentName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * No state needs resetting when the system interrupts feedback.
     */
    @Override
    public void onInterrupt() {
        // Required override method.
    }

    /**
     * Returns true only if no exception occurred. On platforms where isSemDevice is true,
     * semAddExtensionFlags is called by reflection. Otherwise SEM_EXTENSION_FLAG_BLUR_BEHIND is
     * ORed into the hidden samsungFlags field. A platform with neither method nor field throws, so
     * this returns false.
     */
    private boolean addSamsungExtensionFlag(WindowManager.LayoutParams layoutParams) {
        boolean samsungExtensionAdded = false;
        try {
            if (isSemDevice()) {
                popupParams.getClass().getMethod("semAddExtensionFlags", int.class).invoke(popupParams, 64);
            } else {
                final int SEM_EXTENSION_FLAG_BLUR_BEHIND = 0x00000040;
                final Field samsungFlagsField = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                samsungFlagsField.setInt(layoutParams, samsungFlagsField.getInt(layoutParams) | SEM_EXTENSION_FLAG_BLUR_BEHIND);
            }
            samsungExtensionAdded = true;
        } catch (Throwable ignored) {
        }
        return samsungExtensionAdded;
    }

    /**
     * Mirrors addSamsungExtensionFlag, clearing only that one bit with AND NOT, and returns false
     * when neither route exists.
     */
    private boolean removeSamsungExtensionFlag(WindowManager.LayoutParams layoutParams) {
        boolean samsungExtensionRemoved = false;
        try {
            if (isSemDevice()) {
                popupParams.getClass().getMethod("semClearExtensionFlags", int.class).invoke(popupParams, 64);
            } else {
                final int SEM_EXTENSION_FLAG_BLUR_BEHIND = 0x00000040;
                final Field samsungFlagsField = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                samsungFlagsField.setInt(layoutParams, samsungFlagsField.getInt(layoutParams) & ~SEM_EXTENSION_FLAG_BLUR_BEHIND);
            }
            samsungExtensionRemoved = true;
        } catch (Throwable ignored) {
        }
        return samsungExtensionRemoved;
    }

    /**
     * A special instance class to receive screen off event.
     */
    final class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The receiver is registered for both screen on and screen off, but only screen off
            // acts, removing both overlays. Nothing in this receiver shows the button again when
            // the screen turns on.
            if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                hideAllViews();
            }
        }
    }

    /**
     * Called when user tick a preference in settings screen. We'll monitor changes so that appropriate actions
     * can be made immediately instead of restarting the service.
     *
     * @param key the preferences key.
     */
    @Override
    public final void onPreferenceChanged(String key) {
        // A switch on a null String throws NullPointerException, so null keys are dropped first.
        if (key == null) {
            return;
        }
        switch (key) {
            case "show_on_everything":
                // Switches both windows between TYPE_SYSTEM_ERROR and TYPE_TOAST. Each window has
                // its own try, because updateViewLayout throws for a view that is not attached and
                // one failure must not skip the other. The windowType field used for new params is
                // not changed here.
                if (getBooleanPreferenceOr(key, false)) {
                    try {
                        if (floatingParams != null) {
                            floatingParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                            if (windowManager != null) {
                                windowManager.updateViewLayout(floatingView.buttonView, floatingParams);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (popupParams != null) {
                            popupParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                            if (windowManager != null) {
                                windowManager.updateViewLayout(popupMenu, popupParams);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        if (floatingParams != null) {
                            floatingParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                            if (windowManager != null) {
                                windowManager.updateViewLayout(floatingView.buttonView, floatingParams);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (popupParams != null) {
                            popupParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                            if (windowManager != null) {
                                windowManager.updateViewLayout(popupMenu, popupParams);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                break;

            case "popup_fixed_position":
                // Only affects the next time the popup is opened; a menu already on screen keeps
                // its place.
                fixedPosition = getBooleanPreference("popup_fixed_position");
                break;

            case "show_notification":
                // Uses the same default of true as onCreate, so a missing value keeps the
                // foreground notification.
                setForegroundNotification(getBooleanPreferenceOr(key, true));
                break;

            case "blur_screen_behind":
                // Only the params change here; see applyDimAmount for when the popup window picks
                // them up.
                if (getBooleanPreferenceOr(key, false)) {
                    applyDimAmount(0.16f);
                } else {
                    applyDimAmount(0f);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Writes false instead of removing the key; returns true when no exception was thrown, without
     * waiting for the asynchronous apply to persist.
     */
    private boolean resetBooleanPreference(String key) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, false);
            editor.apply();
            return true;
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Any read failure, including a null preferences object, yields false.
     */
    private boolean getBooleanPreference(String key) {
        try {
            return preferences.getBoolean(key, false);
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Same as getBooleanPreference but with a caller-chosen fallback for both a missing key and a
     * failed read.
     */
    private boolean getBooleanPreferenceOr(String key, boolean def) {
        try {
            return preferences.getBoolean(key, def);
        } catch (Throwable th) {
        }
        return def;
    }

    /**
     * Returns DEFAULT_COLOR both when the key is missing and when reading fails, for example if
     * the stored value is not an int.
     */
    private int getColorPreference(String key) {
        try {
            return preferences.getInt(key, DEFAULT_COLOR);
        } catch (Throwable th) {
        }
        return DEFAULT_COLOR;
    }

    /**
     * The gesture values are stored as strings. For example "4" gives 4, while a missing key
     * (default "1"), a null or "abc" all leave the result at 1.
     */
    private int getStringPreferenceAsInt(String key) {
        int value = 1;
        try {
            value = Integer.parseInt(preferences.getString(key, "1"));
        } catch (Throwable ignored) {
        }
        return value;
    }

    /**
     * Reads an int in dp and converts it; a read failure converts DEFAULT_FLOATING_SIZE instead,
     * so the result is always in pixels.
     */
    private int getFloatingSizePreference(String key) {
        try {
            int floatingSize = preferences.getInt(key, DEFAULT_FLOATING_SIZE);
            return dpToPx(floatingSize);
        } catch (Throwable th) {
            return dpToPx(DEFAULT_FLOATING_SIZE);
        }
    }

    /**
     * Scales by xdpi over DENSITY_DEFAULT (160) and rounds, so at xdpi 320, 60 dp gives 120 px.
     * xdpi is the reported horizontal pixels per inch of the panel.
     */
    private int dpToPx(int dp) {
        return Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    /**
     * Gives the floating view a chance to re-read the screen size after rotation or any other
     * configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (floatingView != null) {
            floatingView.getAndSetScreenSize();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Context, managers and preferences are set first, because the size helpers, window type
        // checks and later methods all read them.
        context = getApplicationContext();
        packageManager = getPackageManager();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        preferences = PreferencesProvider.getPreferences(this);
        // From here on, setting changes arrive through onPreferenceChanged instead of needing a
        // restart.
        preferences.setOnPreferenceChangedListener(this);
        floatingSize = getFloatingSizePreference("floating_size_choice");
        popupSize = getResources().getDimensionPixelSize(R.dimen.popup_menu_size);
        // The window type is raised on API 25 and later, when show_on_everything is on, or when
        // isOppoDevice is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 || getBooleanPreference("show_on_everything") || isOppoDevice()) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        if (floatingParams == null) {
            // floatingParams is always null at this point of onCreate, so the button params are
            // built once per service instance. NOT_FOCUSABLE keeps input focus with the app
            // underneath, and NOT_TOUCH_MODAL with WATCH_OUTSIDE_TOUCH lets outside touches pass
            // through while still being reported.
            floatingParams = new WindowManager.LayoutParams(
                    floatingSize,
                    floatingSize,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );
            floatingParams.windowAnimations = R.style.FloatingAnimation;
            floatingParams.gravity = Gravity.TOP | Gravity.START;
            try {
                if (floatingParams != null) {
                    // Restores the saved position; with TOP|START gravity, missing keys put the
                    // button at the top-left corner.
                    floatingParams.x = preferences.getInt("xFloatingPos", 0);
                    floatingParams.y = preferences.getInt("yFloatingPos", 0);
                }
            } catch (Throwable ignored) {
            }
        }
        // Under any other package name, floatingParams is cleared. showFloatingButton then fails
        // on params.width inside its catch and never adds the button, and the popup opens centred
        // because floatingParams is null.
        if (!context.getPackageName().equals("com.lorbedex.plus.assistivetouch")) {
            floatingParams = null;
        }
        // Popup params are prepared before the popup view exists, so performAction can add the
        // view without building them.
        setupPopupParams();
        floatingView = new FloatingButtonView(this);
        floatingView.setOnFloatingSingleClickListener(this);
        floatingView.setOnFloatingDoubleClickListener(this);
        floatingView.setOnFloatingLongPressListener(this);
        createPopupMenu();
        homeWatcher = new HomeWatcher(this);
        homeWatcher.listener = new HomeWatcher.OnHomePressedListener() {
            @Override
            public final void onHomePressed() {
                // we avoid hide all our views when this is requested by app.
                // we'll only hide views by software home request caused by user.
                if (actionRequestedByApp) {
                    actionRequestedByApp = false;
                } else {
                    hideAllViews();
                }
            }

            @Override
            public final void onRecentPressed() {
                if (actionRequestedByApp) {
                    actionRequestedByApp = false;
                } else {
                    hideAllViews();
                }
            }
        };
        // InnerReceiver is an inner class, so it is created through the homeWatcher instance; it
        // is registered on the watcher's own context and filter.
        homeWatcher.receiver = homeWatcher.new InnerReceiver();
        if (homeWatcher.receiver != null) {
            homeWatcher.context.registerReceiver(homeWatcher.receiver, homeWatcher.filter);
        }

        // The foreground notification is set before the button appears, following the same
        // show_notification default as onPreferenceChanged.
        setForegroundNotification(getBooleanPreferenceOr("show_notification", true));
        showFloatingButton();
        // The receiver lives until onDestroy, where it is unregistered.
        screenReceiver = new ScreenOffReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // While switchEnable is true, destruction schedules a restart one second later and the
        // views are left in place. The receivers are unregistered either way.
        if (getBooleanPreference("switchEnable")) {
            // The restart intent carries extraStopEverything true, so the new start shows the
            // button again.
            scheduleRestart();
        } else {
            removePopupView();
            cleanUp();
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        // Relies on onCreate having assigned homeWatcher; the receiver check only guards against
        // registration being skipped.
        if (homeWatcher.receiver != null) {
            homeWatcher.context.unregisterReceiver(homeWatcher.receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing is freed here; the only effect is the one-second restart that shows the button
        // again.
        scheduleRestart();
    }

    @Override
    public void onServiceConnected() {
        // Showing is a no-op when the button is already shown, so the call from onCreate and this
        // one do not stack.
        showFloatingButton();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are needed, because onAccessibilityEvent only tracks
        // foreground activities; the 100 ms timeout limits how often events of this type are
        // delivered.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Removing the task from recents also schedules the one-second restart.
        scheduleRestart();
    }

    @Override
    public void onTrimMemory(int level) {
        // Every trim level, including the mildest, schedules a restart.
        scheduleRestart();
    }

    private static boolean isOppoDevice() {
        try {
            // Case-insensitive substring test of Build.MANUFACTURER against the literal shown; any
            // error gives false.
            return Build.MANUFACTURER.toLowerCase().contains("oppo");
        } catch (Throwable ignored) {

        }
        return false;
    }


    private static boolean isSemDevice() {
        try {
            // Class.getField never returns null; it throws NoSuchFieldException when Build.VERSION
            // has no public SEM_INT field, which leads to false.
            if (Build.VERSION.class.getField("SEM_INT") != null) {
                return true;
            }
        } catch (Throwable th) {
            return false;
        }
        return false;
    }

    /**
     * Handles the extras sent to the service: show or stop the floating button, apply a new size and color,
     * remove the overlay, or stop the service from the notification.
     *
     * @param intent intent holding some extras to do actions.
     * @param flags  Flags.
     * @param id     Id.
     * @return an integer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null) {
            if (intent.hasExtra("extraStopEverything")) {
                // A true value, which scheduleRestart sends, shows the button. False removes it,
                // only when AccessibilityUtils reports the service enabled, and then calls
                // stopSelf either way. A missing boolean reads as true.
                if (intent.getBooleanExtra("extraStopEverything", true) ) {
                    showFloatingButton();
                } else {
                    if (AccessibilityUtils.isServiceEnabled(context)) {
                        cleanUp();
                    }
                    stopSelf();
                }
            }

            if (intent.hasExtra("extraChangeFloatingSizeColor")) {
                // Rereads size and color and applies them to the live button.
                // floatingHandler.layoutParams is the floatingParams object set by
                // showFloatingButton, so the new width and height also persist for later shows.
                // Before the first show, layoutParams is null and nothing happens.
                try {
                    if (floatingView != null) {
                        FloatingButtonView floatingHandler = floatingView;
                        int size = getFloatingSizePreference("floating_size_choice");
                        int color = getColorPreference("floating_color_choice");
                        if (floatingHandler.layoutParams != null) {
                            if (floatingHandler.buttonView != null) {
                                floatingHandler.size = size;
                                FloatingButtonView.applyColor(color, floatingHandler.buttonView.getBackground());
                                WindowManager.LayoutParams p = floatingHandler.layoutParams;
                                p.width = size;
                                p.height = size;
                                floatingHandler.windowManager.updateViewLayout(floatingHandler.buttonView, floatingHandler.layoutParams);
                                floatingHandler.buttonView.invalidate();
                                floatingHandler.invalidate();
                                floatingHandler.refreshPosition();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            if (intent.hasExtra("extraDestroyAllOverlayView")) {
                // Removes only the floating button; an open popup menu stays.
                removeFloatingButton();
            }

            if (intent.getAction() != null) {
                // Sent by the notification's Stop action. switchEnable is cleared first so
                // onDestroy's check sees false and cleans up instead of scheduling a restart.
                if (intent.getAction().equals("ACTION_STOP_SERVICE")) {
                    resetBooleanPreference("switchEnable");
                    stopSelf();
                }
            }
        } else {
            // A sticky service restarted by the system receives a null intent, and the button is
            // shown again.
            showFloatingButton();
        }
        return START_STICKY;
    }

    /**
     * Schedule a restart of the service one second from now, which shows the floating button again.
     */
    private void scheduleRestart() {
        try {
            // extraStopEverything true makes onStartCommand show the button when the alarm fires.
            Intent selfIntent = new Intent(context, getClass());
            selfIntent.putExtra("extraStopEverything", true);
            selfIntent.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getService(context, 1, selfIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                // ELAPSED_REALTIME does not wake the device, so during sleep the restart is
                // delivered at the next wake-up rather than after exactly one second.
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hide all views.
     */
    private void hideAllViews() {
        removePopupView(); // Remove the popup first.
        removeFloatingButton(); // Then the floating button.
    }

    /**
     * Remove popup menu view from the screen.
     */
    private void removePopupView() {
        try {
            // removeViewImmediate throws when the popup is not attached; the exception is
            // swallowed and popupShown keeps its value, so this can run in any state.
            windowManager.removeViewImmediate(popupMenu); // Remove definitively the view.
            popupShown = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Touch outside the popup menu closes it and shows the floating button again.
     */
    @Override
    public final void onOutSideTouch() {
        // hideAllViews also removes the button, so showing it right after leaves exactly one
        // button whatever was on screen before.
        hideAllViews();
        showFloatingButton();
    }

    /**
     * Back key in the popup menu closes it and shows the floating button again.
     */
    @Override
    public final void onBackKeyPressed() {
        // Same recovery as an outside touch, reached from the popup window's back key.
        hideAllViews();
        showFloatingButton();
    }

    /**
     * Callback on home pressed from popup menu.
     */
    @Override
    public final void onHomePressed() {
        // Goes through triggerHome so the home watcher guard is set before the home request.
        triggerHome();
    }

    /**
     * Back
     */
    @Override
    public final void onBackPressed() {
        // Unlike action 1, no enabled check is made before the global back action.
        triggerBack();
    }

    /**
     * Callback on notifications pressed from popup menu.
     */
    @Override
    public final void onNotificationsPressed() {
        // The global action runs directly, without hiding the popup and without the fallback and
        // permission route that action 6 uses.
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
    }

    /**
     * Callback on Recent Apps pressed from floating/popup menu.
     */
    @Override
    public final void onRecentsPressed() {
        // Goes through triggerRecents so both views are hidden and the recents guard is set.
        triggerRecents();
    }

    /**
     * Two times click in floating action button.
     */
    @Override
    public final void onFloatingDoubleClick() {
        // Each gesture reads its own string preference at the moment of the gesture, so changes
        // apply without a restart.
        performAction(getStringPreferenceAsInt("double_tap"));
    }

    /**
     * Long press in floating action button.
     */
    @Override
    public final void onFloatingLongPress() {
        performAction(getStringPreferenceAsInt("long_press"));
    }

    /**
     * Single click in floating action button.
     */
    @Override
    public final void onFloatingSingleClick() {
        performAction(getStringPreferenceAsInt("single_tap"));
    }

    /**
     * Remove the floating button from the screen.
     */
    private void removeFloatingButton() {
        try {
            // removeView throws if the button is not attached, and a null floatingView throws too;
            // shown is cleared only after a successful removal.
            FloatingButtonView floatingHandler = floatingView;
            try {
                floatingHandler.windowManager.removeView(floatingHandler.buttonView);
                floatingHandler.shown = false;
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Show the floating view, just add it to the stage and set some few params.
     */
    private void showFloatingButton() {
        try {
            // The shown flag prevents a second addView of the same button.
            if (floatingView != null) {
                if (!floatingView.shown) {
                    FloatingButtonView floatingHandler = floatingView;
                    WindowManager.LayoutParams params = floatingParams;
                    try {
                        // Binds the service's floatingParams into the view and takes size from its
                        // width. A null floatingParams throws here, before addView, leaving shown
                        // false.
                        floatingHandler.layoutParams = params;
                        floatingHandler.size = params.width;
                        floatingHandler.windowManager.addView(floatingHandler.buttonView, floatingHandler.layoutParams);
                        // The view's fadeRunnable is posted 3.8 seconds after each show.
                        floatingHandler.handler.postDelayed(floatingHandler.fadeRunnable, 3800);
                        floatingHandler.shown = true;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unregister the floating button receiver and remove the floating button from the screen.
     */
    private void cleanUp() {
        // Each step has its own try, so an unregisterReceiver on a receiver that was never
        // registered, which throws IllegalArgumentException, does not prevent the view removal.
        FloatingButtonView floatingHandler = floatingView;
        if (floatingHandler != null) {
            try {
                floatingHandler.context.unregisterReceiver(floatingHandler.receiver);
            } catch (Throwable ignored) {
            }
            try {
                floatingHandler.windowManager.removeView(floatingHandler.buttonView);
                floatingHandler.shown = false;
            } catch (Throwable ignored) {
            }
        }
    }

    private void createPopupMenu() {
        // Each call builds a fresh view and replaces controller; the old popup view is not removed
        // from the window here.
        popupMenu = new PopupMenuView(this);
        popupMenu.setOnOutSideTouchListener(this);
        popupMenu.setOnGlobalActionPressListener(this);
        popupMenu.setOnBackKeyPressListener(this);
        controller = popupMenu.getController();
        fixedPosition = getBooleanPreference("popup_fixed_position");
    }

    private void setupPopupParams() {
        // Uses the same window type conditions as onCreate. Popup params are built once, sized
        // from the same dimension resource as popupSize. Without FLAG_NOT_FOCUSABLE the popup can
        // take focus and so receive key events such as back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 || getBooleanPreference("show_on_everything") || isOppoDevice()) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        if (popupParams == null) {
            popupParams = new WindowManager.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.popup_menu_size),
                    getResources().getDimensionPixelSize(R.dimen.popup_menu_size),
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );
            popupParams.windowAnimations = R.style.PopupAnimation;
            popupParams.gravity = Gravity.CENTER;
        }
        // Blur is applied at setup only on models matched by isSamsungSpecialModel with the
        // preference on; elsewhere it changes only through onPreferenceChanged.
        if (isSamsungSpecialModel() && getBooleanPreference("blur_screen_behind")) {
            applyDimAmount(0.16f);
        }
    }

    private void openAccessibilityPermission() {
        try {
            // Started as a new task because the caller is a service, not an activity.
            Intent intent = new Intent(context, AccessibilityPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    private void triggerBack() {
        // Removes both overlays before the global back action and, unlike home and recents, leaves
        // actionRequestedByApp untouched.
        hideAllViews();
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    private void triggerHome() {
        // The flag is set before the home request, so the watcher callback it causes is consumed
        // instead of hiding views again. Without accessibility, goHome is tried, and a false
        // result opens the permission screen.
        hideAllViews();
        // Set this to true because of the actual request performed by app and not by user to hide views.
        actionRequestedByApp = true;
        if (AccessibilityUtils.isServiceEnabled(context)) {
            performGlobalAction(GLOBAL_ACTION_HOME);
        } else {
            // Call goHome from the controller.
            if (!controller.navigation.goHome()) openAccessibilityPermission();
        }
    }

    private void triggerRecents() {
        // Follows the same order as triggerHome, with showRecents as the fallback.
        hideAllViews();
        // Set this to true because of the actual request performed by app and not by user to hide views.
        actionRequestedByApp = true;
        if (AccessibilityUtils.isServiceEnabled(context)) {
            performGlobalAction(GLOBAL_ACTION_RECENTS);
        } else {
            if (!controller.navigation.showRecents()) openAccessibilityPermission();
        }
    }

    /**
     * Set the accessibility service as foreground service with a notification that can stop it, or remove it.
     *
     * @param start start a foreground service with its notification or stop it.
     */
    private void setForegroundNotification(boolean start) {
        try {
            if (start) {
                // Tapping the notification opens SplashActivity in a cleared new task, while its
                // Stop action sends ACTION_STOP_SERVICE back to onStartCommand.
                Intent notificationIntent = new Intent(this, SplashActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 66666666, notificationIntent, 0);
                /* Stop service intent */
                Intent stopService = new Intent(this, OverlayService.class);
                stopService.setAction("ACTION_STOP_SERVICE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    stopService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // FLAG_UPDATE_CURRENT reuses the same PendingIntent across rebuilds while
                // refreshing its extras.
                PendingIntent pendingStopServiceIntent = PendingIntent.getService(this, 686868, stopService, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification;
                // The three branches build the same notification and differ only in priority, set
                // from API 16, and public visibility, set from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Notifications.Builder builder = new ServiceNotifications.Builder(this)
                            .setWhen(System.currentTimeMillis());
                    builder.priority = Notification.PRIORITY_MIN;
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    builder.setOngoing();
                    builder.visibility = Notification.VISIBILITY_PUBLIC;
                    builder
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.notification_stop_application_content))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.contentIntent = pendingIntent;
                    notification = builder
                            .addAction(getString(R.string.stop), pendingStopServiceIntent)
                            .build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Notifications.Builder builder = new ServiceNotifications.Builder(this)
                            .setWhen(System.currentTimeMillis());
                    builder.priority = Notification.PRIORITY_MIN;
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    builder.setOngoing()
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.notification_stop_application_content))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.contentIntent = pendingIntent;
                    notification = builder
                            .addAction(getString(R.string.stop), pendingStopServiceIntent)
                            .build();
                } else {
                    Notifications.Builder builder = new ServiceNotifications.Builder(this)
                            .setWhen(System.currentTimeMillis());
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    builder.setOngoing()
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.notification_stop_application_content))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.contentIntent = pendingIntent;
                    notification = builder
                            .addAction(getString(R.string.stop), pendingStopServiceIntent)
                            .build();
                }
                if (notification != null) {
                    // Uses NOTIFICATION_CODE so the stop branch can cancel the same notification.
                    startForeground(NOTIFICATION_CODE, notification);
                }
            } else {
                // stopForeground(true) removes the notification, and the explicit cancel covers a
                // notification left under the same id; every exception in this method is
                // swallowed.
                stopForeground(true);
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(NOTIFICATION_CODE);
                }
            }
        } catch (Throwable ignored) {

        }
    }
}
