package android.support.v4.view.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * The record setters that i forwards to from API level 15 up.
 */
class AccessibilityRecordCompatIcsMr1 {
    public static void setMaxScrollX(Object record, int maxScrollX) {
        ((AccessibilityRecord) record).setMaxScrollX(maxScrollX);
    }

    public static void setMaxScrollY(Object record, int maxScrollY) {
        ((AccessibilityRecord) record).setMaxScrollY(maxScrollY);
    }
}
