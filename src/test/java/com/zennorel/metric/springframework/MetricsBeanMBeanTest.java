/*
 * Tests MetricsBeanMBean built from a source object and a set of named methods. Each method should
 * become a readable, non-writable attribute whose value comes from calling it. Unknown names, null
 * name arrays and methods that throw each fail in their own way.
 */
package com.zennorel.metric.springframework;

import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsBeanMBeanTest {

    /**
     * The attribute source. Broken always throws, which exercises the failure path.
     */
    public static class Source {
        public long count() {
            return 42;
        }

        public String state() {
            return "running";
        }

        public int broken() {
            throw new IllegalStateException("broken");
        }
    }

    /**
     * The attribute names ("Count") are chosen here and do not have to match the method names
     * ("count").
     */
    private static MetricsBeanMBean mbean() throws Exception {
        return MetricsBeanMBean.builder()
                .withMetricSource(new Source())
                .addMetricMethod("Count", Source.class.getMethod("count"))
                .addMetricMethod("State", Source.class.getMethod("state"))
                .addMetricMethod("Broken", Source.class.getMethod("broken"))
                .build();
    }

    @Test
    void readsAttributesAndDescribesThem() throws Exception {
        MetricsBeanMBean mbean = mbean();
        // count() returns long, so the attribute arrives boxed as Long 42L.
        assertEquals(42L, mbean.getAttribute("Count"));
        assertEquals(
                List.of(new Attribute("Count", 42L), new Attribute("State", "running")),
                mbean.getAttributes(new String[] {"Count", "State"}).asList());

        MBeanAttributeInfo[] infos = mbean.getMBeanInfo().getAttributes();
        // Broken is listed among the three attributes even though calling it throws.
        assertEquals(3, infos.length);
        for (MBeanAttributeInfo info : infos) {
            assertTrue(info.isReadable());
            assertFalse(info.isWritable());
            if (info.getName().equals("Count")) {
                // The reported type is the primitive name "long", taken from the method's return
                // type.
                assertEquals("long", info.getType());
            } else if (info.getName().equals("State")) {
                assertEquals("java.lang.String", info.getType());
            }
        }
    }

    @Test
    void refusesUnknownNamesNullArraysAndFailingMethods() throws Exception {
        MetricsBeanMBean mbean = mbean();
        assertThrows(AttributeNotFoundException.class, () -> mbean.getAttribute("Missing"));
        // Bulk reads skip names that are unknown or whose method fails, so only Count comes back.
        assertEquals(List.of(new Attribute("Count", 42L)),
                mbean.getAttributes(new String[] {"Count", "Missing", "Broken"}).asList());
        assertThrows(RuntimeException.class, () -> mbean.getAttributes(null));
        RuntimeException failing = assertThrows(RuntimeException.class, () -> mbean.getAttribute("Broken"));
        // The method's own exception sits two cause levels below the thrown RuntimeException.
        assertInstanceOf(IllegalStateException.class, failing.getCause().getCause());
    }
}
