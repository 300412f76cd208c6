package com.alverel.util;

import java.util.HashMap;

/**
 * One instance per class, made with its public no-arg constructor on first request. A constructor
 * may itself ask for other singletons.
 */
public class SingletonFactory {
    private static final HashMap<Class<?>, Object> sInstances = new HashMap<>();

    public static synchronized <T> T getInstance(Class<T> clazz) {
        Object instance = sInstances.get(clazz);
        if (instance == null) {
            try {
                instance = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create " + clazz.getName(), e);
            }
            sInstances.put(clazz, instance);
        }
        return clazz.cast(instance);
    }
}
