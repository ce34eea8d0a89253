/*
 * After each Spring bean is initialized, checks whether its class, looked up through any AOP
 * proxy, carries @MetricsBean. If it does, every public method whose target-class declaration
 * carries @MetricsMethod is added to a MetricsBeanMBean under the annotation's value. That MBean
 * is then registered in the MBeanRegistry under the bean annotation's domain, the
 * METRIC_METHOD_TYPE type and a name. The bean is always returned unchanged, so this processor
 * never replaces or wraps beans.
 */
package com.zennorel.metric.springframework;

import com.zennorel.common.jmx.MBeanRegistry;
import com.zennorel.common.reflection.ReflectionUtil;
import com.zennorel.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * MBean post processor
 */
public class MetricsMBeanPostProcessor implements BeanPostProcessor {
    private final static Logger LOGGER = LoggerFactory.getLogger(MetricsMBeanPostProcessor.class.getName());
    private final MBeanRegistry mBeanRegistry;

    public MetricsMBeanPostProcessor(MBeanRegistry beanRegistry) {
        Objects.requireNonNull(beanRegistry, "mBeanRegistry cannot be null");
        this.mBeanRegistry = beanRegistry;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Resolves the user class behind any AOP proxy, so annotations declared on that class are
        // found even when the bean is a proxy.
        Class<?> target = AopProxyUtils.ultimateTargetClass(bean);

        MetricsBean metricsBean = AnnotationUtils.findAnnotation(target, MetricsBean.class);
        if (metricsBean == null) {
            LOGGER.debug(String.format("Bean with name '%s' is not a metric bean because it is not annotated with %s",
                    bean.getClass().getSimpleName(),
                    MetricsBean.class.getSimpleName()));
        } else {
            // The methods are invoked on the bean itself, which may be a class proxy; behind an interface
            // proxy, which is no instance of the target class, they are invoked on the proxy's target.
            MetricsBeanMBean.Builder builder = MetricsBeanMBean.builder()
                    .withMetricSource(target.isInstance(bean) ? bean
                            : Objects.requireNonNullElse(AopProxyUtils.getSingletonTarget(bean), bean));

            boolean metricMethodFound = false;
            // getMethods lists public methods, inherited ones included. The annotation is read
            // from the matching method on the target class, while the Method object from
            // getMethods is the one stored. Equal annotation values collide in the builder's map,
            // and the later one wins.
            for (Method method : target.getMethods()) {
                Method targetMethod = ReflectionUtil.getMethod(target, method.getName(), method.getParameterTypes());
                MetricsMethod metricMethod = targetMethod == null ? null : AnnotationUtils.findAnnotation(targetMethod, MetricsMethod.class);
                if (metricMethod != null) {
                    String attributeName = metricMethod.value();
                    builder.addMetricMethod(attributeName, method);
                    metricMethodFound = true;
                }
            }
            // Example: with @MetricsBean(name = "") on a bean named "orderService", the MBean is
            // registered under the name "orderService".
            String mBeanName = StringUtil.isEmpty(metricsBean.name()) ? beanName : metricsBean.name();
            // A bean annotated with @MetricsBean that has no @MetricsMethod method gets no MBean
            // at all.
            if (metricMethodFound) {
                LOGGER.info("*-*-*-*-*-*-*-* Registering MBean " + mBeanName + "*-*-*-*-*-*-*-*");
                mBeanRegistry.register(builder.build(), metricsBean.domain(), MetricsConstants.METRIC_METHOD_TYPE, mBeanName);
            }

        }
        return bean;
    }
}
