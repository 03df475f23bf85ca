/*
 * Stand-in for the host's component container: one instance of each service, found by its type.
 * A service that nobody registered is created on first use through its no-argument constructor.
 */
package org.ellaria.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandIn {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private StandIn() {
    }

    /** The instance of this type, or null where none is registered and none can be made. */
    @SuppressWarnings("unchecked")
    public static <T> T service(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            for (Object candidate : services.values()) {
                if (type.isInstance(candidate)) {
                    return (T) candidate;
                }
            }
            if (type.isInterface() || java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
                return null;
            }
            try {
                service = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
            Object known = services.putIfAbsent(type, service);
            service = known != null ? known : service;
        }
        return (T) service;
    }

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /** Forgets every service, as a new start of the host does. */
    public static void reset() {
        services.clear();
    }
}
