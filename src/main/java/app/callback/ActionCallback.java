package app.callback;

import app.net.Request;
import app.net.Response;

/**
 * Handles an action result; FinishActionCallback always finishes the session regardless of result.
 */
public interface ActionCallback {
    void handle(Request result, Response session);

    class FinishActionCallback implements ActionCallback {
        @Override
        public void handle(Request result, Response session) {
            session.finish();
        }
    }
}
