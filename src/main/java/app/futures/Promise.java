/*
 * A value that is completed or failed once, later. then chains a function on the value; get waits
 * for the outcome.
 */
package app.futures;

import java.util.ArrayList;
import java.util.List;

import app.lambdas.ThrowingFunction;

public class Promise {
    private boolean done;
    private Object result;
    private Exception error;
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Returns a Promise completed with f applied to this one's value, or failed with this one's
     * error or with what f throws.
     */
    public Promise then(final ThrowingFunction f) {
        final Deferred next = new Deferred();
        whenDone(() -> {
            if (error != null) { next.fail(error); return; }
            try { next.complete(f.apply(result)); }
            catch (Exception e) { next.fail(e); }
            catch (Throwable t) { next.fail(new Exception(t)); }
        });
        return next;
    }

    /**
     * Waits for the outcome: returns the value, or throws the error the Promise failed with.
     */
    public synchronized Object get() throws Exception {
        while (!done) wait();
        if (error != null) throw error;
        return result;
    }

    /**
     * Settles the Promise unless it already is; returns whether it did.
     */
    protected boolean settle(Object result, Exception error) {
        List<Runnable> run;
        synchronized (this) {
            if (done) return false;
            done = true;
            this.result = result;
            this.error = error;
            run = new ArrayList<>(listeners);
            listeners.clear();
            notifyAll();
        }
        for (Runnable r : run) r.run();
        return true;
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!done) { listeners.add(r); return; }
        }
        r.run();
    }
}
