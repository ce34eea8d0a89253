/*
 * Decides per call whether a method is timed. When the method carries @MetricsTimerMethod and its
 * value is a key in the timer map, the command is wrapped by that MetricsTimer. Otherwise it runs
 * untouched. create builds the map by registering timers for a @MetricsBean target in the default
 * MBean registry.
 */
package com.zennorel.metric.springframework;

import com.zennorel.common.bean.BeanProxy;
import com.zennorel.common.function.CheckedCommand;
import com.zennorel.common.jmx.MBeanRegistryFactory;
import com.zennorel.common.util.object.Required;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsTimerBeanProxy implements BeanProxy {

    private Map<String, MetricsTimer> metricTimers = new ConcurrentHashMap<>();

    MetricsTimerBeanProxy(Map<String, MetricsTimer> metricTimers) {
        this.metricTimers =  Required.notNull(metricTimers, "metricTimers");
    }

    public static MetricsTimerBeanProxy create(final Object target) {
            Required.notNull(target, "target");

            // Checks the runtime class of the given object itself, not a class resolved behind a
            // proxy.
            Required.hasAnnotation(target.getClass(), MetricsBean.class);

            Map<String, MetricsTimer> metricTimers = MetricsTimerMBeanRegistry.register(
                    target, MBeanRegistryFactory.getDefaultRegistry());
            return new MetricsTimerBeanProxy(metricTimers);
    }

    @Override
    public <T> CheckedCommand<T> invoke(CheckedCommand<T> command, Object target, Method method, Object[] args) throws Throwable {
        // The annotation is read from this exact Method object, so a Method taken from an
        // interface without the annotation is not timed.
        MetricsTimerMethod metricsTimerMethod = method.getAnnotation(MetricsTimerMethod.class);
        if (metricsTimerMethod != null && metricTimers.containsKey(metricsTimerMethod.value())) {
            MetricsTimer metricsTimer = metricTimers.get(metricsTimerMethod.value());
            return metricsTimer.invoke(command);
        }
        // No matching timer, or no annotation, means the command runs without timing or error
        // counting.
        return command::call;
    }
}
