package kd.tdc.caqm.bussiness.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：每个服务类一个实例，类加载时即可使用
 */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, ServiceFactory::create));
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + type.getName() + " can't be created", e);
        }
    }
}
