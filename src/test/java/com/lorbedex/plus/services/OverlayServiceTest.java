/*
 * Starts OverlayService under Robolectric and checks its floating button, gesture actions, popup
 * menu, start commands, notification, broadcasts and restart alarms. Settings reach the service
 * only through the default shared preferences, under keys such as single_tap, double_tap and
 * long_press whose string values name actions. Private fields (floatingView, popupMenu,
 * currentComponent, lastComponent) are read by reflection. The main looper stays paused, so shown
 * and idle advance it before anything about windows is checked; tests that call
 * enableAccessibility expect global actions, and the rest expect the fallbacks.
 */
package com.lorbedex.plus.services;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;

import com.lorbedex.plus.activity.AccessibilityPermissionActivity;
import com.lorbedex.plus.receiver.TurnOffReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import unnamed.FloatingButtonView;
import unnamed.PopupMenuView;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    /**
     * Both the recents action and the last-app action are expected to start this component.
     */
    private static final ComponentName RECENTS = new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void enableAccessibility() {
        // Listing the service as an enabled accessibility service is what makes the actions go
        // through performGlobalAction in the tests that call this.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, OverlayService.class).flattenToString());
    }

    private static OverlayService start() {
        return Robolectric.setupService(OverlayService.class);
    }

    private static View button(OverlayService service) {
        return ReflectionHelpers.<FloatingButtonView>getField(service, "floatingView").buttonView;
    }

    private static PopupMenuView popup(OverlayService service) {
        return ReflectionHelpers.getField(service, "popupMenu");
    }

    private static boolean shown(View view) {
        // Running pending looper work first lets window additions and removals take effect; a view
        // counts as shown only while it is attached as a window.
        idle(0);
        return WindowManagerGlobal.getInstance().getWindowViews().contains(view);
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        // (5, 5) falls inside the button, with no movement between down and up.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    private void tapWithAction(OverlayService service, String action) {
        // commit writes synchronously, so the setting is in place before the tap.
        prefs.edit().putString("single_tap", action).commit();
        tap(button(service));
        // 400 ms lets a lone tap be taken as single; the gesture test shows taps 100 ms apart
        // count as a double tap.
        idle(400);
    }

    private static void showButtonAgain(OverlayService service) {
        // The same extra the restart alarms carry; with true it puts the button back after an
        // action or a command has removed it.
        service.onStartCommand(new Intent().putExtra("extraStopEverything", true), 0, 1);
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static int[] globalActions(OverlayService service) {
        // Global action ids in the order the service performed them.
        return shadowOf(service).getGlobalActionsPerformed().stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    public void buttonStartsAtSavedSizePositionAndColourAndDragMovesAndSavesIt() {
        prefs.edit().putInt("floating_size_choice", 80).putInt("xFloatingPos", 10).putInt("yFloatingPos", 20)
                .putInt("floating_color_choice", 0xFF123456).commit();
        View button = button(start());
        assertTrue(shown(button));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(Arrays.asList(80, 10, 20), Arrays.asList(params.width, params.x, params.y));
        assertEquals(0xFF123456, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());

        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_MOVE, 105, 205);
        touch(button, MotionEvent.ACTION_UP, 105, 205);
        // Dragging by (100, 200) from (10, 20) gives (110, 220), and the new position is written
        // back to the preferences.
        assertEquals(Arrays.asList(110, 220), Arrays.asList(params.x, params.y));
        assertEquals(110, prefs.getInt("xFloatingPos", 0));
        assertEquals(220, prefs.getInt("yFloatingPos", 0));

        // A drag past the edge stops with the whole button on the 320 x 470 screen.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_MOVE, 1000, -1000);
        touch(button, MotionEvent.ACTION_UP, 1000, -1000);
        // From (110, 220) the drag adds (995, -1005); x is held at 320 - 80 = 240 and y at 0.
        assertEquals(Arrays.asList(240, 0), Arrays.asList(params.x, params.y));
    }

    @Test
    public void tapDoubleTapAndLongPressRunTheirActionsThroughGlobalActions() {
        enableAccessibility();
        // The gestures below are a double tap, a long press and then a single tap, so "5" maps to
        // the power dialog, "6" to notifications and "1" to back.
        prefs.edit().putString("single_tap", "1").putString("double_tap", "5").putString("long_press", "6").commit();
        OverlayService service = start();
        View button = button(service);
        tap(button);
        idle(100);
        tap(button);
        idle(400);
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding down for 1000 ms makes a long press; the up that follows adds no action of its
        // own, as the three-entry result shows.
        idle(1000);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        tap(button);
        idle(400);
        assertEquals(Arrays.toString(new int[]{GLOBAL_ACTION_POWER_DIALOG, GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_BACK}),
                Arrays.toString(globalActions(service)));
        assertFalse(shown(button));
    }

    @Test
    public void withoutAccessibilityActionsGoThroughTheControllerOrAskForThePermission() {
        OverlayService service = start();
        // Without accessibility, "2" starts a home intent, "3" starts the recents activity and "1"
        // has no fallback, so it opens the permission screen.
        tapWithAction(service, "2");
        Intent home = nextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        showButtonAgain(service);
        tapWithAction(service, "3");
        assertEquals(RECENTS, nextStartedActivity().getComponent());
        tapWithAction(service, "1");
        assertEquals(AccessibilityPermissionActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // When the system takes no home intent, the user is asked for the permission.
        shadowOf(app).checkActivities(true);
        showButtonAgain(service);
        tapWithAction(service, "2");
        assertEquals(AccessibilityPermissionActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(0, globalActions(service).length);
    }

    @Test
    public void popupOpensNextToTheButtonOrCentredWithFixedPosition() {
        prefs.edit().putInt("yFloatingPos", 100).commit();
        OverlayService service = start();
        View button = button(service);
        PopupMenuView popup = popup(service);
        tapWithAction(service, "4");
        assertTrue(shown(popup));
        assertFalse(shown(button));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        // 100 - 130 + 30 = 0: the popup's top sits so its centre (0 + 130) is level with the
        // button's centre (100 + 30), given a 260 px popup and a 60 px button.
        assertEquals(100 - 260 / 2 + 60 / 2, params.y);

        // The back key closes the popup and brings the button back.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(popup));
        assertTrue(shown(button));
        prefs.edit().putBoolean("popup_fixed_position", true).commit();
        tapWithAction(service, "4");
        // params is the popup's own layout-params object, so the old reference shows the values
        // set on the second opening.
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(0, params.y);
    }

    @Test
    public void popupItemsRunTheirActionsAndATouchOutsideClosesIt() {
        enableAccessibility();
        OverlayService service = start();
        PopupMenuView popup = popup(service);
        ViewGroup ring = (ViewGroup) popup.getChildAt(0);
        // Clicking the four ring items in index order runs home, back, notifications and recents;
        // the popup need not be showing.
        for (int i = 0; i < 4; i++) {
            ring.getChildAt(i).performClick();
        }
        assertEquals(Arrays.toString(new int[]{GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_RECENTS}),
                Arrays.toString(globalActions(service)));

        showButtonAgain(service);
        tapWithAction(service, "4");
        assertTrue(shown(popup));
        // A touch outside the popup window closes it and brings the button back.
        touch(popup, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertFalse(shown(popup));
        assertTrue(shown(button(service)));
    }

    @Test
    public void lockScreenLocksThroughTheDeviceAdminOrAsksToActivateIt() {
        OverlayService service = start();
        tapWithAction(service, "7");
        Intent ask = nextStartedActivity();
        // With no active device admin, action "7" asks the user to activate TurnOffReceiver as
        // one.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = new ComponentName(app, TurnOffReceiver.class);
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        tapWithAction(service, "7");
        // Once the admin is active, the same action locks the screen.
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    private void installControlCenter(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.lorbedex.plus.controlcenter";
        info.versionCode = versionCode;
        // Registers the companion package with the given version code; called again, it replaces
        // the version seen before.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void controlCenterOpensWhenUpToDateElseTheStorePage() {
        OverlayService service = start();
        tapWithAction(service, "8");
        // Missing package: a download toast and a market link to the package; version 22 gets an
        // update toast, and 23 starts its service.
        assertEquals("Please download Control Center to use this action.", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.lorbedex.plus.controlcenter", nextStartedActivity().getDataString());

        installControlCenter(22);
        tapWithAction(service, "8");
        assertEquals("Please update Control Center to use this action.", ShadowToast.getTextOfLatestToast());

        installControlCenter(23);
        tapWithAction(service, "8");
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_FORCE_SHOW_CONTROL", show.getAction());
        assertEquals("com.lorbedex.plus.service.ControlCenterService", show.getComponent().getClassName());
    }

    private void addLaunchableActivity(String packageName, String className) {
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void windowChanged(OverlayService service, String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void windowChangesTrackTheLastAppAndTheLastAppActionSwitchesThroughRecents() {
        addLaunchableActivity("com.mail", "com.mail.Inbox");
        addLaunchableActivity("com.mail", "com.mail.Compose");
        addLaunchableActivity("com.maps", "com.maps.Main");
        addLaunchableActivity("com.android.systemui", "com.android.systemui.Shade");
        OverlayService service = start();
        windowChanged(service, "com.mail", "com.mail.Inbox");
        windowChanged(service, "com.mail", "com.mail.Compose");
        windowChanged(service, "com.maps", "com.maps.Main");
        windowChanged(service, "com.android.systemui", "com.android.systemui.Shade");
        // The systemui event and the FrameLayout event leave both fields where the maps activity
        // left them, and the switch from Inbox to Compose within one package moved only the
        // current component, so the previous app is remembered as Compose.
        windowChanged(service, "com.maps", "android.widget.FrameLayout");
        assertEquals(new ComponentName("com.maps", "com.maps.Main"), ReflectionHelpers.getField(service, "currentComponent"));
        assertEquals(new ComponentName("com.mail", "com.mail.Compose"), ReflectionHelpers.getField(service, "lastComponent"));

        prefs.edit().putString("single_tap", "9").commit();
        tap(button(service));
        // The last-app action opens recents once within 300 ms and a second time only after a
        // further 250 ms.
        idle(300);
        assertEquals(RECENTS, nextStartedActivity().getComponent());
        assertNull(nextStartedActivity());
        idle(250);
        assertEquals(RECENTS, nextStartedActivity().getComponent());
    }

    @Test
    public void settingsTakeEffectAtOnce() {
        OverlayService service = start();
        View button = button(service);
        prefs.edit().putBoolean("show_on_everything", false).commit();
        // The button's parent is its window root, whose mWindowAttributes hold the type the window
        // manager was given.
        WindowManager.LayoutParams window = ReflectionHelpers.getField(button.getParent(), "mWindowAttributes");
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, window.type);
        prefs.edit().putBoolean("show_on_everything", true).commit();
        window = ReflectionHelpers.getField(button.getParent(), "mWindowAttributes");
        // Turning show_on_everything on switches the window type from TYPE_TOAST to
        // TYPE_SYSTEM_ERROR without a restart.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, window.type);

        prefs.edit().putBoolean("show_notification", false).commit();
        // show_notification toggles the foreground state as soon as it changes.
        assertTrue(shadowOf(service).isForegroundStopped());
        prefs.edit().putBoolean("show_notification", true).commit();
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void commandsResizeRemoveShowAndStop() {
        OverlayService service = start();
        View button = button(service);
        prefs.edit().putInt("floating_size_choice", 90).putInt("floating_color_choice", 0xFF00FF00).commit();
        // extraChangeFloatingSizeColor makes the service reread size and colour from the
        // preferences into the button already on screen.
        service.onStartCommand(new Intent().putExtra("extraChangeFloatingSizeColor", true), 0, 1);
        assertEquals(90, button.getLayoutParams().width);
        assertEquals(0xFF00FF00, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());

        // extraDestroyAllOverlayView removes the button, extraStopEverything true shows it again
        // and false makes the service stop itself.
        service.onStartCommand(new Intent().putExtra("extraDestroyAllOverlayView", true), 0, 1);
        assertFalse(shown(button));
        service.onStartCommand(new Intent().putExtra("extraStopEverything", true), 0, 1);
        assertTrue(shown(button));
        service.onStartCommand(new Intent().putExtra("extraStopEverything", false), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());

        OverlayService stopped = start();
        prefs.edit().putBoolean("switchEnable", true).commit();
        // ACTION_STOP_SERVICE turns switchEnable off before the service stops itself.
        stopped.onStartCommand(new Intent("ACTION_STOP_SERVICE"), 0, 1);
        assertFalse(prefs.getBoolean("switchEnable", true));
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    @Test
    public void notificationCarriesStopWhileShowNotificationIsOn() {
        Notification notification = shadowOf(start()).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title);
        // The Stop action's pending intent targets OverlayService with ACTION_STOP_SERVICE, the
        // same command checked in the previous test.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("ACTION_STOP_SERVICE", stop.getAction());
        assertEquals(OverlayService.class.getName(), stop.getComponent().getClassName());

        prefs.edit().putBoolean("show_notification", false).commit();
        // With show_notification off, a freshly started service posts no foreground notification.
        assertNull(shadowOf(start()).getLastForegroundNotification());
    }

    @Test
    public void screenOffAndAUserHomeOrRecentsPressHideTheOverlaysButAnAppCausedOneDoesNot() {
        enableAccessibility();
        OverlayService service = start();
        View button = button(service);
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        Intent recents = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps");

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off hides the button.
        assertFalse(shown(button));

        // The app's own home action is followed by the system's home broadcast.
        showButtonAgain(service);
        tapWithAction(service, "2");
        showButtonAgain(service);
        // The home broadcast that follows the app's own home action leaves the button showing,
        // while a recents broadcast hides it.
        app.sendBroadcast(home);
        assertTrue(shown(button));
        app.sendBroadcast(recents);
        assertFalse(shown(button));
    }

    @Test
    public void whileSwitchedOnEveryEndSchedulesARestartThatShowsTheButton() {
        prefs.edit().putBoolean("switchEnable", true).commit();
        OverlayService service = start();
        View button = button(service);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent restart = null;
        // onDestroy, onTaskRemoved, onLowMemory and onTrimMemory each end the service; after each
        // one an alarm is expected whose intent carries extraStopEverything true.
        Runnable[] ends = {service::onDestroy, () -> service.onTaskRemoved(new Intent()), service::onLowMemory,
                () -> service.onTrimMemory(AccessibilityService.TRIM_MEMORY_COMPLETE)};
        for (Runnable end : ends) {
            end.run();
            // getNextScheduledAlarm takes the alarm out of the queue, so each loop pass reads the
            // alarm set by its own end and the queue is empty afterwards.
            restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
            assertTrue(restart.getBooleanExtra("extraStopEverything", false));
        }

        service.onStartCommand(new Intent().putExtra("extraDestroyAllOverlayView", true), 0, 1);
        // Delivering the alarm's intent to the service shows the button again after it was
        // removed.
        service.onStartCommand(restart, 0, 1);
        assertTrue(shown(button));

        prefs.edit().putBoolean("switchEnable", false).commit();
        OverlayService off = start();
        off.onDestroy();
        assertFalse(shown(button(off)));
        // The queue was emptied above, so null here means the switched-off service scheduled no
        // restart.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
