/*
 * Static registry that maps a class to one shared instance; bind replaces any earlier binding for
 * that class, and get returns null when nothing is bound.
 */
package com.samsung.dcm.framework.configuration;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of shared objects, keyed by their type.
 */
public final class DCMServiceLocator {
    private static final ConcurrentHashMap<Class<?>, Object> sServices = new ConcurrentHashMap<Class<?>, Object>();

    private DCMServiceLocator() {
    }

    public static <T> void bind(T service, Class<T> type) {
        sServices.put(type, service);
    }

    public static <T> T get(Class<T> type) {
        return type.cast(sServices.get(type));
    }
}
