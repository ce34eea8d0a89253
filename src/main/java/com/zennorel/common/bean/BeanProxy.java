package com.zennorel.common.bean;

import com.zennorel.common.function.CheckedCommand;

import java.lang.reflect.Method;

/**
 * Wraps the command that runs a method of a target, returning the command to call in its place.
 */
public interface BeanProxy {
    <T> CheckedCommand<T> invoke(CheckedCommand<T> command, Object target, Method method, Object[] args) throws Throwable;
}
