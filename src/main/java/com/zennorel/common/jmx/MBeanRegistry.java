/*
 * Registers MBeans with one MBeanServer, fixed at construction, under a name built from domain,
 * type and name. Any JMX failure comes back as an unchecked RuntimeException.
 */
package com.zennorel.common.jmx;

import java.util.Objects;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers MBeans with one MBeanServer under the ObjectName {@code <domain>:type=<type>,name=<name>}.
 */
public class MBeanRegistry {
    private final MBeanServer mBeanServer;

    public MBeanRegistry(MBeanServer mBeanServer) {
        this.mBeanServer = Objects.requireNonNull(mBeanServer, "mBeanServer cannot be null");
    }

    public void register(Object mbean, String domain, String type, String name) {
        // The parts are joined as they are, so a comma, colon or equals sign inside one yields a
        // malformed ObjectName.
        String objectName = domain + ":type=" + type + ",name=" + name;
        try {
            mBeanServer.registerMBean(mbean, new ObjectName(objectName));
        } catch (JMException e) {
            // Malformed names, duplicate registrations and non-compliant MBeans all arrive here as
            // JMException subclasses.
            throw new RuntimeException("Failed to register MBean " + objectName, e);
        }
    }
}
