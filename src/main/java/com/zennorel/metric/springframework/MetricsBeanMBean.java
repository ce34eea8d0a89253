/*
 * Exposes selected no-argument methods of one source object as read-only JMX attributes. A Builder
 * collects the source object and a map from attribute name to Method. The constructor builds the
 * MBeanInfo once from that map. Each attribute read looks up the Method by name and invokes it
 * reflectively on the source. Every write or operation call throws UnsupportedOperationException,
 * so the bean can only be read.
 */
package com.zennorel.metric.springframework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

public class MetricsBeanMBean implements DynamicMBean {
    private static final Logger LOGGER = Logger.getLogger(MetricsBeanMBean.class.getName());

    private MBeanInfo dMBeanInfo;
    private Object metricSource;
    private Map<String, Method> attributeMethods;


    public MetricsBeanMBean(Builder builder) {
         // A builder that never received a source fails here with a NullPointerException.
         metricSource = Objects.requireNonNull(builder.metricSource, "metric source cannot be null");
        attributeMethods = builder.attributeMethods;
        // Must run after attributeMethods is assigned, because the info is derived from its
        // entries.
        dMBeanInfo = buildDynamicMBeanInfo();
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // An unmapped name, or a name mapped to null, ends in AttributeNotFoundException rather
        // than a null value.
        Method metricMethod = attributeMethods.get(attribute);
        if (metricMethod != null) {
            try {
                // No arguments are passed. An exception thrown by the method itself arrives as
                // InvocationTargetException and is rethrown unchecked with the cause kept.
                return metricMethod.invoke(metricSource);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(String.format("Failed to invoke MetricMethod %s with no arguments ", metricMethod.getName()), e);
            }
        } else {
            throw new AttributeNotFoundException("Could not find MetricMethod " + attribute);
        }
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        throw new UnsupportedOperationException("SetAttributes on this mBean is not supported");
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        if (attributes == null) {
            // A null array is rejected outright, while an empty array yields an empty list.
            throw new RuntimeException(new IllegalArgumentException("attributeNames[] cannot be null"));
        }
        AttributeList attributeList = new AttributeList();
        // Example: given names "a" and "missing" where only "a" is mapped, the result holds one
        // Attribute, for "a".
        for (String attribute : attributes) {
            try {
                Object attributeValue = getAttribute(attribute);
                attributeList.add(new Attribute(attribute, attributeValue));
            } catch(Exception e) {
                // An attribute that cannot be read is left out of the list, as DynamicMBean specifies.
                LOGGER.fine("Failed getting attribute " + attribute + " for MBean: " + e);
            }
        }
        return attributeList;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        throw new UnsupportedOperationException("SetAttributes on this mBean is not supported");
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        throw new UnsupportedOperationException("Invoke on this mBean is not supported");
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        return dMBeanInfo;
    }

    private MBeanInfo buildDynamicMBeanInfo() {
        List<MBeanAttributeInfo> attributeInfos = new ArrayList<>();
        // Entries whose Method is null are left out of the attribute list, which matches
        // getAttribute treating them as not found.
        for (Map.Entry<String, Method> entry :  attributeMethods.entrySet()) {
            Method metricMethod =  entry.getValue();
            if (metricMethod != null) {
                // The declared type is the return type's name, for example "long" for a primitive
                // long or "java.lang.Long" for the boxed type.
                attributeInfos.add(createMBeanAttributeInfo(entry.getKey(), metricMethod.getReturnType().getTypeName()));
            }
        }
        return new MBeanInfo(this.getClass().getName(),
                "Dynamic MBean to retrieve metrics",
                attributeInfos.toArray(new MBeanAttributeInfo[attributeInfos.size()]),
                null, // constructors
                null,  // operations
                null); // notifications
    }

    private MBeanAttributeInfo createMBeanAttributeInfo(String  attributeName, String typeName) {
        // Flags are readable true, writable false and isIs false, so JMX clients see each
        // attribute as read-only. The description is empty.
        return new MBeanAttributeInfo(attributeName, typeName,"", true, false, false);
    }

    public static Builder builder() {
        return new Builder();
    }


    /**
     * Collects the constructor inputs; build may be called once the source has been set.
     */
    public static final class Builder {
        private Object metricSource;
        private Map<String, Method> attributeMethods = new HashMap<>();

        private Builder() {
        }

        public Builder withMetricSource(Object metricSource) {
            this.metricSource = metricSource;
            return this;
        }

        public Builder addMetricMethod(String attributeName, Method method) {
            // Putting the same attribute name again replaces the earlier Method.
            attributeMethods.put(attributeName, method);
            return this;
        }

        public MetricsBeanMBean build() {
            return new MetricsBeanMBean(this);
        }
    }
}
