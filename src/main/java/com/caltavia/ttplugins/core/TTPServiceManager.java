/*
 * Services live in a ServiceMap keyed by exact class: the host fills it with addService and
 * modules read it back with getService, passing the same class token.
 */
package com.caltavia.ttplugins.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK core's service registry: the host registers its services here and the modules look
 * them up by class.
 */
public final class TTPServiceManager {
    private TTPServiceManager() {
    }

    public static final class ServiceMap {
        private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

        /** Registers service under the type the modules look it up by. */
        public <T> void addService(Class<T> type, T service) {
            // Registering the same type again replaces the earlier service, and a null service
            // throws, since ConcurrentHashMap accepts no nulls.
            services.put(type, service);
        }

        /** The service registered under type, or null when the host registered none. */
        public <T> T getService(Class<T> type) {
            // The key must match exactly, so a service registered under its implementation class
            // is not found through its interface.
            return type.cast(services.get(type));
        }
    }
}
