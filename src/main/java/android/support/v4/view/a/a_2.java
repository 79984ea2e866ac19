/*
 * Wraps a platform AccessibilityEvent in the record wrapper i through the factory a. At class
 * load, the static block stores one of four nested implementation objects in IMPL, chosen by the
 * running SDK level. The classes form a chain in which each later level extends the earlier one,
 * and none of them declares any members.
 */
package android.support.v4.view.a;

import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public final class a_2 {
    private static AccessibilityEventVersionImpl IMPL;

    static interface AccessibilityEventVersionImpl {
    }

    static class AccessibilityEventStubImpl implements AccessibilityEventVersionImpl {
    }

    static class AccessibilityEventIcsImpl extends AccessibilityEventStubImpl {
    }

    static class AccessibilityEventJellyBeanImpl extends AccessibilityEventIcsImpl {
    }

    static class AccessibilityEventKitKatImpl extends AccessibilityEventJellyBeanImpl {
    }

    // picks the implementation matching the running API level
    static {
        // Levels are checked from newest to oldest, so the first branch whose level is met wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IMPL = new AccessibilityEventKitKatImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            IMPL = new AccessibilityEventJellyBeanImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            IMPL = new AccessibilityEventIcsImpl();
        } else {
            IMPL = new AccessibilityEventStubImpl();
        }
    }

    /**
     * Builds a new wrapper on each call, so two wrappers of the same event object are equal
     * through i.equals.
     */
    public static i a(AccessibilityEvent event) {
        return new i(event);
    }
}
