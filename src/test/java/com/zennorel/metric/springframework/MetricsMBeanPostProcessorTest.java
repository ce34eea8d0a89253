/*
 * Boots a Spring context whose MetricsMBeanPostProcessor registers beans into a private
 * MBeanServer. It then reads their @MetricsMethod values back through JMX under
 * "test:type=MetricMethods,name=<bean name>". The beans cover a normal case, an empty name, a bean
 * without metric methods, a bean behind a JDK proxy and a class without @MetricsBean.
 */
package com.zennorel.metric.springframework;

import com.zennorel.common.jmx.MBeanRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MetricsMBeanPostProcessorTest {
    /**
     * newMBeanServer keeps no factory reference, so these names stay apart from the platform
     * server and from other test classes.
     */
    private static final MBeanServer SERVER = MBeanServerFactory.newMBeanServer();

    @MetricsBean(name = "queue", domain = "test")
    public static class Queue {
        /**
         * The field is package-visible so the test can change the live value that backs the "Size"
         * attribute.
         */
        final AtomicInteger size = new AtomicInteger(3);

        @MetricsMethod("Size")
        public int size() {
            return size.get();
        }
    }

    /**
     * With an empty name, the test expects the Spring bean name "unnamedBean" to be used instead.
     */
    @MetricsBean(name = "", domain = "test")
    public static class Unnamed {
        @MetricsMethod("Hits")
        public long hits() {
            return 7;
        }
    }

    @MetricsBean(name = "idle", domain = "test")
    public static class WithoutMetricMethods {
        public int size() {
            return 1;
        }
    }

    public interface Gauge {
        int level();
    }

    @MetricsBean(name = "tank", domain = "test")
    public static class Tank implements Gauge {
        @Override
        @MetricsMethod("Level")
        public int level() {
            return 9;
        }
    }

    public static class NotMetricsBean {
        @MetricsMethod("Size")
        public int size() {
            return 1;
        }
    }

    @Configuration
    static class Config {
        /**
         * The method is static, so the container can create the post-processor without first
         * creating Config.
         */
        @Bean
        static MetricsMBeanPostProcessor metricsMBeanPostProcessor() {
            return new MetricsMBeanPostProcessor(new MBeanRegistry(SERVER));
        }

        @Bean
        Queue queue() {
            return new Queue();
        }

        @Bean
        Unnamed unnamedBean() {
            return new Unnamed();
        }

        @Bean
        WithoutMetricMethods withoutMetricMethods() {
            return new WithoutMetricMethods();
        }

        @Bean
        Gauge tank() {
            // ProxyFactory yields a JDK proxy because Tank implements Gauge. @MetricsMethod sits
            // only on Tank's method, not on Gauge's.
            return (Gauge) new ProxyFactory(new Tank()).getProxy();
        }

        @Bean
        NotMetricsBean notMetricsBean() {
            return new NotMetricsBean();
        }
    }

    @Test
    void exposesMetricMethodsOfMetricsBeansAsReadOnlyAttributes() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            ObjectName queue = new ObjectName("test:type=MetricMethods,name=queue");
            assertEquals(3, SERVER.getAttribute(queue, "Size"));
            // Changing 3 to 5 changes the attribute, so each read calls size() again.
            context.getBean(Queue.class).size.set(5);
            assertEquals(5, SERVER.getAttribute(queue, "Size"));
            assertEquals(7L, SERVER.getAttribute(new ObjectName("test:type=MetricMethods,name=unnamedBean"), "Hits"));
            // A bean behind an interface (JDK) proxy is read as well.
            assertEquals(9, SERVER.getAttribute(new ObjectName("test:type=MetricMethods,name=tank"), "Level"));
            // Neither the bean without metric methods nor the one without @MetricsBean is registered.
            assertEquals(3, SERVER.queryNames(new ObjectName("*:type=MetricMethods,*"), null).size());

            // Writes are refused. The server reports an MBean's runtime exception as
            // RuntimeMBeanException.
            assertThrows(RuntimeMBeanException.class, () -> SERVER.setAttribute(queue, new Attribute("Size", 1)));
            // Operations are refused the same way, so the MBean exposes reads only.
            assertThrows(RuntimeMBeanException.class, () -> SERVER.invoke(queue, "size", null, null));
        }
    }
}
