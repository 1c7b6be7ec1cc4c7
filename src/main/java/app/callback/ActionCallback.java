package app.callback;

import app.net.Request;
import app.net.Response;

/**
 * Handles one part of a request's body; FinishActionCallback always finishes the part, whatever the request.
 */
public interface ActionCallback {
    void handle(Request request, Response part);

    class FinishActionCallback implements ActionCallback {
        @Override
        public void handle(Request request, Response part) {
            part.finish();
        }
    }
}
