/*
 * Builds the floating button as a bare View with an oval background in the saved colour, and
 * routes its touches through a GestureDetector. A drag moves layoutParams by the finger's raw
 * offset from the press; taps, double taps and long presses go to three optional listeners; the
 * end of a drag saves the position. Every touch restores full opacity and schedules a fade. The
 * owner must set layoutParams and size, add buttonView to the window and keep shown in step before
 * touches arrive, since onDown reads layoutParams.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Owns the round floating button: turns taps, double taps and long presses on it into callbacks,
 * moves it by drag and saves where it was left, fades it when left alone and keeps it on screen.
 */
public class FloatingButtonView {
    /**
     * Used when no colour is saved under the key passed to roundBackground.
     */
    static final int DEFAULT_COLOR = -436076288;

    public final Context context;
    public final WindowManager windowManager;
    public final View buttonView;
    /**
     * Set by the owner; refreshPosition keeps x and y within 0 to the screen size minus size.
     */
    public WindowManager.LayoutParams layoutParams;
    /**
     * The button's side in pixels; here it is used only for clamping.
     */
    public int size;
    /**
     * Must match whether buttonView is in the window, because updateViewLayout on a view that was
     * not added throws.
     */
    public boolean shown;
    /**
     * Created on the constructing thread, so that thread needs a Looper, and the fades run on it.
     */
    public final Handler handler = new Handler();
    public final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            // Half alpha is the idle look; invalidate brings it back to full.
            buttonView.setAlpha(0.5f);
        }
    };
    /**
     * Keeps the button on screen after a rotation or another change of the screen.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen size is re-read before clamping, so the new bounds after a rotation
            // apply.
            getAndSetScreenSize();
            refreshPosition();
        }
    };

    private int screenWidth, screenHeight;
    /**
     * The window position at the press. onScroll adds the total finger travel to it rather than
     * each step's distance, so rounding never builds up.
     */
    private int startX, startY;
    /**
     * Set by any scroll and cleared on ACTION_UP, so only a real drag saves a position.
     */
    private boolean dragged;
    private OnFloatingSingleClickListener singleClickListener;
    private OnFloatingDoubleClickListener doubleClickListener;
    private OnFloatingLongPressListener longPressListener;

    public FloatingButtonView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        buttonView = new View(context);
        // The colour is read once here; a later change needs applyColor on this background.
        buttonView.setBackground(roundBackground(context, "floating_color_choice"));
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taken at each new press, so every drag starts from where the window is now.
                startX = layoutParams.x;
                startY = layoutParams.y;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Raw coordinates are screen-based and stay valid while the window itself moves;
                // for example, start 100 with the finger going from 40 to 90 gives x 150.
                layoutParams.x = startX + Math.round(e2.getRawX() - e1.getRawX());
                layoutParams.y = startY + Math.round(e2.getRawY() - e1.getRawY());
                dragged = true;
                // Clamps at once, so dragging past an edge pins the button there, yet it follows
                // again as soon as the finger comes back.
                refreshPosition();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) {
                    singleClickListener.onFloatingSingleClick();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onFloatingDoubleClick();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressListener != null) {
                    longPressListener.onFloatingLongPress();
                }
            }
        });
        buttonView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch, drags included, resets the fade timer before the gesture is
                // handled.
                invalidate();
                detector.onTouchEvent(event);
                // Only a gesture that ended in a drag writes, so taps do not. The saved value is
                // the clamped one: a drop past the right edge saves screenWidth minus size.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dragged) {
                    dragged = false;
                    PreferencesProvider.getPreferences(FloatingButtonView.this.context).edit()
                            .putInt("xFloatingPos", layoutParams.x)
                            .putInt("yFloatingPos", layoutParams.y)
                            .apply();
                }
                // Consuming every event keeps the whole gesture, ACTION_UP included, flowing to
                // this listener and the detector.
                return true;
            }
        });
        getAndSetScreenSize();
        // Unregistering must use this same context and the same receiver instance.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * A round background in the colour saved under colorKey.
     */
    static GradientDrawable roundBackground(Context context, String colorKey) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // Each call reads the saved colour once and returns a fresh drawable, so no two views
        // share one.
        applyColor(PreferencesProvider.getPreferences(context).getInt(colorKey, DEFAULT_COLOR), background);
        return background;
    }

    /**
     * The caller must pass a GradientDrawable; any other Drawable throws ClassCastException.
     */
    public static void applyColor(int color, Drawable background) {
        ((GradientDrawable) background).setColor(color);
    }

    public void getAndSetScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Width and height swap after a rotation, which is why the receiver calls this again.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Moves the button back within the screen and updates it if shown.
     */
    public void refreshPosition() {
        // There is nothing to clamp until the owner sets layoutParams.
        if (layoutParams == null) {
            return;
        }
        // Clamps to the range 0 to screenWidth minus size; for example, with width 1080 and size
        // 120, an x of 1000 becomes 960. If size exceeds the screen the bound goes negative, and
        // max pins the value at 0.
        layoutParams.x = Math.max(0, Math.min(layoutParams.x, screenWidth - size));
        layoutParams.y = Math.max(0, Math.min(layoutParams.y, screenHeight - size));
        // The clamp still runs while the button is hidden, so the next add uses a position on the
        // screen.
        if (shown) {
            windowManager.updateViewLayout(buttonView, layoutParams);
        }
    }

    /**
     * Shows the button at full strength again and fades it once it is left alone.
     */
    public void invalidate() {
        buttonView.setAlpha(1f);
        // Removing the pending fade first keeps only one queued, so the 3800 ms count starts from
        // the latest touch.
        handler.removeCallbacks(fadeRunnable);
        handler.postDelayed(fadeRunnable, 3800);
    }

    public void setOnFloatingSingleClickListener(OnFloatingSingleClickListener listener) {
        singleClickListener = listener;
    }

    public void setOnFloatingDoubleClickListener(OnFloatingDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setOnFloatingLongPressListener(OnFloatingLongPressListener listener) {
        longPressListener = listener;
    }

    public interface OnFloatingSingleClickListener {
        void onFloatingSingleClick();
    }

    public interface OnFloatingDoubleClickListener {
        void onFloatingDoubleClick();
    }

    public interface OnFloatingLongPressListener {
        void onFloatingLongPress();
    }
}
