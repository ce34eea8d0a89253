/*
 * Around advice for methods annotated with @MetricsTimerMethod. The join point's proceed call is
 * handed to a MetricsTimerBeanProxy built over the given timer map. The proxy wraps the call in
 * the MetricsTimer keyed by the annotation's value, or passes it through when no such timer
 * exists. The returned command is run at once, and its result or throwable is what the caller
 * sees.
 */
package com.zennorel.metric.springframework;

import com.zennorel.common.function.CheckedCommand;
import com.zennorel.common.util.AspectJUtil;

import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;

@Aspect
public class MetricsTimerAspect implements Ordered{
    private MetricsTimerBeanProxy metricsTimerBeanProxy;

    public MetricsTimerAspect(Map<String, MetricsTimer> metricTimers) {
        metricsTimerBeanProxy = new MetricsTimerBeanProxy(metricTimers);
    }

    @Around("execution(@com.zennorel.metric.springframework.MetricsTimerMethod * * (..)) && @annotation(metricTimerMethod)")
    public Object measure(ProceedingJoinPoint joinPoint, MetricsTimerMethod metricTimerMethod) throws Throwable {
        // The proxy reads the @MetricsTimerMethod annotation from this Method, so it must resolve
        // to the annotated declaration.
        Method method = AspectJUtil.getMethod(joinPoint);
        CheckedCommand<Object> checkedCommand = metricsTimerBeanProxy.invoke(
                joinPoint::proceed,
                joinPoint.getTarget(),
                method ,
                joinPoint.getArgs());
        return checkedCommand.call();
    }

    @Override
    public int getOrder() {
        // Order 0 places this advice relative to other ordered aspects on the same join point.
        return 0;
    }
}
