/*
 * Receives a reported exception; the nested no-op implementation simply ignores it.
 */
package app.callback;

public interface ErrorCallback {
    void onError(Exception error);

    class NoOpErrorCallback implements ErrorCallback {
        @Override
        public void onError(Exception error) {
        }
    }
}
