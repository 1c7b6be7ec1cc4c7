/*
 * A Promise that its owner settles: complete or fail settles it once, and then cleanup runs.
 */
package app.futures;

public class Deferred extends Promise {

    public void complete(Object value) {
        if (settle(value, null)) cleanup();
    }

    public void fail(Exception error) {
        if (settle(null, error)) cleanup();
    }

    /**
     * Runs once, right after the Deferred is settled; nothing by default.
     */
    protected void cleanup() {
    }
}
