/*
 * Demonstrates the full setup on the platform MBeanServer. Two post-processors share the default
 * registry, and the aspect gets its timers from the timer post-processor. Inventory is restocked
 * twice and shipped twice, the second shipment failing. The program then prints every MBean under
 * METRICS_DOMAIN, reading the "Stock" attribute from method-attribute MBeans and the call figures
 * from timer MBeans.
 */
package com.zennorel.metric.springframework.example;

import com.zennorel.common.jmx.MBeanRegistryFactory;
import com.zennorel.metric.springframework.MetricsBean;
import com.zennorel.metric.springframework.MetricsConstants;
import com.zennorel.metric.springframework.MetricsMBeanPostProcessor;
import com.zennorel.metric.springframework.MetricsMethod;
import com.zennorel.metric.springframework.MetricsTimerAspect;
import com.zennorel.metric.springframework.MetricsTimerBeanPostProcessor;
import com.zennorel.metric.springframework.MetricsTimerMethod;

import java.lang.management.ManagementFactory;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Wires the library into a Spring application, makes a few calls and prints what the platform
 * MBeanServer shows. Run with: mvn -B -q test-compile exec:java
 */
public class MetricsExample {

    /**
     * No domain is given here, and the query in main looks under METRICS_DOMAIN.
     */
    @MetricsBean(name = "inventory")
    public static class Inventory {
        /**
         * Holds the live value that the "Stock" attribute reads back.
         */
        private final AtomicInteger stock = new AtomicInteger();

        @MetricsMethod("Stock")
        public int stock() {
            return stock.get();
        }

        @MetricsTimerMethod("restock")
        public void restock(int amount) throws InterruptedException {
            Thread.sleep(5);
            stock.addAndGet(amount);
        }

        @MetricsTimerMethod("shipping")
        public void ship(int amount) {
            // The check runs before any subtraction, so a failed shipment leaves the stock
            // unchanged.
            if (amount > stock.get()) {
                throw new IllegalArgumentException("only " + stock.get() + " in stock");
            }
            stock.addAndGet(-amount);
        }
    }

    @Configuration
    @EnableAspectJAutoProxy
    static class Config {
        /**
         * Both post-processors use the shared registry over the platform MBeanServer, so their
         * MBeans appear side by side.
         */
        @Bean
        static MetricsMBeanPostProcessor metricsMBeanPostProcessor() {
            return new MetricsMBeanPostProcessor(MBeanRegistryFactory.getDefaultRegistry());
        }

        @Bean
        static MetricsTimerBeanPostProcessor metricsTimerBeanPostProcessor() {
            return new MetricsTimerBeanPostProcessor(MBeanRegistryFactory.getDefaultRegistry());
        }

        /**
         * The aspect receives the timers collected by the timer post-processor bean.
         */
        @Bean
        MetricsTimerAspect metricsTimerAspect(MetricsTimerBeanPostProcessor metricsTimerBeanPostProcessor) {
            return new MetricsTimerAspect(metricsTimerBeanPostProcessor.getMetricTimers());
        }

        @Bean
        Inventory inventory() {
            return new Inventory();
        }
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            Inventory inventory = context.getBean(Inventory.class);
            // Stock goes 0 → 10 → 15, and then ship(12) leaves 3.
            inventory.restock(10);
            inventory.restock(5);
            inventory.ship(12);
            try {
                // With 3 in stock this throws "only 3 in stock". The shipping timer should then
                // show 2 invocations and 1 error, and restock should show 2 invocations.
                inventory.ship(12);
            } catch (IllegalArgumentException e) {
                System.out.println("ship(12) failed: " + e.getMessage());
            }

            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName pattern = new ObjectName(MetricsConstants.METRICS_DOMAIN + ":*");
            // ObjectName is Comparable, so the TreeSet prints the names in a stable, sorted order.
            for (ObjectName name : new TreeSet<>(server.queryNames(pattern, null))) {
                System.out.println(name);
                // Only MBeans whose type key is METRIC_METHOD_TYPE carry "Stock". All others are
                // treated as timers.
                if (MetricsConstants.METRIC_METHOD_TYPE.equals(name.getKeyProperty("type"))) {
                    System.out.println("  Stock = " + server.getAttribute(name, "Stock"));
                } else {
                    // These attribute names are read from each timer MBean.
                    for (String attribute : new String[] {"InvocationCount", "ErrorCount", "50thPercentile"}) {
                        System.out.println("  " + attribute + " = " + server.getAttribute(name, attribute));
                    }
                }
            }
        }
    }
}
