/*
 * A callback that takes no arguments and returns nothing, run through call().
 */
package app.callback;

public interface VoidCallback {
    void call();
}
