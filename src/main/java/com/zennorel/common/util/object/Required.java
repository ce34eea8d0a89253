/*
 * Provides argument checks that fail fast. notNull returns its argument for inline use and
 * otherwise throws NullPointerException with "<name> cannot be null".
 */
package com.zennorel.common.util.object;

import java.lang.annotation.Annotation;
import java.util.Objects;

public final class Required {

    private Required() {
    }

    public static <T> T notNull(T value, String name) {
        return Objects.requireNonNull(value, name + " cannot be null");
    }

    /**
     * Throws IllegalArgumentException naming the class and the annotation's simple name when the
     * class lacks the annotation.
     */
    public static void hasAnnotation(Class<?> type, Class<? extends Annotation> annotation) {
        if (!type.isAnnotationPresent(annotation)) {
            throw new IllegalArgumentException(String.format("%s is not annotated with %s",
                    type.getName(), annotation.getSimpleName()));
        }
    }
}
