/*
 * One-argument function on Objects that may throw any Throwable.
 */
package app.lambdas;

public interface ThrowingFunction {
    Object apply(Object value) throws Throwable;
}
