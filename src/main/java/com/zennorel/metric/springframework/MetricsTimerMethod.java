/*
 * Runtime-retained marker for methods whose calls are timed; value keys the timer map and becomes
 * the JMX type.
 */
package com.zennorel.metric.springframework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks method as a MetricTimerMethod,
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface MetricsTimerMethod {
    /**
     * The default empty value is used unchanged as the timer key and JMX type.
     */
    String value() default "";
}
