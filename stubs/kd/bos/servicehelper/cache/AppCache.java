// Stand-in of the host platform: the application cache, a map of text values.
package kd.bos.servicehelper.cache;

import java.util.Map;
import java.util.TreeMap;

public final class AppCache {
    private static final Map<String, String> CACHE = new TreeMap<>();

    private AppCache() {
    }

    public static synchronized void put(String key, String value) {
        CACHE.put(key, value);
    }

    public static synchronized String get(String key) {
        return CACHE.get(key);
    }

    /** A copy of the whole cache. */
    public static synchronized Map<String, String> all() {
        return new TreeMap<>(CACHE);
    }

    public static synchronized void clear() {
        CACHE.clear();
    }
}
