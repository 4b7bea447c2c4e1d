package net.sf.valnenix.impl;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

/**
 * A DAO method that does not match its query; the message names the method.
 */
public class SpecificationViolationException extends RuntimeException {
    public SpecificationViolationException(final @NotNull String message, final @NotNull Method method) {
        super(message+" Method: "+method);
    }

    public SpecificationViolationException(final @NotNull String message, final @NotNull Method method, final Throwable cause) {
        super(message+" Method: "+method, cause);
    }
}
