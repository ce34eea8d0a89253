package com.zennorel.common.function;

/**
 * A call that may throw any Throwable.
 */
@FunctionalInterface
public interface CheckedCommand<T> {
    T call() throws Throwable;
}
