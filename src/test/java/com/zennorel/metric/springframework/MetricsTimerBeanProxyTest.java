/*
 * Drives MetricsTimerBeanProxy directly, without Spring. create(target) registers the target's
 * timers on the platform MBeanServer. invoke then wraps a command so that timed methods are
 * counted while other methods pass through.
 */
package com.zennorel.metric.springframework;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MetricsTimerBeanProxyTest {

    @MetricsBean(name = "prices", domain = "proxy.test")
    public static class Prices {
        @MetricsTimerMethod("quotes")
        public int quote(int amount) {
            return amount + 1;
        }

        public int untimed() {
            return 2;
        }
    }

    public static class NotMetricsBean {
    }

    /**
     * Builds the reflective command, passes it to invoke, then runs the command that comes back,
     * the way an interceptor would.
     */
    private static Object call(MetricsTimerBeanProxy proxy, Object target, Method method, Object... args)
            throws Throwable {
        return proxy.invoke(() -> method.invoke(target, args), target, method, args).call();
    }

    @Test
    void timesCallsWithTheDefaultRegistry() throws Throwable {
        Prices prices = new Prices();
        MetricsTimerBeanProxy proxy = MetricsTimerBeanProxy.create(prices);
        // The domain comes from @MetricsBean, the type from the timer name and the name from the
        // method.
        ObjectName quotes = new ObjectName("proxy.test:type=quotes,name=quote");

        assertEquals(11, call(proxy, prices, Prices.class.getMethod("quote", int.class), 10));
        assertEquals(1L, ManagementFactory.getPlatformMBeanServer().getAttribute(quotes, "InvocationCount"));

        assertEquals(2, call(proxy, prices, Prices.class.getMethod("untimed")));
        // The untimed call gives its own result, 2, and leaves the quote count at 1.
        assertEquals(1L, ManagementFactory.getPlatformMBeanServer().getAttribute(quotes, "InvocationCount"));
    }

    @Test
    void refusesTargetsWithoutMetricsBean() {
        assertThrows(IllegalArgumentException.class, () -> MetricsTimerBeanProxy.create(new NotMetricsBean()));
        // A missing annotation gives IllegalArgumentException, and a null target gives
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> MetricsTimerBeanProxy.create(null));
    }
}
