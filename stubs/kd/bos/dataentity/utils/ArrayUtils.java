// Stand-in of the host platform: null-safe array check.
package kd.bos.dataentity.utils;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
