/*
 * For a bean whose class behind any proxy carries @MetricsBean, creates one MetricsTimer per
 * public method annotated with @MetricsTimerMethod. Each timer is registered with the
 * MBeanRegistry under the bean's domain, the annotation value as type and the method name as name.
 * It is also recorded in a map keyed by the annotation value. The two-argument overload fills and
 * returns a new map, while the three-argument one adds to the caller's map.
 */
package com.zennorel.metric.springframework;

import com.codahale.metrics.Timer;
import com.zennorel.common.jmx.MBeanRegistry;
import com.zennorel.common.reflection.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.core.annotation.AnnotationUtils;

public final class MetricsTimerMBeanRegistry {
    private static Logger LOGGER = LoggerFactory.getLogger(MetricsTimerMBeanRegistry.class);

    public static Map<String, MetricsTimer> register(Object bean, MBeanRegistry beanRegistry) {
        Map<String, MetricsTimer> metricTimers = new HashMap<>();
        register(bean, metricTimers, beanRegistry);
        return metricTimers;
    }

    public static void register(Object bean, Map<String, MetricsTimer> mbeans, MBeanRegistry beanRegistry) {
        Class<?> target = AopProxyUtils.ultimateTargetClass(bean);
        MetricsBean metricsBean = AnnotationUtils.findAnnotation(target, MetricsBean.class);
        if (metricsBean == null) {
            LOGGER.debug(String.format("Ignoring bean with id '%s' since is not annotated with %s",
                    bean.getClass().getSimpleName(),
                    MetricsBean.class.getSimpleName()));
            return;
        }

        // Example: a method save annotated @MetricsTimerMethod("orders") is registered as type
        // "orders", name "save", and stored under key "orders". A second method with the same
        // value also gets an MBean, but replaces the first in the map.
        for (Method method : target.getMethods()) {
            Method targetMethod = ReflectionUtil.getMethod(target, method.getName(), method.getParameterTypes());
            MetricsTimerMethod metricTimerMethod = targetMethod == null ?
                    null : AnnotationUtils.findAnnotation(targetMethod, MetricsTimerMethod.class);
            if (metricTimerMethod != null) {
                MetricsTimer metricsTimer = new MetricsTimer(new Timer());
                beanRegistry.register(metricsTimer, metricsBean.domain(), metricTimerMethod.value(), method.getName());
                mbeans.put(metricTimerMethod.value(), metricsTimer);
                LOGGER.info("Registering metric time MBean: domain={},type={},name={}",
                        metricsBean.domain(), metricTimerMethod.value(), method.getName());
            }
        }
    }

}
