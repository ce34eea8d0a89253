/*
 * Runtime-retained marker whose value names the JMX attribute that exposes an annotated method's
 * return value.
 */
package com.zennorel.metric.springframework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks method as a MetricMethod.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MetricsMethod {
    // Defaults to empty, which becomes the attribute name as-is.
    String value() default "";
}
