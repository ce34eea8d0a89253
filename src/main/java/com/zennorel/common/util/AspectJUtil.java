package com.zennorel.common.util;

import com.zennorel.common.reflection.ReflectionUtil;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

public final class AspectJUtil {

    private AspectJUtil() {
    }

    /**
     * The join point's method as the target object's class declares it, else the signature's own.
     * Behind an interface proxy the signature holds the interface's method, without the class's
     * annotations.
     */
    public static Method getMethod(JoinPoint joinPoint) {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        Object target = joinPoint.getTarget();
        Method targetMethod = target == null ?
                null : ReflectionUtil.getMethod(target.getClass(), method.getName(), method.getParameterTypes());
        return targetMethod == null ? method : targetMethod;
    }
}
