/*
 * Standard MBean interface for MetricsTimer, whose getters JMX exposes as read-only attributes.
 * Durations are in getDurationUnit and rates in getRateUnit.
 */
package com.zennorel.metric.springframework;

import java.util.concurrent.TimeUnit;

public interface MetricsTimerMBean {
    long getInvocationCount();

    long getErrorCount();

    double get50thPercentile();

    double get90thPercentile();

    double get99thPercentile();

    double getMax();

    double getMeanRate();

    double getMin();

    double getOneMinuteRate();

    TimeUnit getRateUnit();

    TimeUnit getDurationUnit();
}
