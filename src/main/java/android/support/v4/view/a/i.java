package android.support.v4.view.a;

import android.os.Build;

/**
 * Wraps a record object and forwards each setter to the implementation chosen once for the running
 * API level. Below level 14 every setter does nothing.
 */
public class i {
    private static c a;
    private final Object b;

    static interface c {
        void a(Object obj, int value);

        void a(Object obj, boolean value);

        void b(Object obj, int value);

        void c(Object obj, int value);

        void d(Object obj, int value);

        void e(Object obj, int value);

        void f(Object obj, int value);

        void g(Object obj, int value);
    }

    /**
     * Forwards the first six setters to j. f and g stay the inherited no-ops, so they have no
     * effect at level 14.
     */
    static class a_2 extends e {
        a_2() {
        }

        public void a(Object obj, int value) {
            j.a(obj, value);
        }

        public void a(Object obj, boolean value) {
            j.a(obj, value);
        }

        public void b(Object obj, int value) {
            j.b(obj, value);
        }

        public void c(Object obj, int value) {
            j.c(obj, value);
        }

        public void d(Object obj, int value) {
            j.d(obj, value);
        }

        public void e(Object obj, int value) {
            j.e(obj, value);
        }
    }

    /**
     * Adds f and g, forwarding to k, from level 15 up.
     */
    static class b_2 extends a_2 {
        b_2() {
        }

        public void f(Object obj, int value) {
            k.a(obj, value);
        }

        public void g(Object obj, int value) {
            k.b(obj, value);
        }
    }

    /**
     * Adds nothing over b_2, so level 16 and up behave like level 15.
     */
    static class d extends b_2 {
        d() {
        }
    }

    // no-op implementation for API levels without support
    static class e implements c {
        e() {
        }

        public void a(Object obj, int value) {
        }

        public void a(Object obj, boolean value) {
        }

        public void b(Object obj, int value) {
        }

        public void c(Object obj, int value) {
        }

        public void d(Object obj, int value) {
        }

        public void e(Object obj, int value) {
        }

        public void f(Object obj, int value) {
        }

        public void g(Object obj, int value) {
        }
    }

    // picks the implementation matching the running API level
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            a = new d();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            a = new b_2();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            a = new a_2();
        } else {
            a = new e();
        }
    }

    @Deprecated
    public i(Object record) {
        this.b = record;
    }

    /**
     * Public names do not line up with the interface: a(int) calls b, b(int) calls a, c calls e, d
     * calls c and e calls d. Keep this mapping when editing either side.
     */
    public void a(int value) {
        a.b(this.b, value);
    }

    public void a(boolean value) {
        a.a(this.b, value);
    }

    public void b(int value) {
        a.a(this.b, value);
    }

    public void c(int value) {
        a.e(this.b, value);
    }

    public void d(int value) {
        a.c(this.b, value);
    }

    public void e(int value) {
        a.d(this.b, value);
    }

    public void f(int value) {
        a.f(this.b, value);
    }

    public void g(int value) {
        a.g(this.b, value);
    }

    /**
     * Hash and equality follow the wrapped record, so two wrappers of one record are equal. A null
     * record hashes to 0 and equals only another null-record wrapper.
     */
    public int hashCode() {
        return this.b == null ? 0 : this.b.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals an i.
        if (getClass() != obj.getClass()) {
            return false;
        }
        i other = (i) obj;
        if (this.b == null) {
            return other.b == null;
        } else if (this.b.equals(other.b)) {
            return true;
        } else {
            return false;
        }
    }
}
