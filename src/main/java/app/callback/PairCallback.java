package app.callback;

import app.result.Result;

/**
 * Callback functional interface for a {@link Result} and {@link app.callback.ErrorCallback}
 */
public interface PairCallback {
    /**
     * Receives a result together with the callback to report any failure.
     */
    void accept(final Result result, final ErrorCallback errorCallback);
}
