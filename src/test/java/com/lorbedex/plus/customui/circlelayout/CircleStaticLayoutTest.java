/*
 * Drives the circular popup menu ring inside a Robolectric-started PopupMenuActivity with
 * synthetic touch streams, checking taps, drags, flings and sector snapping. setUp finds the ring
 * as the first child of the container's first child and records in clicked every index its click
 * listener reports. gesture feeds one pointer stream through dispatchTouchEvent, and the tests
 * then run the paused main looper so posted work and the spin animation happen before they assert.
 */
package com.lorbedex.plus.customui.circlelayout;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorbedex.plus.activity.PopupMenuActivity;
import com.lorbedex.plus.assistivetouch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ring of the popup menu, 260 px wide: its centre is at 130 and its items 86.7 px from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleStaticLayoutTest {
    private CircleStaticLayout ring;
    /**
     * JUnit makes a new instance for each test, so this list starts empty and holds only the
     * indices reported during that test.
     */
    private final List<Integer> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        PopupMenuActivity activity = Robolectric.setupActivity(PopupMenuActivity.class);
        ViewGroup popup = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.popup_menu_container)).getChildAt(0);
        ring = (CircleStaticLayout) popup.getChildAt(0);
        ring.setOnMenuClickListener(new CircleStaticLayout.MenuClickListener() {
            @Override
            public void onMenuClick(int index) {
                clicked.add(index);
            }
        });
    }

    /** Sends the finger through the given points, 10 ms apart, and lifts it at the last one if asked. */
    private void gesture(boolean lift, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first point is always ACTION_DOWN; with lift set the last pair becomes
            // ACTION_UP, so two points with lift make a plain tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : lift && i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // i steps by 2, so i * 5 gives event times of 0, 10 and 20 ms after the down time for
            // the first three points.
            MotionEvent event = MotionEvent.obtain(down, down + i * 5, action, xy[i], xy[i + 1], 0);
            ring.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void tapItem(int index) {
        View item = ring.getChildAt(index);
        float x = (item.getLeft() + item.getRight()) / 2f, y = (item.getTop() + item.getBottom()) / 2f;
        gesture(true, x, y, x, y);
        // Runs what the ring posted to the main looper so the click report lands before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static void waitForTheSpinToEnd() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void aTapOnAnItemReportsItsIndex() {
        tapItem(2);
        tapItem(0);
        assertEquals("[2, 0]", clicked.toString());
    }

    @Test
    public void aDragTurnsTheRing() {
        View home = ring.getChildAt(0);
        assertEquals(130, (home.getLeft() + home.getRight()) / 2, 1);
        // Down along the right side: from 0 to asin(70 / 122) = 35 degrees clockwise.
        gesture(false, 230, 130, 230, 165, 230, 200);
        shadowOf(getMainLooper()).idle();
        // A 35 degree turn moves the home item's centre from (130, 43.3) to about (179.7, 59.0),
        // checked within 1 px on each axis.
        assertEquals(130 + 86.7 * Math.sin(Math.toRadians(35)), (home.getLeft() + home.getRight()) / 2, 1);
        assertEquals(130 - 86.7 * Math.cos(Math.toRadians(35)), (home.getTop() + home.getBottom()) / 2, 1);
    }

    @Test
    public void aFlingSnapsToASector() {
        gesture(true, 230, 130, 230, 165, 230, 200, 230, 200);
        waitForTheSpinToEnd();
        float angle = ReflectionHelpers.getField(ring, "angle");
        // A snapped ring rests on a multiple of 90 degrees; the second check shows the fling
        // carried it off its start instead of snapping back to it.
        assertEquals(0, angle % 90, 0.01);
        assertTrue(angle % 360 != 0);
    }

    @Test
    public void aTapWhileTheRingSpinsEitherWayDoesNothing() {
        // The first fling runs down the right side (clockwise), the second runs up it; each
        // repeats its last point so that point is sent as ACTION_UP.
        for (float[] fling : new float[][]{{230, 60, 230, 130, 230, 200, 230, 200}, {230, 200, 230, 130, 230, 60, 230, 60}}) {
            gesture(true, fling);
            tapItem(0);
            assertEquals("[]", clicked.toString());
            // Letting each spin finish makes the next fling and the final tap start from a still
            // ring.
            waitForTheSpinToEnd();
        }
        tapItem(0);
        assertEquals("[0]", clicked.toString());
    }
}
