// Stand-in of the host platform: null-safe array checks.
package kd.hr.hbp.common.util;

public final class HRArrayUtils {
    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }
}
