package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One item of a CircleStaticLayout. A null label leaves the label hidden.
 */
public class CircleMenuItem {
    public final Drawable icon;
    public final String label;

    public CircleMenuItem(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
    }
}
