/*
 * Runtime class-level annotation that marks a Spring bean for metric MBean registration and
 * supplies the JMX domain and name parts.
 */
package com.zennorel.metric.springframework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MetricsBean defines a mbeanName for the bean.
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MetricsBean {
    // Has no default, and an empty value makes MetricsMBeanPostProcessor fall back to the Spring
    // bean name.
    String name();
    String domain() default MetricsConstants.METRICS_DOMAIN;
}
