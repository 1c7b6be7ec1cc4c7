/*
 * A Promise that its owner settles: complete or fail settles it once, and then cleanup runs.
 */
package app.futures;

public class Deferred extends Promise {

    public void complete(Object value) {
        finish(value, null);
    }

    public void fail(Exception error) {
        finish(null, error);
    }

    /**
     * Runs once, right after the Deferred is settled; nothing by default.
     */
    protected void cleanup() {
    }

    private void finish(Object value, Exception error) {
        if (settle(value, error)) cleanup();
    }
}
