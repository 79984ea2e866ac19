/*
 * Wraps an accessibility record held as a plain Object and sets its scroll and item fields through
 * an implementation picked once at class load for the running level. Each public setter passes the
 * held record and its value to IMPL. IMPL either forwards the call to the Ics or IcsMr1 compat
 * helpers or does nothing. The record is fixed at construction and is the only input to hashCode
 * and equals.
 */
package android.support.v4.view.a;

import android.os.Build;

public class i {
    /**
     * Shared by every instance and assigned only in the static block, so all wrappers in a process
     * get the same level's behaviour.
     */
    private static AccessibilityRecordImpl IMPL;
    /**
     * Passed as the first argument of every IMPL call; the constructor does not check it, and null
     * is handled by hashCode and equals.
     */
    private final Object record;

    /**
     * Each method takes the record as Object plus the value to store, and each implementation
     * decides per level whether the call reaches the platform.
     */
    static interface AccessibilityRecordImpl {
        void setItemCount(Object obj, int value);

        void setScrollable(Object obj, boolean value);

        void setFromIndex(Object obj, int value);

        void setToIndex(Object obj, int value);

        void setScrollX(Object obj, int value);

        void setScrollY(Object obj, int value);

        void setMaxScrollX(Object obj, int value);

        void setMaxScrollY(Object obj, int value);
    }

    /**
     * Forwards the first six setters to AccessibilityRecordCompatIcs. setMaxScrollX and
     * setMaxScrollY stay the inherited no-ops, so they have no effect at level 14.
     */
    static class AccessibilityRecordIcsImpl extends AccessibilityRecordStubImpl {
        AccessibilityRecordIcsImpl() {
        }

        public void setItemCount(Object obj, int value) {
            AccessibilityRecordCompatIcs.setItemCount(obj, value);
        }

        public void setScrollable(Object obj, boolean value) {
            AccessibilityRecordCompatIcs.setScrollable(obj, value);
        }

        public void setFromIndex(Object obj, int value) {
            AccessibilityRecordCompatIcs.setFromIndex(obj, value);
        }

        public void setToIndex(Object obj, int value) {
            AccessibilityRecordCompatIcs.setToIndex(obj, value);
        }

        public void setScrollX(Object obj, int value) {
            AccessibilityRecordCompatIcs.setScrollX(obj, value);
        }

        public void setScrollY(Object obj, int value) {
            AccessibilityRecordCompatIcs.setScrollY(obj, value);
        }
    }

    /**
     * Adds setMaxScrollX and setMaxScrollY, forwarding to AccessibilityRecordCompatIcsMr1, from
     * level 15 up.
     */
    static class AccessibilityRecordIcsMr1Impl extends AccessibilityRecordIcsImpl {
        AccessibilityRecordIcsMr1Impl() {
        }

        public void setMaxScrollX(Object obj, int value) {
            AccessibilityRecordCompatIcsMr1.setMaxScrollX(obj, value);
        }

        public void setMaxScrollY(Object obj, int value) {
            AccessibilityRecordCompatIcsMr1.setMaxScrollY(obj, value);
        }
    }

    /**
     * Adds nothing over AccessibilityRecordIcsMr1Impl, so level 16 and up behave like level 15.
     */
    static class AccessibilityRecordJellyBeanImpl extends AccessibilityRecordIcsMr1Impl {
        AccessibilityRecordJellyBeanImpl() {
        }
    }

    // no-op implementation for API levels without support
    static class AccessibilityRecordStubImpl implements AccessibilityRecordImpl {
        AccessibilityRecordStubImpl() {
        }

        public void setItemCount(Object obj, int value) {
        }

        public void setScrollable(Object obj, boolean value) {
        }

        public void setFromIndex(Object obj, int value) {
        }

        public void setToIndex(Object obj, int value) {
        }

        public void setScrollX(Object obj, int value) {
        }

        public void setScrollY(Object obj, int value) {
        }

        public void setMaxScrollX(Object obj, int value) {
        }

        public void setMaxScrollY(Object obj, int value) {
        }
    }

    // picks the implementation matching the running API level
    static {
        // A level 16 device takes the first branch and never reaches the level 15 or 14 checks;
        // below level 14 every setter lands in the stub and does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            IMPL = new AccessibilityRecordJellyBeanImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            IMPL = new AccessibilityRecordIcsMr1Impl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            IMPL = new AccessibilityRecordIcsImpl();
        } else {
            IMPL = new AccessibilityRecordStubImpl();
        }
    }

    /**
     * Stores the record as given, with no type or null check; a_2.a uses this constructor to wrap
     * each event.
     */
    @Deprecated
    public i(Object record) {
        this.record = record;
    }

    /**
     * Each public setter sets one field of the record: a(int) the from index, a(boolean)
     * scrollable, b the item count, c the scroll Y, d the to index, e the scroll X, f and g the
     * max scroll X and Y.
     */
    public void a(int value) {
        IMPL.setFromIndex(this.record, value);
    }

    public void a(boolean value) {
        IMPL.setScrollable(this.record, value);
    }

    public void b(int value) {
        IMPL.setItemCount(this.record, value);
    }

    public void c(int value) {
        IMPL.setScrollY(this.record, value);
    }

    public void d(int value) {
        IMPL.setToIndex(this.record, value);
    }

    public void e(int value) {
        IMPL.setScrollX(this.record, value);
    }

    public void f(int value) {
        IMPL.setMaxScrollX(this.record, value);
    }

    public void g(int value) {
        IMPL.setMaxScrollY(this.record, value);
    }

    public int hashCode() {
        // A null record hashes to 0, which agrees with equals treating two null-record wrappers as
        // equal.
        return this.record == null ? 0 : this.record.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match rather than instanceof, so a subclass wrapper never equals
        // a plain i, even around the same record.
        if (getClass() != obj.getClass()) {
            return false;
        }
        i other = (i) obj;
        // Example: two wrappers around the same event object are equal; wrappers around different
        // records defer to the records' own equals.
        if (this.record == null) {
            return other.record == null;
        } else if (this.record.equals(other.record)) {
            return true;
        } else {
            return false;
        }
    }
}
