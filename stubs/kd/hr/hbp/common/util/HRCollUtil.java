// Stand-in of the host platform: null-safe collection checks.
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRCollUtil {
    private HRCollUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
