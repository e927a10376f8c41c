/*
 * Lays out its children evenly on a circle and lets the user spin them by dragging or flinging.
 * Every touch goes through dispatchTouchEvent, which changes angle during a drag and feeds a
 * GestureDetector whose FlingListener animates angle to a snapped sector through setAngle. Each
 * change calls requestLayout, and onLayout places child i at angle plus i times angleStep.
 * onMeasure must run before layout and touch handling because it sets center and radius, and
 * setMenuResource sets angleStep and adds the children. The flinging flag is shared by the touch
 * code, the animation and the item click listeners, which ignore clicks while it is set.
 */
package com.lorbedex.plus.customui.circlelayout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.customui.CircleImageView;

import java.util.ArrayList;

import unnamed.CircleMenuItem;

public class CircleStaticLayout extends ViewGroup {
    String tag = "CircleStaticLayout";
    CircleStaticLayout.MenuClickListener menuClickListener;
    /**
     * Set while a fling or fast swipe spins the circle; item clicks are ignored while it is true.
     */
    boolean flinging;
    private CircleStaticLayout.Direction startDirection;
    private GestureDetector gestureDetector;
    private Context context;
    /**
     * Rotation in degrees of the first child, clockwise from the top of the circle: 0 puts it
     * straight above the center and 90 to its right.
     */
    private float angle;
    private int width;
    private int height;
    /**
     * Offset in pixels from the view's left and top edges to the circle center; set in onMeasure
     * together with radius.
     */
    private float center;
    private float radius;
    /**
     * Degrees between neighbouring children, 360 divided by the number of menu items.
     */
    private float angleStep;
    private ObjectAnimator animator;
    private ArrayList<CircleMenuItem> menuItems;
    /**
     * Five flags; only index 3 is read, in onFling.
     */
    private boolean[] disabledSectors;
    private float lastX;
    private float lastY;
    private long downTime;
    private long upTime;
    /**
     * Signed degrees turned since the last ACTION_DOWN, used at ACTION_UP to decide whether the
     * release counts as a fling.
     */
    private float mSwipeDistance;
    /**
     * Divides 25000 in onFling, so 25 gives a snap animation of 1000 ms.
     */
    private int speed = 25;

    public CircleStaticLayout(Context context) {
        this(context, null);
        this.init(context);
    }

