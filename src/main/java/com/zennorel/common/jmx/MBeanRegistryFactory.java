package com.zennorel.common.jmx;

import java.lang.management.ManagementFactory;

public final class MBeanRegistryFactory {
    private static final MBeanRegistry DEFAULT_REGISTRY = new MBeanRegistry(ManagementFactory.getPlatformMBeanServer());

    private MBeanRegistryFactory() {
    }

    /**
     * The shared registry over the platform MBeanServer, the one that jconsole shows.
     */
    public static MBeanRegistry getDefaultRegistry() {
        return DEFAULT_REGISTRY;
    }
}
