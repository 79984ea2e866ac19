package android.support.v4.view.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * The record setters that i forwards to from API level 14 up.
 */
class j {
    public static void a(Object record, int itemCount) {
        ((AccessibilityRecord) record).setItemCount(itemCount);
    }

    public static void a(Object record, boolean scrollable) {
        ((AccessibilityRecord) record).setScrollable(scrollable);
    }

    public static void b(Object record, int fromIndex) {
        ((AccessibilityRecord) record).setFromIndex(fromIndex);
    }

    public static void c(Object record, int toIndex) {
        ((AccessibilityRecord) record).setToIndex(toIndex);
    }

    public static void d(Object record, int scrollX) {
        ((AccessibilityRecord) record).setScrollX(scrollX);
    }

    public static void e(Object record, int scrollY) {
        ((AccessibilityRecord) record).setScrollY(scrollY);
    }
}
