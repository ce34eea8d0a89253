package com.zennorel.common.reflection;

import java.lang.reflect.Method;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * The method as declared by the type or its nearest superclass, whatever its visibility, or null
     * when none declares it.
     */
    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // Not declared here: look in the superclass.
            }
        }
        return null;
    }
}
