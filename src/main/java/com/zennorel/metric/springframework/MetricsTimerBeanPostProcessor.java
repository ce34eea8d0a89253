/*
 * Spring post-processor that, for every bean whose class behind any proxy carries @MetricsBean,
 * registers one MetricsTimer MBean per @MetricsTimerMethod method. It collects those timers in a
 * map keyed by the annotation value, which getMetricTimers exposes for other components such as
 * MetricsTimerAspect. Beans are returned unchanged.
 */
package com.zennorel.metric.springframework;

import com.zennorel.common.jmx.MBeanRegistry;
import com.zennorel.common.util.object.Required;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;

public class MetricsTimerBeanPostProcessor implements BeanPostProcessor, Ordered {
    private final static Logger LOGGER = LoggerFactory.getLogger(MetricsTimerBeanPostProcessor.class.getName());
    private final MBeanRegistry beanRegistry;
    /**
     * Filled during bean post-processing and shared by reference through getMetricTimers.
     */
    private Map<String, MetricsTimer> metricTimers;

    public MetricsTimerBeanPostProcessor(MBeanRegistry beanRegistry) {
        this.beanRegistry = Required.notNull(beanRegistry, "beanRegistry");
        this.metricTimers = new HashMap<>();
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    public Map<String, MetricsTimer> getMetricTimers() {
        // Returns the same map instance, so a holder sees timers added later for beans processed
        // afterwards.
        return metricTimers;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        Class<?> target = AopProxyUtils.ultimateTargetClass(bean);

        MetricsBean metricsBean = AnnotationUtils.findAnnotation(target, MetricsBean.class);
        if (metricsBean == null) {
            LOGGER.debug(String.format("Bean with name '%s' is not a metric bean because it is not annotated with %s",
                    bean.getClass().getSimpleName(),
                    MetricsBean.class.getSimpleName()));
        } else {
            // Registers each timer MBean and adds it to metricTimers.
            MetricsTimerMBeanRegistry.register(bean, metricTimers, beanRegistry);
        }
        return bean;
    }
    @Override
    public int getOrder() {
        // Highest precedence makes this processor run before other ordered post-processors.
        return Ordered.HIGHEST_PRECEDENCE;
    }

}
