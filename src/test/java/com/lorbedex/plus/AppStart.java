/*
 * Drives the app in Robolectric and asserts nothing. It sets up SplashActivity, prints its title
 * and its visible text tree, and turns the enable switch on. It then builds OverlayService from
 * the very intent the switch started, and prints each root window the service added and its
 * foreground notification. A missing start, notification or action fails with an exception.
 */
package com.lorbedex.plus;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.intro.SplashActivity;
import com.lorbedex.plus.services.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric: opens the launcher screen, switches the service on and prints
 * what the screen and the service show. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // setupActivity runs create, start, resume and visible, so the layout is inflated and
        // attached before printing.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        System.out.println("== " + splash.getTitle());
        print(splash.getWindow().getDecorView().findViewById(android.R.id.content), "");
        // The ad library's first load binds the store's billing service; only the switch's start counts.
        shadowOf(splash).clearStartedServices();
        ((CompoundButton) splash.findViewById(R.id.switch_enable)).setChecked(true);
        // Read after the clear, so this is the switch's start; if nothing started, it is null and
        // the next line throws.
        Intent started = shadowOf(splash).getNextStartedService();
        System.out.println("== switched on, started " + started.getComponent().getClassName());
        // Reusing the started intent gives onStartCommand the same action and extras as the real
        // start; startCommand passes flags 0 and start id 1.
        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
        // Lists every root view added in this process; the checks keep only attached roots whose
        // context is the service, which drops the splash activity's windows.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getParent() != null && window.getRootView() == window && window.getContext() == service) {
                System.out.println("overlay window: " + window.getClass().getSimpleName() + " " + window.getLayoutParams());
            }
        }
        // This is null unless the service called startForeground, and actions[0] needs at least
        // one action on the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " [" + notification.actions[0].title + "]");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are skipped, but a compound button prints even without text
        // so that its on or off state shows.
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CompoundButton)) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + ((TextView) view).getText() + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds one space of indent.
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
