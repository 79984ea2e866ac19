package android.support.v4.view.a;

import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * Each subclass extends the one picked for the next lower API level, so a higher level keeps the
 * lower levels' behaviour.
 */
public final class a_2 {
    private static e a;

    static interface e {
    }

    static class d implements e {
    }

    static class a_3 extends d {
    }

    static class b_2 extends a_3 {
    }

    static class c extends b_2 {
    }

    // picks the implementation matching the running API level
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            a = new c();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            a = new b_2();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            a = new a_3();
        } else {
            a = new d();
        }
    }

    /**
     * Returns a new i wrapping the event on every call; nothing is cached.
     */
    public static i a(AccessibilityEvent event) {
        return new i(event);
    }
}
