/*
 * Lazily creates and caches one instance per service class through its no-argument constructor, so
 * every caller gets the same shared instance.
 */
package kd.tdc.caqm.bussiness.application;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务工厂：每个服务类一个实例，类加载时即可使用
 */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private ServiceFactory() {
    }

    /**
     * Synchronized so two threads cannot both miss and create twice. A service whose constructor
     * asks for a service that asks back for it would recurse without end.
     */
    public static synchronized <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            service = create(type);
            SERVICES.put(type, service);
        }
        return type.cast(service);
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked exception, and nothing is cached for
            // that class.
            throw new IllegalStateException("service " + type.getName() + " can't be created", e);
        }
    }
}
