/*
 * Runs one shared Spring context with AspectJ auto-proxying. MetricsTimerBeanPostProcessor
 * registers a timer MBean for each @MetricsTimerMethod, named "<domain>:type=<timer
 * name>,name=<method name>". MetricsTimerAspect receives the timers from that post-processor and
 * records calls made through the proxies. Because the context is built once, counts build up
 * across tests, and each timer is called in only one test so that its expected count is 1.
 */
package com.zennorel.metric.springframework;

import com.zennorel.common.jmx.MBeanRegistry;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsTimerAspectTest {
    /**
     * A private server, so that queries over the "test" domain see only this class's MBeans.
     */
    private static final MBeanServer SERVER = MBeanServerFactory.newMBeanServer();
    /**
     * A single shared instance, so assertSame can prove the aspect rethrows the very exception
     * rather than a wrapper.
     */
    private static final IllegalStateException FAILURE = new IllegalStateException("rejected");
    /**
     * Created in start() and closed in stop(), so all tests share one context and its timer state.
     */
    private static AnnotationConfigApplicationContext context;

    @MetricsBean(name = "orders", domain = "test")
    public static class Orders {
        @MetricsTimerMethod("orders")
        public int place(int quantity) throws InterruptedException {
            Thread.sleep(20);
            return quantity * 10;
        }

        @MetricsTimerMethod("rejections")
        public void reject() {
            throw FAILURE;
        }
    }

    public interface Greeter {
        String greet(String name);
    }

    @MetricsBean(name = "greeter", domain = "test")
    public static class EnglishGreeter implements Greeter {
        @Override
        @MetricsTimerMethod("greetings")
        public String greet(String name) {
            return "Hello " + name;
        }
    }

    @Configuration
    @EnableAspectJAutoProxy
    static class Config {
        /**
         * The method is static, so the container can create the post-processor without first
         * creating Config.
         */
        @Bean
        static MetricsTimerBeanPostProcessor metricsTimerBeanPostProcessor() {
            return new MetricsTimerBeanPostProcessor(new MBeanRegistry(SERVER));
        }

        @Bean
        MetricsTimerAspect metricsTimerAspect(MetricsTimerBeanPostProcessor metricsTimerBeanPostProcessor) {
            // The aspect gets its timers through the post-processor bean, so that bean must exist
            // first.
            return new MetricsTimerAspect(metricsTimerBeanPostProcessor.getMetricTimers());
        }

        @Bean
        Orders orders() {
            return new Orders();
        }

        @Bean
        Greeter greeter() {
            return new EnglishGreeter();
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Reads one attribute of the timer MBean named "test:type=<type>,name=<name>".
     */
    private static Object timer(String type, String name, String attribute) throws Exception {
        return SERVER.getAttribute(new ObjectName("test:type=" + type + ",name=" + name), attribute);
    }

    @Test
    void registersOneTimerMBeanPerTimedMethod() throws Exception {
        assertEquals(Set.of("orders", "rejections", "greetings"),
                context.getBean(MetricsTimerBeanPostProcessor.class).getMetricTimers().keySet());
        // Exactly the three timers are registered here, with no MBean for the untimed bean parts.
        assertEquals(3, SERVER.queryNames(new ObjectName("test:*"), null).size());
        // The type key holds the timer name and the name key holds the method name.
        assertTrue(SERVER.isRegistered(new ObjectName("test:type=greetings,name=greet")));
    }

    @Test
    void timesCallsThroughAClassProxy() throws Exception {
        Orders orders = context.getBean(Orders.class);
        // Orders implements no interface, so Spring proxies it with a CGLIB subclass.
        assertTrue(AopUtils.isCglibProxy(orders));

        assertEquals(30, orders.place(3));
        assertEquals(1L, timer("orders", "place", "InvocationCount"));
        double max = (Double) timer("orders", "place", "Max");
        // The 20 ms sleep sets the lower bound, which shows that Max is reported in milliseconds.
        // The 1000 ms upper bound only guards against wrong units.
        assertTrue(max >= 20 && max < 1000, "latency in ms: " + max);
        assertTrue((Double) timer("orders", "place", "MeanRate") > 0);

        // A failing call still counts as an invocation and also adds one to ErrorCount of its own
        // timer only.
        assertSame(FAILURE, assertThrows(IllegalStateException.class, orders::reject));
        assertEquals(1L, timer("rejections", "reject", "InvocationCount"));
        assertEquals(1L, timer("rejections", "reject", "ErrorCount"));
        // The successful place call leaves its own error count at 0.
        assertEquals(0L, timer("orders", "place", "ErrorCount"));
    }

    @Test
    void timesCallsThroughAnInterfaceProxy() throws Exception {
        Greeter greeter = context.getBean(Greeter.class);
        // EnglishGreeter implements Greeter, so this is a JDK proxy. The annotation sits only on
        // the class method, and the call is still timed.
        assertTrue(AopUtils.isJdkDynamicProxy(greeter));

        assertEquals("Hello Ada", greeter.greet("Ada"));
        assertEquals(1L, timer("greetings", "greet", "InvocationCount"));
    }
}