    public CircleStaticLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.init(context);
    }

    public CircleStaticLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.startDirection = CircleStaticLayout.Direction.SOUTH;
        this.flinging = false;
        this.init(context);
    }

    /**
     * Uses only the vertical offset, so the result is in -90..90 and points mirrored across the
     * vertical axis get the same value. Example with center 150: (150, 0) gives asin(-150 / 150) =
     * -90. The center itself gives 0.
     */
    private float angleOf(float x, float y) {
        x -= this.center;
        y -= this.center;
        float dist = (float)Math.sqrt(x * x + y * y);
        if(dist == 0.0F) {
            return 0.0F;
        }
        return (float)(Math.asin(y / dist) * 180.0D / Math.PI);
    }

    // Quadrant of a point relative to the center, with the y axis pointing up.
    private static int getQuadrant(double x, double y) {
        if (x >= 0.0) {
            return y >= 0.0 ? 1 : 4;
        }
        return y >= 0.0 ? 2 : 3;
    }

    private void init(Context context) {
        this.context = context;
        // The detector is fed every touch event by dispatchTouchEvent and reports flings to
        // FlingListener.
        this.gestureDetector = new GestureDetector(this.context, new CircleStaticLayout.FlingListener());
        this.disabledSectors = new boolean[]{false, false, false, false, false};
    }

    /**
     * Starts an animation only when none is running and the target is at least one degree away, so
     * a second fling during a spin is dropped. The animator calls setAngle on each frame, which
     * relayouts the children, and the end listener clears flinging so items become clickable
     * again.
     */
    private void animateTo(float endAngle, long duration) {
        if((this.animator == null || !this.animator.isRunning()) && !(Math.abs(this.angle - endAngle) < 1.0F)) {
            this.animator = ObjectAnimator.ofFloat(this, "angle", new float[]{this.angle, endAngle});
            this.animator.setDuration(duration);
            this.animator.setInterpolator(new DecelerateInterpolator());
            this.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationCancel(Animator animation) {
                }

                @Override
                public final void onAnimationEnd(Animator animation) {
                    CircleStaticLayout.this.flinging = false;
                }

                @Override
                public final void onAnimationRepeat(Animator animation) {
                }

                @Override
                public final void onAnimationStart(Animator animation) {
                }
            });
            this.animator.start();
        }
    }

    /**
     * Shorter side of the display in pixels, the fallback size in onMeasure so the square fits in
     * either orientation.
     */
    private int getDefaultWidth() {
        WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        if(!this.isEnabled()) {
            returnValue = false;
        } else {
            // The detector sees each event before the switch below, so on ACTION_UP onFling runs
            // first and the speed check there can then overwrite the flinging flag it set.
            this.gestureDetector.onTouchEvent(event);
            float x = event.getX();
            float y = event.getY();
            switch(event.getAction()) {
                // ACTION_DOWN. A down that arrives while flinging is set stops the spin, clears
                // the flag and is consumed. Children never receive it, so a tap that stops a spin
                // does not click an item.
                case MotionEvent.ACTION_DOWN:
                    this.lastX = event.getX();
                    this.lastY = event.getY();
                    this.downTime = System.currentTimeMillis();
                    this.mSwipeDistance = 0.0F;
                    if(this.flinging) {
                        if(this.animator != null) {
                            this.animator.cancel();
                        }
                        this.flinging = false;
                        return true;
                    }
                    break;
                // Speed is in degrees per second: 60 degrees swiped in 100 ms gives 600, above
                // 400, so flinging is set and the click of the item under the finger is ignored.
                // With a duration of 0 ms the float division gives infinity for a nonzero swipe
                // and NaN for none, and NaN fails the comparison.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.upTime = System.currentTimeMillis();
                    float duration = this.upTime - this.downTime;
                    float speed = Math.abs(this.mSwipeDistance) * 1000.0F / duration;
                    if(speed > 400.0F) {
                        this.flinging = true;
                    } else {
                        this.flinging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Because angleOf ignores the horizontal offset, the sign of the change
                    // depends on the side of the circle. Example with center 450: moving from
                    // (650, 450) to (650, 550) gives 0 then 26.57, so angle grows by 26.57 and the
                    // children turn clockwise with the finger; the same move on the left side
                    // subtracts, which matches the finger's counterclockwise turn there.
                    float lastAngle = this.angleOf(this.lastX, this.lastY);
                    float newAngle = this.angleOf(x, y);
                    float dx = x - this.center;
                    float dy = y - this.center;
                    // Quadrant in screen coordinates, with the y axis pointing down
                    int quadrant = 1;
                    if(dx > 0.0F) {
                        if(dy > 0.0F) {
                            quadrant = 4;
                        }
                    } else if(dy > 0.0F) {
                        quadrant = 3;
                    } else {
                        quadrant = 2;
                    }
                    switch(quadrant) {
                        case 2:
                        case 3:
                            this.angle += lastAngle - newAngle;
                            this.mSwipeDistance += lastAngle - newAngle;
                            break;
                        case 4:
                        default:
                            this.angle += newAngle - lastAngle;
                            this.mSwipeDistance += newAngle - lastAngle;
                    }

                    // Stored so the next move measures only its own step.
                    this.lastX = x;
                    this.lastY = y;
                    break;
            }

            // Relayout on every event so the children follow the new angle; the event then goes on
            // to the children so taps still reach the items.
            this.requestLayout();
            returnValue = super.dispatchTouchEvent(event);
        }

        return returnValue;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = this.getChildCount();
        // Saved for onFling, which works out quadrants from them.
        this.height = this.getHeight();
        this.width = this.getWidth();
        this.angle %= 360.0F;

        for(int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // childLeft and childTop hold the child's left and top edges, centring it on its
            // point. Example: center 450, radius 300, angle 90 puts the child's center at (750,
            // 450).
            int childLeft = (int)(this.center + this.radius * Math.sin(this.angle * Math.PI / 180.0D) - childWidth / 2);
            int childTop = (int)(this.center - this.radius * Math.cos(this.angle * Math.PI / 180.0D) - childHeight / 2);
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            // Each child sits angleStep further clockwise. After the loop angle has grown by count
            // times angleStep, a full 360 when the child count equals the item count, and the
            // modulo at the next layout brings it back to the same rotation.
            this.angle += this.angleStep;
        }

    }

    /**
     * Any mode other than EXACTLY falls back to the suggested minimum, then to the
     * shorter screen side. The result is always a square of the smaller dimension. Example: 900 px
     * gives center 450 and radius 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthSize = this.getSuggestedMinimumWidth();
            if(widthSize == 0) {
                widthSize = this.getDefaultWidth();
            }
        }

        if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightSize = this.getSuggestedMinimumHeight();
            if(heightSize == 0) {
                heightSize = this.getDefaultWidth();
            }
        }

        int minSize = Math.min(widthSize, heightSize);
        this.center = minSize / 2.0F;
        this.radius = minSize / 3.0F;
        this.setMeasuredDimension(minSize, minSize);
        int count = this.getChildCount();

        for(int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            // Children are measured against the incoming specs, not the square chosen above.
            this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Kept under code shrinking so ObjectAnimator can still find this setter by the property name
     * angle.
     */
    @Keep
    public void setAngle(float angle) {
        this.angle = angle % 360.0F;
        this.requestLayout();
    }

    /**
     * Inflates one item view per entry and adds it in list order, so child i shows item i and its
     * click reports i. A null list is ignored; an empty list makes angleStep infinite but adds no
     * children, so onLayout never uses it.
     */
    public void setMenuResource(ArrayList<CircleMenuItem> items) {
        if(items != null) {
            this.menuItems = items;
            this.angleStep = 360.0F / this.menuItems.size();
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            int size = this.menuItems.size();

            for(int i = 0; i < size; ++i) {
                View view = inflater.inflate(R.layout.layout_popup_item, this, false);
                final CircleImageView imageViewMenu = view.findViewById(R.id.image_view_menu);
                final TextView textViewMenu = view.findViewById(R.id.text_view_menu);
                imageViewMenu.setImageDrawable(this.menuItems.get(i).icon);
                if(this.menuItems.get(i).label != null) {
                    textViewMenu.setText(this.menuItems.get(i).label);
                    // The label is shown only when it is non-null.
                    textViewMenu.setVisibility(View.VISIBLE);
                }

                final int index = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // A click that ends a fast swipe or lands during a spin is dropped because
                        // flinging is still set.
                        if(CircleStaticLayout.this.menuClickListener != null && !CircleStaticLayout.this.flinging) {
                            CircleStaticLayout.this.menuClickListener.onMenuClick(index);
                        }

                    }
                });
                this.addView(view);
            }
        }

    }

    public void setOnMenuClickListener(CircleStaticLayout.MenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    /**
     * Compass points with angles in degrees; only startDirection, fixed at SOUTH, is read, as the
     * first grid point in snapToSector.
     */
    public static enum Direction {
        EAST(0),
        SOUTH(90),
        WEST(180),
        NORTH(270);

        int angle;

        private Direction(int angle) {
            this.angle = angle;
        }
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The sector width is 360 divided by the child count, for example 51.43 for 7
         * children. With 4 children and a start of 90, 250 snaps to 180 and 100 snaps to 90. With
         * no children the angle is returned unchanged.
         */
        private float snapToSector(float angle) {
            float ret = angle;
            if(CircleStaticLayout.this.getChildCount() != 0) {
                float sectors = 360.0F / CircleStaticLayout.this.getChildCount();

                // Normalised into 0..360 for comparison with the grid, but the result keeps the
                // whole turns of the input: with 4 children, 610 becomes 250, which snaps to 180,
                // and 540 is returned.
                float normalized = angle % 360.0F;
                if(normalized < 0.0F) {
                    normalized += 360.0F;
                }

                // Grid points are tried in increasing order from the start direction, and the
                // first one closer than a sector width is taken.
                for(float i = CircleStaticLayout.this.startDirection.angle; i < CircleStaticLayout.this.startDirection.angle + 360; i += sectors) {
                    float offset = normalized - i % 360.0F;
                    if(Math.abs(offset) < sectors) {
                        ret = angle - offset;
                        break;
                    }
                }

            }
            return ret;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            CircleStaticLayout.this.flinging = true;
            // Quadrants here are taken around the view center with y flipped to point up, unlike
            // the move handling in dispatchTouchEvent.
            int from = getQuadrant(e1.getX() - CircleStaticLayout.this.width / 2, CircleStaticLayout.this.height - e1.getY() - CircleStaticLayout.this.height / 2);
            int to = getQuadrant(e2.getX() - CircleStaticLayout.this.width / 2, CircleStaticLayout.this.height - e2.getY() - CircleStaticLayout.this.height / 2);
            // Sums both velocities in pixels per second and divides by 25 to get degrees: vx 2000
            // and vy 500 give 100. The quadrant pairs listed below turn the circle by minus this
            // amount, all others by plus, and the target is snapped before animating for 25000 /
            // speed ms.
            float swipeAngle = velocityX + velocityY;
            swipeAngle /= 25.0F;
            if(from == 2 && to == 2 && Math.abs(velocityX) < Math.abs(velocityY) || from == 3 && to == 3 || from == 1 && to == 3
                    || from == 4 && to == 4 && Math.abs(velocityX) > Math.abs(velocityY) || from == 2 && to == 3 || from == 3 && to == 2
                    || from == 3 && to == 4 || from == 4 && to == 3 || from == 2 && to == 4 && CircleStaticLayout.this.disabledSectors[3]
                    || from == 4 && to == 2 && CircleStaticLayout.this.disabledSectors[3]) {
                CircleStaticLayout.this.animateTo(this.snapToSector(CircleStaticLayout.this.angle - swipeAngle), 25000L / CircleStaticLayout.this.speed);
            } else {
                CircleStaticLayout.this.animateTo(this.snapToSector(CircleStaticLayout.this.angle + swipeAngle), 25000L / CircleStaticLayout.this.speed);
            }

            return true;
        }
    }

    public interface MenuClickListener {
        void onMenuClick(int index);
    }
}
