package android.support.v4.view.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * The record setters that i forwards to from API level 15 up.
 */
class k {
    public static void a(Object record, int maxScrollX) {
        ((AccessibilityRecord) record).setMaxScrollX(maxScrollX);
    }

    public static void b(Object record, int maxScrollY) {
        ((AccessibilityRecord) record).setMaxScrollY(maxScrollY);
    }
}
