/*
 * Holds the JMX type key for metric-method MBeans and the default metrics domain.
 */
package com.zennorel.metric.springframework;

public class MetricsConstants {
    public static final String METRIC_METHOD_TYPE = "MetricMethods";
    public static final String METRICS_DOMAIN= "com.zennorel.metrics";

}
