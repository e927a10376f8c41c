/*
 * Builds a CircleStaticLayout of four items in a fixed order and maps the layout's click index to
 * the matching OnGlobalActionPressListener call, so the item order and the switch cases must
 * change together. Touches outside the window and the Back key go to their own optional listeners.
 * It keeps a PopupController on the same context for the owner to run actions with, and it
 * rebuilds the background from the saved colour on each attach.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.customui.circlelayout.CircleStaticLayout;

import java.util.ArrayList;

/**
 * The popup menu: a ring of Home, Back, Notifications and Recents on a round background in the
 * colour saved as "popup_menu_color_choice".
 */
public class PopupMenuView extends FrameLayout implements CircleStaticLayout.MenuClickListener {
    /**
     * Created here but never called here; getController hands it out.
     */
    private final PopupController controller;
    private OnGlobalActionPressListener globalActionPressListener;
    private OnOutSideTouchListener outSideTouchListener;
    private OnBackKeyPressListener backKeyPressListener;

    public PopupMenuView(Context context) {
        super(context);
        controller = new PopupController(context);
        // This order fixes the indices that onMenuClick expects: 0 Home, 1 Back, 2 Notifications,
        // 3 Recents.
        ArrayList<CircleMenuItem> items = new ArrayList<>();
        items.add(menuItem(R.drawable.ic_home, R.string.home));
        items.add(menuItem(R.drawable.ic_back, R.string.back));
        items.add(menuItem(R.drawable.ic_notifications, R.string.notifications));
        items.add(menuItem(R.drawable.ic_recents, R.string.recents));
        CircleStaticLayout circleLayout = new CircleStaticLayout(context);
        circleLayout.setMenuResource(items);
        circleLayout.setOnMenuClickListener(this);
        addView(circleLayout);
    }

    private CircleMenuItem menuItem(int icon, int label) {
        // Every label here comes from a string resource, so each item shows its label.
        return new CircleMenuItem(getResources().getDrawable(icon), getResources().getString(label));
    }

    public PopupController getController() {
        return controller;
    }

    /**
     * Takes the saved colour each time the menu is shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh drawable on each attach means that a colour painted by PopupMenuActivity lasts
        // only until the view is attached again.
        setBackground(FloatingButtonView.roundBackground(getContext(), "popup_menu_color_choice"));
    }

    @Override
    public void onMenuClick(int index) {
        // With no listener, every click is dropped.
        if (globalActionPressListener == null) {
            return;
        }
        // An index outside 0 to 3 matches no case and does nothing.
        switch (index) {
            case 0:
                globalActionPressListener.onHomePressed();
                break;
            case 1:
                globalActionPressListener.onBackPressed();
                break;
            case 2:
                globalActionPressListener.onNotificationsPressed();
                break;
            case 3:
                globalActionPressListener.onRecentsPressed();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives only when the window was added with FLAG_WATCH_OUTSIDE_TOUCH.
        // With no listener, the event falls through to FrameLayout.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE && outSideTouchListener != null) {
            outSideTouchListener.onOutSideTouch();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events reach this view only when its window can take focus. Both DOWN and UP are
        // consumed so nothing else sees Back, but the listener fires once, on UP.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backKeyPressListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backKeyPressListener.onBackKeyPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnGlobalActionPressListener(OnGlobalActionPressListener listener) {
        globalActionPressListener = listener;
    }

    public void setOnOutSideTouchListener(OnOutSideTouchListener listener) {
        outSideTouchListener = listener;
    }

    public void setOnBackKeyPressListener(OnBackKeyPressListener listener) {
        backKeyPressListener = listener;
    }

    public interface OnGlobalActionPressListener {
        void onHomePressed();

        void onBackPressed();

        void onNotificationsPressed();

        void onRecentsPressed();
    }

    public interface OnOutSideTouchListener {
        void onOutSideTouch();
    }

    public interface OnBackKeyPressListener {
        void onBackKeyPressed();
    }
}
