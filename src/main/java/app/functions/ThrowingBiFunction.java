/*
 * Two-argument function on Objects that may throw any Throwable; it extends ThrowingFunction.
 */
package app.functions;

import app.lambdas.ThrowingFunction;

public interface ThrowingBiFunction extends ThrowingFunction{
    Object apply(Object first, Object second) throws Throwable;
}
